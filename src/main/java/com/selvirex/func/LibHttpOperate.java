/*
 * Handles the reader's network callbacks. ShareNote passes an image path to ShareUtil.
 * SynchronizeReadInfo stores the params in a field and posts them to the saveRead endpoint from a
 * new thread.
 */
package com.selvirex.func;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.selvirex.util.HttpUtil;
import com.selvirex.util.ShareUtil;

import java.util.Map;

public class LibHttpOperate implements BookReadHttpOperate {
	private Context mContext         = null;
    private Map<String, Object> SynchronizeReadInfoparams;
	public LibHttpOperate(Context context)
	{
		mContext = context;
	}
    
	@Override
	public void ShareNote(String strSharebmp) {
		ShareUtil.shareImageFile(mContext,strSharebmp);
	}
	
	@Override
	public void SynchronizeReadInfo(Map<String, Object> params) {
		// The worker reads this field when it runs, not when it is started.
		SynchronizeReadInfoparams = params;
		new Thread(SynchronizeReadInfoRun).start();
	}
	
	private Runnable SynchronizeReadInfoRun = new Runnable() {
		@Override
		public void run() {
			// HttpUtil adds the logged-in user's token; without one the server refuses the call.
			try {
				HttpUtil.getMapData(mContext, "/mobile/personal/saveRead.do", SynchronizeReadInfoparams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A Handler built with no Looper binds to the constructing thread's Looper, so this class must
	 * be created on a thread that has one. It reads a String stored under "result".
	 */
	private Handler handler = new Handler(){     
        @Override     
        public void handleMessage(Message msg) {
            String result=(String) msg.getData().get("result");
            Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
        }     
    }; 
}
