/*
 * Tests ViewCameraActivity and playback_camera against CloudStub, opening the viewer the way a tap
 * on the demo camera list does. The tests cover the MJPEG picture and its refresh after a restart,
 * and the error dialog for a wrong camera password. They also cover handing an H.264 stream to
 * VideoView, PTZ buttons moving CloudStub's camera, a camera without PTZ, and the playback link
 * request.
 */
package com.fpt.fcloudcamerav2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cloud.CloudStub;
import io.vov.vitamio.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Set by open and torn down after each test; it stays null when a test never opens the viewer.
     */
    private ActivityController<ViewCameraActivity> viewer;

    /** Opens the viewer as a tap on the demo account's camera list does, with extras changed. */
    private ViewCameraActivity open(int position, String... extras) throws Exception {
        Intent intent = Cloud.tap(Cloud.cameraList(), position);
        // extras are key and value pairs that override what the tap put in; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        viewer = Robolectric.buildActivity(ViewCameraActivity.class, intent).setup();
        return viewer.get();
    }

    @After
    public void closeViewer() {
        if (viewer != null) {
            viewer.pause().stop().destroy();
        }
    }

    /** The colour the view shows at a point of the frame, given in the stand-in's frame pixels. */
    private static int shownAt(View view, int frameX, int frameY) {
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Repeats MjpegViewNoJNI's best-fit placement. In a 640x480 view the scale is 2 and the
        // offset is 0, so frame point (20,120) is at view pixel (40,240).
        float scale = Math.min(view.getWidth() / (float) CloudStub.FRAME_WIDTH, view.getHeight() / (float) CloudStub.FRAME_HEIGHT);
        return shown.getPixel(Math.round((view.getWidth() - CloudStub.FRAME_WIDTH * scale) / 2 + frameX * scale),
                Math.round((view.getHeight() - CloudStub.FRAME_HEIGHT * scale) / 2 + frameY * scale));
    }

    @Test
    public void mjpegLiveViewShowsCameraFrames() throws Exception {
        Dialog loading = open(0).dlgLoading;
        View mjpeg = viewer.get().findViewById(R.id.mjpegView);
        Cloud.waitFor(() -> !loading.isShowing());
        // the stand-in's frames are dark blue (30, 60, 90) away from the name, position and dot
        Cloud.waitFor(() -> {
            // At x 20 and mid-height, the sample avoids the name, the PTZ text and the dot, so it
            // reads the background.
            int pixel = shownAt(mjpeg, 20, CloudStub.FRAME_HEIGHT / 2);
            // The tolerance of 12 per channel allows for JPEG compression and scaling shifting the
            // colour.
            return Math.abs(Color.red(pixel) - 30) < 12 && Math.abs(Color.green(pixel) - 60) < 12 && Math.abs(Color.blue(pixel) - 90) < 12;
        });

        // the user leaves and comes back: the view shows the camera as it is now, its dot moved
        viewer.pause().stop();
        Thread.sleep(500);
        CloudStub.Camera camera = Cloud.start().camera("1");
        camera.x += 5;
        try {
            viewer.restart().start().resume();
            // The orange dot has red 255 and the background has 30, so red above 200 at the dot's
            // new centre, 50 frame pixels right of the old one, requires a frame drawn after the
            // move.
            Cloud.waitFor(() -> Color.red(shownAt(mjpeg, CloudStub.FRAME_WIDTH / 2 + 10 * camera.x, CloudStub.FRAME_HEIGHT / 2 + 10 * camera.y)) > 200);
        } finally {
            // The camera object is shared by all tests through the single CloudStub, so the move
            // is undone even when the test fails.
            camera.x -= 5;
        }
    }

    @Test
    public void wrongCameraPasswordShowsErrorThatFinishesViewer() throws Exception {
        open(0, Common.TAG_PASS, "wrong");
        // CloudStub answers wrong Basic credentials with 401; the test waits until the newest
        // dialog is the activity's dlgError.
        Cloud.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == viewer.get().dlgError);
        AlertDialog error = viewer.get().dlgError;
        assertTrue(shadowOf(error).getMessage().toString().contains("kiểm tra tên đăng nhập và mật khẩu"));
        error.dismiss();
        Cloud.waitFor(() -> viewer.get().isFinishing());
    }

    @Test
    public void h264LiveViewHandsMobileStreamToVideoView() throws Exception {
        LinearLayout wrapper = (LinearLayout) open(2).findViewById(R.id.cameraViewWrapper);
        // Position 2 is the demo account's H.264 camera, and its mobileStream is an rtsp URL. Only
        // the URL handed to the VideoView is checked, and the wrapper must hold that one view
        // alone.
        assertEquals(1, wrapper.getChildCount());
        assertEquals("rtsp://127.0.0.1:8554/cam3", shadowOf((VideoView) wrapper.getChildAt(0)).getVideoURIString());
    }

    @Test
    public void ptzArrowsMoveCameraThenStopAndHomeResets() throws Exception {
        CloudStub.Camera camera = Cloud.start().camera("1");
        ViewCameraActivity view = open(0);
        View up = view.findViewById(R.id.btPTZUp);
        view.findViewById(R.id.btPTZ).performClick();
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btPTZHome).getVisibility());

        int y = camera.y;
        // A full down, move, up gesture must send one up command and then a stop.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            up.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        Cloud.waitFor(() -> camera.y == y - 1);
        Cloud.waitFor(() -> camera.motion.equals("stop"));
        // The pause gives any extra command time to arrive before checking that the camera moved
        // exactly once.
        Thread.sleep(500);
        assertEquals("one touch moves one step", y - 1, camera.y);

        view.findViewById(R.id.btPTZHome).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Cloud.waitFor(() -> camera.x == 0 && camera.y == 0 && camera.motion.equals("home"));
        // Home must reset the position and send no stop afterwards, even 1.5 s later.
        Thread.sleep(1500);
        assertEquals("home sends no stop", "home", camera.motion);

        view.findViewById(R.id.btPTZ).performClick();
        assertEquals(View.INVISIBLE, up.getVisibility());
    }

    @Test
    public void cameraWithoutPtzDisablesPtzAndOtherButtonsAreInDevelopment() throws Exception {
        ViewCameraActivity view = open(1);
        // Position 1 is a camera whose isSupportPTZ is "0".
        assertFalse(view.findViewById(R.id.btPTZ).isEnabled());
        view.findViewById(R.id.btSnapshot).performClick();
        assertEquals("Chức năng này đang phát triển.", ShadowToast.getTextOfLatestToast());
        // Reset, so the second assertion can't pass on the first toast.
        ShadowToast.reset();
        view.findViewById(R.id.btPlayback).performClick();
        assertEquals("Chức năng này đang phát triển.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackAsksCloudForLinkOfOwnCameraOnly() throws Exception {
        // The list's intent is pointed at playback_camera and keeps the camera extras.
        Intent camera = Cloud.tap(Cloud.cameraList(), 0).setClass(RuntimeEnvironment.getApplication(), playback_camera.class);
        VideoView player = (VideoView) Robolectric.buildActivity(playback_camera.class, camera).setup().get().findViewById(R.id.playbackPlayer_h264);
        // CloudStub copies camid and time from the getplaybacklink query into this link.
        assertEquals("rtsp://127.0.0.1:8554/playback/cam1?camid=1&time=2014102209", shadowOf(player).getVideoURIString());
        // the player reports that buffering has ended: playback goes on and the spinner goes
        ((android.media.MediaPlayer.OnInfoListener) ReflectionHelpers.getField(player, "mOnInfoListener"))
                .onInfo(null, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(View.GONE, ((View) player.getParent()).findViewById(R.id.progressbar_playback).getVisibility());

        // Camera 4 is not one of the demo account's, so getplaybacklink answers "error" and the
        // player gets an empty URI.
        camera.putExtra(Common.TAG_ID, "4");
        player = (VideoView) Robolectric.buildActivity(playback_camera.class, camera).setup().get().findViewById(R.id.playbackPlayer_h264);
        assertEquals("", shadowOf(player).getVideoURIString());
    }
}
