// Stand-in for the VLC app's AudioServiceController (its audio service and libVLC's player): a singleton over one
// android.media.MediaPlayer. load() starts playing at once; the registered IAudioPlayers hear of state changes
// (update) and, while playing, of the position about twice a second (updateProgress). With no service to keep
// playing in, the player stops when the screen that bound it unbinds while finishing.
package org.videolan.vlc;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.videolan.vlc.interfaces.IAudioPlayer;

public class AudioServiceController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	public final static String TAG = "VLC/AudioServiceController";

	private static AudioServiceController instance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<IAudioPlayer> mAudioPlayers = new ArrayList<IAudioPlayer>();
	private Context mContext;
	private MediaPlayer mPlayer;
	private boolean mPrepared;

	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			for (IAudioPlayer player : new ArrayList<IAudioPlayer>(mAudioPlayers))
				player.updateProgress();
			if (isPlaying())
				mHandler.postDelayed(this, 500);
		}
	};

	public static synchronized AudioServiceController getInstance() {
		if (instance == null)
			instance = new AudioServiceController();
		return instance;
	}

	public void bindAudioService(Context context) {
		mContext = context.getApplicationContext();
	}

	public void unbindAudioService(Context context) {
		if (context instanceof Activity && ((Activity) context).isFinishing())
			release();
	}

	public void addAudioPlayer(IAudioPlayer player) {
		if (!mAudioPlayers.contains(player))
			mAudioPlayers.add(player);
	}

	public void removeAudioPlayer(IAudioPlayer player) {
		mAudioPlayers.remove(player);
	}

	public void load(List<String> mediaPathList, int position) {
		load(mediaPathList.get(position), false);
	}

	/** Plays mrl (file:// or a stream URL); may be called off the main thread. No video output here. */
	public void load(final String mrl, boolean noVideo) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				release();
				mPlayer = new MediaPlayer();
				mPlayer.setOnPreparedListener(AudioServiceController.this);
				mPlayer.setOnCompletionListener(AudioServiceController.this);
				mPlayer.setOnErrorListener(AudioServiceController.this);
				try {
					mPlayer.setDataSource(mContext, Uri.parse(mrl));
					mPlayer.prepareAsync();
				} catch (Exception e) {
					Log.e(TAG, "Cannot play " + mrl, e);
					release();
				}
				changed();
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mp.start();
		changed();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		changed();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Playback error " + what + "/" + extra);
		release();
		changed();
		return true;
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	public void play() {
		if (mPrepared && !mPlayer.isPlaying()) {
			mPlayer.start();
			changed();
		}
	}

	public void pause() {
		if (isPlaying()) {
			mPlayer.pause();
			changed();
		}
	}

	/** Position in ms; 0 when nothing is loaded. */
	public int getTime() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	/** Length in ms; 0 when nothing is loaded. */
	public int getLength() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	public void setTime(long time) {
		if (mPrepared) {
			mPlayer.seekTo((int) time);
			changed();
		}
	}

	private void release() {
		if (mPlayer != null)
			mPlayer.release();
		mPlayer = null;
		mPrepared = false;
		mHandler.removeCallbacks(mProgress);
	}

	private void changed() {
		for (IAudioPlayer player : new ArrayList<IAudioPlayer>(mAudioPlayers))
			player.update();
		mHandler.removeCallbacks(mProgress);
		mProgress.run();
	}
}
