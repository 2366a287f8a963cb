/*
 * Serves the store page's quick-entry grid. getView inflates the given row layout only when no
 * recycled view is passed in, then fills the image from the row map's "itemimg" and the title from
 * "itemtitle".
 */
package dravonix.com.ycanreaderfilemanage.filecity;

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

/**
 * The store page's quick entries: each row's "itemimg" (an Integer drawable id) above its "itemtitle".
 */
public class FileCityClassAdp extends BaseAdapter {
    private List<? extends Map<String, ?>> mItems;
    private LayoutInflater mLayoutInflater;
    private int mResource;

    /**
     * The list is kept by reference, so the caller must call notifyDataSetChanged after changing
     * it.
     */
    public FileCityClassAdp(Context context, List<? extends Map<String, ?>> data, int resource) {
        mItems = data;
        mResource = resource;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The row's position is its id, since the maps carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mResource, null);
        }
        ImageView itemimg = convertView.findViewById(R.id.iv_filecityclassitemimg);
        // "itemimg" must hold an Integer drawable id: any other type fails the cast, and a missing
        // key fails on unboxing.
        itemimg.setImageResource((Integer) mItems.get(position).get("itemimg"));
        TextView itemtitle = convertView.findViewById(R.id.tv_filecityclassitemtitle);
        // A missing "itemtitle" throws here, because toString is called on the value straight
        // away.
        itemtitle.setText(mItems.get(position).get("itemtitle").toString());
        return convertView;
    }
}
