package com.zalratec.bookreadtxt;

import android.graphics.Rect;

/**
 * One laid-out character of a TXT page: its text ("§" for a line break) and its box in page pixels.
 */
public class TextViewContent {
	private String strText;
	private Rect mRect;

	public TextViewContent(String text, Rect rect) {
		strText = text;
		mRect = rect;
	}

	public String GetStrText() {
		return strText;
	}

	public Rect GetRect() {
		return mRect;
	}
}
