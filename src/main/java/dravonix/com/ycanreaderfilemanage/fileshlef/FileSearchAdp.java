/*
 * Grid adapter for the search screen that draws each item map in one of three modes set by type.
 * Mode 0 shows a fixed search icon and a faint name with no type label. Mode 1 loads the cover
 * bitmap from the item's itemcover path, uses a darker name and adds a type label. Mode 2 marks
 * items whose id is "-1" with the search icon and the selection colour. The caller swaps the list
 * and mode through the setters and must then call notifyDataSetChanged before the grid redraws.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirex.func.SelviRex;

import java.util.HashMap;
import java.util.List;

import dravonix.com.ycanreaderfilemanage.R;

public class FileSearchAdp extends BaseAdapter {

    private SelviRex mycanfunc = null;

    private Context context;
    private List<HashMap<String, Object>> listitemsearch;
    private int type = 0;   // 0: 输入匹配项 1: 搜索结果 2: id 为 -1 的项高亮显示

    public FileSearchAdp(Context context,
                         List<HashMap<String, Object>> listitemsearch, int type) {
        this.context = context;
        if (mycanfunc == null) {
            mycanfunc = new SelviRex(context);
        }
        this.listitemsearch = listitemsearch;
        this.type = type;
    }

    /**
     * Only the reference is stored, so later changes the caller makes to that list show up on the
     * next redraw.
     */
    public void setsearchitemlist(List<HashMap<String, Object>> listitemsearch) {
        this.listitemsearch = listitemsearch;
    }

    public void setsearchitemlisttype(int type) {
        this.type = type;
    }

    public int getsearchitemlisttype() {
        return this.type;
    }

    public List<HashMap<String, Object>> getData() {
        return listitemsearch;
    }

    @Override
    public int getCount() {
        return listitemsearch.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return listitemsearch.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    public class GridViewHolder {
        public ImageView ivsearchfilecover;
        public TextView tvsearchfilename;
        public TextView tvsearchfiletype;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> fileitem = getItem(position);
        GridViewHolder viewHolder;
        // Row views are looked up once per inflated row and kept in its tag. In modes 0 to 2 every
        // branch below sets the cover, the name colour and the label visibility, so a recycled row
        // keeps nothing from its previous item.
        if (convertView == null) {
            viewHolder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.filesearchitem, null);
            viewHolder.ivsearchfilecover = convertView
                    .findViewById(R.id.iv_searchfilecover);
            viewHolder.tvsearchfilename = convertView
                    .findViewById(R.id.tv_searchfilename);
            viewHolder.tvsearchfiletype = convertView
                    .findViewById(R.id.tv_searchfiletype);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridViewHolder) convertView.getTag();
        }

        if (type == 0) {
            viewHolder.ivsearchfilecover
                    .setImageResource(R.mipmap.bookshelfsearchitem);
        } else if (type == 1) {
            // The bitmap is loaded again on every call, including for recycled rows while
            // scrolling.
            Bitmap bmp = mycanfunc.getBmpFromPath(fileitem.get("itemcover")
                    .toString());
            viewHolder.ivsearchfilecover.setImageBitmap(bmp);
        } else if (type == 2) {
            if (fileitem.get("id").toString().equals("-1")) {
                viewHolder.ivsearchfilecover
                        .setImageResource(R.mipmap.bookshelfsearchitem);
            } else {
                viewHolder.ivsearchfilecover
                        .setImageResource(R.mipmap.bookshelfsearchcoveritem);
            }
        }

        if (type == 0) {
            // These colours are black at partial alpha: 0x55 is about one third opaque and 0xaa
            // about two thirds.
            viewHolder.tvsearchfilename.setTextColor(0x55000000);
        } else if (type == 1) {
            viewHolder.tvsearchfilename.setTextColor(0xaa000000);
        } else if (type == 2) {
            if (fileitem.get("id").toString().equals("-1")) {
                viewHolder.tvsearchfilename.setTextColor(context.getResources()
                        .getColor(R.color.colorselect));
            } else {
                viewHolder.tvsearchfilename.setTextColor(0x55000000);
            }
        }
        String strsearchfilename = fileitem.get("itemname").toString();
        viewHolder.tvsearchfilename.setText(strsearchfilename);

        if (type == 0) {
            viewHolder.tvsearchfiletype.setVisibility(View.GONE);
        } else if (type == 1) {
            viewHolder.tvsearchfiletype.setVisibility(View.VISIBLE);
            // The label maps "0" to the type string plus "PDF" and "1" to the type string plus
            // "TXT". Any other itemType value is shown as it is.
            String strsearchfiletype = fileitem.get("itemType").toString();
            if (strsearchfiletype.equalsIgnoreCase("0")) {
                strsearchfiletype = context.getResources().getString(
                        R.string.type)
                        + "PDF";
            } else if (strsearchfiletype.equalsIgnoreCase("1")) {
                strsearchfiletype = context.getResources().getString(
                        R.string.type)
                        + "TXT";
            }
            viewHolder.tvsearchfiletype.setText(strsearchfiletype);
        } else if (type == 2) {
            viewHolder.tvsearchfiletype.setVisibility(View.GONE);
        }
        return convertView;
    }
}
