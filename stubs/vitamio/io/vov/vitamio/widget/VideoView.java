/*
 * Stand-in for Vitamio's VideoView: the platform VideoView plays the stream, and its player is
 * handed to the Vitamio-style listeners once prepared.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored here, so updates arrive only once setOnPreparedListener is set and playback is
     * prepared, unlike Vitamio's VideoView.
     */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setOnInfoListener(final MediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener((mp, what, extra) -> listener.onInfo(new MediaPlayer(mp), what, extra));
    }

    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(mp -> {
            final MediaPlayer player = new MediaPlayer(mp);
            mp.setOnBufferingUpdateListener((p, percent) -> {
                if (bufferingListener != null) bufferingListener.onBufferingUpdate(player, percent);
            });
            listener.onPrepared(player);
        });
    }
}
