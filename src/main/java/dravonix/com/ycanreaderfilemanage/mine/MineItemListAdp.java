/*
 * BaseAdapter that binds a list of maps to rows inflated from a caller-given layout, reading the
 * keys itemimg, itemtitle and itemgo. getView reuses convertView through a ViewHolder stored in
 * its tag, so each row's three views are looked up once. Item ids are simply the positions.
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

public class MineItemListAdp extends BaseAdapter
{
	private Context mcontext = null;
    private List<? extends Map<String, ?>> mItems;
    private LayoutInflater mLayoutInflater;
    private int mResource;

    /**
     * 自定义适配器
     * @param context 上下文环境
     * @param data 数据
     * @param resource 列表项布局
     */
    public MineItemListAdp(Context context, List<? extends Map<String, ?>> data, int resource)
    {   	
        mcontext = context;
        // The list is held by reference, so the caller's later edits show up on the next redraw.
        mItems = data;
        mResource = resource;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		ViewHolder holder;
		if(convertView == null)
		{	
			holder = new ViewHolder();
			// With a null parent, the inflater drops the layout root's own layout params, and the
			// ListView applies its defaults.
			convertView = mLayoutInflater.inflate(mResource, null);

			holder.itemimg = convertView.findViewById(R.id.iv_mineitemimg);
			holder.itemtitle = convertView.findViewById(R.id.tv_mineitemtitle);	
			holder.itemgo = convertView.findViewById(R.id.iv_mineitemgo);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		} 
		
		// 图片
		Object objimg = mItems.get(position).get("itemimg");
		if(objimg != null)
		{
			// itemimg must be an Integer drawable resource id; when the key is absent, the left
			// icon is hidden.
			holder.itemimg.setBackgroundResource((Integer)objimg);
		}
		else
		{
			holder.itemimg.setVisibility(View.GONE);
		}
		
		// 标题
		String stritemtitle = mItems.get(position).get("itemtitle").toString();
		holder.itemtitle.setText(stritemtitle);
		
		// 前往
		if(stritemtitle.equalsIgnoreCase("检查版本") || stritemtitle.equalsIgnoreCase("联系客服(01012345678)"))
		{
			holder.itemgo.setVisibility(View.INVISIBLE);
		}
		else
		{
			// item右边用于跳转表示
			holder.itemgo.setVisibility(View.VISIBLE);
			// Every other row must carry itemgo; a missing value is null and throws when it is
			// unboxed to an int.
			holder.itemgo.setBackgroundResource((Integer)mItems.get(position).get("itemgo"));
		}
		
        return convertView;

    }

    public final class ViewHolder
	{
		public ImageView itemimg;
		public TextView itemtitle;
		
		public ImageView itemgo;
	}
}
