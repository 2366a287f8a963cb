/*
 * Personal-info screen. initViews fills a ListView with one row per strinfodata title, each shown
 * through MineItemListAdp with the enter arrow. Tapping a row matches its title and starts another
 * activity. The portrait shows a toast, and logout clears the stored user, sets result code 1 and
 * finishes. The page builds all its content locally, so its request path and parameters are null
 * and render does nothing.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirex.database.dao.UserDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanActivity;

public class MineInfo extends YCanActivity
{
	/**
	 * mainlistView内容组
	 */
	private List<Map<String, Object>> mineinfolist = null;
	/**
	 * mainlistView的适配器
	 */
	private MineItemListAdp mMineInfoListAdp = null;
	/**
	 * mainlistView内容
	 */
	private String[] strinfodata = {"昵称", "邮箱", "性别", "生日", "签名"};
	
	/**
	 * 显示用户头像
	 */
	private ImageView ivmineinfoportrait = null;
	/**
	 * 注销
	 */
	private TextView tvloginout = null;
	
	@Override
    protected String getName()
    {
	    return "个人信息";
    }

	@Override
	protected int getContentViewID()
    {
	    return R.layout.mineinfo;
    }
    
    @Override
    protected void initViews()
    {
        // Rows are appended below, so calling initViews a second time would add another five rows
        // to the same list.
        if(mineinfolist == null)
        {
        	mineinfolist = new ArrayList<Map<String,Object>>();
        }
    	
    	//用户头像
    	ivmineinfoportrait = findViewById(R.id.iv_mineinfoportrait);
    	ivmineinfoportrait.setOnClickListener(listener);
    	//注销
    	tvloginout = findViewById(R.id.tv_loginout);
    	tvloginout.setOnClickListener(listener);
    	//lilstview显示内容
        ListView listmine = findViewById(R.id.list_mineinfo);       
        
        // 绑定数据
        for(int i = 0; i < strinfodata.length; i ++)
        {
            Map<String, Object> mineitemmap = new HashMap<String, Object>();
            mineitemmap.put("itemtitle", strinfodata[i]);
            // itemgo holds a drawable resource id that the adapter unboxes. No itemimg key is set,
            // so the adapter hides each row's left icon.
            mineitemmap.put("itemgo", R.mipmap.enter);
            mineinfolist.add(mineitemmap);
        }
        
        // The adapter keeps a reference to mineinfolist itself, which must already hold all five
        // rows here, because nothing notifies it of later changes.
        mMineInfoListAdp = new MineItemListAdp(getApplication(), mineinfolist, R.layout.mineitem);
        listmine.setAdapter(mMineInfoListAdp);
        
        // A transparent selector removes the default highlight on pressed rows.
        listmine.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listmine.setOnItemClickListener(ItemListener);
    }

	View.OnClickListener listener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if(id == R.id.iv_mineinfoportrait)
			{
				Toast.makeText(getApplication(), "修改头像", Toast.LENGTH_SHORT).show();
				
			}
			else if(id == R.id.tv_loginout)
			{
				// UserDao.logout runs before setResult and finish, so the caller that waits on
				// result code 1 sees the user already signed out.
				UserDao userDao = new UserDao(getApplication());
				userDao.logout();
				
				// 注销结果码
				setResult(1);
				finish();
			}
		}
	};
	
	/**
     * itemlistview点击事件处理
     */
    private AdapterView.OnItemClickListener ItemListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The position indexes mineinfolist directly because the list has no header rows. The
			// title string alone picks the target, so a title matching none of the five branches
			// does nothing, and changing a title in strinfodata without changing its branch leaves
			// that row inert.
			String strItemTitle = mineinfolist.get(position).get("itemtitle").toString();
			// 跳转到新页面
			if(strItemTitle.equalsIgnoreCase("昵称"))
			{
				Intent subintent = new Intent(MineInfo.this, MineWallet.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(subintent);
			}
			else if(strItemTitle.equalsIgnoreCase("邮箱"))
			{
				Intent subintent = new Intent(MineInfo.this, MineRecentlyRead.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(subintent);
			}
			else if(strItemTitle.equalsIgnoreCase("性别"))
			{
				Intent subintent = new Intent(MineInfo.this, MineSubscriptions.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(subintent);
			}
			else if(strItemTitle.equalsIgnoreCase("生日"))
			{
				Intent subintent = new Intent(MineInfo.this, MineDownLoad.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(subintent);
			}
			else if(strItemTitle.equalsIgnoreCase("签名"))
			{
				Intent subintent = new Intent(MineInfo.this, MineCollect.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(subintent);
			}					
		}
	};
	
	@Override
	protected String getRequestPath()
    {
	    return null;
    }

	@Override
	protected Map<String, Object> getRequestParams()
    {
	    return null;
    }

	@Override
	protected void render(Map<String, Object> data)
    {	    
    }
}
