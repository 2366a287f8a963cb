/*
 * Feeds bookmark rows, each a map, into a list by writing the value under each from key into the
 * TextView whose id sits at the same index of to. The first pair is shown as it is, the second
 * with any text up to the first colon removed, and the third indented by two spaces. Pairs past
 * the third are skipped.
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

public class BookMarkItemAdapter extends BaseAdapter {
	private Context mcontext = null;

	private List<Map<String, Object>> mData;

	private int mResource;

	private String[] mFrom;

	private int[] mTo;

	private LayoutInflater mLayoutInflater;

	public BookMarkItemAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to) {
		super();
		mcontext = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mLayoutInflater = (LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no recycled view is offered; attachToRoot is false because the
			// list adds the row itself.
			convertView = mLayoutInflater.inflate(mResource, parent, false);
		}

		for (int index = 0; index < mTo.length; index++) {
			if (index == 0) {
				TextView bookMarkTime = convertView
						.findViewById(mTo[index]);
				// Each map must hold a non-null value for every from key, or toString throws.
				String strbookMarkTime = mData.get(position).get(mFrom[index])
						.toString();
				if (strbookMarkTime != null && !strbookMarkTime.equals("")) {
					bookMarkTime.setText(strbookMarkTime);
				}

			} else if (index == 1) {
				TextView bookmarkpage = convertView
						.findViewById(mTo[index]);
				String strbookmarkpage = mData.get(position).get(mFrom[index]).toString();
				// For example "3:12" becomes "12", while "12" stays as it is.
				if (strbookmarkpage.contains(":")) {
					int splitindex = strbookmarkpage.indexOf(":");
					strbookmarkpage = strbookmarkpage.substring(splitindex + 1,
							strbookmarkpage.length());
				}
				bookmarkpage.setText(strbookmarkpage);
			} else if (index == 2) {
				TextView bookmarkcontent = convertView
						.findViewById(mTo[index]);
				String strbookmarkcontent = mData.get(position)
						.get(mFrom[index]).toString();
				if (strbookmarkcontent != null && !strbookmarkcontent.equals("")) {
					bookmarkcontent.setText("  " + strbookmarkcontent);
				}

			}
		}
		return convertView;
	}
}
