// Stand-in for the VLC app's IAudioPlayer: the callbacks AudioServiceController makes on a registered screen.
package org.videolan.vlc.interfaces;

public interface IAudioPlayer {
	/** The player's state changed (loaded, playing, paused, ended, failed). */
	void update();

	/** The play position moved; called about twice a second while playing. */
	void updateProgress();
}
