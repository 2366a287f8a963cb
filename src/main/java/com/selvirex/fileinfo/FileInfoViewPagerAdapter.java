package com.selvirex.fileinfo;

import android.view.View;

import java.util.List;

import dravonix.com.ycanreaderfilemanage.fileshlef.importfile.ViewPagerAdapter;

/**
 * The catalog's pages (outline, bookmarks, notes), one view each.
 */
public class FileInfoViewPagerAdapter extends ViewPagerAdapter {

	public FileInfoViewPagerAdapter(List<View> viewList) {
		super(viewList);
	}
}
