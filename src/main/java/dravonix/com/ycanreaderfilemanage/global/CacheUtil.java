/*
 * Holds bitmaps in one process-wide static map keyed by URL; adding an existing URL replaces its
 * bitmap, and an unknown URL returns null.
 */
package dravonix.com.ycanreaderfilemanage.global;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class CacheUtil {
    private static Map<String,Bitmap> bannerCache=new HashMap<String, Bitmap>();

    public static void addBannerCache(String url,Bitmap bmp){
        bannerCache.put(url, bmp);
    }
    public static Bitmap getBanner(String url){
        return bannerCache.get(url);
    }

}
