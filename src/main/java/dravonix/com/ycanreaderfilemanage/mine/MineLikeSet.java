/*
 * Shows the user's preference items in a grid with a check mark on each, lets taps toggle them,
 * and saves the checked ids. The load request uses the addLikes path with no parameters. render
 * turns the returned preferences rows into maps held in minelikelist, which the grid adapter and
 * the save runnable both read. Tapping the confirm text starts LikeSetok on a worker thread, which
 * posts its outcome to okhandler on the UI thread.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanActivity;

public class MineLikeSet extends YCanActivity {
	
	private GridView gvminelikeset=null;
	/**
	 * One map per preference, with string values under itemid, itemname, itemdescribe and
	 * itemcheck, where itemcheck is "1" when checked; it is built in render and changed in place
	 * by taps.
	 */
	private List<Map<String,Object>> minelikelist=null;
	private MineLikeSetAdp mMineLikeSetAdp=null;//适配器
	
	@Override
	protected String getName() {	
		return "喜好设置";
	}	
	@Override
	protected int getContentViewID() {
		return R.layout.minelikeset;
	}
	@Override
	protected void initViews() {	
		TextView tvlikesetok=findViewById(R.id.tv_likesetok);
		tvlikesetok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				if(viewId==R.id.tv_likesetok){
					// Saving does network I/O, so it runs off the UI thread.
					new Thread(LikeSetok).start();
				}
			}
		});
		// Loading starts as soon as the views are set up; getData comes from the base class.
		new Thread(getData).start();
	}	
	protected Runnable LikeSetok=new Runnable() {

		@Override
		public void run() {
			Map<String,Object> params=new HashMap<String,Object>();
			try{
				//对minelikelist遍历从而筛选出所有的选框位1的东西
				String strids="";
				// Joins the ids of checked items with commas in list order, so items 3 and 7
				// checked give "3,7".
				for(int i=0;i<minelikelist.size();i++){
					Map<String,Object> mapitem=minelikelist.get(i);
					if(String.valueOf(mapitem.get("itemcheck")).equals("1")){
						if(strids.length()>0){
							strids+=",";
						}
						strids+=mapitem.get("itemid");
					}
				}
				// With nothing checked no request is sent; the handler shows the validation text
				// and keeps the screen open.
				if(strids.length()==0){
					MessageUtil.sendMsg(okhandler,"result","喜好设置必须至少存在一项");
					return;
				}
				//把所有的id给拼接成符合逻辑得到字符串
				params.put("ids",strids);
				//请求服务器保存喜好
				String strresult=HttpUtil.getMapData(getApplication(), "/mobile/personal/saveLikes.do", params).get("msg").toString();
				MessageUtil.sendMsg(okhandler, "result",strresult);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	};
	//声明接收消息处理Handler
	private Handler okhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {		
			String result=(String)msg.getData().get("result");
			Toast.makeText(getApplication(), result, Toast.LENGTH_SHORT).show();
			// Only this exact validation text keeps the screen open; any other result, including
			// the server's message, closes it after the toast.
			if(!result.equals("喜好设置必须至少存在一项")){
				finish();
			}
		}
	};
	

	@Override
	protected String getRequestPath() {
		return "/mobile/personal/addLikes.do";
	}
	//重写父类函数得到各个参数
	@Override
	protected Map<String, Object> getRequestParams() {
		// Null means the load request carries no parameters.
		return null;
	}

	@Override
	protected void render(Map<String, Object> data) {	
		// Rows are built only when msg equals the exact success text; any other msg shows a
		// failure toast and leaves the grid empty.
		if(data.get("msg").toString().equals("数据获取成功")){
			//需将ListView设置为GridView
			gvminelikeset=findViewById(R.id.gv_minelikeset);
			@SuppressWarnings("unchecked")
			ArrayList<Object> listdata=(ArrayList<Object>)data.get("preferences");
			minelikelist=new ArrayList<Map<String,Object>>();
			for(int i=0;i<listdata.size();i++){
				Map<String,Object> mineitemmap=new HashMap<String,Object>();
				@SuppressWarnings("unchecked")
				List<String> dataitem=(List<String>)listdata.get(i);
				//需要Id、描述、名字、isCheck这四个参数
				String strid=String.valueOf(dataitem.get(0));
				String strName=dataitem.get(1).toString();
				String strDescribe=dataitem.get(2).toString();
				String strisCheck=String.valueOf(dataitem.get(3));
				//设置
				mineitemmap.put("itemid", strid);
				mineitemmap.put("itemname", strName);
				mineitemmap.put("itemdescribe", strDescribe);
				mineitemmap.put("itemcheck", strisCheck);
				minelikelist.add(mineitemmap);
			}
			// The adapter holds the same list object, so the map edits made by taps are what it
			// draws.
			mMineLikeSetAdp=new MineLikeSetAdp(getApplication(), minelikelist,R.layout.minelikeitem);
			gvminelikeset.setAdapter(mMineLikeSetAdp);
			gvminelikeset.setSelector(new ColorDrawable(Color.TRANSPARENT));//去除gridview陷入绿色
			//设置GridView监听
			gvminelikeset.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			    	Map<String,Object> maplikeitem=minelikelist.get(position);
			    	String strcurCheck=String.valueOf(maplikeitem.get("itemcheck"));
			    	// Flips "0" to "1" and "1" to "0"; any other value is written back unchanged.
			    	if(strcurCheck.equals("0")){
			    		strcurCheck="1";
			    	}else if(strcurCheck.equals("1")){
			    		strcurCheck="0";
			    	}
			    	maplikeitem.put("itemcheck", strcurCheck);
			    	//更新适配器
			    	mMineLikeSetAdp.setData(minelikelist);
			    	//更新UI
			    	mMineLikeSetAdp.notifyDataSetChanged();
			    }
			});
		}else{
			Toast.makeText(getApplication(), "喜好设置获取失败", Toast.LENGTH_SHORT).show();
		}
	
	}

}
