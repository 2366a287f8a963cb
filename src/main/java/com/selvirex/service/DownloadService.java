/*
 * Downloads one book file per queued intent: it looks the id up on the local bookshelf, works out
 * where the file and its cover image go, asks the server for the file and streams it to disk while
 * relaying progress as broadcasts. For a book not yet on the shelf it picks a type code from the
 * extension, fetches and scales the cover if none is stored, adds a shelf row and writes to a path
 * built from the name; a shelved book reuses its stored itempath. FileUtil.writeToSD posts
 * progress to handler, which turns each message into a BROADCAST_BOOK_DOWNLOAD broadcast carrying
 * the current filepath and cover path fields. A response without a content length is instead read
 * as an encrypted JSON body whose msg is shown as a toast.
 */
package com.selvirex.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.SelviRex;
import com.selvirex.util.AESEncryptUtil;
import com.selvirex.util.Constants;
import com.selvirex.util.FileUtil;
import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends IntentService {

	private static final String TAG = "DownloadService";

	private SelviRex mycanfunc = null;

	/**
	 * Per-download state lives in fields rather than locals because sendContentBroadcast reads
	 * filepath and strpicPath; each intent overwrites them, and IntentService handles intents one
	 * at a time, so they describe the download in progress.
	 */
	private String	fileid = null;
	private String	filetype = "";
	private String	filename = "";
	private String	filecoverurl = "";
	private String	filepath = "";
	/**
	 * Type code 0 for pdf, 1 for txt, 2 for epub, set only for books not yet on the shelf; any
	 * other extension leaves the value from before unchanged.
	 */
	private int	mfiletype = -1;
	private String strpicPath = "";

	private String rootUrl = null;

	private BookShelfDao bookshelfdao = null;

	// 默认封面宽度(像素)
	private int mDefaultCoverW = 0;
	// 默认封面高度(像素)
	private int mDefaultCoverH = 0;

	/**
	 * Created on the thread that builds the service, the main thread, so toasts requested from the
	 * worker thread in onHandleIntent are shown there.
	 */
	private Handler toastHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String txt = (String) msg.getData().get("result");
			Toast.makeText(DownloadService.this, txt, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Receives the bundles FileUtil.writeToSD posts and rebroadcasts the percent and file id; it
	 * runs on the main thread, not the download thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String downloadRate = (String) msg.getData().get("downloadRate");
			String downloadSize = (String) msg.getData().get("downloadSize");
			String fileid = (String) msg.getData().get("fileid");
			Log.d(TAG, "保存下载进度：--->" + downloadRate);

			sendContentBroadcast(fileid, downloadRate);
		}
	};

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/**根据文件类型生成下载路径*/
		try{
			// A missing extra makes toString throw; the catch at the end swallows it, so such an
			// intent ends with no download and no broadcast.
			fileid = intent.getExtras().get("fileid").toString();
			filetype = intent.getExtras().get("filetype").toString();
			filename = intent.getExtras().get("filename").toString();
			filecoverurl = intent.getExtras().get("filecoverurl").toString();


			if (bookshelfdao == null){
				bookshelfdao = new BookShelfDao(this);
			}
			if (mycanfunc == null){
				mycanfunc = new SelviRex(getApplication());
			}


			String sql = "select * from t_book_bookshelf where id = ?";
			// A non-null row means the book is already shelved; it decides whether the stored path
			// is reused and whether a row and cover are created.
			Map<String, Object> bookInfo = bookshelfdao.getDataone(sql,fileid);
			/**创建网络连接*/
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", fileid);

			long fileSize = 0;

			//初始化封面
			strpicPath = mycanfunc.getfilecoverpath() + mycanfunc.makeUrlpath(filecoverurl) + ".png";

			if(bookInfo == null){
				if(filetype.equals("pdf")){
					mfiletype = 0;
				}else if(filetype.equals("txt")){
					mfiletype = 1;
				}else if(filetype.equals("epub")){
					mfiletype = 2;
				}

				// The cover is fetched and scaled only when no png exists at that path, so
				// repeated downloads do not fetch it again.
				if (!new File(strpicPath).exists()){

					Map<String, Object> filecoverwh = mycanfunc.getCoverWH(0);
					mDefaultCoverW = Integer.valueOf(filecoverwh.get("bmpw").toString());
					mDefaultCoverH = Integer.valueOf(filecoverwh.get("bmph").toString());

					Bitmap oribmp = mycanfunc.urltobmp(filecoverurl);

					Bitmap filecoverbmp = mycanfunc.getLocalBitmap(oribmp, mDefaultCoverW, mDefaultCoverH);

					// A cover that cannot be fetched leaves the book without one; the book still downloads.
					if (filecoverbmp != null)
						mycanfunc.bmptopath(strpicPath, filecoverbmp);

				}

				// For example, name Intro and type pdf give the file directory plus Intro.pdf; the
				// name is used as given.
				filepath =mycanfunc.getfilepath() + filename + "." + filetype;
			}else{
				filepath = bookInfo.get("itempath").toString();
			}

			long downloadSize = 0;
			//	如果下载大小 < 文件大小则写入文件
			HttpURLConnection conn;
			conn = HttpUtil.getHttpURLConnection(this, "/mobile/download/download.do", params);
			if (null != conn) {
				InputStream is = conn.getInputStream();
				if (null != is) {
					//文件大小
					long contentLength = conn.getContentLength();
					//	文件已下载完成则return, but only for a book on the shelf: a file kept when its book
					//	left the shelf is downloaded again, so that the book is shelved again.
					File file = new File(filepath);
					if (file.exists()){
						if (file.length() == contentLength && bookInfo != null){
							return;
						}else{
							// Deleting matters because RandomAccessFile in rw mode does not
							// truncate: a shorter new copy written over an old one would keep
							// stale bytes at the end.
							file.delete();
						}
					}

					// getContentLength returns -1 when no length is sent; that reply is taken as
					// an encrypted JSON message instead of file data, and nothing is written.
					if (contentLength == -1) {
						String content = HttpUtil.readUTF8Stream(is);
						content = AESEncryptUtil.decrypt(content);
						ObjectMapper mapper = new ObjectMapper();
						Map<String, Object> map = mapper.readValue(content, Map.class);
						if (map.containsKey("msg")) {
							MessageUtil.sendMsg(this.toastHandle, map.get("msg").toString());
						}
					}else {
						if (fileSize == 0) {
							fileSize = contentLength;
						}

						//生成 ITEM对象
						if (bookInfo == null) {
							// The shelf row is added before any bytes are written and records
							// contentLength, so a later intent for the same id finds bookInfo and
							// reuses this filepath even if the write fails.
							HashMap<String, Object> newitem = mycanfunc.newitemdata(Integer.valueOf(fileid), filename, filepath, strpicPath, "-1", 0, mfiletype, 0, 0, contentLength, 0, "00.00");
							bookshelfdao.addData(newitem);
						}

						// downloadSize is still 0, so writing starts at offset 0; a zero
						// contentLength skips the write, which also keeps writeToSD from dividing
						// by zero.
						if (downloadSize < fileSize) {
							FileUtil.writeToSD(filepath, fileid, is, fileSize, downloadSize, handler);
						}
					}
				}
			}
		} catch (Exception e) {
			// Network, decryption, parsing and disk failures all end here with only a stack trace;
			// no broadcast or toast reports them.
			e.printStackTrace();
		}
	}

	/**
	 * Called on the main thread from handler; filepath and picpath come from the fields, not from
	 * the message.
	 */
	protected void    sendContentBroadcast(String fileid,String downloadRate){
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_BOOK_DOWNLOAD);
		intent.putExtra("downloadRate", downloadRate);
		intent.putExtra("fileid", fileid);
		intent.putExtra("filepath", filepath);
		intent.putExtra("picpath", strpicPath);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
