/*
 * Shows one camera live, chosen by the launching intent's extras, either as an H.264 stream in a
 * Vitamio VideoView or as a Motion JPEG stream in MjpegViewNoJNI. onCreate copies the extras into
 * static fields, wires the pan/tilt pad to AsyncHttpGet requests and picks the player from the
 * view mode text. In MJPEG mode startMJPEGStream runs ViewMJPEGStream, which connects with the
 * camera credentials, posts a status string to mHandler and hands the response body to the view.
 * mHandler turns those strings into closing the loading dialog or showing dlgError. onPause stops
 * MJPEG playback, onResume reconnects, and onStop cancels a pending connect task.
 */
package com.fpt.fcloudcamerav2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Activity to display Motion JPEG streams. 
 *
 */
public class ViewCameraActivity extends Activity implements MediaPlayer.OnInfoListener,  MediaPlayer.OnBufferingUpdateListener{

	private static final String TAG = "MjpegActivity";
	protected static final int SELECT_IMAGE = 0;
	
	private ViewMJPEGStream viewMJPEGStream;
	private static final boolean DEBUG = false;
	/**
	 * One dialog serves snapshot, pan/tilt and connection errors; mHandler sets its message before
	 * each show.
	 */
	AlertDialog dlgError;
	
	private MjpegViewNoJNI mv;
	/** True while the MJPEG playback is stopped by onPause, until onResume starts it again. */
	private boolean suspending;
	/**
	 * These are filled from the intent extras on every onCreate, and being static they are shared
	 * by every instance of this activity.
	 */
	private static String streamURL;
	private static String PTZ_Up_URL;
	private static String PTZ_Down_URL;
	private static String PTZ_Left_URL;
	private static String PTZ_Right_URL;
	private static String PTZ_Home_URL;
	private static String PTZ_Stop_URL;
	private static String PTZ_Snapshot_URL;
	private static Boolean isPTZ;
	private static String CameraID;
	private static String View_Mode;
	private static String Record_Mode;
	private static String Server_Stream_Name;
	private static String cameraUsername;
	private static String cameraPassword;
	/** JSONObject chứa thông tin camera đang xem */
	public static JSONObject CameraInfo;
	
	Button btBack;
	ImageButton btPTZUp; 
	ImageButton btPTZDown; 
	ImageButton btPTZLeft; 
	ImageButton btPTZRight; 
	ImageButton btPTZHome;
	Button btPTZ;
	Button btSnap;
	Button btPlayback;
	Button btLogoutSee;
	ProgressBar barLoading;
	ProgressDialog dlgLoading;
	LinearLayout vViewWrapper;
	
	// New video view.
	VideoView videoView;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_view_camera);
	    	    
	    try {
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
		    // Saving current camera name on Actionbar
		    Intent in = getIntent();
		    String name = in.getStringExtra("camName");
		    setTitle(name);
		    // Context của viewcamera
		    Common.VIEW_CONTEXT = this;
		    
		    // Built once and reused; the OK button only dismisses it, and after a connection error
		    // mHandler adds a dismiss listener that also closes the activity.
		    dlgError = new AlertDialog.Builder(this).create();
		    dlgError.setTitle(R.string.errorTitle);
		    dlgError.setMessage(getString(R.string.cannotGetSnapshot));
		    dlgError.setButton("OK", new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int which) { 
		        	dlgError.dismiss();                  	
		    } }); 
		    
		    btSnap = (Button) findViewById(R.id.btSnapshot);
		    btPTZ = (Button) findViewById(R.id.btPTZ);
		    btPlayback = (Button) findViewById(R.id.btPlayback);
		    btPTZUp = (ImageButton) findViewById(R.id.btPTZUp);
		    btPTZDown = (ImageButton) findViewById(R.id.btPTZDown);
		    btPTZLeft = (ImageButton) findViewById(R.id.btPTZLeft);
		    btPTZRight = (ImageButton) findViewById(R.id.btPTZRight);
		    btPTZHome = (ImageButton) findViewById(R.id.btPTZHome);
		    
		    // The pan/tilt pad starts hidden and only btPTZ shows it.
		    btPTZUp.setVisibility(View.INVISIBLE);
		    btPTZDown.setVisibility(View.INVISIBLE);
		    btPTZLeft.setVisibility(View.INVISIBLE);
		    btPTZRight.setVisibility(View.INVISIBLE);
		    btPTZHome.setVisibility(View.INVISIBLE);

		    
		    // getString returns null for an absent key; for isSupportPTZ that makes equals throw,
		    // and the outer catch only logs it, so nothing after that point is set up.
		    streamURL = in.getExtras().getString("mobileStream");
		    PTZ_Up_URL = in.getExtras().getString("ptzCommandUp");
		    PTZ_Down_URL = in.getExtras().getString("ptzCommandDown");
		    PTZ_Left_URL = in.getExtras().getString("ptzCommandLeft");
		    PTZ_Right_URL = in.getExtras().getString("ptzCommandRight");
		    PTZ_Home_URL = in.getExtras().getString("ptzCommandHome");
		    PTZ_Stop_URL = in.getExtras().getString("ptzCommandStop");
		    isPTZ = in.getExtras().getString("isSupportPTZ").equals("1");
		    PTZ_Snapshot_URL = in.getExtras().getString("snapshotStream");
		    CameraID = in.getExtras().getString("camID");
		    View_Mode = in.getExtras().getString("viewMode");
		    Record_Mode = in.getExtras().getString("recordMode");
		    Server_Stream_Name = in.getExtras().getString("serverStreamName");
		    cameraUsername = in.getExtras().getString("camUsername");
		    cameraPassword = in.getExtras().getString("camPassword");
		    
		    // An unsupported camera leaves btPTZ disabled, and the touch listeners below are
		    // attached only when isPTZ is true.
		    btPTZ.setEnabled(isPTZ);
		    
		    btPTZ.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The up button's visibility drives all five, so they switch together: if up
					// is VISIBLE, all become INVISIBLE, otherwise all become VISIBLE.
					int vis = btPTZUp.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
					
					btPTZUp.setVisibility(vis);
					btPTZDown.setVisibility(vis);
					btPTZLeft.setVisibility(vis);
					btPTZRight.setVisibility(vis);
					btPTZHome.setVisibility(vis);
				}
			});
		    
		    btSnap.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(getApplicationContext(), "Chức năng này đang phát triển.", Toast.LENGTH_LONG).show(); 
					
				}
			});
		   
		    if(isPTZ) {
		    	// A touch listener fires for every MotionEvent (down, move, up). Only the finger
		    	// going down starts a request carrying the move URL and the stop URL. Returning
		    	// true consumes every event.
		    	btPTZUp.setOnTouchListener(new View.OnTouchListener() {

		    		@Override
					public boolean onTouch(View v, MotionEvent event) {
		    			if (event.getAction() != MotionEvent.ACTION_DOWN)
		    				return true;
		    			// A fresh task is created per press because an AsyncTask instance can be
		    			// executed only once.
		    			AsyncHttpGet get=new AsyncHttpGet();
		    			get.execute(PTZ_Up_URL, PTZ_Stop_URL);
					return true;
					}
		    	});
		    	btPTZDown.setOnTouchListener(new View.OnTouchListener() {

		    		@Override
					public boolean onTouch(View v, MotionEvent event) {
		    			if (event.getAction() != MotionEvent.ACTION_DOWN)
		    				return true;
		    			AsyncHttpGet get=new AsyncHttpGet();
		    			get.execute(PTZ_Down_URL, PTZ_Stop_URL);
					return true;
					}
		    	});
		    	btPTZLeft.setOnTouchListener(new View.OnTouchListener() {

		    		@Override
					public boolean onTouch(View v, MotionEvent event) {
		    			if (event.getAction() != MotionEvent.ACTION_DOWN)
		    				return true;
		    			AsyncHttpGet get=new AsyncHttpGet();
		    			get.execute(PTZ_Left_URL, PTZ_Stop_URL);
					return true;
					}
		    	});
		    	btPTZRight.setOnTouchListener(new View.OnTouchListener() {

		    		@Override
					public boolean onTouch(View v, MotionEvent event) {
		    			if (event.getAction() != MotionEvent.ACTION_DOWN)
		    				return true;
		    			AsyncHttpGet get=new AsyncHttpGet();
		    			get.execute(PTZ_Right_URL, PTZ_Stop_URL);
					return true;
					}
		    	});
		    	btPTZHome.setOnTouchListener(new View.OnTouchListener() {

		    		@Override
					public boolean onTouch(View v, MotionEvent event) {
		    			if (event.getAction() != MotionEvent.ACTION_DOWN)
		    				return true;
		    			AsyncHttpGet get=new AsyncHttpGet();
		    			// Home passes only its own URL, with no stop URL after it.
		    			get.execute(PTZ_Home_URL);
					return true;
					}
		    	});
		    }
		    
		    btPlayback.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(getApplicationContext(), "Chức năng này đang phát triển.", Toast.LENGTH_LONG).show(); 
				}
			});
		    
		    barLoading = (ProgressBar)findViewById(R.id.progressBarLoading);
		    
		    vViewWrapper = (LinearLayout)findViewById(R.id.cameraViewWrapper);
		    // Any mode text containing "H.264" or "H264" selects the Vitamio player; every other
		    // value takes the MJPEG path.
		    if(View_Mode.contains("H.264") || View_Mode.contains("H264")){
		    	
		    	// When the library check fails only a toast is shown, the layout keeps its
		    	// original views and no stream is opened.
		    	if(!LibsChecker.checkVitamioLibs(this))
		    		Toast.makeText(this, "Lấy thông tin stream camera bị lỗi.\n Xin vui lòng thử lại sau.", Toast.LENGTH_LONG).show(); 
		    	else {
		    		// Clearing the wrapper drops its layout children so the VideoView fills it
		    		// alone; mv stays null, so onPause and onResume skip MJPEG handling in this
		    		// mode.
		    		vViewWrapper.removeAllViews();
		    		videoView = new VideoView(this);
		    		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);  
		    		videoView.setLayoutParams(rp);
		    		vViewWrapper.addView(videoView);
		    		
		    		// Setting the URI starts preparing the player; the loading bar stays until
		    		// onPrepared or a buffering-end event hides it.
		    		videoView.setVideoURI(Uri.parse(streamURL));
		    			videoView.requestFocus();
		    			videoView.setOnBufferingUpdateListener(this);
		    			videoView.setOnInfoListener(this);
		    		    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    		        @Override
		    		        public void onPrepared(MediaPlayer mediaPlayer) {
		    		    		// Remove progressBar when video is prepared
		    		    		barLoading.setVisibility(View.GONE);
		    		            // Play at normal speed
		    		            mediaPlayer.setPlaybackSpeed(1.0f);
		    		        }
		    		    });
		    	}
		    	
		    } else {
				
				// The dialog cannot be cancelled. It closes in LoadingComplete, which runs when
				// the MJPEG task posts "ok", or when a connection error is shown.
				dlgLoading = ProgressDialog.show(this, "Vui lòng đợi",  "Đang kết nối camera...", true);
			    dlgLoading.setCancelable(false);
			    // mv has to be found before the task starts, because onPostExecute hands the
			    // stream to it.
			    mv = (MjpegViewNoJNI) findViewById(R.id.mjpegView);
			    startMJPEGStream();
		    }
		    
	    } catch (Exception ex) {
	    	// Any setup failure is only logged; the activity stays open with whatever was wired
	    	// before the exception.
	    	Log.d("[Error] View camera ", ex.toString());
	    }
				    
	}
	
	// Việc xử lý sự kiện dưới đây có thể comment hoặc bỏ qua nếu ứng dụng của bạn
	// không cần quan tâm đến sự kiện phát lại (playback) được bắt đầu hay kết thúc,
	// đang buffer...những sự kiện này đã được player tích hợp để tự xử lý.
	//
	// Dưới đây là cách để xử lý 2 sự kiện khi có thông tin về tiến trình buffer âm
	// thanh/video và trạng thái buffer cũng như sự kiện có thể bắt đầu hoặc tiếp
	// tục phát lại.
	@Override  
	public boolean onInfo(MediaPlayer mp, int what, int extra) {  
	    try {
	    	switch (what) {  
	        // Buffering start pauses playback and buffering end restarts it, so the picture does
	        // not run dry; returning true marks the event handled, false after an exception.
	        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	            if (videoView.isPlaying()) {  
	                videoView.pause();  
	            } 
	            break;  
	        case MediaPlayer.MEDIA_INFO_BUFFERING_END: 
	        	videoView.start();  
	            barLoading.setVisibility(View.GONE);
	            break;  
	        }
	    } catch (Exception ex){
	    	io.vov.vitamio.utils.Log.d("View Camera on info error: ", ex.toString());
	    	return false;
	    }
 	
	    return true;  
	}  
	
	@Override  
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}
	
	/**
	 * The credentials must be set on the public fields before execute, as startMJPEGStream does;
	 * doInBackground runs off the main thread and reports through mHandler, whose messages are
	 * handled on the main thread.
	 */
	public class ViewMJPEGStream extends AsyncTask<String, Void, MjpegInputStreamNoJNI> {
		
   	 	/**
   	 	 * These instance fields hide the activity's static fields of the same names inside this
   	 	 * class.
   	 	 */
   	 	public String cameraUsername;
   	 	public String cameraPassword;
   	 	
		@Override
    	protected MjpegInputStreamNoJNI doInBackground(String... url) {
    		HttpResponse res = null;
    		DefaultHttpClient httpclient = new DefaultHttpClient();
    		MjpegInputStreamNoJNI stream = null;
    		
    		Common.setStrictMode();
    		Log.d(TAG, "1. Sending http request");

    		try {
    			HttpGet httpGet = new HttpGet(URI.create(url[0]));
    			// BasicScheme.authenticate builds a Basic Authorization header from the
    			// credentials, encoded as UTF-8 and marked as non-proxy, so it is sent with the
    			// first request instead of waiting for a challenge.
    			httpGet.addHeader(BasicScheme.authenticate(
    					new UsernamePasswordCredentials(cameraUsername, cameraPassword), "UTF-8", false));
    			res = httpclient.execute(httpGet);

    			// The 401 test must come before the >= 400 test or it would never be reached; for
    			// example, 404 posts the status line text, which mHandler shows after the general
    			// error text, while 200 posts "ok".
    			Log.d(TAG, "2. Request finished, status = " + res.getStatusLine().getStatusCode());
    			// 401 counts as bad credentials, and any other error status is shown as it is.
    			// Only a success is reported as "ok", and its body is read as the MJPEG stream.
    			if(res.getStatusLine().getStatusCode() == 401){
    				sendMessage("Vui lòng kiểm tra tên đăng nhập và mật khẩu kết nối camera.");
    			} else if(res.getStatusLine().getStatusCode() >= 400){
    				sendMessage(res.getStatusLine().toString());
    			} else {
    				// "ok" is posted before the stream object is built; the handler runs it later
    				// on the main thread, where it closes the loading dialog.
    				sendMessage("ok");
    				stream = new MjpegInputStreamNoJNI(res.getEntity().getContent());
    			}
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    			Log.d(TAG, "Request failed-ClientProtocolException", e);
    			//Error connecting to camera
    			sendMessage(e.getMessage());
    		} catch (IOException e) {
    			e.printStackTrace();
    			Log.d(TAG, "Request failed-IOException", e);
    			//Error connecting to camera
    			sendMessage(e.getMessage());
    		}

    		// The stream is null after an error status or an exception, and onPostExecute still
    		// hands that null to the view.
    		return stream;
    	}
    	
    	@Override
    	protected void onPostExecute(MjpegInputStreamNoJNI result) {
    		// onPostExecute runs on the main thread and is skipped if the task was cancelled, as
    		// onStop does.
    		mv.setSource(result);
    		mv.setDisplayMode(MjpegViewNoJNI.SIZE_BEST_FIT);
    		mv.showFps(false);
    	}
    	
    	private void sendMessage(String message){
        	// Only obj is set; mHandler tells messages apart by comparing this text.
        	android.os.Message msg = new android.os.Message();
            msg.obj = message;
            mHandler.sendMessage(msg);
        }
    }
	
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper; "ok", "ptz-error" and "snap-error" are fixed keys, and any other text is taken as a
	 * connection failure message.
	 */
	public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
        	if(msg.obj.toString().equals("ok")){
        		LoadingComplete();
        	}
        	else if(msg.obj.toString().equals("ptz-error")){
        		dlgError.setMessage(getString(R.string.cannotSendPTZ));
        		dlgError.show();
        	} else if (msg.obj.toString().equals("snap-error")) {
        		dlgError.setMessage(getString(R.string.cannotGetSnapshot));
        		dlgError.show();
        	} else {
        		// Only the MJPEG path shows dlgLoading; for example an IOException with message
        		// "Connection refused" ends up here, closes the loading dialog and shows the
        		// general error text followed by that message.
        		dlgLoading.dismiss();
        		// The listener stays set on the shared dialog, so any later dismissal of dlgError
        		// also finishes the activity.
        		dlgError.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// This finishes the activity that shows the dialog.
						finish();
					}
				}); 
        		dlgError.setMessage(getString(R.string.generalError) + msg.obj.toString());
        		dlgError.show();
        	}
        }
    };
    
	/** Async task lưu ảnh */
    private class SaveSnapShot extends AsyncTask<String, String, Boolean> {
    	
		@Override
		protected Boolean doInBackground(String... urlStream) {
			URL url;
	        try {
	            url = new URL(urlStream[0]);
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	            return false;
	        }
	        InputStream input = null;
	        try {
	            input = url.openStream();
	        } catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        }
	        //the file to be saved
	        OutputStream output = null;
	        try {
	        	File storagePath = Environment.getExternalStorageDirectory();
				
	            output = new FileOutputStream(new File(storagePath,"snapshot.jpg"));
	            byte[] buffer = new byte[5000];
	            int bytesRead = 0;
	            // read returns -1 at end of stream, so the loop stops there; a read of 0 bytes
	            // writes nothing and continues.
	            while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
	                output.write(buffer, 0, bytesRead);
	            }
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            return false;
	        } catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        } finally {
	            // Output is closed before input, and a return inside finally replaces the earlier
	            // result, so a failed close yields false even after a complete copy.
	            if (output != null) {
	                try {
	                    output.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    return false;
	                }
	            }
	            try {
	                input.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	                return false;
	            }
	        }
	        return true;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			if (!result) {
				android.os.Message msg = new android.os.Message();
	            msg.obj = "snap-error";
	            mHandler.sendMessage(msg);
			}
			
        }
    }
			
    /**
     * Runs when mHandler gets "ok"; the bar becomes INVISIBLE and still takes its space, unlike
     * the GONE used in the H.264 path.
     */
    private void LoadingComplete()
    {
    	dlgLoading.dismiss();
    	barLoading.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // suspending is set only by onPause, so the first onResume after onCreate does not open a
        // second connection beside the one onCreate started.
        if(mv != null && suspending){
        	// The stream was closed on pause, so a new connection is opened.
        	suspending = false;
        	startMJPEGStream();
        }
    }
    
    /** Opens the MJPEG stream with the camera's credentials; the view shows it once connected. */
    private void startMJPEGStream() {
    	// Each call builds a new task because a finished AsyncTask cannot run again; credentials
    	// are copied in before execute since doInBackground reads them.
    	viewMJPEGStream = new ViewMJPEGStream();
    	viewMJPEGStream.cameraUsername = cameraUsername;
    	viewMJPEGStream.cameraPassword = cameraPassword;
    	viewMJPEGStream.execute(streamURL);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops on pause, and onResume starts it again.
        if(mv != null){
                mv.stopPlayback();
                suspending = true;
        }
    }
    
    @Override
    public void onStop()
    {
    	//Nếu như đang load camera mà quay lại thì cancel task
    	if (viewMJPEGStream!=null)
    		viewMJPEGStream.cancel(true);
    	
    	super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        // A destroyed activity is not kept by the static field.
        if (Common.VIEW_CONTEXT == this)
        	Common.VIEW_CONTEXT = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mResult = true;
        switch (item.getItemId()) {
        // The action bar up arrow behaves like the back key and leaves this activity.
        case android.R.id.home:
        	try {
        		super.onBackPressed();
    		} catch (Exception ex) {
    			
    		}
            break;
        default:
            mResult = super.onOptionsItemSelected(item);
            break;
        }
        return mResult;
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
}
