// Stand-in for libVLC's LibVlcUtil: the device check MediaPlayActivity makes before it plays. The stand-in plays
// through the platform's own android.media.MediaPlayer, so any CPU the platform names will do.
package org.videolan.libvlc;

import android.content.Context;
import android.os.Build;

public class LibVlcUtil {
	private static String errorMsg = null;

	public static boolean hasCompatibleCPU(Context context) {
		if (Build.SUPPORTED_ABIS.length == 0) {
			errorMsg = "The device names no CPU ABI to play media on.";
			return false;
		}
		errorMsg = null;
		return true;
	}

	/** Why the last check failed, or null when it passed. */
	public static String getErrorMsg() {
		return errorMsg;
	}
}
