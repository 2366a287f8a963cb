/*
 * Feeds outline rows, each a map, into a list by writing each from key's value into the TextView
 * at the same index of to. The first TextView also gets a left indent. Rows whose hasparent value
 * is absent or 0 get a fixed 30-pixel padding, while child rows are indented by their level.
 */
package com.selvirex.fileinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class OutLineItemAdapter extends BaseAdapter {
	private List<Map<String, Object>> itemlist = null;// 列表项列表

	private Context context = null;// 上下文

	private int ncurindex = 0;

	private int nresource;// 显示界面资源

	private String[] mFrom;

	private int[] mTo;

	private LayoutInflater layoutInflater;// 样式生成器
	
	public OutLineItemAdapter(Context context, List<Map<String, Object>> itemlist,
			int nresource, String[] from, int[] to,int ncurindex) {
		super();
		this.context = context;
		this.itemlist = itemlist;
		this.nresource = nresource;
		this.mFrom = from;
		this.mTo = to;
		this.layoutInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.ncurindex = ncurindex;
	}

	@Override
	public int getCount() {
		return itemlist.size();
	}

	@Override
	public Object getItem(int position) {
		return itemlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		if (contentView == null) {
			contentView = layoutInflater.inflate(nresource, parent, false);
		}
		
		Map<String, Object> item = itemlist.get(position);
		for (int index = 0; index < mTo.length; index++) {
			TextView textView = contentView
					.findViewById(mTo[index]);
			// Every from key must have a non-null value in the row, or toString throws.
			textView.setText(itemlist.get(position).get(mFrom[index]).toString());
			if (index == 0) {
				int nhasparent = 0;
				Object hasparent = item.get("hasparent");
				if (hasparent != null) {
					// Both hasparent and level must be numeric strings, or Integer.valueOf throws
					// NumberFormatException.
					nhasparent = Integer.valueOf(hasparent.toString());
				}
				if (nhasparent == 0) {
					textView.setPadding(30, 30, 30, 30);// 设置padding,注意是像素
				} else {
					Object level = item.get("level");
					if (level != null) {
						int nlevel = Integer.valueOf(item.get("level").toString());
						// Padding is in pixels: level 1 gives a left inset of 40 and level 2 gives
						// 90, each step adding 50.
						textView.setPadding(nlevel * 50 - 10, 30, 30, 30);// 设置padding,注意是像素
					}
				}
			}
		}
		return contentView;
	}
}
