/*
 * Shows a document's outline, bookmarks and notes as three swipeable pages and returns the page
 * the reader picks to the launching screen. onCreate prepares the data helpers and starts a worker
 * thread. That thread reads the intent extras, loads bookmarks and parsed notes from the DAOs, and
 * inflates the three page views into fileinfoviewlist in outline, bookmark, note order. On success
 * a message to the main-thread handler builds the long-press popup and hands that list to the
 * ViewPager, whose positions 0 to 2 match the tab clicks and the highlight logic. Every exit path
 * sets result code 1 with a gopage extra (a page number, or -1 for none) and the bsave flag, then
 * finishes.
 */
package com.selvirex.fileinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.selvirex.R;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookMarkDao;
import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.func.OutlineItem;
import com.selvirex.func.SelviRex;
import com.selvirex.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件信息
 */
public class FileInfoActivity extends Activity
{

	/**
	 * Static handle to the latest created instance, set in onCreate, so closepage can end this
	 * screen from code that holds no reference to it.
	 */
	public static FileInfoActivity m_Activity = null;
	
	/**
	 * Orientation string from the launching intent; onResume maps "1" to portrait and "2" to
	 * landscape.
	 */
	private String  mstrOrientation = null;
	
	private SelviRex selvirex;
	
	private ViewPager pagerfileinfo;
	
	private FileInfoViewPagerAdapter fileinfoviewPagerAdp;   
	
    /**
     * Page views for the ViewPager, filled in outline, bookmark, note order; positions 0, 1 and 2
     * in the tab listener and onPageSelected depend on that order.
     */
    private List<View> fileinfoviewlist;
    
    /*文件信息项*/
    private TextView tvoutlineitem;
    private TextView tvbookmarkitem;
    private TextView tvnotesitem;
    private TextView tvfileinfoname;
    
    /*项分割线*/
    private View outlineitemsplit;
    private View bookmarkitemsplit;
    private View booknoteitemsplit;
    
    /*文件信息主页面*/
	private View mainview;
	
	/**
	 * Read from the "filetype" extra, default -1; decides how initoutlineview turns
	 * outlineitemList entries into maps.
	 */
	private int fileType;				/*文件类型*/
	private String strbookId;			/*文件id*/
	private String strbookName;			/*文件名*/
	private int nbookcurPage;   		/*文件开始页*/
	private int curpageindex; 			/*当前显示页*/
	/**
	 * Page number of the item last long-pressed on the bookmark or note page; the popup's
	 * go-to-page action returns it as gopage.
	 */
	private int longclickPage;
	/**
	 * Position of that item within whichever list was long-pressed; the popup's delete label, not
	 * this value, tells which list it indexes.
	 */
	private int longclickIndex;
	
	/*大纲页*/
	private List<Object> outlineitemList;				/*大纲项列表*/
	/**
	 * Outline entries as maps with at least a "title" key, the common shape OutLineItemAdapter
	 * binds.
	 */
	private List<Map<String, Object>> mapoutlineList;	/*大纲项数据*/
	private View outlineview;
	
	/*书签页*/
    private BookMarkItemAdapter bookmarkitemAdapter;
    private List<Map<String, Object>> mapbookmarkList = null;
    private BookMarkDao bookmarkDao;
    private View bookmarkview;
    
	/*笔记页*/
    private BookNoteItemAdapter booknoteitemAdapter;
    private List<Map<String, Object>> mapbooknoteList = null;
    private BookNoteDao booknoteDao;
    private View booknoteview;
    /**
     * Shared parser: ParseNoteXmlData loads one note, and the GetXmlData and GetAttributeValue
     * calls after it read from that note, so each parse must come before its reads.
     */
    private ParseNoteXml	booknotexmlParse;      

    /*长按项删除弹出的菜单*/
    private PopupWindow popmenu = null;
    /**
     * Label of the popup's delete row; its text, set to the bookmark or note delete string on long
     * press, selects which list the delete action removes from.
     */
    private TextView tvitemdel;
    
    /**
     * Sent back as the bsave extra; becomes true when a note is deleted here.
     */
    private boolean m_bsave = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	//没有标题栏
        setContentView(R.layout.fileinfo_activity);
        
        m_Activity = this;
        
        // A second, unattached inflation of the same layout; it serves only as the parent view
        // passed to popmenu.showAtLocation.
        mainview = getLayoutInflater().inflate(R.layout.fileinfo_activity, null);
        /*添加文件信息项View*/
        if(fileinfoviewlist == null)
        {
        	fileinfoviewlist = new ArrayList<View>();
        }
        
    	/*书签数据库Dao操作*/
    	if(bookmarkDao == null)
    	{
    		bookmarkDao = new BookMarkDao(getApplicationContext());
    	}
    	
    	/*笔记数据库Dao操作*/
    	if(booknoteDao == null)
    	{
    		booknoteDao = new BookNoteDao(getApplicationContext());
    	}
    	
    	/*笔记XML文档解析*/
    	if(booknotexmlParse==null)
    	{
    		booknotexmlParse = new ParseNoteXml(getApplicationContext());
    	}
    	
    	if(selvirex == null)
    	{
    		selvirex = new SelviRex(getApplicationContext());
    	}
    	
		mstrOrientation = getIntent().getStringExtra("orientation");
        initmainview();
        
        // Loading runs on a worker thread and its results reach the UI through handler, so the
        // pager stays empty until the "fileinfo get succeed" message arrives.
        new Thread(getbookinfodatarun).start();
	}

	@Override
	protected void onResume()
	{
		// Applied on every resume, before super.onResume; values other than "1" and "2" leave the
		// requested orientation as it was.
		if(mstrOrientation.equalsIgnoreCase("1"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
		}
		else if(mstrOrientation.equalsIgnoreCase("2"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
		}
		super.onResume();
	}
	
	/**
	 * 初始化主页面布局
	 */
    private void initmainview() 
    {
		/*文件信息项*/
    	tvfileinfoname = this.findViewById(R.id.tv_fileinfoname);
       	// The three tab labels share one listener, which switches the pager by the clicked view
       	// id.
       	tvoutlineitem = this.findViewById(R.id.tv_outlineitem);
       	tvoutlineitem.setOnClickListener(listener);
       	outlineitemsplit = this.findViewById(R.id.outlineitemsplit);
       	tvbookmarkitem = this.findViewById(R.id.tv_bookmarkitem);
       	tvbookmarkitem.setOnClickListener(listener);
       	bookmarkitemsplit = this.findViewById(R.id.bookmarkitemsplit);
       	tvnotesitem = this.findViewById(R.id.tv_notesitem);
       	tvnotesitem.setOnClickListener(listener);
       	booknoteitemsplit = this.findViewById(R.id.booknoteitemsplit);
       	
       	pagerfileinfo = this.findViewById(R.id.pager_fileinfo);
    } 

    /**
     * 初始化大纲页布局
     */
    private void initoutlineview()
    {
    	// Each call inflates a fresh page and appends it to fileinfoviewlist, so it must run once
    	// and before the bookmark and note pages.
    	outlineview = getLayoutInflater().inflate(R.layout.bookinfolist, null);	
      	if(outlineitemList != null && outlineitemList.size() > 0)
      	{
    		GridView fileitemgridview = outlineview.findViewById(R.id.gv_bookinfolist);

    		/*组合数据，使适配器统一*/
    		if(mapoutlineList == null)
    		{
    			mapoutlineList = new ArrayList<Map<String,Object>>();
    		}
    		// Each source entry yields one map, keeping mapoutlineList positions aligned with the
    		// grid positions used in onItemClick.
    		for(int i=0;i<outlineitemList.size();i++)
    		{
    			Map<String, Object> mapoutlineItem = new HashMap<String, Object>();
    			Object mapoutlineitemTmp = outlineitemList.get(i);
    			// Type 0 entries are OutlineItem objects copied into a map; type 1 entries are
    			// already maps and are used as they are; for type 2 the entry stays an empty map.
    			if(fileType == 0)
    			{
    				mapoutlineItem.put("title", ((OutlineItem)mapoutlineitemTmp).getTitle());				 /*标题*/
    				mapoutlineItem.put("pagenum", ((OutlineItem)mapoutlineitemTmp).getPageNum());			 /*页*/
    				mapoutlineItem.put("hasparent", ((OutlineItem)mapoutlineitemTmp).hasParent());
    				mapoutlineItem.put("level",((OutlineItem)mapoutlineitemTmp).getLevel());     			 /*级别*/
    			}
    			else if(fileType == 1)
    			{
    				mapoutlineItem = (Map<String, Object>)mapoutlineitemTmp;
    			}
    			else if(fileType == 2)
    			{
    				
    			}
    			mapoutlineList.add(mapoutlineItem);
    		}
      		
    		// Only the "title" key is bound to a view; curpageindex is passed to the adapter as
    		// well.
    		OutLineItemAdapter outlineitemAdapter = new OutLineItemAdapter(outlineview.getContext(), mapoutlineList, 
          			R.layout.outlineitem, new String[]{"title"}, 
          			new int[]{ R.id.tv_outlinetitle}, curpageindex);  
    		fileitemgridview.setAdapter(outlineitemAdapter);
    		fileitemgridview.setVerticalScrollBarEnabled(false);
    		fileitemgridview.setSelector(new ColorDrawable(0));
    		fileitemgridview.setOnItemClickListener(new OnItemClickListener(){
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    			{
    				// The value under "pagenum" is converted through its string form, so either an
    				// Integer or a numeric String parses.
    				int nPage = Integer.valueOf(mapoutlineList.get(position).get("pagenum").toString());
    				Intent intent = getIntent();
    				intent.putExtra("gopage",nPage);
    				intent.putExtra("bsave", m_bsave);
    				// Result code 1 with gopage tells the caller which page to open; bsave reports
    				// whether notes were deleted.
    				setResult(1, intent);
    				finish();
    			}
    		});
    	}
    	else
    	{
    		// Empty outline: the no-data text is shown and the second hint line hidden, while the
    		// bookmark and note pages show a hint for adding items.
    		TextView tvbookinfonodata = outlineview.findViewById(R.id.tv_bookinfonoitem);
    		tvbookinfonodata.setVisibility(View.VISIBLE);
    		tvbookinfonodata.setText(getApplication().getResources().getString(R.string.nooutlinedata)); 
    		TextView tvbookinfonodatado = outlineview.findViewById(R.id.tv_bookinfonoitemdo);
    		tvbookinfonodatado.setVisibility(View.GONE);
    	}
      // Added in both branches so the outline page always sits at position 0.
      fileinfoviewlist.add(outlineview);
    }

    /**
     * 初始化书签页布局
     */
    private void initbookmarkview()
    {
    	bookmarkview = getLayoutInflater().inflate(R.layout.bookinfolist, null);	  	
    	if(mapbookmarkList != null && mapbookmarkList.size() > 0)
    	{
    		GridView fileitemgridview = bookmarkview.findViewById(R.id.gv_bookinfolist);
          	bookmarkitemAdapter = new BookMarkItemAdapter(bookmarkview.getContext(), mapbookmarkList, 
                 R.layout.bookmarkitem, new String[]{"createTime","pageNum","content"}, 
                 new int[]{ R.id.tv_bookmarktime,R.id.tv_bookmarkpage,R.id.tv_bookmarkcontent});
                 fileitemgridview.setAdapter(bookmarkitemAdapter);
                 fileitemgridview.setSelector(new ColorDrawable(0));
                 fileitemgridview.setOnItemLongClickListener(new OnItemLongClickListener(){
    	        @Override
    			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    			{
                	// Dims the window behind the popup; the popup's dismiss listener restores it
                	// with 1f.
                	selvirex.darkenBackground(0.5f,getWindow());
                	// Setting this label is what later routes the delete action to the bookmark
                	// list.
                	tvitemdel.setText(getApplication().getResources().getString(R.string.delbookmark));
   					longclickPage = Integer.parseInt(mapbookmarkList.get(position).get("pageNum").toString());
   					longclickIndex = position;
    				popmenu.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
    				
    				// Returning false leaves the long press unconsumed, so the item click can also
    				// fire on release; the click handler's isShowing check keeps that click from
    				// leaving the screen.
    				return false;
    			}
             });
    		fileitemgridview.setOnItemClickListener(new OnItemClickListener(){
          		  
           		  @Override
        		  public void onItemClick(AdapterView<?> parent, View view,
        				int position, long id) 
        		  {
        			    // Jumps only when no popup is open, that is for a plain tap rather than
        			    // the end of a long press.
        			    if(!popmenu.isShowing())
        			    {
        			    	popmenu.dismiss();
        			    	Intent intent = getIntent();
       						int nPage = Integer.parseInt(mapbookmarkList.get(position).get("pageNum").toString());
       						intent.putExtra("gopage",nPage);
        					intent.putExtra("bsave", m_bsave);
        					setResult(1, intent);
        					finish();
        			    }
        		  }
           		});
     	}
     	else
     	{
     		TextView tvbookinfonodata = bookmarkview.findViewById(R.id.tv_bookinfonoitem);
     		tvbookinfonodata.setVisibility(View.VISIBLE);
    		tvbookinfonodata.setText(getApplication().getResources().getString(R.string.nobookmarkdata)); 
    		
    		TextView tvbookinfonodatado = bookmarkview.findViewById(R.id.tv_bookinfonoitemdo);
    		tvbookinfonodatado.setVisibility(View.VISIBLE);
    		tvbookinfonodatado.setText(getApplication().getResources().getString(R.string.addbookmarkwaytip)); 
     	}
     	// Added in both branches so the bookmark page always sits at position 1.
     	fileinfoviewlist.add(bookmarkview);
    }

    /**
     * 初始化笔记页布局
     */
    private void initbooknoteview()
    {
    	booknoteview = getLayoutInflater().inflate(R.layout.bookinfolist, null);	
    	if(mapbooknoteList != null && mapbooknoteList.size() >0)
    	{
    		GridView BookItemInfogridview = booknoteview.findViewById(R.id.gv_bookinfolist);   	
      		booknoteitemAdapter = new BookNoteItemAdapter(booknoteview.getContext(), mapbooknoteList, 
           			R.layout.booknoteitem, new String[]{"time","pagenum","notetype","seltext","notes"}, 
           			new int[]{R.id.tv_booknotetime,R.id.tv_booknotepage,R.id.tv_booknotetype,R.id.tv_booknoteseltext,R.id.tv_booknotes});     
      		BookItemInfogridview.setAdapter(booknoteitemAdapter);
      		BookItemInfogridview.setSelector(new ColorDrawable(0));
      		BookItemInfogridview.setOnItemLongClickListener(new OnItemLongClickListener(){
       	    	 @Override
      			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      			{
        			    	selvirex.darkenBackground(0.5f,getWindow());
        			    	// Setting this label is what later routes the delete action to the
        			    	// note list.
        			    	tvitemdel.setText(getApplication().getResources().getString(R.string.delbooknote));
          					// Notes keep their page under the lowercase "pagenum" key set in
          					// getfileinfo, unlike the bookmarks' "pageNum".
          					longclickPage = Integer.parseInt(mapbooknoteList.get(position).get("pagenum").toString());
          					longclickIndex = position;
         				    popmenu.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
         				
        				return false;
        			}
             });
      		BookItemInfogridview.setOnItemClickListener(new OnItemClickListener(){
            		  @Override
         		  public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
         		  {
         			    if(!popmenu.isShowing())
         			    {
         			    	popmenu.dismiss();
           					Intent intent = getIntent();
           					int npage = Integer.parseInt(mapbooknoteList.get(position).get("pagenum").toString());
           					intent.putExtra("gopage",npage);
            				intent.putExtra("bsave", m_bsave);
            				
            				setResult(1, intent);
            				finish();
         			    }
         		  }
           });
       	}
       	else
       	{
       		TextView tvbookinfonodata = booknoteview.findViewById(R.id.tv_bookinfonoitem);
       		tvbookinfonodata.setVisibility(View.VISIBLE);
      		tvbookinfonodata.setText(getApplication().getResources().getString(R.string.nobooknotedata)); 
      		
      		TextView tvbookinfonodatado = booknoteview.findViewById(R.id.tv_bookinfonoitemdo);
       		tvbookinfonodatado.setVisibility(View.VISIBLE);
       		tvbookinfonodatado.setText(getApplication().getResources().getString(R.string.addbooknotewaytip)); 
       	}
     	// Added in both branches so the note page always sits at position 2.
     	fileinfoviewlist.add(booknoteview);
    }

    /**
     * 获取文件信息
     */
    private void getfileinfo()
    {
    	strbookId = getIntent().getStringExtra("bookid");											/*文件ID*/
        strbookName = getIntent().getStringExtra("bookname"); 										/*文件名*/
        nbookcurPage = getIntent().getIntExtra("bookcurpage",0);									/*文件开始页*/    
        fileType = getIntent().getIntExtra("filetype",-1);											/*文件类型*/
    	
        // Outline items arrive as a Serializable list whose element type depends on filetype, as
        // handled in initoutlineview.
        outlineitemList = (List<Object>)getIntent().getSerializableExtra("outlineitem");			/*大纲项数据*/
    
    	/*书签*/
    	mapbookmarkList = bookmarkDao.find(strbookId);
    	// Reverses the DAO order: for [A, B, C] the loop adds index 2, 1, 0, giving [C, B, A]; the
    	// DAO's list is cleared only after the copy is taken.
    	if(mapbookmarkList != null) 
    	{
	    	List<Map<String, Object>> mapbookmarklistTmp = new ArrayList<Map<String,Object>>();
	    	int MapBookMarklistSize = mapbookmarkList.size();
	    	for(int i=0;i<MapBookMarklistSize;i++)
	    	{
	    		mapbookmarklistTmp.add(mapbookmarkList.get(MapBookMarklistSize-1-i));
	    	}
	    	mapbookmarkList.clear();
	    	mapbookmarkList = mapbookmarklistTmp;
    	}
    	
   		 /*加入笔记数据到数据*/
     	List<Map<String, Object>> mapbooknotelistTmp = booknoteDao.findList(strbookId);             	 	 
     	// mapbooknoteList is created on the first note, so with no notes it stays null and
     	// initbooknoteview shows the empty page.
     	if(mapbooknotelistTmp != null && mapbooknotelistTmp.size()>0)
     	{
     		Map<String, Object> mapBookNoteTmp;
     		String mBookNoteDataItemTmp;

     		for(int i=0;i<mapbooknotelistTmp.size();i++)
     		{
     		   Map<String, Object> mapBookNote = mapbooknotelistTmp.get(i);
     		   // Each row's "context" value holds the note's XML.
     		   mBookNoteDataItemTmp = mapBookNote.get("context").toString();

     		   booknotexmlParse.ParseNoteXmlData(mBookNoteDataItemTmp);
     		   String strData = booknotexmlParse.GetXmlData();
     		   // For "...<Notes>text</Notes>" the first substring gives "<Notes>text</Notes>",
     		   // then dropping 7 characters ("<Notes>") and 8 ("</Notes>") gives "text"; this
     		   // relies on the closing tag ending the string, and without a <Notes> tag the notes
     		   // stay empty.
     		   int NotesPos = strData.indexOf("<Notes>");
     		   String strNotes = "";
     		   if(NotesPos!=-1)
     		   {
     			  strNotes = strData.substring(NotesPos,strData.length());
     			  strNotes = strNotes.substring(7,strNotes.length()-8);
     		   }
     		   mapBookNoteTmp = new HashMap<String, Object>();                           
     		   // "id" is the local row id used by booknoteDao.delete; "noteid" is the note's own
     		   // ID from its XML, used to find the row again on delete.
     		   mapBookNoteTmp.put("id",mapBookNote.get("id").toString());                    							    
     		   mapBookNoteTmp.put("noteid", booknotexmlParse.GetAttributeValue("NoteID")); 								   
     		   mapBookNoteTmp.put("seltext", booknotexmlParse.GetAttributeValue("SelText"));	   	   
     		   mapBookNoteTmp.put("notes", strNotes);                       								   
     		   String StrNotePage;                    	   
     		   StrNotePage = booknotexmlParse.GetAttributeValue("PageNum");
     		   // A page value containing "http" keeps only the text after "pageNum=", so
     		   // "...?pageNum=12" becomes "12"; other values are kept as they are.
     		   if(StrNotePage.indexOf("http") != -1)
     		   {
     			   String strtip = "pageNum=";
     			   int len = StrNotePage.indexOf(strtip);
     			   StrNotePage = StrNotePage.substring(strtip.length()+len,StrNotePage.length());
     		   }
     		   mapBookNoteTmp.put("pagenum", StrNotePage);									   
     		   mapBookNoteTmp.put("notetype", booknotexmlParse.GetAttributeValue("Type"));	   
     		   mapBookNoteTmp.put("time", booknotexmlParse.GetAttributeValue("Time"));		   
     		   if(mapbooknoteList == null)                     							   
     		   {
     			   mapbooknoteList = new ArrayList<Map<String,Object>>();                        
     		   }
     		   mapbooknoteList.add(mapBookNoteTmp);                    							    	
     		}
    	}
    }
    
    /**
     * Runs on the thread started in onCreate.
     */
    private Runnable getbookinfodatarun = new Runnable()                  
	{

		@Override
		public void run() 
		{
			getfileinfodata();
		}
	};
	
	private OnClickListener listener = new OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			
	    	// Shared by the three tab labels and the two popup rows; tab ids switch the pager, and
	    	// popup ids act on the item recorded by the last long press.
	    	int clickedid = v.getId();
	    	if(clickedid == R.id.tv_outlineitem)
	    	{
	    		pagerfileinfo.setCurrentItem(0);
	    	}
	    	else if(clickedid == R.id.tv_bookmarkitem)
	    	{
	    		pagerfileinfo.setCurrentItem(1);
	    	}
	    	else if(clickedid == R.id.tv_notesitem)
	    	{
	    		pagerfileinfo.setCurrentItem(2);
	    	}
			
	    	// Go-to-page returns the long-pressed item's page with result code 1, just like a
	    	// plain tap.
	    	if(clickedid == R.id.lly_bookinfopopmenugopage)
	    	{
	    		popmenu.dismiss();
				Intent intent = getIntent();
				intent.putExtra("gopage",longclickPage);
				intent.putExtra("bsave", m_bsave);
				
				setResult(1, intent);
				finish();
			}
	    	else if(clickedid == R.id.lly_bookinfopopmenudel)
	    	{
	    		popmenu.dismiss();
	    		// The label text set on long press chooses which list longclickIndex refers to.
	    		if(tvitemdel.getText().equals(getApplication().getResources().getString(R.string.delbookmark)))
				{
					// Deletes the database row by its "id", then removes the same position from
					// the adapter's list and refreshes the grid.
					bookmarkDao.delete(mapbookmarkList.get(longclickIndex).get("id").toString());
					mapbookmarkList.remove(longclickIndex);
					bookmarkitemAdapter.notifyDataSetChanged();
					// When the last bookmark goes, the page switches to the same empty-state texts
					// that initbookmarkview shows.
					if(mapbookmarkList.size() == 0)
					{
						TextView tvbookinfonodata = bookmarkview.findViewById(R.id.tv_bookinfonoitem);
						tvbookinfonodata.setVisibility(View.VISIBLE);
						tvbookinfonodata.setText(getApplication().getResources().getString(R.string.nobookmarkdata)); 
						
						TextView tvbookinfonodatado = bookmarkview.findViewById(R.id.tv_bookinfonoitemdo);
						tvbookinfonodatado.setVisibility(View.VISIBLE);
						tvbookinfonodatado.setText(getApplication().getResources().getString(R.string.addbookmarkwaytip)); 
					}
				}
				else if(tvitemdel.getText().equals(getApplication().getResources().getString(R.string.delbooknote)))
				{
	         	   // Notes are re-read from the DAO and each row's XML is parsed until its NoteID
	         	   // matches the long-pressed note's "noteid" (ignoring case), which yields that
	         	   // row's serverId; if none matches, serverId stays "".
	         	   List<Map<String, Object>> booknotelisttmp = booknoteDao.findList(strbookId);
	         	   String serverId = "";
	         	   String strNoteId = mapbooknoteList.get(longclickIndex).get("noteid").toString();	
	         	   Map<String, Object> mapBookNoteTmp = new HashMap<String, Object>();  
	         	   String mBookNoteDataItemTmp;
	         	   for(int i=0;i<booknotelisttmp.size();i++)                            
		               {
		                   Map<String, Object> mapBookNote = booknotelisttmp.get(i);
		                   mBookNoteDataItemTmp = mapBookNote.get("context").toString();
		           	    
			           		booknotexmlParse.ParseNoteXmlData(mBookNoteDataItemTmp);

			       			if(strNoteId.equalsIgnoreCase(booknotexmlParse.GetAttributeValue("NoteID")))
			       			{
			       				serverId = mapBookNote.get("serverId").toString();
			    		 		break;
			       			}
		                }
		           			
		           		Map<String, Object> params = new HashMap<String, Object>();
		           		
		           		params.put("noteId",serverId);
		           		params.put("bookId",strbookId);
		           		// Only note deletion sets this flag, so the caller gets bsave true once at
		           		// least one note was removed.
		           		m_bsave = true;
		           		// Deletes by the local "id", as with bookmarks, then drops the same
		           		// position from the displayed list.
		           		booknoteDao.delete(mapbooknoteList.get(longclickIndex).get("id").toString());
		           		mapbooknoteList.remove(longclickIndex);
		           		booknoteitemAdapter.notifyDataSetChanged();
		           		if(mapbooknoteList.size() == 0)
		   				{
		   					TextView tvbookinfonodata = booknoteview.findViewById(R.id.tv_bookinfonoitem);
		   					tvbookinfonodata.setVisibility(View.VISIBLE);
		   					tvbookinfonodata.setText(getApplication().getResources().getString(R.string.nobooknotedata)); 
		   					
		   					TextView tvbookinfonodatado = booknoteview.findViewById(R.id.tv_bookinfonoitemdo);
		   					tvbookinfonodatado.setVisibility(View.VISIBLE);
		   					tvbookinfonodatado.setText(getApplication().getResources().getString(R.string.addbooknotewaytip)); 
		   				}
				}
	    	}
	    	
		}    			
	};
	
    /** 获取文件信息数据 */
    public void getfileinfodata()                   
    {
   		try
   		{
   			// Order matters: getfileinfo fills the lists the three init methods read, and the init
   			// calls add pages in position order.
   			getfileinfo();
           	initoutlineview();								/*大纲项*/	
    		initbookmarkview();									/*书签项*/
    		initbooknoteview();									/*笔记项*/
        
    		// On success a "result" message signals the handler; on any exception the trace is
    		// printed and nothing is sent, so the pager never gets an adapter.
    		MessageUtil.sendMsg(handler, "result", "fileinfo get succeed");
        
   		}
   		catch(Exception e)
   		{
   			e.printStackTrace();
   		}
    }
    
    /**
     * Created while the activity object is constructed on the main thread, so handleMessage runs
     * there and may touch views.
     */
    private Handler handler = new Handler()                 
    {
        @Override
        public void handleMessage(Message msg)
        {
            String handlerresult = (String)msg.getData().get("result");
          
            if(handlerresult.equals("fileinfo get succeed"))
            {
           		
           		tvfileinfoname.setText("文件名:"+strbookName);
            	// The popup is built before the adapter is attached, so popmenu and tvitemdel
            	// exist before any item can be tapped or long-pressed.
            	createpopMenu();      		
	           	fileinfoviewPagerAdp = new FileInfoViewPagerAdapter(fileinfoviewlist);
	          	// A limit of 2 keeps both neighbours of any page alive, so all three pages stay in
	          	// memory.
	          	pagerfileinfo.setOffscreenPageLimit(2);                  	    
	          	pagerfileinfo.setAdapter(fileinfoviewPagerAdp);
	          	pagerfileinfo.setCurrentItem(0);
            	
	          	// Added after setCurrentItem(0), so the initial page does not pass through this
	          	// callback.
	          	pagerfileinfo.addOnPageChangeListener(new OnPageChangeListener(){

	                @Override
	                public void onPageScrollStateChanged(int state) 
	                {
	                	
	                }

	                @Override
	                public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) 
	                {

	                }

	                @Override
	                public void onPageSelected(int position) 
	                {
	                	// The selected tab's text turns red and the others black; its split line
	                	// gets opaque Color.RED, while 0xff0000, whose alpha byte is 0, makes the
	                	// other split lines fully transparent.
	                	if(position == 0)
	                	{
	                		tvoutlineitem.setTextColor(Color.rgb(255,0,0));
	                		tvbookmarkitem.setTextColor(Color.rgb(0,0,0));
	                		tvnotesitem.setTextColor(Color.rgb(0,0,0));
	                		outlineitemsplit.setBackgroundColor(Color.RED);
	                		bookmarkitemsplit.setBackgroundColor(0xff0000);
	                		booknoteitemsplit.setBackgroundColor(0xff0000);
	                	}
	                	else if(position == 1)
	                	{
	                		tvoutlineitem.setTextColor(Color.rgb(0,0,0));
	                		tvbookmarkitem.setTextColor(Color.rgb(255,0,0));
	                		tvnotesitem.setTextColor(Color.rgb(0,0,0));
	                		outlineitemsplit.setBackgroundColor(0xff0000);
	                		bookmarkitemsplit.setBackgroundColor(Color.RED);
	                		booknoteitemsplit.setBackgroundColor(0xff0000);
	                	}
	                	else if(position == 2)
	                	{
	                		tvoutlineitem.setTextColor(Color.rgb(0,0,0));
	                		tvbookmarkitem.setTextColor(Color.rgb(0,0,0));
	                		tvnotesitem.setTextColor(Color.rgb(255,0,0));
	                		outlineitemsplit.setBackgroundColor(0xff0000);
	                		bookmarkitemsplit.setBackgroundColor(0xff0000);
	                		booknoteitemsplit.setBackgroundColor(Color.RED);
	                		
	                	}
	                	
	                }
	           });
            }
        }
    };

    /** 创建长按项popmenu菜单*/
    private void createpopMenu()
    {
		//PopupWindow浮动下拉框布局
		View layoutmenubottom=getLayoutInflater().inflate(R.layout.bookinfopopmenu, null);
		//定位到指定页(Start)的LinearLayout响应点击事件
    	LinearLayout llybookinfopopmenugopage=layoutmenubottom.findViewById(R.id.lly_bookinfopopmenugopage);
    	// Both popup rows reuse the activity's listener, which tells them apart by view id.
    	llybookinfopopmenugopage.setOnClickListener(listener);  
		//删除(Start)的LinearLayout响应点击事件
		tvitemdel = layoutmenubottom.findViewById(R.id.tv_itemdel);
    	LinearLayout llybookinfopopmenudel=layoutmenubottom.findViewById(R.id.lly_bookinfopopmenudel);
    	llybookinfopopmenudel.setOnClickListener(listener);  	
    	popmenu = new PopupWindow(layoutmenubottom, 
    			LayoutParams.FILL_PARENT, //浮动下拉框长度为手机屏幕的长度
    			LayoutParams.WRAP_CONTENT);//浮动下拉框高度为包裹内容的大小
    	//点击其他地方消失
    	popmenu.setBackgroundDrawable(new BitmapDrawable());
    	// A background drawable together with focusable and outside-touchable lets a touch outside
    	// the popup dismiss it.
    	popmenu.setFocusable(true);
    	popmenu.setOutsideTouchable(true);
    	// Every dismissal, whether by a row action or an outside touch, restores the window with
    	// 1f.
    	popmenu.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss() 
			{
				selvirex.darkenBackground(1f,getWindow());
				
			}
    	});
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		// Back returns gopage -1, meaning no page to open, together with bsave; super.onKeyDown
		// still runs after finish.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = getIntent();
			intent.putExtra("gopage",-1);
			intent.putExtra("bsave", m_bsave);
			
			setResult(1, intent);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Gives the same result as the back key, driven through the static instance so other classes
	 * can close this screen; it does nothing before any onCreate has run.
	 */
	public static void closepage()
	{
		if(m_Activity != null)
		{
			Intent intent = m_Activity.getIntent();
			intent.putExtra("gopage",-1);
			intent.putExtra("bsave", m_Activity.m_bsave);
			
			m_Activity.setResult(1, intent);
			m_Activity.finish();
		}
			
	}
}
