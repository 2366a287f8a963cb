/*
 * Adapter that supplies one YcanPDFPageView per PDF page, with the item count taken from the page
 * count of the open PDF handle. Adapter positions start at 0 and pages start at 1. Page sizes are
 * read on a background AsyncTask and cached, and a view shows a blank page until its size arrives.
 * Every new view is given one shared bitmap sized to the parent.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelviro.PDFFileLib;

public class YcanPDFPageAdapter extends BaseAdapter {
	private final Context       mContext;
	private final PDFFileLib    mCore;
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	/**
	 * Recreated only when the parent's width or height changes, then passed to each page view
	 * created after that.
	 */
	private       Bitmap             mSharedHqBm;
	private final long               mhPDF;
	private       String             mstrBookId;
	   
	public YcanPDFPageAdapter(Context c, PDFFileLib core,long hPDF,String strBookId) {
		mContext = c;
		mCore    = core;    
		mhPDF    = hPDF;
		mstrBookId = strBookId;
	}

	@Override
	public int getCount() {
		return (int)mCore.getMaxPage(mhPDF);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// Adapter position 0 maps to page 1, and every lookup below uses this 1-based page.
		final int pos = position + 1;//当前翻页页
		final YcanPDFPageView pageView;
		
   		// Recycled views keep the bitmap they were built with, even after the shared one is
   		// replaced.
   		if (convertView == null) {//convertView      表示缓存的可重用的View
   			if (mSharedHqBm == null || mSharedHqBm.getWidth() != parent.getWidth() || mSharedHqBm.getHeight() != parent.getHeight())
   				mSharedHqBm = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(),Bitmap.Config.ARGB_8888);
   			
   			//创建一个视图
           pageView = new YcanPDFPageView(mContext, mhPDF, mCore,new Point(parent.getWidth(), parent.getHeight()),mSharedHqBm,mstrBookId);
   		} else 
   			pageView = (YcanPDFPageView) convertView;

   		// The size cache is keyed by 1-based page, so each page is measured only once while this
   		// adapter lives.
   		PointF pageSize = mPageSizes.get(pos);
   		if (pageSize != null) {
        
   			// We already know the page size. Set it here
        	pageView.setPage(pos, pageSize);
   		} else {
        
   			//分配一个页blank
   			pageView.blank(pos);

   			//异步
        	final YcanPDFPageView view = pageView;
        	AsyncTask<Void,Void,PointF> sizingTask = new AsyncTask<Void,Void,PointF>() {
 
	         	@Override
	         	protected PointF doInBackground(Void... params) {
	             	final long pageWidth = mCore.getOriPageWidth(mhPDF, pos);
	             	final long pageHeight = mCore.getOriPageHeight(mhPDF, pos);
	             	return new PointF(pageWidth,pageHeight);
	         	}

	         	@Override
	         	protected void onPostExecute(PointF result) {
	             	super.onPostExecute(result);
	             	mPageSizes.put(pos, result);//SparseArray 
	             	// The view may have been recycled for another page while the task ran, so the
	             	// size is applied only if the view still shows this page. The result is cached
	             	// either way.
	             	if (view.getPage() == pos) {
	                 	view.setPage(pos, result);
	             	}
	         	}
        	};

        	sizingTask.execute((Void)null);
   		}

   	return pageView;
	}
}
