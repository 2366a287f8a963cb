/*
 * Plays a book's media file through LibVLC, chosen by the "filetype" extra: "3" for video and "4"
 * for audio. onCreate first checks CPU compatibility and LibVLC start-up, sending failures to
 * CompatErrorActivity, then registers with AudioServiceController, reads the book extras and hands
 * a local video to VideoPlayerActivity. Audio loads on the first window focus change instead, and
 * http paths of either kind go through the onOpenMRL dialog. As an IAudioPlayer it gets progress
 * callbacks while registered, between onResume and onPause. The back key, the video player's
 * return and the dialog's cancel each finish with result code 4 and the extras bookid, openresult
 * -1 and an empty adddrmfile.
 */
package org.videolan.vlc.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.LibVlcUtil;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.R;
import org.videolan.vlc.Util;
import org.videolan.vlc.VLCCallbackTask;
import org.videolan.vlc.gui.video.VideoPlayerActivity;
import org.videolan.vlc.interfaces.IAudioPlayer;

public class MediaPlayActivity extends Activity implements IAudioPlayer {
	public final static String TAG = "VLC/MediaPlayActivity";

	/** Request code of the video player started for a local video. */
	private final static int REQUEST_PLAY_VIDEO = 1;

	private boolean bAudioPlaying;
	private String strFileType = null;
	private String currentPage = null;
	private String strUserName = null;
	private String filePath = null;
	private String strCoverPath = null;
	private String strPortraitPath = null;
	private String bookId = null;
	private String bookName = null;
	private String strauthor = null;
	private String key = null;
	
	private ImageView ivpauseorstart;
	private TextView tvaudiotitle,tvcuraudiotime,tvtotalaudiotime;
	public AudioServiceController mAudioController;
	private SeekBar seekprogress;
	
	// Used by the seekbar listener
	private boolean mShowRemainingTime = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		if (!LibVlcUtil.hasCompatibleCPU(this)) {
			Log.e(TAG, LibVlcUtil.getErrorMsg());
			Intent i = new Intent(this, CompatErrorActivity.class);
			startActivity(i);
			finish();
			// Activity requires super.onCreate even on this early exit, so it is still called
			// before returning.
			super.onCreate(savedInstanceState);
			return;
		}

		try {
			Util.getLibVlcInstance();
		} catch (LibVlcException e) {
			e.printStackTrace();
			Intent i = new Intent(this, CompatErrorActivity.class);
			i.putExtra("runtimeError", true);
			i.putExtra("message", "LibVLC failed to initialize (LibVlcException)");
			startActivity(i);
			finish();
			super.onCreate(savedInstanceState);
			return;
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mediaplayactivity);
		// Starts false so that the first window focus change loads the audio.
		bAudioPlaying = false;
		mAudioController = AudioServiceController.getInstance();
		mAudioController.addAudioPlayer(this);
		AudioServiceController.getInstance().bindAudioService(this);
		initLayout();
		
		Intent intent = getIntent();
		strFileType = intent.getStringExtra("filetype");
		currentPage = intent.getStringExtra("pageNum");
		strUserName = intent.getStringExtra("username");
		filePath = intent.getStringExtra("path");
		strCoverPath = intent.getStringExtra("coverpath");
		strPortraitPath = intent.getStringExtra("portraitpath");
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		strauthor = intent.getStringExtra("author");
		key = intent.getStringExtra("key");
		
		tvaudiotitle.setText("\u6b63\u5728\u64ad\u653e\u6587\u4ef6:"+bookName);
	    // The "filetype" and "path" extras must be present, because both are dereferenced without
	    // a null check here and in onWindowFocusChanged.
	    if (strFileType.equalsIgnoreCase("3")) { //video
			if(filePath.startsWith("http")){
				onOpenMRL(filePath);
			}
			else{	
				Intent subintent = new Intent(this, VideoPlayerActivity.class);
			    subintent.setAction("org.videolan.vlc.gui.video.PLAY_FROM_VIDEOGRID");
			    subintent.putExtra("itemLocation", "file://" + filePath);
			    subintent.putExtra("itemTitle", "");
			    subintent.putExtra("dontParse", false);
			    subintent.putExtra("fromStart", false);
			    subintent.putExtra("itemPosition", -1);
			  
			    // The video player's return is handled in onActivityResult, which closes this
			    // screen as well.
			    startActivityForResult(subintent, REQUEST_PLAY_VIDEO);
			}
		}		
	}
	private void initLayout() {
		tvaudiotitle = findViewById(R.id.tv_audiotitle);
		tvcuraudiotime = findViewById(R.id.tv_curaudiotime);
		tvtotalaudiotime = findViewById(R.id.tv_totalaudiotime);
		
		seekprogress = findViewById(R.id.seek_progress);
		seekprogress.setOnSeekBarChangeListener(mTimelineListener);
		
		ivpauseorstart = findViewById(R.id.iv_pauseorstart);
		ivpauseorstart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPlayPauseClick(view);
			}
		});
	}
	public void onPlayPauseClick(View view) {
		// The icon shows the action the next click will perform, so it becomes the play icon after
		// pausing.
		if (mAudioController.isPlaying()) {
			mAudioController.pause();
			ivpauseorstart.setImageResource(R.drawable.notificationplay);
		} else {
			mAudioController.play();
			ivpauseorstart.setImageResource(R.drawable.notificationpause);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause unregisters and unbinds, so both are redone on every resume, not only in
		// onCreate.
		mAudioController.addAudioPlayer(this);
		AudioServiceController.getInstance().bindAudioService(this);

		if (getIntent().hasExtra("from_notification"))
			getIntent().removeExtra("from_notification");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The callback fires on focus loss as well as gain; bAudioPlaying is set whatever hasFocus
		// is, so the load happens on the first change only.
		if (strFileType.equalsIgnoreCase("4") && !bAudioPlaying) { //audio
			if(filePath.startsWith("http")){
				onOpenMRL(filePath);
			}else{
				ArrayList<String> mediaLocation = new ArrayList<String>();
			    mediaLocation.add("file://" + filePath);
			    // A one-item playlist started at index 0.
			    mAudioController.load(mediaLocation, 0);
			}
		    bAudioPlaying = true;
		}
	}

	/* Remove audio player callback */
	@Override
	protected void onPause() {
		super.onPause();
		mAudioController.removeAudioPlayer(this);
		AudioServiceController.getInstance().unbindAudioService(this);
	}

	/**
	 * IAudioPlayer implementation
	 */

	@Override
	public void update() {
	}
	
	@Override
	public void updateProgress() {
		// Both values are in milliseconds and the bar's maximum is the media length, so progress
		// is a position in milliseconds: a time of 60000 with a length of 180000 fills a third of
		// the bar.
		final int time = mAudioController.getTime();
		final int length = mAudioController.getLength();
		tvcuraudiotime.setText(Util.millisToString(time));
		tvtotalaudiotime.setText(Util.millisToString(length));
		seekprogress.setMax(length);
		seekprogress.setProgress(time);
	}
	
	SeekBar.OnSeekBarChangeListener mTimelineListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar sb, int prog, boolean fromUser) {
			// Only drags by the user seek; the setProgress call in updateProgress arrives here
			// with fromUser false and does not seek again.
			if (fromUser) {
				mAudioController.setTime(prog);
				// With mShowRemainingTime set, the label shows the negative remaining time: prog
				// 60000 and a length of 180000 give -120000.
				tvcuraudiotime.setText(Util.millisToString(mShowRemainingTime ? prog - mAudioController.getLength()
								: prog));
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		Intent intent;
		switch (keyCode) {
			// The menu key returns false without reaching super.onKeyDown.
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_BACK:
				intent = getIntent();
				// Result code 4 tells the caller which book was closed and that it was not opened.
				setResult(4, intent);	
				intent.putExtra("bookid", bookId);
				intent.putExtra("openresult", -1);
				intent.putExtra("adddrmfile", "");
				finish();
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code from the video player ends this screen with the same result as the back
		// key.
		if (requestCode == REQUEST_PLAY_VIDEO) {
			Intent intent;
			intent = getIntent();
			setResult(4, intent);	
			intent.putExtra("bookid", bookId);
			intent.putExtra("openresult", -1);
			intent.putExtra("adddrmfile", "");
			finish();
		}
	}
	
	/**
	 * Shows the URL in an editable field; Open loads it through a VLCCallbackTask, and Cancel
	 * finishes with the same result as the back key.
	 */
	private void onOpenMRL(final String strmediaUrl) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setText(strmediaUrl);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				
		builder.setTitle(R.string.open_mrl_dialog_title);
		builder.setMessage(R.string.open_mrl_dialog_msg);
		builder.setView(input);
		builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				VLCCallbackTask task = new VLCCallbackTask(MediaPlayActivity.this){
					@Override
					public void run() {
						AudioServiceController controller = AudioServiceController.getInstance();
						// The text is read when the task runs, so edits the user made in the
						// dialog are used.
						String url = input.getText().toString();
						controller.load(url, false);
					}
				};
				task.execute();
			}
			
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = getIntent();
				setResult(4, intent);	
				intent.putExtra("bookid", bookId);
				intent.putExtra("openresult", -1);
				intent.putExtra("adddrmfile", "");
				finish();
			}
		});
				
		builder.show();
		return;
	}
}
