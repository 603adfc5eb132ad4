/*
 * Loads the signed-in user's cameras from the cloud service when the activity is created, lists
 * their names, and opens ViewCameraActivity with the chosen camera's stream, PTZ and login
 * details. All of this happens in onCreate. It builds the request URL from string resources and
 * the session held in Common, then parses the reply's camera array into one row map per camera. It
 * then binds those rows with a SimpleAdapter and wires the row and logout clicks. Each row keeps a
 * nested info map and its own list position, and the click handler finds the row again by reading
 * that position back as displayed text.
 */
package com.fpt.fcloudcamerav2;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSONParsingActivity extends ListActivity {
    /**
     * Request URL, rebuilt in onCreate from the host and query templates once their placeholders
     * are filled in.
     */
    private static String Ws_url = "";
    LazyAdapter adapter;

    // Camera JSONArray
    JSONArray contacts = null;

    // Hashmap for ListView
    private static ArrayList<HashMap<String, Object>> contactList;
    Button btRefresh;
    Button btLogoutSelect;
    // Camera variables
    private static String id;
    private static String name;
    private static String ip;
    private static String User;
    private static String Pass;
    private static String directStream;
    private static String snapshotStream;
    private static String ptzUp;
    private static String ptzDown;
    private static String ptzLeft;
    private static String ptzRight;
    private static String ptzHome;
    private static String ptzStop;
    private static String ptzIn;
    private static String ptzOut;
    private static String isPtz;

    String imgView;
    ListView list;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select);
        setTitle(R.string.list_camera);

        // Hashmap for ListView
        contactList = new ArrayList<HashMap<String, Object>>();

        // Creating JSON Parser instance
        JSONParser jParser = new JSONParser();

        Ws_url = getString(R.string.cloud_host) + getString(R.string.getallcam_param);
        // Fills the template placeholders, URI-encoding only the username; the random number makes
        // the URL differ from one load to the next.
        Ws_url= Ws_url.replace("[username]", Uri.encode(Common.getUsername())).replace("[sessionkey]",Common.getSessionKey()).replace("[seckey]",getString(R.string.seckey)).replace("[randnum]", String.valueOf(Math.random()));
        // getting JSON string from URL
        JSONObject json = jParser.getJSONFromUrl(Ws_url);

        try {
            // Getting Array of Contacts
            contacts = json.getJSONArray(Common.TAG_CONTACTS);

            // looping through All Contacts
            for(int i = 0; i < contacts.length(); i++){
                JSONObject c = contacts.getJSONObject(i);

                // Storing each json item in variable
                id = c.getString(Common.TAG_ID);
                name = c.getString(Common.TAG_NAME);
                ip = c.getString(Common.TAG_IP);
                User = c.getString(Common.TAG_USER);
                Pass = c.getString(Common.TAG_PASS);
                directStream = c.getString(Common.TAG_DIRECT_STREAM);
                snapshotStream = c.getString(Common.TAG_SNAPSHOT_STREAM);
                ptzUp = c.getString(Common.TAG_PTZ_UP);
                ptzDown = c.getString(Common.TAG_PTZ_DOWN);
                ptzLeft = c.getString(Common.TAG_PTZ_LEFT);
                ptzRight = c.getString(Common.TAG_PTZ_RIGHT);
                ptzHome = c.getString(Common.TAG_PTZ_HOME);
                ptzStop = c.getString(Common.TAG_PTZ_STOP);
                ptzIn = c.getString(Common.TAG_PTZ_ZOOM_IN);
                ptzOut = c.getString(Common.TAG_PTZ_ZOOM_OUT);
                isPtz = c.getString(Common.TAG_SUPPORT_PTZ);


                // hashmap for a single camera
                HashMap<String, Object> map = new HashMap<String, Object>();
                // adding each child node to HashMap key => value
                map.put(Common.TAG_NAME, name);

                // map for camera information
                HashMap<String, String> cameraInfo = new HashMap<String, String>();
                cameraInfo.put(Common.TAG_DIRECT_STREAM, directStream);
                cameraInfo.put(Common.TAG_SNAPSHOT_STREAM, snapshotStream);
                cameraInfo.put(Common.TAG_SUPPORT_PTZ, isPtz);
                cameraInfo.put(Common.TAG_PTZ_UP, ptzUp);
                cameraInfo.put(Common.TAG_PTZ_DOWN, ptzDown);
                cameraInfo.put(Common.TAG_PTZ_LEFT, ptzLeft);
                cameraInfo.put(Common.TAG_PTZ_RIGHT, ptzRight);
                cameraInfo.put(Common.TAG_PTZ_HOME, ptzHome);
                cameraInfo.put(Common.TAG_PTZ_STOP, ptzStop);
                // Mobile stream and view mode go straight from the JSON into the info map without
                // a scratch field.
                cameraInfo.put(Common.TAG_MOBILE_STREAM, c.getString(Common.TAG_MOBILE_STREAM));
                cameraInfo.put(Common.TAG_VIEW_MODE, c.getString(Common.TAG_VIEW_MODE));
                cameraInfo.put(Common.TAG_USER, User);
                cameraInfo.put(Common.TAG_PASS, Pass);

                map.put(Common.TAG_CAMERA_INFO, cameraInfo);

                // adding HashList to ArrayList
                contactList.add(map);

                // Set after the add, so indexOf finds this map at its own position: earlier maps
                // already hold an ItemIdx key and cannot equal this one. The third camera stores
                // 2.
                map.put(Common.TAG_ITEM_INDEX, contactList.indexOf(map));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /**
         * Updating parsed JSON data into ListView
         * */
        BaseAdapter baseadapter = new SimpleAdapter(this, contactList,
                R.layout.list_item, new String[] {Common.TAG_NAME, Common.TAG_ITEM_INDEX}, new int[] {
                R.id.name, R.id.cameraIndex });

        setListAdapter(baseadapter);



        // Get listview
        ListView lv = getListView();
        // on selecting single camera
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // getting camera details from single cam details
                String Name = ((TextView) view.findViewById(R.id.name)).getText().toString();

                // The row is found through the parsed cameraIndex text, not through position. A
                // text that is not an integer would throw NumberFormatException.
                HashMap<String, String> camInfo = (HashMap<String, String>) (contactList.get(Integer.parseInt(((TextView) view.findViewById(R.id.cameraIndex)).getText().toString()))).get(Common.TAG_CAMERA_INFO);
                // Starting new intent
                Intent in = new Intent(getApplicationContext(), ViewCameraActivity.class);
                // sending data to new activity
                in.putExtra(Common.TAG_DIRECT_STREAM, camInfo.get(Common.TAG_DIRECT_STREAM));
                in.putExtra(Common.TAG_SNAPSHOT_STREAM, camInfo.get(Common.TAG_SNAPSHOT_STREAM));
                in.putExtra(Common.TAG_SUPPORT_PTZ, camInfo.get(Common.TAG_SUPPORT_PTZ));
                in.putExtra(Common.TAG_PTZ_UP, camInfo.get(Common.TAG_PTZ_UP));
                in.putExtra(Common.TAG_PTZ_DOWN, camInfo.get(Common.TAG_PTZ_DOWN));
                in.putExtra(Common.TAG_PTZ_LEFT, camInfo.get(Common.TAG_PTZ_LEFT));
                in.putExtra(Common.TAG_PTZ_RIGHT, camInfo.get(Common.TAG_PTZ_RIGHT));
                in.putExtra(Common.TAG_PTZ_HOME, camInfo.get(Common.TAG_PTZ_HOME));
                in.putExtra(Common.TAG_PTZ_STOP, camInfo.get(Common.TAG_PTZ_STOP));
                in.putExtra(Common.TAG_NAME, Name);
                in.putExtra(Common.TAG_MOBILE_STREAM, camInfo.get(Common.TAG_MOBILE_STREAM));
                in.putExtra(Common.TAG_VIEW_MODE, camInfo.get(Common.TAG_VIEW_MODE));
                in.putExtra(Common.TAG_USER, camInfo.get(Common.TAG_USER));
                in.putExtra(Common.TAG_PASS, camInfo.get(Common.TAG_PASS));
                startActivity(in);

            }
        });
        btRefresh = (Button) findViewById(R.id.btRefresh);
        btLogoutSelect = (Button) findViewById(R.id.btLogoutSelect);

        // listening for log out button click
        btLogoutSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens LoginActivity on top of this one; nothing in Common is changed here.
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Both lifecycle hooks only call the superclass, so coming back to this activity shows the
     * list built in onCreate without fetching it again.
     */
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onRestart(){
        super.onRestart();
    }



}
