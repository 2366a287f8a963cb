package com.selvirex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.jalriria.Func;

import java.util.UUID;

public class PhoneUtil {

    public static boolean isNetworkAvailable(Context context) {
        return new Func(context).isNetworkConnected();
    }

    /**
     * A stable id for requests made without a user token: the device's ANDROID_ID, or else a
     * random id kept in the preferences.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            SharedPreferences sp = context.getSharedPreferences("dravonix", Context.MODE_PRIVATE);
            id = sp.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("deviceId", id).apply();
            }
        }
        return id;
    }
}
