/*
 * Test helper shared by the Robolectric tests. start runs one CloudStub on port 8090 for the whole
 * JVM. The other methods drive the app as a user would, by typing, clicking and tapping, and then
 * read which activity Robolectric recorded as started next. waitFor polls while idling the main
 * looper, so results of background threads can arrive.
 */
package com.fpt.fcloudcamerav2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cloud.CloudStub;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The cloud stand-in, started once for all tests, and the steps a user takes through the app. */
final class Cloud {
    private static CloudStub stub;

    /**
     * synchronized together with the null check makes later callers reuse the running server
     * instead of binding the port a second time, which would throw.
     */
    static synchronized CloudStub start() throws Exception {
        if (stub == null) {
            // The path is relative, so the tests must run from the project root.
            stub = new CloudStub(Paths.get("stubs/cloud/cloud-data.txt")).start();
        }
        return stub;
    }

    /** Logs in on the launcher screen; returns the activity it starts, or null. */
    static Intent login(String username, String password) throws Exception {
        start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
        return nextStarted();
    }

    /** Logs in as the demo account and opens the camera list once it has loaded. */
    static ListView cameraList() throws Exception {
        // The intent returned by login becomes MainActivity's launch intent; a refused login would
        // give null.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("demo", "demo123")).setup().get();
        ListView list = (ListView) main.findViewById(R.id.listViewCameras);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Taps a row as the list would, returning the activity it starts. */
    static Intent tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return nextStarted();
    }

    static Intent nextStarted() {
        // Each call consumes one recorded start, so the next call returns the following one, or
        // null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for work on background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, running work that was posted to the main looper
        // between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
