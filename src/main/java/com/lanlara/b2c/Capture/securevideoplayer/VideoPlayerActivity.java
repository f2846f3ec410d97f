/*
 * Plays the video named in the "videoPreview" preference. It starts a StreamProxy, then points the
 * VideoView at a loopback HTTP URL on port 8888 with that name as the path. onPause stops the
 * proxy and finishes the activity, so playback never resumes after leaving the screen.
 */
package com.lanlara.b2c.Capture.securevideoplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

public class VideoPlayerActivity extends Activity {
    VideoView videoPlayer; 
    SecurePreferences prefs = null;
    StreamProxy sp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);

    	prefs = new SecurePreferences(this);
   	
    	// An absent preference leaves the URL path empty.
    	String filename = prefs.getString("videoPreview", "");
    	
    	videoPlayer = (VideoView)findViewById(R.id.videoView);

    	sp = new StreamProxy();
        sp.start();

    	// The filename is appended unencoded, so characters that are special in URLs pass straight
    	// into the path.
    	videoPlayer.setVideoURI(Uri.parse("http://127.0.0.1:8888/" + filename));
    	videoPlayer.setMediaController(new MediaController(this));
    	videoPlayer.requestFocus();
    	videoPlayer.start();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
		// The proxy is stopped and dropped, and finish ends the activity; reopening the player
		// starts a new proxy in onCreate.
		sp.stop();
		sp = null;
    	finish();
    }
}
