/*
 * Shows a two-level category screen: a background thread fetches the category tree from the
 * server, and a Handler on the UI thread then fills a ListView of top-level entries and a GridView
 * of the selected entry's children. The handler must run initlwlayout before initgvlayout, because
 * the grid reads listtreedata, and the list's click listener uses the child list and the adapter
 * that initgvlayout creates. Clicking a list row refills the same child list in place and
 * refreshes both adapters; clicking a grid cell opens FileClassifyDataList. The fragment also acts
 * as the grid adapter's bitmap cache and drops the covers of cells that scroll off screen.
 */
package dravonix.com.ycanreaderfilemanage.fileclassify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.globalinterface.GridViewBmpCache;

public class FileClassifyMain extends Fragment implements GridViewBmpCache{
	private View mainView=null;
	/**
	 * Parsed server reply: a "result" value of "1" marks success, and "tree" holds the category
	 * list.
	 */
	private Map<String, Object> classifyData=null;
	/**
	 * Raw top-level entries, each a list read by index: 0 id, 1 title, 4 the list of its children.
	 */
	private List<Object> listtreedata=null;
	/**
	 * Rows of the ListView, one map per top-level entry with the keys itemid and itemtitle.
	 */
	private List<Map<String, Object>> fileclassifyitemtreelist=null;
	private FileClassifyMainTreeAdp mFileClassifyMainTreeAdp=null;
	/**
	 * Children of the selected entry, each a list read by index: 0 id, 1 title, 2 image path, 3
	 * count.
	 */
	private List<Object> listtreechilddata=null;
	/**
	 * Rows of the GridView with the keys itemid, itemtitle, itemimg (base URL plus path) and
	 * itemcount; the grid adapter, both click listeners and recycleBitmapCaches index this one
	 * object by position, so it is cleared and refilled rather than replaced.
	 */
	private List<Map<String, Object>> fileclassifyitemtreechildlist=null;
	private FileClassifyMainTreeChildAdp mFileClassifyMainTreeChildAdp=null;
	/**
	 * Index of the clicked ListView row, handed to the list adapter on each click; it starts at 0,
	 * matching the first entry the grid shows.
	 */
	private int mCurPageindex=0;
	
	/**
	 * Keys are base URL plus image path. The adapter's load task writes entries on its worker
	 * thread, and recycleBitmapCaches removes the ones scrolled off screen on the UI thread, so the
	 * three methods that touch it are synchronized.
	 */
	public Map<String, Bitmap> gridviewBitmapCaches = new HashMap<String, Bitmap>(); 

	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) {  
		mainView = inflater.inflate(R.layout.fileclassifymain, container, false);  
		// The request runs off the UI thread, so this method returns with empty views; handler
		// fills them once the data arrives.
		new Thread(getClassifyMainData).start();
		
		ImageView actbackimageview=mainView.findViewById(R.id.activity_back);
		actbackimageview.setVisibility(View.GONE);
		
		TextView acttitleview=mainView.findViewById(R.id.activity_title);
		acttitleview.setText("分类");
		return mainView;  
	}  
	//请求数据的函数
	private Runnable getClassifyMainData=new Runnable(){
		@Override
		public void run() {
			try
			{
				classifyData=new HashMap<String, Object>();
				Map<String, Object> params=new HashMap<String, Object>();
				try {
					// If this throws, classifyData keeps the empty map and has no "result" key;
					// the check below then throws into the outer catch, no message is sent, and
					// the lists stay empty.
					classifyData=HttpUtil.getMapData(getContext(),"/mobile/data/sort.do", params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(classifyData!=null){
					if(classifyData.get("result").toString().equalsIgnoreCase("1")){
						// handler belongs to the UI thread, so this message moves the view
						// building onto that thread; the text sent here must equal the text
						// handleMessage compares.
						MessageUtil.sendMsg(handler, "result",
								"classify数据获取完成");
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
	};
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.getData().getString("result").equals("classify数据获取完成")){
				initlwlayout();
				initgvlayout();
			}
		}
	};
	
	//初始化ListView列表的函数
	private void initlwlayout(){
		if(fileclassifyitemtreelist==null){
			fileclassifyitemtreelist=new ArrayList<Map<String, Object>>();
		}
		// A view made again (the fragment shown anew) fetches and builds the lists again.
		fileclassifyitemtreelist.clear();
		if(listtreedata==null){
			listtreedata=new ArrayList<Object>();
		}
		listtreedata=(ArrayList<Object>)classifyData.get("tree");
		
		ListView lwfileclassifymain = mainView.findViewById(R.id.lw_fileclassifymain);
		
		// Only the id and title are copied; the children at index 4 stay in listtreedata for
		// initgvlayout and the click listener.
		for(int i=0;i<listtreedata.size();i++){
			Map<String, Object> mineitemmap =new HashMap<String, Object>();
			List<Object> listtreedataitem=(List<Object>)listtreedata.get(i);
			mineitemmap.put("itemid", listtreedataitem.get(0));
			mineitemmap.put("itemtitle",listtreedataitem.get(1));
			fileclassifyitemtreelist.add(mineitemmap);
		}
		mFileClassifyMainTreeAdp=new FileClassifyMainTreeAdp(getContext(),fileclassifyitemtreelist,R.layout.fileclassifyitem);
		lwfileclassifymain.setAdapter(mFileClassifyMainTreeAdp);
		lwfileclassifymain.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lwfileclassifymain.setOnItemClickListener(listviewlistener);
	}
	//listview点击事件的函数
	private AdapterView.OnItemClickListener listviewlistener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			mCurPageindex=position;
			String strItemIdCur=fileclassifyitemtreelist.get(position).get("itemid").toString();
			String strBaseUrl=HttpUtil.getBaseUrl(getContext());
			
			// The clicked row is matched by id, compared case-insensitively, and break stops at
			// the first match, so duplicate ids always show the first entry's children.
			for(int i=0;i<listtreedata.size();i++){
				List<Object> listtreedataitem=(List<Object>)listtreedata.get(i);
				String stritemId=listtreedataitem.get(0).toString();
				if(strItemIdCur.equalsIgnoreCase(stritemId)){
					// Cleared in place because the grid adapter holds this same list; setData
					// below passes the same object again.
					fileclassifyitemtreechildlist.clear();
					listtreechilddata=(List<Object>)listtreedataitem.get(4);
					int listtreechilddatasize=listtreechilddata.size();
					for(int n=0;n<listtreechilddatasize;n++){
						List<Object> listtreedataitemtmp=(List<Object>)listtreechilddata.get(n);
						Map<String, Object> mineitemmap =new HashMap<String, Object>();
						mineitemmap.put("itemid", listtreedataitemtmp.get(0).toString());
						mineitemmap.put("itemtitle",listtreedataitemtmp.get(1).toString());
						mineitemmap.put("itemimg",strBaseUrl+listtreedataitemtmp.get(2).toString());
						mineitemmap.put("itemcount",listtreedataitemtmp.get(3).toString());
						fileclassifyitemtreechildlist.add(mineitemmap);
					}
					mFileClassifyMainTreeAdp.setCurPageindex(mCurPageindex);
					mFileClassifyMainTreeAdp.notifyDataSetChanged();
					mFileClassifyMainTreeChildAdp.setData(fileclassifyitemtreechildlist);
					mFileClassifyMainTreeChildAdp.notifyDataSetChanged();
					break;
				}
			}
		}
	};
	//初始化gridview列表的函数
	private void initgvlayout(){
		if(fileclassifyitemtreechildlist==null){
			fileclassifyitemtreechildlist=new ArrayList<Map<String, Object>>();
		}
		fileclassifyitemtreechildlist.clear();
		// The grid starts with the children of the first top-level entry, so an empty tree throws
		// here.
		listtreechilddata=(List<Object>) ((List<Object>)listtreedata.get(0)).get(4);
		int listtreechilddatasize=listtreechilddata.size();
		GridView gvfileclassifymain = mainView.findViewById(R.id.gv_fileclassifymain);
		String strBaseUrl=HttpUtil.getBaseUrl(getContext());
		for(int i=0;i<listtreechilddatasize;i++){
			List<Object> listtreedataitem=(List<Object>)listtreechilddata.get(i);
			Map<String, Object> mineitemmap =new HashMap<String, Object>();
			mineitemmap.put("itemid", listtreedataitem.get(0).toString());
			mineitemmap.put("itemtitle",listtreedataitem.get(1).toString());
			mineitemmap.put("itemimg",strBaseUrl+listtreedataitem.get(2).toString());
			mineitemmap.put("itemcount",listtreedataitem.get(3).toString());
			fileclassifyitemtreechildlist.add(mineitemmap);
			
		}
		mFileClassifyMainTreeChildAdp=new FileClassifyMainTreeChildAdp(getContext(),fileclassifyitemtreechildlist,R.layout.fileclassifydataitem,this);
		gvfileclassifymain.setAdapter(mFileClassifyMainTreeChildAdp);
		gvfileclassifymain.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvfileclassifymain.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				int viewid=view.getId();
				// Recycles the covers of cells before and after the visible range; for example,
				// first 4, count 6 and total 20 recycle positions 0–3 and 10–19 and keep 4–9.
				recycleBitmapCaches(0, firstVisibleItem,viewid);
				recycleBitmapCaches(firstVisibleItem + visibleItemCount, totalItemCount,viewid);
			}
		});
		gvfileclassifymain.setOnItemClickListener(this.gridviewlistener);
	}
	// gridview item点击的事件
	private AdapterView.OnItemClickListener gridviewlistener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the shared child list, so it always refers to the top-level
			// entry clicked last.
			Map<String, Object> mineitemmap=fileclassifyitemtreechildlist.get(position);
			String strItemTitle=mineitemmap.get("itemtitle").toString();
			String strItemId=mineitemmap.get("itemid").toString();
			
		     Intent subintent=new Intent(getActivity(),FileClassifyDataList.class);
		     subintent.putExtra("second", strItemId);
		     subintent.putExtra("itemtitle", strItemTitle);
		     // The flag starts FileClassifyDataList as a new task, with the id under the extra key
		     // "second".
		     subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			 startActivity(subintent);
		}
		
	};
	/** 回收屏幕以外的bitmap caches
	 * @param fromPosition
	 * @param toPosition
	 */
	private synchronized void recycleBitmapCaches(int fromPosition, int toPosition,int viewid) {
		Bitmap delBitmap = null;
		// The range is half-open, [fromPosition, toPosition), and each position must exist in the
		// child list.
		for (int del = fromPosition; del < toPosition; del++) {
			String url=fileclassifyitemtreechildlist.get(del).get("itemimg").toString();
			delBitmap = gridviewBitmapCaches.get(url);
			
			if (delBitmap != null) {
				// A cover whose key is the bare base URL is left cached. Any other cover is
				// removed and recycled, which frees its pixels at once; this is why setbmpCache
				// and onPostExecute check isRecycled.
				if(!url.equals(HttpUtil.getBaseUrl(getContext()))){
					gridviewBitmapCaches.remove(url);
					delBitmap.recycle();
				}
			}
		}
	}
	@Override
	public synchronized void setbmpCache(String url,Bitmap bitmap){
		// A cover taken from the cache and recycled meanwhile is not put back.
		if(bitmap == null || !bitmap.isRecycled()){
			gridviewBitmapCaches.put(url, bitmap);
		}
	}
	@Override
	public synchronized Bitmap getbmpCache(String url){
		// Null means no cover is cached for this key; the adapter then loads it.
		return gridviewBitmapCaches.get(url);
	}
}
