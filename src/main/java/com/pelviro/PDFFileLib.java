/*
 * Wraps one PDFLib and forwards every call to the matching native method with the same arguments,
 * returning the native result unchanged. The class's static block loads both native libraries
 * before any instance exists. Document state lives on the native side. Every method except
 * libRegister, newHandle, MakeDrmFile, CheckFileEnc and OpinionFeedback takes a long handle as its
 * first argument, and the Java side never stores or checks it. The caller therefore owns each
 * handle and decides when freeHandle releases it.
 */
package com.pelviro;

import android.content.Context;
import android.graphics.Bitmap;

import com.selvirex.func.OutlineItem;

import java.util.ArrayList;

public class PDFFileLib {
	/**
	 * Assigned only in the constructor and never replaced, so every call from this wrapper goes
	 * through the same PDFLib.
	 */
	private PDFLib mPDFLib = null;

	static {
		// Runs once when the class is initialized, before any constructor. The C++ runtime library
		// is loaded before the library that holds the native methods, so the second can link
		// against it. If either load fails, class initialization throws and no wrapper can be
		// created.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("com_pelviro_PDFLib");
	}

	/**
	 * The field starts as null, so this check always passes here and each wrapper gets a new
	 * PDFLib.
	 */
	public PDFFileLib(Context context) {
		if (mPDFLib == null) {
			mPDFLib = new PDFLib();
		}
	}

	public String libRegister(Context ctx, String strAppkey, String strAppSecret, String strlongitude, String strlatitude, String strpath) {
		return mPDFLib.libRegister(ctx, strAppkey, strAppSecret, strlongitude, strlatitude, strpath);
	}
	
	public long newHandle(long lParam) {
		return mPDFLib.newHandle(lParam);
	}

	public void freeHandle(long nObject) {
		mPDFLib.freeHandle(nObject);
	}

	public long openFile(long nObject, String szFileName, String szPWD) {
		return mPDFLib.openFile(nObject, szFileName, szPWD);
	}

	public long closeFile(long nObject) {
		return mPDFLib.closeFile(nObject);
	}

	public long closeDrmThread(long nObject) {
		return mPDFLib.closeDrmThread(nObject);
	}

	/**
	 * Renders into the caller's Bitmap. The page index is an int while the sizes, start offsets
	 * and bitmap dimensions are longs, and none of them is range-checked before the native call.
	 */
	public int displayPatch(long nObject, Bitmap dib, int nPageIndex, long sizeX, long sizeY, long startX, long startY,
			long dibWidth, long dibHeight) {
		return mPDFLib.displayPatch(nObject, dib, nPageIndex, sizeX, sizeY, startX, startY, dibWidth, dibHeight);
	}
	

	public float getZoom(long nObject) {
		return mPDFLib.getZoom(nObject);
	}

	public long setZoom(long nObject, float fZoom) {
		return mPDFLib.setZoom(nObject, fZoom);
	}

	public long getCurPage(long nObject) {
		return mPDFLib.getCurPage(nObject);
	}

	/**
	 * Takes the page as an int although getCurPage and getMaxPage return long, so a value read
	 * from them must be cast down before it is passed back.
	 */
	public long setCurPage(long nObject, int nPage) {
		return mPDFLib.setCurPage(nObject, nPage);
	}

	public long getMaxPage(long nObject) {
		return mPDFLib.getMaxPage(nObject);
	}

	public long getOriPageWidth(long nObject, int nPage) {
		return mPDFLib.getOriPageWidth(nObject, nPage);
	}

	public long getOriPageHeight(long nObject, int nPage) {
		return mPDFLib.getOriPageHeight(nObject, nPage);
	}

	public long getPageBitmapWidth(long nObject) {
		return mPDFLib.getPageBitmapWidth(nObject);
	}

	public long getPageBitmapHeight(long nObject) {
		return mPDFLib.getPageBitmapHeight(nObject);
	}
	
	public boolean SetupOutline(long nObject) {
		return mPDFLib.SetupOutline(nObject);
	}

	public ArrayList<OutlineItem> getOutlineItemlist(long nObject) {
		return mPDFLib.getOutlineItemlist(nObject);
	}

    public void setRCPath(long hPDF, String RCPath, String tempPath, String FontPath) {
    	mPDFLib.setRCPath(hPDF, RCPath, tempPath, FontPath);
    }

	/**
	 * The case flag is a long rather than a boolean. SearchStrNext and SearchStrPrev take only the
	 * handle, so any search state they continue from is held natively.
	 */
	public boolean SearchStr(long nObject, String strKey, long bCaseSensitive, long nPageA) {
		return mPDFLib.SearchStr(nObject, strKey, bCaseSensitive, nPageA);
	}

	public boolean SearchStrNext(long nObject) {
		return mPDFLib.SearchStrNext(nObject);
	}

	public boolean SearchStrPrev(long nObject) {
		return mPDFLib.SearchStrPrev(nObject);
	}
	
	/**
	 * Returns nothing, so the caller's SerChCRect is the only object through which the native call
	 * can hand back data.
	 */
	public void GetSerRect(long nObject, SerChCRect mSerChCRect) {
		mPDFLib.GetSerRect(nObject, mSerChCRect);
	}
	
	public ArrayList<PDFText> GetCharArr(long nObject, long nPage) {
		return mPDFLib.GetCharArr(nObject, nPage);
	}
	
	public long MakeDrmFile(String szSrcFile, String szDstFile, String strCtrlInfo) {
		return mPDFLib.MakeDrmFile(szSrcFile, szDstFile, strCtrlInfo);
	}

	public long OpenDrmFile(long nObject, String szSrcFile){
		return mPDFLib.OpenDrmFile(nObject, szSrcFile);
	}
	
	public long CheckFileEnc(String szSrcFile) {
		return mPDFLib.CheckFileEnc(szSrcFile);
	}
	
	public long GetReadCount(long nObject) {
		return mPDFLib.GetReadCount(nObject);
	}
	
	public long GetReadTime(long nObject, long timeType) {
		return mPDFLib.GetReadTime(nObject, timeType);
	}
	
	public String OpinionFeedback(Context ctx, String strAppkey, String strAppSecret, String strusername, String strcontcat, String strinfo) {
		return mPDFLib.OpinionFeedback(ctx, strAppkey, strAppSecret, strusername, strcontcat, strinfo);
	}
	
	public long SetReadTimeStop(long nObject, long readtimestop){
		return mPDFLib.SetReadTimeStop(nObject, readtimestop);
	}

	public long GetReadCtrWay(long nObject) {
		return mPDFLib.GetReadCtrWay(nObject);
	}
	
	public long SetYCanMetaData(long nObject, String strmetaData, long size) {
		return mPDFLib.SetYCanMetaData(nObject, strmetaData, size);
	}
	
	public String GetYCanMetaData(long nObject) {
		return mPDFLib.GetYCanMetaData(nObject);
	}
	
	
	/**
	 * The incremental-update calls are independent pass-throughs: this layer imposes no order
	 * among incUpdateIsAllowed, the add and load calls, and incUpdateCommit.
	 */
	public long incUpdateIsAllowed(long nObject) {
		return mPDFLib.incUpdateIsAllowed(nObject);
	}
	/**
	 * pInkList holds one float array per stroke, and nlInkList reaches the native side as its
	 * linePointCount parameter. Neither nInkList nor nlInkList is checked against the array
	 * lengths here.
	 */
	public long incUpdateAddInk(long nObject, long pageNo, float[][] pInkList, long nInkList, int[] nlInkList, long lWidth, long red, long green, long blue, long alpha) {
		return mPDFLib.incUpdateAddInk(nObject, pageNo, pInkList, nInkList, nlInkList, lWidth, red, green, blue, alpha);
	}
	public long incUpdateLoadImage(long nObject, byte[] image, byte[] alpha, long fileLength, long pageno, long stampwidth){
		return mPDFLib.incUpdateLoadImage(nObject, image, alpha, fileLength, pageno, stampwidth);
	}
	public long incUpdateAddImage(long nObject, long pageno, long width, float startX, float startY, float widthasd, float width2) {
		return mPDFLib.incUpdateAddImage(nObject, pageno, width, startX, startY, widthasd, width2);
	}
	public long incUpdateCommit(long nObject) {
		return mPDFLib.incUpdateCommit(nObject);
	}
	
}
