// Stand-in for libVLC's LibVlcException: the checked error raised when the player engine cannot start
// (Util.getLibVlcInstance throws it, MediaPlayActivity catches it).
package org.videolan.libvlc;

public class LibVlcException extends Exception {
	private static final long serialVersionUID = 1L;

	public LibVlcException(String message) {
		super(message);
	}
}
