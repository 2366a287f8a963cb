// Stand-in for the VLC app's video screen: plays the "itemLocation" extra full screen in the platform's VideoView,
// with its MediaController, and closes when the video ends or fails (or on back).
package org.videolan.vlc.gui.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	public final static String TAG = "VLC/VideoPlayerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setOnCompletionListener(this);
		video.setOnErrorListener(this);
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("itemLocation")));
		video.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Playback error " + what + "/" + extra);
		finish();
		return true;
	}
}
