/*
 * Binds a list of string-keyed maps to a grid or list item layout, reusing inflated rows through
 * ViewHolder tags and loading each row's cover image off the UI thread. getView puts a transparent
 * LoadedDrawable, which weakly points at a new AsyncLoadImageTask, into the row's ImageView. When
 * the row is reused, cancelPotentialLoad compares that task's URL with the new row's URL and
 * cancels a stale task. The task reads the shared GridViewBmpCache, or downloads, scales and saves
 * the cover, then caches it. onPostExecute draws the result only if the view still points at that
 * same task.
 */
package dravonix.com.ycanreaderfilemanage.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirex.func.SelviRex;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.globalinterface.GridViewBmpCache;

//设置书籍信息适配类
public class FileItemvAdp extends BaseAdapter {
	private Context mcontext = null;
	private List<? extends Map<String, ?>> mItems;// GridView对应的数据
	private int mResource;
	private LayoutInflater mLayoutInflater;// LayoutInflater用于将xml定义的布局与java代码中初始化进行连接
	/**
	 * Bitmap cache keyed by cover URL; it is read in getBitmapFromUrl and written in
	 * doInBackground, both on background threads.
	 */
	private GridViewBmpCache mcache = null;
	private int mPageindex = 0;
	/**
	 * Target cover size in pixels, read once from getCoverWH(0); every downloaded or fallback
	 * cover is scaled to this size before it is cached.
	 */
	private int mDefaultCoverW = 0;
	private int mDefaultCoverH = 0;
	private SelviRex mycanfunc = null;
	/**
	 * Fallback cover decoded from the app resource and used when a URL yields no bitmap.
	 */
	private Bitmap defaultbmp = null;

	public FileItemvAdp(Context context, List<? extends Map<String, ?>> data,
			int resource, GridViewBmpCache cache) {
		this.mcontext = context;
		this.mItems = data;
		this.mResource = resource;
		this.mcache = cache;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mycanfunc == null) {
			mycanfunc = new SelviRex(context);
		}
		// The "bmpw" and "bmph" entries are parsed with Integer.valueOf on their string form, so a
		// missing key or a non-numeric value makes the constructor throw.
		Map<String, Object> filecoverwh = mycanfunc.getCoverWH(0);
		mDefaultCoverW = Integer.valueOf(filecoverwh.get("bmpw").toString());
		mDefaultCoverH = Integer.valueOf(filecoverwh.get("bmph").toString());
		defaultbmp = BitmapFactory.decodeResource(mcontext.getResources(),
				R.mipmap.filedefaultcover);
	}

	@Override
	public int getCount() {
		return mItems.size(); // 返回数据item的数量
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position); // 取数据Item
	}

	@Override
	public long getItemId(int position) {
		return position;// 返回我们的行下标索引
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(mResource, null);
			holder.itemimg = convertView
					.findViewById(R.id.iv_fileitemimg);
			holder.itemtitle = convertView
					.findViewById(R.id.tv_fileitemtitle);
			holder.itemintro = convertView
					.findViewById(R.id.tv_fileitemintro);
			holder.itemauthor = convertView
					.findViewById(R.id.tv_fileitemauthor);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The default cover is set as the background, and the transparent LoadedDrawable in front
		// of it lets it show until the loaded bitmap replaces the image.
		holder.itemimg.setBackgroundResource(R.mipmap.filedefaultcover);
		String url = (String) mItems.get(position).get("itemimg");
		// A new task starts unless the view already has a task for this same URL. Once a task
		// finishes, the view holds a plain bitmap, so each later getView for the row starts a
		// fresh task, which the cache makes cheap.
		if (cancelPotentialLoad(url, holder.itemimg)) {
			AsyncLoadImageTask task = new AsyncLoadImageTask(holder.itemimg);
			LoadedDrawable loadedDrawable = new LoadedDrawable(task);
			holder.itemimg.setImageDrawable(loadedDrawable);
			task.execute(url);
		}
		holder.itemtitle.setText((String) mItems.get(position).get("itemtitle"));
		holder.itemintro.setText((String) mItems.get(position).get("itemintro"));
		holder.itemauthor.setText((String) mItems.get(position)
				.get("itemauthor"));
		return convertView;
	}

	/**
	 * Returns false only when the view's current task already targets url. A task for another URL,
	 * or one whose url is still null because doInBackground has not started, is cancelled, and
	 * true is returned.
	 */
	private boolean cancelPotentialLoad(String url, ImageView imageview) {
		AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
		if (loadImageTask != null) {
			String bitmapUrl = loadImageTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				loadImageTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reaches the task through the LoadedDrawable that the view currently shows; returns null for
	 * a null view, for any other drawable, or when the task has been collected.
	 */
	private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview) {
		if (imageview != null) {
			Drawable drawable = imageview.getDrawable();
			if (drawable instanceof LoadedDrawable) {
				LoadedDrawable loadedDrawable = (LoadedDrawable) drawable;
				return loadedDrawable.getLoadImageTask();
			}
		}
		return null;
	}

	/**
	 * 自定义ViewHolder，减少findViewById调用次数
	 */
	public final class ViewHolder {
		public ImageView itemimg;
		public TextView itemtitle;
		public TextView itemintro;
		public TextView itemauthor;
	}

	/**
	 * Runs on the background thread. On a cache miss it downloads the cover, falls back to
	 * defaultbmp, scales to the default cover size and writes a PNG named from makeUrlpath(url)
	 * under the cover folder. A cache hit is returned as is.
	 */
	private Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = mcache.getbmpCache(url);
		if (bitmap == null) {
			Bitmap oribmp = mycanfunc.urltobmp(url);
			if (oribmp == null) {
				oribmp = defaultbmp;
			}
			bitmap = mycanfunc.getLocalBitmap(oribmp, mDefaultCoverW,
					mDefaultCoverH);
			String strPath = mycanfunc.getfilecoverpath()
					+ mycanfunc.makeUrlpath(url) + ".png";
			mycanfunc.bmptopath(strPath, bitmap);
		}
		return bitmap;
	}

	private class AsyncLoadImageTask extends
			AsyncTask<String, Void, Bitmap> {
		private String url = null;
		/**
		 * Weak, so a pending task does not keep a recycled or destroyed view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public AsyncLoadImageTask(ImageView imageview) {
			imageViewReference = new WeakReference<ImageView>(imageview);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			// The row's URL is passed in, so a list replaced by setData since the task was queued
			// changes nothing.
			url = params[0];
			bitmap = getBitmapFromUrl(url);
			mcache.setbmpCache(url, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cover recycled on the UI thread since the task took it from the cache is not drawn.
			if (isCancelled() || (bitmap != null && bitmap.isRecycled())) {
				bitmap = null;
			}
			// If the view was collected, getAsyncLoadImageTask(null) returns null, so the identity
			// check below skips drawing. That check also drops results for a view that has since
			// been rebound to another task.
			if (imageViewReference != null) {
				ImageView imageview = imageViewReference.get();
				AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
				if (this == loadImageTask) {
					imageview.setImageBitmap(bitmap);
					imageview.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
			super.onPostExecute(bitmap);
		}
	}

	/**
	 * Transparent placeholder that ties an ImageView to its loading task; the weak reference means
	 * it does not keep the task alive.
	 */
	public static class LoadedDrawable extends ColorDrawable {
		private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;

		public LoadedDrawable(AsyncLoadImageTask loadImageTask) {
			super(Color.TRANSPARENT);
			loadImageTaskReference = new WeakReference<AsyncLoadImageTask>(
					loadImageTask);
		}

		public AsyncLoadImageTask getLoadImageTask() {
			return loadImageTaskReference.get();
		}
	}

	/**
	 * Swaps the backing list and redraws; tasks already running still write into the views that
	 * started them.
	 */
	public void setData(List<? extends Map<String, ?>> data) {
		mItems = data;
		this.notifyDataSetChanged();
	}
}
