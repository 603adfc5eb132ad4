/*
 * Holds app-wide static state and constants. The JSON field names also serve as row-map and
 * intent-extra keys. Alongside them sit the login session, a logout flag, the cached camera list,
 * and helpers for the thread policy and the device's Wi-Fi address. Screens share these values
 * through the setters and getters, so the session must be stored before any camera request URL is
 * built from it.
 */
package com.fpt.fcloudcamerav2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;

import io.vov.vitamio.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class Common {
    public static ViewCameraActivity VIEW_CONTEXT;
    /**
     * Camera rows cached by FragmentListCamera; null until a load succeeds, then reused by later
     * views.
     */
    public static ArrayList<HashMap<String,Object>> cameraList;
    // URL JSON Node names
    public static final String TAG_CONTACTS = "contacts";
    /**
     * Local keys only: TAG_CAMERA_INFO holds each row's nested info map and TAG_ITEM_INDEX its
     * list position; neither is read from the JSON.
     */
    public static final String TAG_CAMERA_INFO = "CameraInfo";
    public static final String TAG_ITEM_INDEX = "ItemIdx";
    public static final String TAG_ID = "camID";
    public static final String TAG_NAME = "camName";
    public static final String TAG_IP = "camIP";
    public static final String TAG_USER = "camUsername";
    public static final String TAG_PASS = "camPassword";
    public static final String TAG_DIRECT_STREAM = "directStream";
    public static final String TAG_SNAPSHOT_STREAM = "snapshotStream";
    public static final String TAG_PTZ_UP = "ptzCommandUp";
    public static final String TAG_PTZ_DOWN = "ptzCommandDown";
    public static final String TAG_PTZ_LEFT = "ptzCommandLeft";
    public static final String TAG_PTZ_RIGHT = "ptzCommandRight";
    public static final String TAG_PTZ_HOME = "ptzCommandHome";
    public static final String TAG_PTZ_STOP = "ptzCommandStop";
    public static final String TAG_PTZ_ZOOM_IN = "zoomIn";
    public static final String TAG_PTZ_ZOOM_OUT = "zoomOut";
    public static final String TAG_SUPPORT_PTZ = "isSupportPTZ";
    public static final String TAG_MOBILE_STREAM = "mobileStream";
    public static final String TAG_SERVER_STREAM_NAME = "serverStreamName";
    public static final String TAG_H264_STREAM = "h264StreamSource";
    public static final String TAG_RECORD_MODE = "recordMode";
    public static final String TAG_VIEW_MODE = "viewMode";

    /**
     * Both start empty, so a URL built before login carries an empty username and session key.
     */
    private static String SessionKey = "";
    private static String Username = "";
    public static boolean isLogOut = false;


    public static String getSessionKey() {
        return SessionKey;
    }
    public static void setSessionKey(String sessionKey) {
        SessionKey = sessionKey;
    }

    public static String getUsername() {
        return Username;
    }
    public static void setUsername(String username) {
        Username = username;
    }

    /**
     * permitAll lifts every StrictMode thread check, so network or disk calls on the calling
     * thread are not flagged.
     */
    public static void setStrictMode(){
        // Handle strict mode violation
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    public static String getDeviceIPAddress(Context context) {
        String ip = "0.0.0.0";
        try {

            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            ip = String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));


        } catch (Exception ex) {
            Log.d("Error when get device IP",ex.toString());
        }
        return ip;
    }
}
