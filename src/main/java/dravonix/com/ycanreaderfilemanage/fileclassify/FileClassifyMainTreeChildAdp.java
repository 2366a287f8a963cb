/*
 * Fills the category grid, where each cell shows a title, a count and a cover loaded by an
 * AsyncTask. A transparent LoadedDrawable placed in the ImageView ties the view to its current
 * task. getView uses it to cancel the load of a reused cell, and onPostExecute uses it to draw
 * only when its task is still the one tied to the view. A cover is looked up in the
 * GridViewBmpCache first. On a miss it is downloaded, or replaced by the default cover, then
 * passed through getLocalBitmap at the default cover's size, saved to a file and cached.
 */
package dravonix.com.ycanreaderfilemanage.fileclassify;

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

public class FileClassifyMainTreeChildAdp extends BaseAdapter{

	private List<? extends Map<String, ?>> mItems;
	private Context mcontext=null;
	private int mResource;
	private LayoutInflater mLayoutInflater;
	private GridViewBmpCache mcache=null;
	private int mPageindex=0;
	private SelviRex mycanfunc=null;
	/**
	 * Decoded once per adapter; it is both the fallback cover and the size every loaded cover is
	 * scaled to.
	 */
	private Bitmap defaultbmp=null;

	public FileClassifyMainTreeChildAdp(Context context,
			List<? extends Map<String, ?>> data, int resource,GridViewBmpCache cache) {
		mcontext=context;
		mItems=data;
		mResource = resource;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mcache=cache;
		if(mycanfunc==null){
			mycanfunc=new SelviRex(context);
		}
		defaultbmp = BitmapFactory.decodeResource(mcontext.getResources(),
				R.mipmap.filedefaultcover);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Stored as the row's tag, so a reused row skips the findViewById lookups.
	 */
	public final class ViewHolder {
		public ImageView itemimg;
		public TextView itemtitle;
		public TextView itemcount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(mResource,
					null);

			holder.itemtitle = convertView
					.findViewById(R.id.tv_fileclassifydatatitle);
			holder.itemcount = convertView
					.findViewById(R.id.tv_fileclassifydatavount);
			holder.itemimg = convertView
					.findViewById(R.id.iv_fileclassifydataimg);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.itemtitle
				.setText((String) mItems.get(position).get("itemtitle"));
		holder.itemcount.setText((String) mItems.get(position).get("itemcount"));
		String url = (String) mItems.get(position).get("itemimg");	
		// False only when this view's task is already loading the same URL; the placeholder and
		// that task are then kept.
		if(cancelPotentialLoad(url, holder.itemimg)){
			final AsyncLoadImageTask task = new AsyncLoadImageTask(holder.itemimg);
			//初始化和阻止显示和加载出错
			final LoadedDrawable loadedDrawable=new LoadedDrawable(task);
			// The placeholder goes in before execute, so getAsyncLoadImageTask finds this task for
			// the view from now on.
			holder.itemimg.setImageDrawable(loadedDrawable);
			// The URL is passed, so a list cleared and refilled before the task runs changes nothing.
			task.execute(url);
		}    
		return convertView;
	}
	   public void setData(List<? extends Map<String, ?>> data) {
		   // Replaces the list that getCount and getView read; the caller calls
		   // notifyDataSetChanged afterwards, as FileClassifyMain does.
		   mItems=data;//内部引用到的地方
	   }
	private class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;// 弱引用及时回收内存
		/**
		 * Set only when doInBackground starts, so a queued task still reads null here and
		 * cancelPotentialLoad cancels it.
		 */
		private String url = null;

		public AsyncLoadImageTask(ImageView imageview) {
			imageViewReference = new WeakReference<ImageView>(imageview);
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap bitmap = getBitmapFromUrl(url);		
			// Whatever getBitmapFromUrl returned is cached under the URL, including the resized
			// default cover.
			mcache.setbmpCache(url, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap resultBitmap) {
			// A cover recycled on the UI thread since the task took it from the cache is not drawn.
			if (isCancelled() || (resultBitmap != null && resultBitmap.isRecycled())) {
				resultBitmap = null;
			}
			if (imageViewReference != null) {
				// If the view has been collected, getAsyncLoadImageTask gets null, the identity
				// check fails and nothing is drawn.
				ImageView imageview = imageViewReference.get();
				AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
				// A reused cell whose placeholder now names a newer task fails this check, so an
				// old cover is never drawn over a new row.
				if (this == loadImageTask) {
					imageview.setImageBitmap(resultBitmap);
					imageview.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
			super.onPostExecute(resultBitmap);
		}

	}
	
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
	private boolean cancelPotentialLoad(String url, ImageView imageview) {
		AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
		if (loadImageTask != null) {
			String bitmapUrl = loadImageTask.url;
			// A task for another URL, or one that has not started, is cancelled with interruption;
			// AsyncTask then calls onCancelled instead of onPostExecute.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				loadImageTask.cancel(true);				
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}
	private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview){
		if(imageview != null){
			Drawable drawable = imageview.getDrawable();
			if(drawable instanceof LoadedDrawable){
				LoadedDrawable loadedDrawable = (LoadedDrawable)drawable;
				return loadedDrawable.getLoadImageTask();
			}
		}
		return null;
    }
	private Bitmap getBitmapFromUrl(String url) {
		  // A cache hit is returned as it is, with no resize and no file write.
		  Bitmap bitmap = mcache.getbmpCache(url);
		  if(bitmap==null){
			  bitmap=mycanfunc.urltobmp(url);
			  if(bitmap==null){
				  bitmap=defaultbmp;
			  }
			  bitmap =mycanfunc.getLocalBitmap(bitmap, defaultbmp.getWidth(), defaultbmp.getHeight());//默认图片固定大小不变
			  // The file name is the cover folder plus makeUrlpath of the URL plus ".png", so each
			  // URL maps to one file that is written on each cache miss.
			  String strPath=mycanfunc.getfilecoverpath()+mycanfunc.makeUrlpath(url)+".png";
				mycanfunc.bmptopath(strPath, bitmap);
		  }
		return bitmap;
	}
}
