/*
 * Checks LoginActivity against CloudStub. It is the launcher activity and sets isLogOut when
 * shown. The demo password stores the session and opens MainActivity, and a wrong password only
 * shows the toast.
 */
package com.fpt.fcloudcamerav2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void launcherShowsLoginScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // Set to false first, so the later assertion proves that onCreate sets it.
        Common.isLogOut = false;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(login.findViewById(R.id.txtUsername));
        assertNotNull(login.findViewById(R.id.txtPassword));
        assertNotNull(login.findViewById(R.id.btLogin));
        assertTrue(Common.isLogOut);
    }

    @Test
    public void rightPasswordOpensCameraListOfThatAccount() throws Exception {
        // A non-null list beforehand proves that login clears it.
        Common.cameraList = new ArrayList<>();
        Intent next = Cloud.login("demo", "demo123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", Common.getUsername());
        // CloudStub issues a random key for each login, so the test checks only that it is not
        // empty.
        assertFalse(Common.getSessionKey().isEmpty());
        assertNull(Common.cameraList);
        assertFalse(Common.isLogOut);
    }

    @Test
    public void refusedLoginShowsErrorAndStays() throws Exception {
        // null means that no activity was started.
        assertNull(Cloud.login("demo", "wrong"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginError), ShadowToast.getTextOfLatestToast());
        // isLogOut stays true because onCreate set it and the refused path leaves it alone.
        assertTrue(Common.isLogOut);
    }
}
