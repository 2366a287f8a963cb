// Stand-in for the Readium SDK's Java binding (org.readium.sdk.android.EPub3), whose native core
// can't be had: opens an .epub file (see Container) and closes it.
package org.readium.sdk.android;

import android.util.Log;

public class EPub3 {
	private static final String TAG = "EPub3";

	/** The opened book, or null when the file is no readable EPUB. */
	public static Container openBook(String path) {
		try {
			return new Container(path);
		} catch (Exception e) {
			Log.e(TAG, "cannot open " + path, e);
			return null;
		}
	}

	public static void closeBook(Container container) {
		container.close();
	}
}
