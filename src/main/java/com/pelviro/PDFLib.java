/*
 * Declares the JNI entry points that PDFFileLib forwards to. Every method is native and protected,
 * so only classes in this package or subclasses can call them. No library is loaded in this class:
 * the methods resolve only after PDFFileLib's static block has run, and a call made before that
 * throws UnsatisfiedLinkError.
 */
package com.pelviro;

import android.content.Context;
import android.graphics.Bitmap;

import com.selvirex.func.OutlineItem;

import java.util.ArrayList;

/**
 * The JVM binds each method to a native symbol built from the package, class and method name.
 * Renaming any of them, or moving the class, therefore needs matching changes in the native
 * library.
 */
public class PDFLib {

	protected native String libRegister(Context ctx, String strAppkey, String strAppSecret, String strlongitude, String strlatitude, String strpath);

	protected native long newHandle(long lParam);

	protected native void freeHandle(long nObject);

	protected native long openFile(long nObject, String szFileName, String szPWD);

	protected native long closeFile(long nObject);

	protected native long closeDrmThread(long nObject);

	protected native int displayPatch(long nObject, Bitmap dib, int nPageIndex, long sizeX, long sizeY, long startX,
			long startY, long dibWidth, long dibHeight);

	protected native float getZoom(long nObject);

	protected native long setZoom(long nObject, float fZoom);

	protected native long getCurPage(long nObject);

	protected native long setCurPage(long nObject, int nPage);

	protected native long getMaxPage(long nObject);

	protected native long getOriPageWidth(long nObject, int nPage);

	protected native long getOriPageHeight(long nObject, int nPage);

	protected native long getPageBitmapWidth(long nObject);

	protected native long getPageBitmapHeight(long nObject);

	protected native boolean SetupOutline(long nObject);

	protected native ArrayList<OutlineItem> getOutlineItemlist(long nObject);
    
    protected native void setRCPath(long hPDF, String RCPath, String tempPath, String FontPath);

	protected native boolean SearchStr(long nObject, String strKey, long bCaseSensitive,long nPageA);

	protected native boolean SearchStrNext(long nObject);

	protected native boolean SearchStrPrev(long nObject);
	
	protected native void GetSerRect(long nObject, SerChCRect mSerChCRect);
	
	protected native ArrayList<PDFText> GetCharArr(long nObject, long nPage);
	
	protected native long MakeDrmFile(String szSrcFile, String szDstFile, String strCtrlInfo);
	
	protected native long OpenDrmFile(long nObject, String szSrcFile);
	
	protected native long CheckFileEnc(String szSrcFile);
	
	protected native long GetReadCount(long nObject);
	
	protected native long GetReadTime(long nObject, long timeType);
	
	protected native String OpinionFeedback(Context ctx, String strAppkey, String strAppSecret, String strusername, String strcontcat, String strinfo);
	
	protected native long SetReadTimeStop(long nObject, long readtimestop);
	
	protected native long GetReadCtrWay(long nObject);
	
	protected native long SetYCanMetaData(long nObject, String strmetaData, long size);
	
	protected native String GetYCanMetaData(long nObject);
	
	protected native long incUpdateIsAllowed(long nObject);
	/**
	 * The wrapper's nlInkList argument arrives here as linePointCount. JNI matches arguments by
	 * position, so the differing names have no effect.
	 */
	protected native long incUpdateAddInk(long nObject, long pageNo, float[][] pInkList, long nInkList, int[] linePointCount, long lWidth, long red, long green, long blue, long alpha);
	/**
	 * image and alpha both arrive as Java byte arrays, with fileLength passed as a separate long.
	 * Nothing on the Java side ties fileLength to either array's length.
	 */
	protected native long incUpdateLoadImage(long nObject, byte[] image, byte[] alpha, long fileLength, long pageno, long stampwidth);
	protected native long incUpdateAddImage(long nObject, long pageno, long width, float startX, float startY, float widthasd, float width2);
	protected native long incUpdateCommit(long nObject);
}
