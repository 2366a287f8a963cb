/*
 * Posts data to Android handlers, either inside a Message's Bundle or, for a YCanHandle, on the
 * handler's own fields.
 */
package com.selvirex.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

public class MessageUtil {
    public static void sendMsg(Handler handler,String key,String value){
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public static void sendMsg(Handler handler,Bundle bundle){
        Message msg = new Message();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public static void sendMsg(Handler handler,String value){
    	// The single-value form stores the string under the key "data".
    	sendMsg(handler,"data",value);
    }

	/**
	 * The sent Message is empty, and handleMessage reads the fields instead. A second call before
	 * the first message is handled therefore replaces the data both messages see.
	 */
	public static void sendMsg(YCanHandle handler, Context context, Map<String, Object> data) {
		handler.setContext(context);
		handler.setData(data);
		handler.sendMessage(new Message());
	}
}
