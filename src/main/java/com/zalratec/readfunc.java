/*
 * Reads the activity's default display metrics and returns the screen width in pixels for type 0,
 * the height for type 1, and -1 for any other type.
 */
package com.zalratec;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class readfunc {
	private Context mcontext = null;
	private Activity mactivity = null;
	
	public readfunc(Context context,Activity activity) {
		mcontext = context;
		mactivity = activity;
	}
	
	/** 获取屏幕的宽度或者高度 */
	public int getScreenWH(final int type) {
		DisplayMetrics dm = new DisplayMetrics();
		mactivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (type == 0)
			return dm.widthPixels;
		else if (type == 1)
			return dm.heightPixels;
		
		return -1;
	}	
}
