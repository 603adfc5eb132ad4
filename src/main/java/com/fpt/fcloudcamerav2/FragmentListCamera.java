/*
 * Shows the cloud camera list inside a fragment, loading it in the background the first time and
 * reusing the copy cached in Common afterwards. onCreateView either starts LoadCameras or builds
 * the list from the cache. LoadCameras shows a progress dialog, fetches and parses the cameras,
 * and stores them in Common.cameraList. It then hands them to createListCamera on the main thread.
 * createListCamera binds the names to the ListView and starts ViewCameraActivity with the chosen
 * camera's details, or shows an error dialog when no list came back. onResume sends the user to
 * the login screen while the shared logout flag is set.
 */
package com.fpt.fcloudcamerav2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentListCamera extends Fragment {
    /**
     * Inflated root view; LoadCameras and createListCamera reach the list and a context through
     * it, so it must be set before the task runs.
     */
    View rootView;
    /**
     * Dialog from the latest showProgressDialog call; each call replaces it, and onPostExecute
     * dismisses it.
     */
    ProgressDialog dlgLoading;
    ProgressBar barLoading;
    AlertDialog dlgError;
    public FragmentListCamera() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_camera, container, false);
        // The request is sent on each view until a load succeeds. After that the cached list is
        // reused. A non-null but empty list shows neither rows nor the error dialog.
        if (Common.cameraList == null){
            // The argument is not read by doInBackground.
            new LoadCameras().execute("");

        }else{
            if (Common.cameraList.size() > 0){
                createListCamera(Common.cameraList);
            }

        }

        return rootView;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Checked on every resume, so a flag set elsewhere sends the user to LoginActivity on
            // return; the flag is not cleared here. If getActivity() returns null, the resulting
            // exception is only logged.
            if (Common.isLogOut){
                // Go to login view
                Intent intLogin = new Intent(getActivity().getApplicationContext(),LoginActivity.class);
                startActivity(intLogin);
            }
        } catch (Exception e) {
            Log.w("Load Camera Error",e.toString());
        }
    }
    private void showProgressDialog(String title, String msg){
        dlgLoading = new ProgressDialog(getActivity());
        dlgLoading.setTitle(title);
        dlgLoading.setMessage(msg);
        // Cancelable, so the user can close it with back before the load ends; this is why
        // onPostExecute checks isShowing.
        dlgLoading.setCancelable(true);
        dlgLoading.show();
    }
    /**
     * Returns the parsed rows, or null when the reply's JSON cannot be read; either way
     * onPostExecute passes the result to createListCamera.
     */
    private class LoadCameras extends AsyncTask<String, Integer, ArrayList<HashMap<String, Object>>> {
        public static final int progress_bar_type = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Runs on the main thread before doInBackground starts.
            showProgressDialog("Vui lòng đợi","Đang khởi tạo danh sách camera...");
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... f_csCameraName) {

            // The list is filled apart and cached only once every camera has been read, so a
            // failed load leaves the cache null and the next view fetches again.
            ArrayList<HashMap<String, Object>> cameraList = new ArrayList<HashMap<String, Object>>();

            // Creating JSON Parser instance
            JSONParser jService = new JSONParser();
            // The view's context still gives the strings once the fragment is detached.
            String Ws_url = rootView.getContext().getString(R.string.cloud_host) + rootView.getContext().getString(R.string.getallcam_param);

            // Same placeholder fill as the request URL elsewhere: only the username is
            // URI-encoded, and the random number makes each request URL differ.
            Ws_url= Ws_url.replace("[username]", Uri.encode(Common.getUsername())).replace("[sessionkey]",Common.getSessionKey()).replace("[seckey]",rootView.getContext().getString(R.string.seckey)).replace("[randnum]", String.valueOf(Math.random()));
            // getting JSON string from URL
            JSONObject jsonGetCam = jService.getJSONFromUrl(Ws_url);

            try {
                // Getting Array of Contacts
                JSONArray contacts = jsonGetCam.getJSONArray(Common.TAG_CONTACTS);
                // looping through All Contacts
                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject c = contacts.getJSONObject(i);
                    HashMap<String, Object> v_camera = new HashMap<String, Object>();
                    v_camera.put(Common.TAG_NAME, c.getString(Common.TAG_NAME));

                    HashMap<String, String> v_camInfor = new HashMap<String, String>();
                    v_camInfor.put(Common.TAG_DIRECT_STREAM, c.getString(Common.TAG_DIRECT_STREAM));
                    v_camInfor.put(Common.TAG_SNAPSHOT_STREAM, c.getString(Common.TAG_SNAPSHOT_STREAM));
                    v_camInfor.put(Common.TAG_SUPPORT_PTZ, c.getString(Common.TAG_SUPPORT_PTZ));
                    v_camInfor.put(Common.TAG_PTZ_UP, c.getString(Common.TAG_PTZ_UP));
                    v_camInfor.put(Common.TAG_PTZ_DOWN, c.getString(Common.TAG_PTZ_DOWN));
                    v_camInfor.put(Common.TAG_PTZ_LEFT, c.getString(Common.TAG_PTZ_LEFT));
                    v_camInfor.put(Common.TAG_PTZ_RIGHT, c.getString(Common.TAG_PTZ_RIGHT));
                    v_camInfor.put(Common.TAG_PTZ_HOME, c.getString(Common.TAG_PTZ_HOME));
                    v_camInfor.put(Common.TAG_PTZ_STOP, c.getString(Common.TAG_PTZ_STOP));
                    // Id, server stream name, H.264 source and record mode are kept here as well,
                    // and the click handler passes them on as extras.
                    v_camInfor.put(Common.TAG_ID,c.getString(Common.TAG_ID));
                    v_camInfor.put(Common.TAG_SERVER_STREAM_NAME,c.getString(Common.TAG_SERVER_STREAM_NAME));
                    v_camInfor.put(Common.TAG_H264_STREAM, c.getString(Common.TAG_H264_STREAM));
                    v_camInfor.put(Common.TAG_VIEW_MODE,c.getString(Common.TAG_VIEW_MODE));
                    v_camInfor.put(Common.TAG_RECORD_MODE,c.getString(Common.TAG_RECORD_MODE));
                    v_camInfor.put(Common.TAG_MOBILE_STREAM,c.getString(Common.TAG_MOBILE_STREAM));
                    v_camInfor.put(Common.TAG_USER,c.getString(Common.TAG_USER));
                    v_camInfor.put(Common.TAG_PASS, c.getString(Common.TAG_PASS));
                    v_camera.put(Common.TAG_CAMERA_INFO, v_camInfor);
                    cameraList.add(v_camera);

                    // Set after the add: earlier rows already contain ItemIdx and cannot equal
                    // this map, so indexOf returns its own position, e.g. 0 for the first camera.
                    v_camera.put(Common.TAG_ITEM_INDEX, cameraList.indexOf(v_camera));
                }


            } catch (JSONException e) {
                return null;
            }
            // Cached from the background thread just before returning, so later views skip the
            // request.
            Common.cameraList = cameraList;
            return cameraList;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> cameraList) {
            // show the list, then dismiss the loading dialog
            createListCamera(cameraList);
            // Dismissal comes after createListCamera, so an error dialog may open while the
            // loading dialog still shows. The checks cover a dialog the user already cancelled.
            if (dlgLoading != null && dlgLoading.isShowing()){
                dlgLoading.dismiss();
            }

        }
    }
    /**
     * Takes fresh or cached rows; null or empty shows an error alert instead of a list. Any
     * exception while building is only logged.
     */
    private void createListCamera(ArrayList<HashMap<String, Object>> cameraList){
        try {
            if (cameraList != null && cameraList.size() > 0){
                BaseAdapter baseAdapter = new SimpleAdapter(getActivity(), cameraList,
                        R.layout.list_item, new String[] {Common.TAG_NAME, Common.TAG_ITEM_INDEX}, new int[] {
                        R.id.name, R.id.cameraIndex });
                final ListView lv = (ListView) rootView.findViewById(R.id.listViewCameras);
                // Adapter and click listener replace any set on an earlier call for the same view.
                lv.setAdapter(baseAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // getting camera details from single cam details
                        String Name = ((TextView) view.findViewById(R.id.name)).getText().toString();
                        // The row is looked up by the parsed cameraIndex text rather than by
                        // position, so that text must be the integer SimpleAdapter wrote from
                        // ItemIdx.
                        HashMap<String, String> camInfo = (HashMap<String, String>)
                                (cameraList.get(Integer.parseInt(((TextView) view.findViewById(R.id.cameraIndex)).getText().toString())))
                                        .get(Common.TAG_CAMERA_INFO);
                        // Starting new intent
                        Intent in = new Intent(getActivity().getApplicationContext(), ViewCameraActivity.class);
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
                        in.putExtra(Common.TAG_ID, camInfo.get(Common.TAG_ID));
                        in.putExtra(Common.TAG_VIEW_MODE,camInfo.get(Common.TAG_VIEW_MODE));
                        in.putExtra(Common.TAG_RECORD_MODE,camInfo.get(Common.TAG_RECORD_MODE));
                        in.putExtra(Common.TAG_H264_STREAM,camInfo.get(Common.TAG_H264_STREAM));
                        in.putExtra(Common.TAG_SERVER_STREAM_NAME,camInfo.get(Common.TAG_SERVER_STREAM_NAME));
                        in.putExtra(Common.TAG_USER,camInfo.get(Common.TAG_USER));
                        in.putExtra(Common.TAG_PASS, camInfo.get(Common.TAG_PASS));
                        startActivity(in);
                    }
                });
            }else{
                // Show message error
                dlgError = new AlertDialog.Builder(rootView.getContext()).create();
                dlgError.setTitle(R.string.Notification);
                dlgError.setMessage("Không tải được danh sách camera.");
                dlgError.show();
            }
        } catch (Exception e) {
            Log.d("Create list camera error",e.toString());
        }

    }

}
