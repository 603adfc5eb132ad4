/*
 * Robolectric tests of the screens that list a logged-in account's cameras: MainActivity's list,
 * the AndroidJSONParsingActivity select screen and SearchCameraResultActivity. All of them are fed
 * by CloudStub through the Cloud helper. Each test checks row names and that tapping the first row
 * starts ViewCameraActivity with the extras assertFirstCamera expects. Other tests cover a refused
 * list and a logged-out start. The expected names, URLs and counts depend on the demo account in
 * cloud-data.txt.
 */
package com.fpt.fcloudcamerav2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
    /**
     * Builds the row through the adapter as the list would and reads its name text; passing a null
     * convertView forces a fresh view.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    /** The extras ViewCameraActivity reads for the demo account's first camera. */
    private static void assertFirstCamera(Intent viewer) {
        assertEquals(ViewCameraActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Cổng trước", viewer.getStringExtra(Common.TAG_NAME));
        assertEquals("http://127.0.0.1:8090/cam/1/mjpeg", viewer.getStringExtra(Common.TAG_MOBILE_STREAM));
        assertEquals("MJPEG", viewer.getStringExtra(Common.TAG_VIEW_MODE));
        assertEquals("1", viewer.getStringExtra(Common.TAG_SUPPORT_PTZ));
        assertEquals("http://127.0.0.1:8090/cam/1/ptz/up", viewer.getStringExtra(Common.TAG_PTZ_UP));
        assertEquals("admin", viewer.getStringExtra(Common.TAG_USER));
        assertEquals("cam123", viewer.getStringExtra(Common.TAG_PASS));
    }

    @Test
    public void cameraListShowsAccountCamerasAndOpensViewer() throws Exception {
        ListView list = Cloud.cameraList();
        // The demo account owns three cameras, and the rows follow the order of cloud-data.txt
        // because CloudStub keeps its cameras in insertion order.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Phòng khách", name(list, 2));
        assertFirstCamera(Cloud.tap(list, 0));
    }

    @Test
    public void refusedListShowsErrorDialogAndLoadsAgainLater() throws Exception {
        Cloud.login("demo", "demo123");
        String session = Common.getSessionKey();
        // CloudStub never issued this key, so getallcam answers with result "error", and that must
        // show the error dialog.
        Common.setSessionKey("not-a-session");
        Robolectric.buildActivity(MainActivity.class).setup();
        Cloud.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Không tải được danh sách camera.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // Restoring the real key and building a new MainActivity proves the list is fetched again
        // rather than the failure being kept.
        Common.setSessionKey(session);
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listViewCameras);
        Cloud.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void loggedOutUserIsSentToLogin() {
        Common.isLogOut = true;
        // Even with a cached list present, isLogOut set to true must send the user to
        // LoginActivity.
        Common.cameraList = new ArrayList<>();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), Cloud.nextStarted().getComponent().getClassName());
    }

    @Test
    public void selectScreenListsCamerasOpensViewerAndLogsOut() throws Exception {
        Cloud.login("demo", "demo123");
        AndroidJSONParsingActivity select = Robolectric.buildActivity(AndroidJSONParsingActivity.class).setup().get();
        ListView list = select.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertFirstCamera(Cloud.tap(list, 0));
        // Logging out from the select screen must start LoginActivity.
        select.findViewById(R.id.btLogoutSelect).performClick();
        assertEquals(LoginActivity.class.getName(), Cloud.nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchFindsCamerasByNameAndOpensViewer() throws Exception {
        Cloud.cameraList();
        SearchCameraResultActivity search = Robolectric.buildActivity(SearchCameraResultActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cổng")).setup().get();
        // The lowercase query matches two capitalised names, so the search ignores case; row 1 is
        // the second match.
        assertEquals("Có 2 kết quả với từ khóa: cổng", ((TextView) search.findViewById(R.id.lblKeyword)).getText().toString());
        ListView results = (ListView) search.findViewById(R.id.list_search_camera_result);
        assertEquals("Cổng sau", name(results, 1));
        assertFirstCamera(Cloud.tap(results, 0));

        // onNewIntent runs a second search on the same screen; a query with no match must change
        // the label and start nothing.
        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bếp"));
        assertEquals("Không tìm thấy kết quả nào", ((TextView) search.findViewById(R.id.lblKeyword)).getText().toString());
        assertNull(Cloud.nextStarted());
    }
}
