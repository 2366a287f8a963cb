package com.pelviro;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * The current search hit, filled by GetSerRect: its 1-based page and the boxes of its characters in
 * page units.
 */
public class SerChCRect {
	public boolean found = false;
	public int page = 0;
	public ArrayList<RectF> rects = new ArrayList<RectF>();
}
