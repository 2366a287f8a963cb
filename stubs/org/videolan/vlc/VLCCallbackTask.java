// Stand-in for the VLC app's VLCCallbackTask: runs its run() off the main thread.
package org.videolan.vlc;

import android.content.Context;

public abstract class VLCCallbackTask implements Runnable {
	public VLCCallbackTask(Context context) {
	}

	public void execute() {
		new Thread(this).start();
	}
}
