/*
 * Holds app-wide values: intent action strings for broadcasts between components, integer codes
 * for audio control, the toolbar color and a shared query parameter map. DownloadService sends
 * BROADCAST_BOOK_DOWNLOAD with the extras downloadRate, fileid, filepath and picpath.
 */
package com.selvirex.util;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	/**
	 * Not final, so it can be reassigned at runtime and every later reader sees the new value.
	 */
	public static String TOOLBAR_BACKGROUND_COLOR = "#76C7C0";

	public static final String BROADCAST_BOOKSHELF_REFRESH="com.pelviro.digitallibrary.bookshelf.refresh";
	public static final String BROADCAST_BOOKSHELF_HIDDENMENU="com.pelviro.digitallibrary.bookshelf.hiddenmenu";
	public static final String BROADCAST_BOOK_DOWNLOAD="com.pelviro.digitallibrary.book.download";

	public static final String BROADCAST_BOOK_READ="com.pelviro.digitallibrary.book.read";

	public static final String BROADCAST_MEDIA_DOWNLOAD = "com.pelviro.digitallibrary.media.download";
	public static final String BROADCAST_MEDIA_PLAY = "com.pelviro.digitallibrary.media.play";
	public static final String BROADCAST_SELFRES_DOWNLOAD = "com.pelviro.digitallibrary.selfRes.download";
	public static final String BROADCAST_AUDIO_TIME = "com.pelviro.digitallibrary.audio.synctime";
	public static final String BROADCAST_AUDIO_STATE = "com.pelviro.digitallibrary.audio.state";
	public static final String BROADCAST_AUDIO_CONTROL = "com.pelviro.digitallibrary.audio.control";
	/**
	 * These control codes must stay distinct so the four commands can be told apart.
	 */
	public static final int AUDIO_CONTROL_PLAY_OR_PAUSE = 0;
	public static final int AUDIO_CONTROL_NEXT = 1;
	public static final int AUDIO_CONTROL_PREVIOUS = 2;
	public static final int AUDIO_CONTROL_SETTIME = 3;

	/**
	 * One static HashMap shared by all callers; HashMap is not synchronized, so use from more than
	 * one thread needs outside locking.
	 */
	public static Map<String,String> queryParams = new HashMap<String,String>();
}
