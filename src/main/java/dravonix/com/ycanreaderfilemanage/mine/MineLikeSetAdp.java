/*
 * Binds the preference maps to grid cells, each showing a name, a description and a checked or
 * unchecked icon. The list passed to the constructor or setData is held by reference, and getView
 * reads the itemname, itemdescribe and itemcheck keys from it on every bind.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;

public class MineLikeSetAdp extends BaseAdapter{
	private Context mcontext=null;
	private List<? extends Map<String,?>> mItems;
	private int mResource;
	private LayoutInflater mLayoutInflater;
	
	public MineLikeSetAdp(Context context,List<? extends Map<String,?>> data
			,int resource){
		mcontext=context;
		mItems=data;
		mResource=resource;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only swaps the reference; the grid redraws after notifyDataSetChanged is called.
	 */
	public void setData(List<? extends Map<String,?>> data){
		mItems=data;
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
		// Positions double as ids, so an id does not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		// A recycled cell keeps its ViewHolder in the tag, so findViewById runs only when a cell
		// is first inflated.
		if(convertView==null){
			mHolder=new ViewHolder();
			convertView=mLayoutInflater.inflate(mResource, null);
			//初始化
			mHolder.itemname=convertView.findViewById(R.id.tv_minelikesetname);
			mHolder.itemdescribe=convertView.findViewById(R.id.tv_minelikesetdescribe);
			mHolder.itemcheck=convertView.findViewById(R.id.iv_minelikesetcheck);
			convertView.setTag(mHolder);
		}
		else{
			mHolder = (ViewHolder) convertView.getTag();
		}
		//分别设置三个控件对应的数据
		String stritemname=mItems.get(position).get("itemname").toString();
		mHolder.itemname.setText(stritemname);
		String stritemdescribe=mItems.get(position).get("itemdescribe").toString();
		mHolder.itemdescribe.setText(stritemdescribe);
		// itemcheck must be non-null; "1" in any case picks the checked icon and every other value
		// the plain one. Both branches set the icon because a recycled cell still shows its
		// previous one.
		if(mItems.get(position).get("itemcheck").toString().equalsIgnoreCase("1")){
			mHolder.itemcheck.setImageResource(R.mipmap.bookdelcheckd);
		}else{
			mHolder.itemcheck.setImageResource(R.mipmap.bookdelcheckinit);
		}
		return convertView;
	}
	
	public final class ViewHolder{
		public TextView itemname;
		public TextView itemdescribe;
		public ImageView itemcheck;
	}
}
