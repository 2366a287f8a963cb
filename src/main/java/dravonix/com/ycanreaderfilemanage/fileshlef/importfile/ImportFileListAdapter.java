/*
 * Fills each row of a file-import list from a map: the name, a type-and-size line, a cover icon
 * chosen by a numeric type code, and either a selection or enter indicator or an imported label.
 * getView reads five keys from every map (itemname, itemType, itemlen, itemimported, itemcheck)
 * through toString. Row views are reused through a holder kept in the view's tag. Each bind
 * therefore sets the visibility of both the indicator and the label, so a recycled row does not
 * keep the previous row's state.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef.importfile;

import android.content.Context;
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

public class ImportFileListAdapter extends BaseAdapter
{
	private List<HashMap<String, Object>> itemlist;
	private Context context;
	/**
	 * Created per adapter; here only its size formatter is used, turning itemlen into the text
	 * after the size label.
	 */
	private SelviRex selvirex = null;

	public ImportFileListAdapter(Context context, List<HashMap<String, Object>> list)
	{
		this.itemlist = list;
		this.context = context;
		if(selvirex == null)
			selvirex = new SelviRex(context);
	}
	/**
	 * Only swaps the backing list; the list view shows the new rows after the caller notifies the
	 * adapter of the change.
	 */
	public void setItemlist(List<HashMap<String, Object>> list)
	{
		itemlist = list;
	}
	public int getCount()
	{
		return itemlist.size();
	}
	public HashMap<String, Object> getItem(int position)
	{
		return itemlist.get(position);
	}
	public long getItemId(int position)
	{
		return 0;
	}
	public View getView(int position, View convertview, ViewGroup parent)
	{
		GridViewHolder viewHolder;
		HashMap<String, Object> fileitem = getItem(position);
		if (convertview == null)
		{
			viewHolder = new GridViewHolder();
			convertview = LayoutInflater.from(context).inflate(R.layout.importfilelistitem, null);
			viewHolder.ivfilecover = convertview.findViewById(R.id.iv_filecover);
			viewHolder.tvfilename = convertview.findViewById(R.id.tv_filename);
			viewHolder.tvfileinfo = convertview.findViewById(R.id.tv_fileinfo);
			viewHolder.ivcheck = convertview.findViewById(R.id.iv_check);
			viewHolder.tvbImported = convertview.findViewById(R.id.tv_bimported);
			convertview.setTag(viewHolder);
		}
		else {
			viewHolder = (GridViewHolder) convertview.getTag();
		}

		viewHolder.tvfilename.setText(fileitem.get("itemname").toString());
		// A missing key throws NullPointerException at toString, and non-numeric text throws
		// NumberFormatException, so itemType, itemlen and itemimported must hold integers.
		int itemtype = Integer.valueOf(fileitem.get("itemType").toString());
		long filelen = Long.valueOf(fileitem.get("itemlen").toString());
		String strfilen = selvirex.formatFileSize(filelen);
		// The info line starts with the type label. For example, itemType 0 with itemlen 2048
		// gives the type label, "pdf/", the size label, then the helper's text for 2048. Folders
		// (-1) append only the folder string, and codes outside -1 to 4 append nothing.
		String iteminfo = context.getResources().getString(R.string.type);
		if(itemtype == -1)
		{
			iteminfo += context.getResources().getString(R.string.folder);
			viewHolder.ivfilecover.setImageResource(R.mipmap.folder);
		}
		else if(itemtype == 0)
		{
			iteminfo += "pdf/" + context.getResources().getString(R.string.filesize) + strfilen;
			viewHolder.ivfilecover.setImageResource(R.mipmap.importpdfcover);
		}
		else if(itemtype == 1)
		{
			iteminfo += "txt/" + context.getResources().getString(R.string.filesize) + strfilen;
			viewHolder.ivfilecover.setImageResource(R.mipmap.importtxtcover);
		}
		else if(itemtype == 2)
		{
			iteminfo += "epub/" + context.getResources().getString(R.string.filesize) + strfilen;
			viewHolder.ivfilecover.setImageResource(R.mipmap.importepubcover);
		}
		else if(itemtype == 3)
		{
			iteminfo += "视频/" + context.getResources().getString(R.string.filesize) + strfilen;
			viewHolder.ivfilecover.setImageResource(R.mipmap.importvideocover);
		}
		else if(itemtype == 4)
		{
			iteminfo += "音频/" + context.getResources().getString(R.string.filesize) + strfilen;
			viewHolder.ivfilecover.setImageResource(R.mipmap.importaudiocover);
		}
		viewHolder.tvfileinfo.setText(iteminfo);
		int itembimported = Integer.valueOf(fileitem.get("itemimported").toString());
		String stritemcheck = fileitem.get("itemcheck").toString();
		// itemimported 0 shows the indicator and hides the imported label, and 1 does the reverse.
		// Folders always get the enter icon, while files get the unchecked icon for itemcheck "0"
		// and the checked icon for "1".
		if(itembimported == 0)
		{
			viewHolder.ivcheck.setVisibility(View.VISIBLE);
			if(itemtype == -1)
			{
				viewHolder.ivcheck.setImageResource(R.mipmap.enter);
			}
			else
			{
				if(stritemcheck.equalsIgnoreCase("0"))
				{
					viewHolder.ivcheck.setImageResource(R.mipmap.bookdelcheckinit);
				}
				else if(stritemcheck.equalsIgnoreCase("1"))
				{
					viewHolder.ivcheck.setImageResource(R.mipmap.bookdelcheckd);
				}
			}
			viewHolder.tvbImported.setVisibility(View.GONE);
		}
		else if(itembimported == 1)
		{
			viewHolder.tvbImported.setVisibility(View.VISIBLE);
			viewHolder.tvbImported.setText(context.getResources().getString(R.string.imported));
			viewHolder.ivcheck.setVisibility(View.GONE);
		}
		return convertview;
	}
	/**
	 * Holds a row's child views so they are looked up only when the row is inflated.
	 */
	public class GridViewHolder
	{
		public ImageView ivfilecover;
		public TextView tvfilename;
		public TextView tvfileinfo;
		public ImageView ivcheck;
		public TextView tvbImported;
	}
}
