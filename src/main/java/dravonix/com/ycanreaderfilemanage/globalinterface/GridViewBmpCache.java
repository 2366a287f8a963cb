/*
 * Lets adapters store and fetch bitmaps by image URL in the hosting page.
 */
package dravonix.com.ycanreaderfilemanage.globalinterface;

import android.graphics.Bitmap;

/**
 * 针对当前页面进行bitmap数据缓存设置与获取
 */
public interface GridViewBmpCache
{
	public void setbmpCache(String url, Bitmap bitmap);
	public Bitmap getbmpCache(String url);
}
