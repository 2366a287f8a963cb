// Stand-in for the Baidu mobile statistics SDK (com.baidu.mobstat), which can't be had: the app only
// reports its start. Nothing is sent; each start is counted in the app's own preferences.
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;

public class StatService {

    public static void start(Context context) {
        SharedPreferences sp = context.getSharedPreferences("mobstat", Context.MODE_PRIVATE);
        sp.edit().putInt("startcount", sp.getInt("startcount", 0) + 1)
                .putLong("laststart", System.currentTimeMillis()).apply();
    }
}
