// Stand-in for the VLC app's Util: the engine start and the time labels' format. The engine is the platform's
// android.media.MediaPlayer, which AudioServiceController plays through.
package org.videolan.vlc;

import android.media.MediaPlayer;

import org.videolan.libvlc.LibVlcException;

public class Util {
	/** Checks that the platform's player can be made; returns the controller that plays through it. */
	public static AudioServiceController getLibVlcInstance() throws LibVlcException {
		try {
			new MediaPlayer().release();
		} catch (RuntimeException e) {
			throw new LibVlcException(e.toString());
		}
		return AudioServiceController.getInstance();
	}

	/** [-]m:ss, or [-]h:mm:ss from an hour on. */
	public static String millisToString(long millis) {
		String sign = millis < 0 ? "-" : "";
		long sec = Math.abs(millis) / 1000;
		if (sec >= 3600)
			return String.format("%s%d:%02d:%02d", sign, sec / 3600, sec / 60 % 60, sec % 60);
		return String.format("%s%d:%02d", sign, sec / 60, sec % 60);
	}
}
