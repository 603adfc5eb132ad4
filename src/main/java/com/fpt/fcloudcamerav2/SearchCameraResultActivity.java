/*
 * Shows the cameras whose names contain a search keyword and opens a chosen one in
 * ViewCameraActivity. onCreate and onNewIntent both pass their intent to handleIntent, which acts
 * only on search actions. doSearchCamera filters the shared Common.cameraList, copies each match
 * into a new map that records its position as ItemIdx, and hands the result to createListCamera,
 * which binds the name and index into list rows. A row click reads the index back from the row to
 * find that camera's details and forwards them as intent extras. Errors while searching or
 * building the list are logged and otherwise dropped.
 */
package com.fpt.fcloudcamerav2;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchCameraResultActivity extends Activity {
	/**
	 * Looked up again and set each time a search finishes, whether or not anything matched.
	 */
	TextView txtSearchResultInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_camera_result);
		// Shows the up arrow, whose clicks arrive as android.R.id.home in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		handleIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_camera_result, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// Up acts like the back key and returns to the previous activity instead of starting a
	    	// new one.
	    	try { onBackPressed(); } 
	    	catch (Exception ex) { }
	        result = true;
	        break;
	    default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	@Override
	protected void onNewIntent(Intent intent) {
	    // Storing the new intent keeps getIntent() pointing at the latest search when this
	    // activity is reused rather than recreated.
	    setIntent(intent);
	    handleIntent(intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void handleIntent(Intent intent) {
		// Only search intents carry a keyword; any other action, such as a plain launch, leaves
		// the list and label untouched.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String searchKeyword = intent.getStringExtra(SearchManager.QUERY);
			doSearchCamera(searchKeyword);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void doSearchCamera(String cameraName) {
		try {
			// Define the search data
			ArrayList<HashMap<String, Object>> searchResult = new ArrayList<HashMap<String,Object>>();
			ArrayList<HashMap<String, Object>> searchResultIndexed = new ArrayList<HashMap<String,Object>>();
			// A list that has not loaded yet is searched as an empty one.
			ArrayList<HashMap<String, Object>> cameraListToSearch = Common.cameraList != null ? Common.cameraList : new ArrayList<HashMap<String,Object>>();
			
			cameraName.length();
			for (int i = 0; i < cameraListToSearch.size(); i++) {
				String camName = cameraListToSearch.get(i).get("camName").toString();
				// Matching is a case-insensitive substring test, so the keyword "gate" finds
				// "Front Gate"; an empty keyword matches every camera.
				if (camName.toLowerCase().contains(cameraName.toLowerCase()) == true) {
					searchResult.add(cameraListToSearch.get(i));
				}
			}
			
			if (searchResult.size() > 0) {
				for (int i = 0; i < searchResult.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The CameraInfo map is copied key by key into a fresh map, so only these
					// listed keys reach the list and, later, the view intent.
					HashMap<String, String> c = (HashMap<String, String>) searchResult.get(i).get("CameraInfo");
					map.put("camName", searchResult.get(i).get("camName"));
					HashMap<String, String> info = new HashMap<String, String>();
					info.put("directStream", c.get("directStream"));
					info.put("snapshotStream", c.get("snapshotStream"));
					info.put("isSupportPTZ", c.get("isSupportPTZ"));
					info.put("ptzCommandUp", c.get("ptzCommandUp"));
					info.put("ptzCommandDown", c.get("ptzCommandDown"));
					info.put("ptzCommandLeft", c.get("ptzCommandLeft"));
					info.put("ptzCommandRight", c.get("ptzCommandRight"));
					info.put("ptzCommandHome", c.get("ptzCommandHome"));
					info.put("ptzCommandStop", c.get("ptzCommandStop"));
					info.put("camID", c.get("camID"));
					info.put("serverStreamName", c.get("serverStreamName"));
					info.put("h264StreamSource", c.get("h264StreamSource"));
					info.put("viewMode", c.get("viewMode"));
					info.put("recordMode", c.get("recordMode"));
					info.put("mobileStream", c.get("mobileStream"));
					info.put("camUsername", c.get("camUsername"));
					info.put("camPassword", c.get("camPassword"));
					map.put("CameraInfo", info);
					searchResultIndexed.add(map);
					// The index is taken after the add: indexOf compares maps by content, and
					// every earlier entry already holds an ItemIdx key, so the new map matches
					// only itself; the third match gets ItemIdx 2, equal to its position.
					map.put("ItemIdx", searchResultIndexed.indexOf(map));
				}
				
				// Call function which will handle the BaseAdapter
				createListCamera(searchResultIndexed);
				txtSearchResultInfo = (TextView)findViewById(R.id.lblKeyword);
				String txtInfo = "Có " + searchResult.size() + " kết quả với từ khóa: " + cameraName;
				txtSearchResultInfo.setText(txtInfo);
			} else {
				// With no match only the label changes; the list keeps whatever adapter it already
				// had, so on a reused activity rows from an earlier search remain.
				txtSearchResultInfo = (TextView)findViewById(R.id.lblKeyword);
				String txtInfo = "Không tìm thấy kết quả nào";
				txtSearchResultInfo.setText(txtInfo);
			}
		} catch (Exception ex) {
			// A camera lacking camName or CameraInfo throws here, ending the search before the
			// label is updated.
			Log.d("Search camera error", ex.toString());
		}
	}
	
	private void createListCamera(final ArrayList<HashMap<String, Object>> cameraList) {
		try {
			// An empty or null list leaves the ListView without a new adapter or click listener.
			if (cameraList != null && cameraList.size() > 0) {
				@SuppressWarnings("deprecation")
				BaseAdapter baseadapter = new SimpleAdapter(getApplicationContext(),
						cameraList, 
						R.layout.list_item,
						new String[] {"camName", "ItemIdx"}, 
						new int[] {R.id.name, R.id.cameraIndex});
				
				ListView lv = (ListView) findViewById(R.id.list_search_camera_result);
				lv.setAdapter(baseadapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView<?> parent, 
							View view, 
							int position, 
							long id) {
						
						// get hidden values
						String name = ((TextView) view.findViewById(R.id.name)).getText().toString();
						// The row's index text is parsed back to an int and used against the
						// captured cameraList; this works because ItemIdx equals list position, so
						// the text "2" selects the third entry.
						HashMap<String, String> info = (HashMap<String, String>) cameraList.get(Integer.parseInt(((TextView) view.findViewById(R.id.cameraIndex)).getText().toString())).get("CameraInfo");
					
						// open Camera view with data
						Intent in = new Intent(getApplicationContext(), ViewCameraActivity.class);
						in.putExtra("directStream", info.get("directStream"));
						in.putExtra("snapshotStream",info.get("snapshotStream"));
						in.putExtra("isSupportPTZ", info.get("isSupportPTZ"));
						in.putExtra("ptzCommandUp", info.get("ptzCommandUp"));
						in.putExtra("ptzCommandDown", info.get("ptzCommandDown"));
						in.putExtra("ptzCommandLeft", info.get("ptzCommandLeft"));
						in.putExtra("ptzCommandRight", info.get("ptzCommandRight"));
						in.putExtra("ptzCommandHome", info.get("ptzCommandHome"));
						in.putExtra("ptzCommandStop", info.get("ptzCommandStop"));
						// The name comes from the row's text, which SimpleAdapter filled from
						// camName.
						in.putExtra("camName", name);
						in.putExtra("camID", info.get("camID"));
						in.putExtra("mobileStream", info.get("mobileStream"));
						in.putExtra("viewMode", info.get("viewMode"));
						in.putExtra("recordMode", info.get("recordMode"));
						in.putExtra("h264StreamSource", info.get("h264StreamSource"));
						in.putExtra("serverStreamName", info.get("serverStreamName"));
						in.putExtra("camUsername", info.get("camUsername"));
						in.putExtra("camPassword", info.get("camPassword"));						
						startActivity(in);
					}
				});
			}
		} catch (Exception ex) {
			// Logged at debug level only; the user sees no error and the list is left as it was.
			Log.d("Create list camera error", ex.toString());
		}
	}
}
