/*
 * setSource starts a reader thread that stores each decoded frame in the volatile frame field and
 * calls postInvalidate. onDraw, on the UI thread, draws only the newest frame, so slow drawing
 * skips frames instead of queueing them. The playback field is the stop signal: a thread loops
 * only while it is still the one stored there, so stopPlayback or a later setSource ends it after
 * its current read.
 */
package com.fpt.fcloudcamerav2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;

/**
 * Shows the newest frame of an MJPEG stream, read on a thread of its own.
 */
public class MjpegViewNoJNI extends View {
    /** Scales the frame to fit the view, keeping its aspect ratio. Other modes draw it as it is. */
    public static final int SIZE_BEST_FIT = 4;

    private int displayMode = SIZE_BEST_FIT;
    private boolean showFps;
    /**
     * The number of frames read in the last window of at least one second; the reader thread
     * writes it and onDraw reads it.
     */
    private int fps;
    private volatile Bitmap frame;
    private volatile Thread playback;
    private final Paint fpsPaint = new Paint();

    public MjpegViewNoJNI(Context context, AttributeSet attrs) {
        super(context, attrs);
        fpsPaint.setColor(Color.WHITE);
        fpsPaint.setTextSize(24);
    }

    /** Starts playing the stream; null plays nothing. */
    public void setSource(final MjpegInputStreamNoJNI source) {
        // Retires any previous reader first, so only one thread feeds frame.
        stopPlayback();
        if (source == null) {
            return;
        }
        playback = new Thread("MjpegViewNoJNI") {
            @Override
            public void run() {
                int frames = 0;
                long second = System.currentTimeMillis();
                try {
                    Bitmap next;
                    while (playback == this && (next = source.readMjpegFrame()) != null) {
                        frame = next;
                        frames++;
                        // Once a second or more has passed, fps takes the count read in that
                        // window: 5 frames within 1000 ms gives 5.
                        if (System.currentTimeMillis() - second >= 1000) {
                            fps = frames;
                            frames = 0;
                            second = System.currentTimeMillis();
                        }
                        postInvalidate();
                    }
                    source.close();
                } catch (IOException e) {
                    Log.d("MjpegViewNoJNI", "Stream ended: " + e.toString());
                }
            }
        };
        playback.start();
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void showFps(boolean show) {
        showFps = show;
    }

    /** The reading thread ends at its next frame. */
    public void stopPlayback() {
        playback = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = frame;
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (displayMode == SIZE_BEST_FIT) {
            // The smaller ratio keeps both sides inside the view. For example, a 320x240 frame in
            // a 640x640 view scales by 2 to 640x480 and is centred 80 px from the top.
            float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
            width = Math.round(width * scale);
            height = Math.round(height * scale);
        }
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height), null);
        if (showFps) {
            // The label is placed relative to the frame's top-left corner, not the view's.
            canvas.drawText(fps + " fps", left + 10, top + 30, fpsPaint);
        }
    }
}
