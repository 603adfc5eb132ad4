/*
 * Only inflates activity_main; the camera list, its error dialog and the logged-out redirect come
 * from that layout's contents.
 */
package com.fpt.fcloudcamerav2;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen after log in: its layout holds FragmentListCamera.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
