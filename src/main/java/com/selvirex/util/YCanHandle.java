/*
 * Checks a response map before a subclass acts on it. handleMessage ignores the Message and uses
 * the context and data fields, which MessageUtil sets beforehand. It calls process only when both
 * fields are present and checkResult accepts the data.
 */
package com.selvirex.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Map;

/**
 * 各栏目Handle的公共父类
 */
public abstract class YCanHandle extends Handler {
    private static final String TAG = "YCanHandle";
    protected Context context;
    protected Map<String,Object> data;

    public void handleMessage(Message msg) {
        if(context == null) {
            Log.e(TAG,"\u8c03\u7528YCanHandle\u65f6\u7f3a\u5c11context\u53c2\u6570");
            return;
        }
        if(data == null) {
            Toast.makeText(context, "data \u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!checkResult())
            return;
        process();
    }

    public boolean checkResult() {
        // The result entry must be an Integer. Any value other than 1 shows the msg entry as a
        // toast and stops processing, so msg must be present whenever result is not 1.
        int result = (Integer)data.get("result");
        if (result != 1){
            Toast.makeText(context, data.get("msg").toString(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public abstract void process();

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
