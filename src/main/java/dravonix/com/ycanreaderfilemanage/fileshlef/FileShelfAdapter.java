/*
 * Grid adapter for the file shelf that draws each item's cover bitmap and name. On pages 0 and 1
 * it also shows a check mark whose state comes from the item's itemcheck value. For pageId 2 the
 * constructor filters the caller's list in place so that only top-level items, those with
 * itemparentid "-1", remain. The caller's own list is changed too, not a copy.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirex.func.SelviRex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dravonix.com.ycanreaderfilemanage.R;

public class FileShelfAdapter extends BaseAdapter {

    private SelviRex mycanfunc = null;

    private Context context;
    private List<HashMap<String, Object>> listitem;

    private int pageId = 0; // 0、1 显示选中标记, 2 只保留顶层项

    public FileShelfAdapter(Context context, int pageId, List<HashMap<String, Object>> listitem) {
        this.context = context;
        this.pageId = pageId;
        if (mycanfunc == null) {
            mycanfunc = new SelviRex(context);
        }
        this.listitem = listitem;
        // The filter first collects matches into a temporary list, then clears and refills the
        // same list object. For example, items with parents -1, 5 and -1 leave two entries, both
        // of which the caller now sees in its list.
        if (pageId == 2) {
            List<HashMap<String, Object>> listitemtmp = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < listitem.size(); i++) {
                HashMap<String, Object> item = listitem.get(i);
                if (item.get("itemparentid").toString().equalsIgnoreCase("-1")) {
                    listitemtmp.add(item);
                }
            }
            listitem.clear();
            listitem.addAll(listitemtmp);
        }
    }

    public List<HashMap<String, Object>> getData() {
        return listitem;
    }

    @Override
    public int getCount() {
        return listitem.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return listitem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public class GridViewHolder {
        public ImageView ivitemcover;
        public ImageView ivitemcheck;
        public TextView tvitemname;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, Object> fileitem = getItem(position);
        GridViewHolder viewHolder;
        // Views are found once per inflated row and kept in its tag, so recycled rows skip the
        // lookups.
        if (convertView == null) {
            viewHolder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.grid_item, null);
            viewHolder.ivitemcover = convertView
                    .findViewById(R.id.iv_itemcover);
            viewHolder.ivitemcheck = convertView
                    .findViewById(R.id.iv_itemcheck);
            viewHolder.tvitemname = convertView
                    .findViewById(R.id.tv_itemname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridViewHolder) convertView.getTag();
        }

        // The cover is decoded from its path on every call, so scrolling reloads bitmaps for
        // recycled rows.
        Bitmap bmp = mycanfunc.getBmpFromPath(fileitem.get("itemcover")
                .toString());
        //装载封面信息
        viewHolder.ivitemcover.setImageBitmap(bmp);

        if (pageId == 0 || pageId == 1) {

            // A value of "-1" hides the mark, "0" shows it unchecked and "1" shows it checked. Any
            // other value leaves the visibility and image from the row this view was recycled
            // from. On page 2 the check view is never touched, so it keeps its layout default.
            String stritemcheck = fileitem.get("itemcheck").toString();
            if (stritemcheck.equalsIgnoreCase("-1")) {
                // 不显示
                viewHolder.ivitemcheck.setVisibility(View.GONE);
            } else if (stritemcheck.equalsIgnoreCase("0")) {
                viewHolder.ivitemcheck.setVisibility(View.VISIBLE);
                // 未选中
                viewHolder.ivitemcheck
                        .setImageResource(R.mipmap.bookcheckinit);
            } else if (stritemcheck.equalsIgnoreCase("1")) {
                viewHolder.ivitemcheck.setVisibility(View.VISIBLE);
                // 选中
                viewHolder.ivitemcheck.setImageResource(R.mipmap.bookcheck);
            }
        }

        // 名称
        viewHolder.tvitemname.setText(fileitem.get("itemname").toString());

        return convertView;
    }
}
