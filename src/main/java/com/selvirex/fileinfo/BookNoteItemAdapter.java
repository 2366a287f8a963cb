/*
 * Feeds note rows, each a map, into a list by pairing each from key with the TextView id at the
 * same index of to. The first two pairs are shown as they are. The third is a numeric note type
 * turned into a label from string resources, and the fourth is indented text. The fifth shows the
 * note in orange, or a red placeholder when the note is empty. The list hands back views for
 * reuse, so the fifth view's colour is set on every call.
 */
package com.selvirex.fileinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirex.R;

import java.util.List;
import java.util.Map;

public class BookNoteItemAdapter extends BaseAdapter{
	private Context mcontext = null;
	private List<Map<String, Object>> mapData;
	private int nresource;

	private String[] mFrom;

	private int[] mTo;

	private LayoutInflater layoutInflater;

	public BookNoteItemAdapter(Context context, List<Map<String, Object>> mapData, int nresource,
			String[] from, int[] to) {
		super();
		this.mcontext = context;
		this.mapData = mapData;
		this.nresource = nresource;
		this.mFrom = from;
		this.mTo = to;
		this.layoutInflater = (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return  mapData.size();
	}

	@Override
	public Object getItem(int position) {
		return mapData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// attachToRoot is false because the list view adds the inflated row itself.
			convertView = layoutInflater.inflate(nresource, parent, false);
		}
		
	   for(int index = 0;index < mTo.length; index++){
		   if(index == 0){
			   TextView booknotetime = convertView.findViewById(mTo[index]);
			   // Every from key must map to a non-null value in each row, or toString throws
			   // before the empty check is reached.
			   String strbooknotetime = mapData.get(position).get(mFrom[index]).toString();
			   
			   if(strbooknotetime != null && !strbooknotetime.equals(""))
			        booknotetime.setText(strbooknotetime);
		   }else if(index == 1){
			   TextView booknotepage = convertView.findViewById(mTo[index]);
			   String strbooknotepage = mapData.get(position).get(mFrom[index]).toString();
			   if(strbooknotepage != null && !strbooknotepage.equals(""))
			          booknotepage.setText(strbooknotepage);
		   }else if(index == 2){
			     TextView booknotecontent = convertView.findViewById(mTo[index]);
				   // Codes 1, 2, 3, 4, 9, 10, 13, 15 and 16 pick R.string.line, arrorws, ellipse,
				   // rectangle, highlight, underline, pencil, signature and puttext, each placed
				   // after the R.string.type prefix; for example "9" shows type plus highlight.
				   // Any other non-empty code clears the text.
				   String strbooknotetype = mapData.get(position).get(mFrom[index]).toString();
				   if(strbooknotetype != null && !strbooknotetype.equals("")){
					   if(strbooknotetype.equals("1")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.line));
					   }else if(strbooknotetype.equals("2")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.arrorws));
					   }else if(strbooknotetype.equals("3")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.ellipse));
					   }else if(strbooknotetype.equals("4")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.rectangle));
					   }else if(strbooknotetype.equals("9")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.highlight));
					   }else if(strbooknotetype.equals("10")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.underline));
					   }else if(strbooknotetype.equals("13")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.pencil));
					   }else if(strbooknotetype.equals("15")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.signature));
					   }else if(strbooknotetype.equals("16")){
						   booknotecontent.setText(mcontext.getResources().getString(R.string.type) + mcontext.getResources().getString(R.string.puttext));
					   }else{
						   booknotecontent.setText("");  
					   }
				   }
		   }else if(index == 3){
			   TextView booknotecontent = convertView.findViewById(mTo[index]);
			   String strbooknotecontent = mapData.get(position).get(mFrom[index]).toString();
			   // The fourth pair is always written, even when empty, so a reused row never keeps
			   // the previous row's text here.
			   booknotecontent.setText("    " + strbooknotecontent);
		   }else if(index == 4){
			   TextView booknotenote = convertView.findViewById(mTo[index]);
			   String strbooknotenote = mapData.get(position).get(mFrom[index]).toString();
			   if(strbooknotenote != null && !strbooknotenote.equals("")) {
				      // The layout's colour again, in case this row last showed the red placeholder.
				      booknotenote.setTextColor(0xFFEF6C00);
				      booknotenote.setText("  " + strbooknotenote);
			   } else{
				   // Alpha 0x99 makes the placeholder a translucent red; the other branch resets
				   // the orange because views are reused.
				   booknotenote.setTextColor(0x99FF0000);
				   booknotenote.setText(this.mcontext.getResources().getString(R.string.nobooknotedata));
			   }
		   }
	   }
		return convertView;
	}
}
