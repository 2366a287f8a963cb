/*
 * Fills grid cells with a cover image and a title from each row's map. The constructor fixes one
 * cover size and default cover for the screen size class. getView sizes every ImageView to that
 * cover size and paints the default cover as its background, so the default shows through the
 * transparent LoadedDrawable placeholder until the AsyncLoadImageTask delivers.
 * cancelPotentialLoad and getAsyncLoadImageTask read the task back from that placeholder, so a
 * reused cell receives only its latest task's bitmap. getBitmapFromUrl serves from the shared
 * GridViewBmpCache or downloads, scales and saves a png, falling back to the default cover when
 * the download fails.
 */
package dravonix.com.ycanreaderfilemanage.global;

import android.content.Context;
import android.content.res.Configuration;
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

public class FileItemhAdp extends BaseAdapter {
    private Context mcontext = null;
    private int mPageindex = 0;
    private int mDefaultCoverW = 0;
    private int mDefaultCoverH = 0;
    private SelviRex mycanfunc = null;
    private Bitmap defaultbmp = null;

    private List<? extends Map<String, ?>> mItems;//数据源
    private LayoutInflater mLayoutInflater;//视图容器，布局实例化
    private int mResource;
    /**
     * Shared with the caller and keyed by URL; read before any download and written with every
     * task's result.
     */
    private GridViewBmpCache mcache;

    public FileItemhAdp(Context context, List<? extends Map<String, ?>> data,
                       int resource, GridViewBmpCache cache) {
        mcontext = context;
        mItems = data;
        mResource = resource;
        mcache = cache;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(mycanfunc == null)
            mycanfunc = new SelviRex(context);
        // Masking with SCREENLAYOUT_SIZE_MASK leaves only the size class, whose constants rise
        // from small to xlarge; an undefined class (0) takes the small branch. The bmpw and bmph
        // values from getCoverWH must parse as integers.
        int screenSize = mcontext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // large and xlarge screens use the large cover size
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Map<String, Object> filecoverwh = mycanfunc.getCoverWH(1);
            mDefaultCoverW = Integer.valueOf(filecoverwh.get("bmpw").toString());
            mDefaultCoverH = Integer.valueOf(filecoverwh.get("bmph").toString());
            defaultbmp = BitmapFactory.decodeResource(mcontext.getResources(),R.mipmap.filedefaultcoverlarge);
        } else {
            Map<String, Object> filecoverwh = mycanfunc.getCoverWH(0);
            mDefaultCoverW = Integer.valueOf(filecoverwh.get("bmpw").toString());
            mDefaultCoverH = Integer.valueOf(filecoverwh.get("bmph").toString());
            defaultbmp = BitmapFactory.decodeResource(mcontext.getResources(),R.mipmap.filedefaultcover);
        }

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

    //创建并填充每一项的内容
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(mResource, null);
            holder.itemimg = convertView.findViewById(R.id.iv_fileitemimg);
            holder.itemtitle = convertView.findViewById(R.id.tv_fileitemtitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int screenSize = mcontext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both branches set the same width and height chosen in the constructor and differ only in
        // the background, so a recycled cell is reset to cover size with the matching default
        // cover on every bind.
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            holder.itemimg.getLayoutParams().width = mDefaultCoverW;
            holder.itemimg.getLayoutParams().height = mDefaultCoverH;
            holder.itemimg.setBackgroundResource(R.mipmap.filedefaultcoverlarge);
        } else {
            holder.itemimg.getLayoutParams().width = mDefaultCoverW;
            holder.itemimg.getLayoutParams().height = mDefaultCoverH;
            holder.itemimg.setBackgroundResource(R.mipmap.filedefaultcover);
        }

        String url = (String)mItems.get(position).get("itemimg");
        // The placeholder is set before execute so a later bind of this cell can find the task and
        // cancel it.
        if(cancelPotentialLoad(url, holder.itemimg))
        {
            AsyncLoadImageTask task = new AsyncLoadImageTask(holder.itemimg);
            LoadedDrawable loadedDrawable = new LoadedDrawable(task);
            holder.itemimg.setImageDrawable(loadedDrawable);
            task.execute(url);
        }
        // itemtitle must be a String, or the cast throws ClassCastException.
        holder.itemtitle.setText((String) mItems.get(position).get("itemtitle"));
        return convertView;
    }
    public final class ViewHolder {
        public ImageView itemimg;
        public TextView itemtitle;
    }

    private boolean cancelPotentialLoad(String url, ImageView imageview) {
        AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);

        // url is set only once doInBackground begins, so a queued task reads null and is cancelled
        // and replaced even for the same URL. After a load finishes, the view holds the bitmap
        // rather than the placeholder, no task is found, and a new task starts that normally hits
        // the cache.
        if (loadImageTask != null)
        {
            String bitmapUrl = loadImageTask.url;
            if((bitmapUrl==null) || (!bitmapUrl.equals(url)))
            {
                // cancel(true) may interrupt a running download, and a cancelled AsyncTask hands
                // its result to onCancelled instead of onPostExecute.
                loadImageTask.cancel(true);
            }
            else
            {
                return false;
            }
        }
        return true;
    }
    private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview)
    {
        if(imageview != null)
        {
            Drawable drawable = imageview.getDrawable();
            if(drawable instanceof LoadedDrawable)
            {
                LoadedDrawable loadedDrawable = (LoadedDrawable) drawable;
                return loadedDrawable.getLoadImageTask();
            }
        }
        return null;
    }
    private class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap>{
        private final WeakReference<ImageView> imageViewReference;
        private String url=null;

        public AsyncLoadImageTask(ImageView iv){
            imageViewReference = new WeakReference<ImageView>(iv);
        }

        @Override
        // 后台处理部分
        protected Bitmap doInBackground(String... params) {
            // The row's URL is passed in, so a list changed before the task runs changes nothing.
            this.url =params[0];
            Bitmap bmp = getBitmapFromUrl(url);
            // The default-cover result of a failed download is cached too, so later binds for that
            // URL get it from the cache without downloading again.
            mcache.setbmpCache(url, bmp);
            return bmp;
        }
        @Override
        // 这个方法在doInBackground完成后，系统自动调用，并且在主UI线程中运行
        // 所以可以安全地操作UI部件
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cover recycled on the UI thread since the task took it from the cache is not drawn.
            if(isCancelled() || (bitmap != null && bitmap.isRecycled())){
                bitmap = null;
            }
            if(imageViewReference != null){
                // A collected view gives null here, getAsyncLoadImageTask returns null for it, and
                // the identity check fails, so nothing is drawn.
                ImageView iv = imageViewReference.get();
                AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(iv);
                if(this == loadImageTask){
                    iv.setImageBitmap(bitmap);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
            super.onPostExecute(bitmap);
        }
    }
    private Bitmap getBitmapFromUrl(String url)
    {
        // A cache hit returns the stored bitmap with no download and no file write.
        Bitmap bmp = mcache.getbmpCache(url);
        if(bmp == null)
        {
            Bitmap oribmp = mycanfunc.urltobmp(url);
            // A failed download falls back to the default cover, which is then scaled and saved
            // like a downloaded one, so the cover folder gets a png for that URL either way.
            if(oribmp == null)
            {
                oribmp = defaultbmp;
            }
            bmp = mycanfunc.getLocalBitmap(oribmp, mDefaultCoverW, mDefaultCoverH);
            // The file name is the helper's cover folder, then a name the helper derives from the
            // URL, then ".png".
            String strpath = mycanfunc.getfilecoverpath() + mycanfunc.makeUrlpath(url) +".png";
            mycanfunc.bmptopath(strpath, bmp);
        }
        return bmp;
    }
    /**
     * A transparent placeholder marking an ImageView as waiting for a task; the weak reference
     * means the view does not keep the task alive, and a collected task reads back as null.
     */
    public static class LoadedDrawable extends ColorDrawable {
        private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;

        public LoadedDrawable(AsyncLoadImageTask loadImageTask) {
            super(Color.TRANSPARENT);
            loadImageTaskReference = new WeakReference<AsyncLoadImageTask>(loadImageTask);
        }

        public AsyncLoadImageTask getLoadImageTask() {
            return loadImageTaskReference.get();
        }
    }

}
