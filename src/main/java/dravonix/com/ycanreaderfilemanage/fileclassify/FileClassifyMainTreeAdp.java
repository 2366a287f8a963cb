package dravonix.com.ycanreaderfilemanage.fileclassify;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;

/**
 * List adapter for the top-level categories. The row at mPageindex, whose children the grid shows,
 * is drawn highlighted. Titles are kept as the raw JSON values, so they are shown through
 * String.valueOf.
 */
public class FileClassifyMainTreeAdp extends BaseAdapter{

	private List<? extends Map<String, ?>> mItems;
	private Context mcontext=null;
	private int mResource;
	private LayoutInflater mLayoutInflater;
	private int mPageindex=0;

	public FileClassifyMainTreeAdp(Context context,
			List<? extends Map<String, ?>> data, int resource) {
		mcontext=context;
		mItems=data;
		mResource = resource;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only stores the row to highlight; the caller still calls notifyDataSetChanged.
	 */
	public void setCurPageindex(int pageindex){
		mPageindex=pageindex;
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

	public final class ViewHolder {
		public TextView itemtitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(mResource,
					null);
			holder.itemtitle = convertView
					.findViewById(R.id.tv_fileclassifytitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.itemtitle.setText(String.valueOf(mItems.get(position).get("itemtitle")));
		// The chosen row turns white with the selection colour, the others stay grey with black text.
		if(position==mPageindex){
			convertView.setBackgroundColor(Color.WHITE);
			holder.itemtitle.setTextColor(mcontext.getResources().getColor(R.color.colorselect));
		}else{
			convertView.setBackgroundColor(0xffeeeeee);
			holder.itemtitle.setTextColor(Color.BLACK);
		}
		return convertView;
	}
}
