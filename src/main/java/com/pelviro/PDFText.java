/*
 * Holds one text string together with the left, top, right and bottom edges of its box. The values
 * are set once in the constructor and are only read afterwards.
 */
package com.pelviro;

import android.graphics.RectF;

public class PDFText {
	private String mstrText;
	private double mleft;
	private double mtop;
	private double mright;
	private double mbottom;

	public PDFText(String strText, double left, double top, double right, double bottom) {
		mstrText = strText;
		mleft = left;
		mtop = top;
		mright = right;
		mbottom = bottom;
	}

	public String GetStrText() {
		return mstrText;
	}

	public double GetTextLeft() {
		return mleft;
	}

	public double GetTextTop() {
		return mtop;
	}

	public double GetTextRight() {
		return mright;
	}

	public double GetTextBottom() {
		return mbottom;
	}

	/**
	 * Builds a new RectF on every call, narrowing each double edge to float.
	 */
	public RectF getTextRect() {
		return new RectF((float) mleft, (float) mtop, (float) mright, (float) mbottom);
	}

}
