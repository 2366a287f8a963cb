package dravonix.com.ycanreaderfilemanage.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;
import com.selvirex.util.YCanHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.globalinterface.GridViewBmpCache;

/**
 * YCanPageActivity（需要分页显示数据的Activity（GridView显示））
 */
public abstract class YCanPageActivity extends YCanActivity implements GridViewBmpCache
{
	/**
	 * 当前页号
	 */
	protected int pageid = 1;
	/**
	 * 数据共有多少页
	 */
	protected int dataTotalPage = 0;
	/**
	 * 当前gridview绑定的数据（Map）
	 */
	protected List<Map<String, Object>> mapdatalist = null;
	/**
	 * 正在加载默认图片布局
	 */
	protected RelativeLayout rlyloadmore = null;
	/**
	 * gridview显示适配器
	 */
	protected FileItemvAdp mFileItemvAdp = null;
	/**
	 * 当前gridview绑定的数据（集合）
	 */
	protected List<Object> datalist = null;
	/**
	 * gridview显示图片的Bitmap缓存
	 */
	protected Map<String, Bitmap> gridviewBitmapCaches = null;
	/**
	 * 向服务器请求页面所需数据
	 */
	protected Runnable getData = new Runnable()
	{
		Context context = YCanPageActivity.this;
		public void run()
		{	
			try
			{
				// Runs on a worker thread and requests the page held in pageid at that moment, so
				// pageid must be incremented before the thread starts. On failure the handler gets
				// no data.
				Map<String, Object> result = HttpUtil.getMapData(context, getRequestPath(), getRequestParams());
				MessageUtil.sendMsg(handler, context, result);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				MessageUtil.sendMsg(handler, context, null);
			}
		}
	};
	/**
	 * 对服务器返回的数据进行处理的句柄
	 */
	@SuppressLint("HandlerLeak")
	protected YCanHandle handler = new YCanHandle()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A page that failed (no data, or a result other than 1) hides the loading layout and
			// steps pageid back, so the next stop at the end asks for that page again.
			if((data == null || !Integer.valueOf(1).equals(data.get("result"))) && rlyloadmore != null && rlyloadmore.getVisibility() == View.VISIBLE)
			{
				rlyloadmore.setVisibility(View.GONE);
				pageid--;
			}
			super.handleMessage(msg);
		}

		@Override
		public void process()
		{
			// The first response sets datalist and reads totalPage. Later responses only append
			// their rows, so the total page count is read once.
			if(datalist != null)
            {
            	// 数据进行合并
                List<Object> datalisttmp = (ArrayList<Object>) data.get(getDataKey());
    	        // datalist keeps every loaded page in order, so index (pageid - 1) * pageSize() in
    	        // renderData is the first row of the newest page.
    	        datalist.addAll(datalisttmp);
            }
            else
            {
            	// 第一次读数据
            	dataTotalPage = Integer.valueOf(data.get("totalPage").toString());
    	        datalist = (List<Object>) data.get(getDataKey());
            }
            
            // 如果查询不是第一页
            if(rlyloadmore != null && rlyloadmore.getVisibility() == View.VISIBLE)
            {
            	// 把上次数据准备中布局隐藏
            	rlyloadmore.setVisibility(View.GONE);
            }       
            
            // 对页面数据进行绑定
            render(data);
		}
	};
	
	/**
	 * 获取每页显示的数据条数
	 */
	protected abstract int getPageSize();
	/**
	 * 获取数据中表示查询结果的key数据
	 */
	protected abstract String getDataKey();
	/**
	 * 绑定数据进行分页显示时表示数据是否是Map键值对（否则是集合）
	 */
	protected abstract boolean renderMapBook();
	/**
	 * 每页显示的数据条数
	 */
	protected int pageSize()
	{
		// A page size of 0 means 15 rows per page.
		return getPageSize() == 0 ? 15 : getPageSize();
	}
	
	// 进行初始化
	protected void initViews()
    {
    	// 初始化缓存
    	if(gridviewBitmapCaches == null)
    	{
    		// The cache is created once per activity and keyed by full image URL.
    		gridviewBitmapCaches = new HashMap<String, Bitmap>();
    	}
    	// 初始化数据
        new Thread(getData).start();
    }

    // 绑定页面数据
    protected void render(Map<String, Object> data)
    {
        //绑定数据
        renderData();
    }

    /**
     * 获取参数
     */
    protected Map<String, Object> getRequestParams()
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Both values are sent as strings. The page number starts at 1.
        params.put("page", String.valueOf(pageid));
        params.put("size", String.valueOf(pageSize()));
        return params;
    }
    
    /**
     * 绑定数据
     */
    protected void renderData()
    {
    	// 绑定显示的数据
    	if(mapdatalist == null)
    	{
    		mapdatalist = new ArrayList<Map<String, Object>>();
    	}
    	
    	// The loading layout is looked up on the first render and reused for every later page.
    	if(rlyloadmore == null)
    	{
    		//获取数据加载布局
    		rlyloadmore = findViewById(R.id.rly_loadmore);
    	}
    	// gridview显示适配器
    	if(mFileItemvAdp == null)
    	{									 	
    		mFileItemvAdp = new FileItemvAdp(getApplication(), mapdatalist, R.layout.fileitemv, this);
    	}
    	// 获取图片服务器地址
	    String baseUrl = HttpUtil.getBaseUrl(getApplication());
	
	    // 绑定数据
    	int i = (pageid - 1) * pageSize();
    	// Only rows from the newest page are converted, so earlier rows are not added to
    	// mapdatalist twice. For example, page 3 with size 15 starts at row 30. This holds only if
    	// every earlier page was full.
    	if(renderMapBook())
	    {
    		renderMapBook(i, baseUrl);
	    }
    	else
    	{
	    	renderArrayBook(i, baseUrl);
	    }

        // From page 2 on, the adapter is refreshed with the grown list. Grid setup and the
        // listeners below run only for page 1.
        if(pageid > 1)
        {
        	// 从第二次进行数据绑定时不用从新生成adapter只要绑定显示即可
        	mFileItemvAdp.setData(mapdatalist);
        }
        else
        {
            GridView gvdata = findViewById(R.id.gv_data);
		    gvdata.setNumColumns(1);
		    gvdata.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		    gvdata.setAdapter(mFileItemvAdp);
		    gvdata.setSelector(new ColorDrawable(Color.TRANSPARENT));
		    gvdata.setOnScrollListener(new GridView.OnScrollListener()
		    {
			   @Override
			   public void onScrollStateChanged(AbsListView view, int scrollState)
			   {
			 		switch(scrollState)
			 		{
			 			case GridView.OnScrollListener.SCROLL_STATE_IDLE:  	 			
			 				// The next page loads only when scrolling stops with the last row
			 				// visible, only while pageid < dataTotalPage, and only once the page
			 				// asked for before is in (its loading layout is hidden again).
			 				if(view.getLastVisiblePosition() == (view.getCount()-1))
			 				{
                                if(pageid < dataTotalPage && rlyloadmore.getVisibility() != View.VISIBLE)
                                {
			 					    //显示正在加载更多
			 					    rlyloadmore.setVisibility(View.VISIBLE);
			 					    //加载更多（滑动到底部时使当前页号+1）
			 					    pageid++;
                                    //数据重新加载
                                    new Thread(getData).start();
                                }
			 				}
			 				break;
			 			case GridView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			 				break;
			 			case GridView.OnScrollListener.SCROLL_STATE_FLING:
			 				break;
			 		}
			   }
			   
			   @Override
			   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			   {
			 		// 回收数据bitmap缓存
			  	   int viewid = view.getId();
			  	   // Bitmaps outside the visible window are recycled. For example, first=10,
			  	   // visible=5, total=30 frees rows 0–9 and 15–29, but not a cover that rows 10–14 show.
			  	   recycleBitmapCaches(0, firstVisibleItem, viewid, firstVisibleItem, visibleItemCount);
			  	   recycleBitmapCaches(firstVisibleItem + visibleItemCount, totalItemCount, viewid, firstVisibleItem, visibleItemCount);
			   }
		    });
		
		    // gridview点击事件
		    gvdata.setOnItemClickListener(new AdapterView.OnItemClickListener()
		    {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes mapdatalist, the same list the adapter displays.
				Map<String, Object> mapdata = mapdatalist.get(position);
				
				// 获取点击项的id和名称作为参数
				String strItemId = mapdata.get("itemid").toString();
				String name = mapdata.get("itemtitle").toString();
				// 跳转到新页面
				Intent subintent = new Intent(YCanPageActivity.this, FileDetails.class);
				// 带参数跳转
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				subintent.putExtra("itemid", strItemId);
				subintent.putExtra("name", name);
				startActivity(subintent);
			   }
		    });
        }
    }
    
    protected void renderMapBook(int i, String baseUrl)
    {
    	// Each row must be a map with id, name, image, descn and author. A missing key makes
    	// toString throw a NullPointerException.
    	for(; i < datalist.size(); i++)
        {
        	Map<String, Object> gvdataitemdata = (Map<String, Object>)datalist.get(i);
            // 数据准备
            Map<String, Object> mineitemmap = new HashMap<String, Object>();
            // 获取id
            mineitemmap.put("itemid", gvdataitemdata.get("id").toString());
            //电子书名字
            mineitemmap.put("itemtitle", gvdataitemdata.get("name").toString());
            //电子书url
            mineitemmap.put("itemimg", baseUrl + gvdataitemdata.get("image").toString());
            //电子书介绍
            mineitemmap.put("itemintro", gvdataitemdata.get("descn").toString());
            //电子书作者
            mineitemmap.put("itemauthor", gvdataitemdata.get("author").toString());
            
            mapdatalist.add(mineitemmap);
        }
    }
    
    protected void renderArrayBook(int i, String baseUrl)
    {
    	for(; i < datalist.size(); i++)
        {
            // Each row is a positional list: 0 is the id, 1 the title, 2 the image path. Index 4
            // (intro) and index 6 (author) are optional and default to "".
            List<Object> gvdataitemdata = (ArrayList<Object>)datalist.get(i);
            // 数据准备
            Map<String, Object> mineitemmap = new HashMap<String, Object>();
            //获取id
            mineitemmap.put("itemid", gvdataitemdata.get(0).toString());
            //电子书名字
            mineitemmap.put("itemtitle", gvdataitemdata.get(1).toString());
            //电子书url
            mineitemmap.put("itemimg", baseUrl + gvdataitemdata.get(2).toString());
            //电子书介绍
            String stritemintro = "";
            if(gvdataitemdata.size() > 4)
            {
            	stritemintro = gvdataitemdata.get(4).toString();
            }
            mineitemmap.put("itemintro", stritemintro);
            //电子书作者
            String stritemauthor = "";
            if(gvdataitemdata.size() > 6)
            {
            	stritemauthor = gvdataitemdata.get(6).toString();
            }
            mineitemmap.put("itemauthor", stritemauthor);
            
            mapdatalist.add(mineitemmap);
        }
    }
    
    /**
     * 回收数据bitmap缓存
     */
    private synchronized void recycleBitmapCaches(int fromPosition, int toPosition, int viewid, int firstVisible, int visibleCount)
    {
    	for(int del = fromPosition; del < toPosition; del ++)
  	    {
 		    String url = mapdatalist.get(del).get("itemimg").toString();
 		    Bitmap delBitmap = gridviewBitmapCaches.get(url);
 		    // Rows can share a cover URL (comments on one book): a bitmap that a visible row shows stays.
 		    for(int shown = firstVisible; shown < firstVisible + visibleCount && delBitmap != null; shown++)
 		    {
 		    	if(url.equals(mapdatalist.get(shown).get("itemimg"))) delBitmap = null;
 		    }
        	// A key equal to the bare base URL comes from a row with an empty image path. That
        	// entry is never removed or recycled.
        	if(delBitmap != null && !url.equals(HttpUtil.getBaseUrl(YCanPageActivity.this)))
        	{
        		gridviewBitmapCaches.remove(url);
        		// The entry is removed before recycling, so getbmpCache never returns a recycled
        		// bitmap, and no visible row still shows it.
        		delBitmap.recycle();
        	}
  	    }
    }
    
    @Override
	public synchronized void setbmpCache(String url, Bitmap bitmap)
	{
		// Load tasks call this on their worker thread: a cover taken from the cache and recycled
		// meanwhile is not put back.
		if(bitmap == null || !bitmap.isRecycled())
		{
			gridviewBitmapCaches.put(url, bitmap);
		}
	}
	
	@Override
	public synchronized Bitmap getbmpCache(String url)
	{
		return gridviewBitmapCaches.get(url);
	}
}
