/*
 * Fills comment rows with an avatar loaded off the UI thread, plus name, time, content and
 * like-count text cast to String from each row's map. getView asks cancelPotentialLoad whether a
 * load is needed. If so, it puts a transparent LoadedDrawable that weakly holds a new
 * AsyncLoadImageTask into the ImageView and starts the task. That placeholder ties a view to its
 * current task: onPostExecute draws only if the view still holds this task's placeholder, so a
 * reused row never shows an avatar meant for an earlier position. In the background,
 * getBitmapFromUrl checks the shared GridViewBmpCache before downloading.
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

public class FileCommentsAdp extends BaseAdapter {
    private Context mcontext = null;
    private int mPageindex = 0;
    private int mDefaultPersonageCoverW = 0;
    private int mDefaultPersonageCoverH = 0;
    private SelviRex mycanfunc = null;
    private Bitmap personagebmp = null;

    private List<? extends Map<String, ?>> mItems;//数据源
    private LayoutInflater mLayoutInflater;//视图容器，布局实例化
    private int mResource;
    /**
     * Shared with the caller and keyed by URL; read before any download and written with every
     * task's result.
     */
    private GridViewBmpCache mcache;

    public FileCommentsAdp(Context context, List<? extends Map<String, ?>> data,
                         int resource, GridViewBmpCache cache) {
        mcontext = context;
        mItems = data;
        mResource = resource;
        mcache = cache;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(mycanfunc == null)
            mycanfunc = new SelviRex(context);
        // The target avatar size is the default avatar's decoded size times the screen density;
        // for example, a 60×60 bitmap at density 3.0 gives 180×180, the size downloaded avatars
        // are scaled to.
        float scale = context.getResources().getDisplayMetrics().density;
        personagebmp = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.personaldefault);
        mDefaultPersonageCoverW = (int)(personagebmp.getWidth()*scale);
        mDefaultPersonageCoverH = (int)(personagebmp.getHeight()*scale);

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
            holder.commentimg = convertView.findViewById(R.id.iv_commentimg);
            holder.commentname = convertView.findViewById(R.id.tv_commentname);
            holder.commenttime = convertView.findViewById(R.id.tv_commenttime);
            holder.commentcontent = convertView.findViewById(R.id.tv_commentcontent);
            holder.commentlike = convertView.findViewById(R.id.tv_commentlikenum);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String url = (String)mItems.get(position).get("commentimg");
        // The placeholder is set before execute so that a later bind of this view can find the
        // task and cancel it.
        if(cancelPotentialLoad(url, holder.commentimg))
        {
            AsyncLoadImageTask task = new AsyncLoadImageTask(holder.commentimg);
            LoadedDrawable loadedDrawable = new LoadedDrawable(task);
            holder.commentimg.setImageDrawable(loadedDrawable);
            task.execute(url);
        }
        holder.commentname.setText((String) mItems.get(position).get("commentname"));
        holder.commenttime.setText((String) mItems.get(position).get("commenttime"));
        holder.commentcontent.setText((String) mItems.get(position).get("commentcontent"));
        holder.commentlike.setText((String) mItems.get(position).get("commentlike"));
        
        return convertView;
    }
    public final class ViewHolder {
        public ImageView commentimg;
        public TextView commentname;
        public TextView commenttime;
        public TextView commentcontent;
        public TextView commentlike;
    }
    
    private boolean cancelPotentialLoad(String url, ImageView imageview) {
        AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);

        // A task's url is set only once doInBackground begins, so a task still queued has null
        // here and is cancelled and replaced even for the same URL. After a load finishes, the
        // view holds the bitmap instead of the placeholder, so no task is found and true starts a
        // new task, which normally hits the cache.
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
            // The result is cached even when it is the default avatar, so a URL whose download
            // failed keeps getting the default from the cache without another download.
            mcache.setbmpCache(url, bmp);
            return bmp;
        }
        @Override
        // 这个方法在doInBackground完成后，系统自动调用，并且在主UI线程中运行
        // 所以可以安全地操作UI部件
        protected void onPostExecute(Bitmap bitmap)
        {
            if(isCancelled()){
                bitmap = null;
            }
            if(imageViewReference != null){
                // If the view has been collected, iv is null, getAsyncLoadImageTask returns null
                // and the identity check fails, so nothing is drawn.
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
        Bitmap bmp = mcache.getbmpCache(url);
        if(bmp == null)
        {
            // When the download fails, the default avatar is returned unscaled and nothing is
            // saved. Otherwise the scaled bitmap is also written as a png under the helper's cover
            // path, named from the URL.
            Bitmap oribmp = mycanfunc.urltobmp(url);
            if(oribmp == null)
            {
                bmp = personagebmp;
            }else{
                bmp = mycanfunc.getLocalBitmap(oribmp, mDefaultPersonageCoverW, mDefaultPersonageCoverH);
                String strpath = mycanfunc.getfilecoverpath() + mycanfunc.makeUrlpath(url) +".png";
                mycanfunc.bmptopath(strpath, bmp);
            }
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
