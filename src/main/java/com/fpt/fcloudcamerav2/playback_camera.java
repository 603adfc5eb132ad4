package com.fpt.fcloudcamerav2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.widget.VideoView;

import org.json.JSONObject;

public class playback_camera extends Activity implements MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

	String path = "rtsp://203.0.113.10:10554";
	private Uri uri;
	private ProgressBar pb;
	private TextView downloadRateView;
	private TextView loadRateView;
	private VideoView mVideoView;
	String mobileStream;
	String cameraID;
	String playbackStream;
	String userName;
	String IPAddress;
	String dateRequest;
	String fromTime;
	String toTime;
	String timeToPlayback;
	String serverStreamName;
	String viewMode;
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    // If the Vitamio check fails, onCreate returns before setting the layout, and none of the
	    // fields below are initialized.
	    if (!LibsChecker.checkVitamioLibs(this))
	        return;
	    setContentView(R.layout.activity_playback_camera);
	    
	     Intent in = getIntent();
	     cameraID = in.getStringExtra("camID");
	     mobileStream = in.getStringExtra("mobileStream");
	     serverStreamName = in.getStringExtra("serverStreamName");
	     viewMode = in.getStringExtra("viewMode");
	     
	    mVideoView = (VideoView) findViewById(R.id.playbackPlayer_h264);
	    pb = (ProgressBar) findViewById(R.id.progressbar_playback);
	
	    userName = Common.getUsername();
	    IPAddress = Common.getDeviceIPAddress(this);
	    // Fixed request date and playback time
	    dateRequest = "20141020";
	    // The request range is built by appending two-digit hours, from 00 to 23, to the request
	    // day.
	    fromTime = dateRequest + "00";
	    toTime = dateRequest + "23";
	    timeToPlayback = "2014102209";
	    
	    try {
	        // Each bracketed placeholder in the link template is replaced with its value. A null
	        // value makes replace() throw, and the catch below logs it and tells the user, so no URI
	        // reaches the player.
	        String getPlayback_link = getString(R.string.cloud_host) + getString(R.string.getplaybacklink_param);
	        getPlayback_link = getPlayback_link.replace("[username]", Uri.encode(userName));
	        getPlayback_link = getPlayback_link.replace("[camid]", cameraID);
	        getPlayback_link = getPlayback_link.replace("[seckey]", getString(R.string.seckey));
	        getPlayback_link = getPlayback_link.replace("[time]", timeToPlayback);
	        getPlayback_link = getPlayback_link.replace("[clientip]", IPAddress);
	        getPlayback_link = getPlayback_link.replace("[streamid]", serverStreamName);
	        getPlayback_link = getPlayback_link.replace("[viewmode]", viewMode);
	        JSONObject jObject = JSONParser.getJSONFromUrl(getPlayback_link);
        	
        	// The response is expected to hold contacts.result. The value "error" is turned into
        	// an empty stream before it is parsed.
        	playbackStream = jObject.getJSONObject("contacts").getString("result");
        	if (playbackStream.equals("error")) {
        		playbackStream = "";
        	}
        	
        	uri = Uri.parse(playbackStream);
        	mVideoView.setVideoURI(uri);
        	mVideoView.requestFocus();
        	mVideoView.setOnBufferingUpdateListener(this);
        	mVideoView.setOnInfoListener(this);
        	// Once prepared, the player is set to normal playback speed.
        	mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    	        @Override
    	        public void onPrepared(MediaPlayer mediaPlayer) {
    	            mediaPlayer.setPlaybackSpeed(1.0f);
    	        }
    	    });
	    } catch (Exception ex){
	    	Log.d("View Camera on info error: ", ex.toString());
	    	pb.setVisibility(View.GONE);
	    	Toast.makeText(this, "Lấy thông tin stream camera bị lỗi.\n Xin vui lòng thử lại sau.", Toast.LENGTH_LONG).show();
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
	        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	            // The player pauses while buffering, resumes when buffering ends, and the progress
	            // bar is hidden at that point.
	            if (mVideoView.isPlaying()) {  
	                mVideoView.pause();  
	            } 
	            break;  
	        case MediaPlayer.MEDIA_INFO_BUFFERING_END: 
	            mVideoView.start();  
	            pb.setVisibility(View.GONE);
	            break;  
	        }
	    } catch (Exception ex){
	    	Log.d("View Camera on info error: ", ex.toString());
	    	// Returning false reports the event as unhandled when handling threw.
	    	return false;
	    }
 	
	    return true;  
	}  
	
	@Override  
	public void onBufferingUpdate(MediaPlayer mp, int percent) {  
	}
	
}
