/*
 * Lays out the app's directory tree under external storage and writes streams into it. The two
 * progress-reporting writers copy a stream in 4 KB chunks from a given offset and post a bundle to
 * a Handler each time the whole-number percentage rises; DownloadService feeds one and relays the
 * bundles as broadcasts. The other writer overwrites a file under ROOT_PATH, and
 * checkSDCanDownload gates downloads on mounted, writable storage with more than 100 MB free,
 * toasting the reason otherwise.
 */
package com.selvirex.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.selvirex.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileUtil {
	
	/**
	 * Every path constant below is built from this one.
	 */
	public static final String SDPATH = Environment.getExternalStorageDirectory()+
			"/Android/data/com.pelviro.pmbag";
	public static final String ROOT_PATH =SDPATH + "/data/";
	
	public static final String BOOK_DIR = "books/";
	public static final String IMAGE_DIR = "images/";
	public static final String HEAD_DIR = "head/";
	public static final String SCHOOL_DIR = "schools/";
	private static final String OTHER_DIR = "others/";
	
	public static final String BOOK_PATH = ROOT_PATH + BOOK_DIR;
	public static final String IMAGE_PATH = ROOT_PATH + IMAGE_DIR;
	public static final String HEAD_PATH = ROOT_PATH + HEAD_DIR;
	public static final String SCHOOL_PATH = ROOT_PATH + SCHOOL_DIR;
	
	
	private static final String TAG = "FileUtil";
	
	/**
	 * With path books, bookId 12 and fileType pdf this gives ROOT_PATH plus books/12.pdf; a path
	 * that already ends in a slash yields a double slash.
	 */
	public static String getFileFullPath(String path , String bookId , String fileType){
		return ROOT_PATH + path + "/" + bookId + "." + fileType;
	}
	
	/**
	 * Unlike the other writers, path is the complete file path and no directory is created, so the
	 * parent must already exist.
	 */
	public static boolean writeToSD(String path , String bookId , InputStream in , long fileSize , long downloadSize , Handler handler){
		try {
				File file = new File(path);
				RandomAccessFile fos = new RandomAccessFile(file , "rw");
				// rw mode keeps existing bytes, so seeking to downloadSize lets the write continue
				// after stored data; bytes past the new end are not removed.
				fos.seek(downloadSize);
				byte [] buf = new byte[1024 * 4];
				long len = -1;
				//上一个百分比，用于消息发送，减少消息数量
				int oldPercent = 0;
				while((len = in.read(buf)) != -1){
					fos.write(buf, 0, (int) len);
					downloadSize += len;
					if(handler != null){
						// Integer percent: with fileSize 2,000,000 the first 4,096-byte chunk
						// gives 0 and sends nothing, and 1 goes out once 20,000 bytes are in;
						// fileSize must be positive whenever a handler is given.
						int percent = (int) (100 * downloadSize / fileSize);
						// Sending only on a rise limits messages to about 100 per file.
						if (percent > oldPercent) {
							Log.d(TAG,"downloadSiz/fileSize ---->" + downloadSize + "/ " + fileSize);
							oldPercent = percent;
							Bundle bundle = new Bundle();
							bundle.putString("fileid", bookId);
							bundle.putString("downloadRate", String.valueOf(percent));
							bundle.putString("downloadSize", String.valueOf(downloadSize));
							MessageUtil.sendMsg(handler, bundle);
						}
					}
				}
				fos.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		// Reached only after an I/O exception; other exceptions propagate to the caller.
		return false;
	}
	
	public static boolean writeToSD(String path , String name , InputStream in , int fileSize){
		try {
			File file = new File(ROOT_PATH + path + "/" + name);
			File dir = new File(ROOT_PATH + path);
			if(!dir.exists()){
				dir.mkdirs();
			}

			RandomAccessFile fos = new RandomAccessFile(file , "rw");
			// Any earlier content is dropped, so each call rewrites the file from the start.
			fos.setLength(0);
			byte [] buf = new byte[1024 * 4];
			int len = -1;
			while((len = in.read(buf)) != -1){
				fos.write(buf, 0, len);
			}
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return false;
	}
	
	
	/**
	 * Codes 0, 1 and 2, the ones DownloadService gives pdf, txt and epub, all map to BOOK_DIR;
	 * every other code maps to OTHER_DIR.
	 */
	public static String getDirByType(int type){
		String dir;
		switch (type) {
		case 0:
			dir = BOOK_DIR;
			break;
		case 1:
			dir = BOOK_DIR;
			break;
		case 2:
			dir = BOOK_DIR;
			break;
		default:
			dir = OTHER_DIR;
			break;
		}
		return dir;
	}
	
	/**
	 * Same resume-and-report loop as the first writeToSD, but the file lives under ROOT_PATH plus
	 * path, its directory is created when the file is absent, and bundles carry bookId and mediaId
	 * instead of fileid.
	 */
	public static boolean writeMediaToSD(String path , String name , String bookId , String mediaId , InputStream in , long fileSize , long downloadSize , Handler handler){
		try {
			File file = new File(ROOT_PATH + path + "/" + name);
			if(!file.exists()){
				File dir = new File(ROOT_PATH + path);
				if(!dir.exists()){
					dir.mkdirs();
				}
			}
			
			RandomAccessFile fos = new RandomAccessFile(file , "rw");
			fos.seek(downloadSize);
			byte [] buf = new byte[1024 * 4];
			long len = -1;
			//上一个百分比，用于消息发送，减少消息数量
			int oldPercent = 0;
			while((len = in.read(buf)) != -1){
				fos.write(buf, 0, (int) len);
				downloadSize += len;
				if(handler != null){
					int percent = (int) (100 * downloadSize / fileSize);
					if (percent > oldPercent) {
						Log.d(TAG,"downloadSiz/fileSize ---->" + downloadSize + "/ " + fileSize);
						oldPercent = percent;
						Bundle bundle = new Bundle();
						bundle.putString("bookId", bookId);
						bundle.putString("mediaId", mediaId);
						bundle.putString("downloadRate", String.valueOf(percent));
						bundle.putString("downloadSize", String.valueOf(downloadSize));
						MessageUtil.sendMsg(handler, bundle);
					}
				}
			}
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return false;
	}
	
	public static boolean checkSDCanDownload(Context context){
		String msg = context.getResources().getString(R.string.noavailablesd);
		// canWrite is false when SDPATH does not exist yet, which is reported the same as missing
		// storage.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) 
				&& (new File(SDPATH)).canWrite()){
			// Compared in whole megabytes, so exactly 100 MB free still fails with the
			// not-enough-space message.
			if (getSDFreeSize() > 100) {
				return true;
			} 
			msg = context.getResources().getString(R.string.sdnoenough);
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	private static long getSDFreeSize() {
		StatFs sf = new StatFs(SDPATH);
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		// Available blocks times block size, truncated to MB: 25,600 blocks of 4,096 bytes give
		// exactly 100.
		return freeBlocks * blockSize / 1024 / 1024;
	}
}
