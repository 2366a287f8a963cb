/*
 * Shows a grid of files and groups in one of three modes set by the pageId extra: 0 the top shelf,
 * 1 one group's contents, 2 a picker that moves checked files into a group. Each instance filters
 * the static itemlist into itemlistpage, the adapter's list, holding the same maps, so a child
 * page's edits are visible when the parent handles its result code. Groups have itemparentid -1;
 * itemcheck is "-1" outside selection mode, else "0" or "1". Opening a file launches a reader
 * chosen by itemType and saves its id as reading history; each pause rewrites the database table
 * from itemlist.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriria.Func;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.LibHttpOperate;
import com.selvirex.func.SelviRex;
import com.selvirex.util.MessageUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.readium.sdk.android.launcher.ContainerList;
import org.videolan.vlc.gui.MediaPlayActivity;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.importfile.ImportFile;
import dravonix.com.ycanreaderfilemanage.global.KeyUtil;
import dravonix.com.ycanreaderfilemanage.globalinterface.ICallBack;

public class FileShelfMain extends Activity
{
	/**
	 * Top selection bar. isContextMenushow counts the page as in selection mode only while both
	 * this bar and the bottom bar are showing. Mode 2 shows only the top bar, so it never counts
	 * as selection mode.
	 */
	private PopupWindow PopBookShelfTopTitleBar;
	private TextView tvtitlebarleft,tvcheckitemmid,tvcheckitemright;
	private LinearLayout llybookmerge,llybookdel;
	private TextView tvdel,tvmerge;
	/**
	 * A separate inflation of the activity layout, made in getDeviceInfo. It is only passed as the
	 * parent view to showAtLocation, so it must be set before any popup is shown.
	 */
	private View mainview = null;
	private int screenW, screenH;
	private PopupWindow PopBookShelfBottomTitleBar;
	/**
	 * Offset that places the top bar under the status bar. It stays 0 when the system dimension is
	 * not found.
	 */
	private int statusBarHeight;
	/**
	 * Mode of this instance, from the pageId extra: 0 top shelf, 1 one group's contents, 2 the
	 * move-to-group picker. Most methods branch on it.
	 */
	private int pageId = 0;
	private CheckBox checkboxdelsrc;
	private TextView tvfileshelfmore;
	private LinearLayout llybookdelcancel,llybookdelok;
	private EditText editaddnewgroupname = null;
	private LinearLayout llyaddnewgroupcancel = null;
	private LinearLayout llyaddnewgroupok = null;
	private PopupWindow Popaddnewgroup = null;
	private PopupWindow Popfileshelfmore;
	private PopupWindow Popfileshelfmoreitem;
	private PopupWindow popbookshelfstyle;
	private LinearLayout llyfileshelfimport,llybookshelfwifi,llybookshelfstyle;
	private LinearLayout llybookshelfstyleone,llybookshelfstyletwo;
	private TextView tvbookshelfstyleonetip,tvbookshelfstyletwotip;
	private RelativeLayout rlyhistoryempty,rlyhistoryinfo;
	private ImageView ivhistorycover;
	private ImageView ivhistorydetails;
	private RelativeLayout rlyhistorybottom;
	private RelativeLayout rlymaintoolbar;
	private ImageView ivmaintoolbarsearch;
	private Editor editor =  null;
	private SharedPreferences share = null;
	private PopupWindow Popbookdel;
	private PopupWindow Popbookdelhistory;
	/**
	 * Preference key holding the id of the last opened item as a string. "-1" marks the history as
	 * cleared, and a missing key is handled the same way as "-1".
	 */
	private String historyreadtip ="historyread";
	/**
	 * Preference key for the shelf style. -1 is style one, where the history area is hidden. 1 is
	 * style two, where the area is shown and opened items are not moved to the front.
	 */
	private String historyreadstyle ="historyreadstyle";
	int nhistoryreadstyle = -1;
	/**
	 * From the itemcheck extra: 0 means the page opens in selection mode, -1 that it does not.
	 * onkeycodeback sends it back to the caller.
	 */
	private int itemCheckState = -1;
	private String groupName;
	/**
	 * Id of the group shown in mode 1. The extra defaults to 0, which on the top shelf matches
	 * top-level files whose itemparentid is 0.
	 */
	private int parentid;
	private RelativeLayout rlybookshelfimpty;
	/**
	 * Items shown on this page, in display order. It holds the same map objects as itemlist, so a
	 * change inside a map shows in both lists, but every add or remove must be done on each list.
	 */
	private List<HashMap<String, Object> > itemlistpage = null; 
	private FileShelfAdapter fileShelfAdapter;
	private String coverpath;
	/**
	 * Filled by getcheckitemList with the checked non-group items from every page. The companion
	 * list holds the distinct parent ids they came from, which are later handed to delInvalidItem.
	 */
	private List<HashMap<String, Object> > checkitemlist;
	private List<Integer> checkitemlistparentid;
	private BookShelfDao bookshelfdao;
	private EditText editgroupname = null;
	private SelviRex selvirex;
	private Func funcrc;
	private String strUsePath;
	private ProgressDialog mDialog;
	private HashMap<String, Object> itembookshelf;
	/**
	 * Shared by every instance and loaded from the database only while null, so a group page or
	 * picker works on the same maps as the shelf that opened it. Its order is the order that
	 * onpause saves.
	 */
	public static List<HashMap<String, Object> > itemlist = null;
	/**
	 * Runs on the keyboard action of the group name field in mode 1. It writes the name into the
	 * group item whose id equals parentid, hides the keyboard and drops focus. It returns true
	 * only for that field, so other editors keep the default action handling.
	 */
	private TextView.OnEditorActionListener EditorActionlistener =  new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
			boolean backvalue=false;
			if(v.getId()==R.id.edit_groupname)
			{
				editgroupname.setFocusable(true);
				editgroupname.setFocusableInTouchMode(true);
				editgroupname.requestFocus();
				editgroupname.requestFocusFromTouch();
				// store the edited group name on the group item
				for(int i=0;i<itemlist.size();i++)
				{
					HashMap<String, Object> item = itemlist.get(i);
					String strparentid = item.get("id").toString();
					if(strparentid.equalsIgnoreCase(String.valueOf(parentid)))
					{
						item.put("itemname", editgroupname.getText().toString());
						itemlist.set(i, item);
						break;
					}
				}
				hideSoftInput(editgroupname);
				editgroupname.setFocusable(false);
				backvalue=true;
			}
			return backvalue;
		}  
	};
	/**
	 * Requests the permission with request code 1 when it is not yet granted. Both branches of the
	 * rationale check make the same request, so no explanation is shown first.
	 */
	private void initPermission(String strPermission)
	{
		int permission = ContextCompat.checkSelfPermission(getApplicationContext(), strPermission);
		if(permission != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(FileShelfMain.this, strPermission))
			{
				ActivityCompat.requestPermissions(FileShelfMain.this, new String[]{strPermission}, 1);
			}
			else
			{
				ActivityCompat.requestPermissions(FileShelfMain.this, new String[]{strPermission}, 1);
			}
		}
	}
	/**
	 * A denial under request code 1 shows rejectrequest. Any other request code, or empty result
	 * arrays as delivered when the request is interrupted, shows requestfailure.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1 && grantResults.length > 0)
		{
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.rejectrequest), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.requestfailure), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filereadermain);
		initPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		// All four extras fall back to 0 when absent, so a plain launch opens the top shelf with
		// parentid 0 and itemCheckState 0.
		pageId = getIntent().getIntExtra("pageId", 0);
		parentid = getIntent().getIntExtra("itemparentid", 0);
		groupName = getIntent().getStringExtra("itemname");
		itemCheckState = getIntent().getIntExtra("itemcheck", 0);
		share = getSharedPreferences("dravonix", MODE_PRIVATE); 
		editor = share.edit();
		// Without the key, nhistoryreadstyle stays -1 and the history area starts hidden.
		if(share.contains(historyreadstyle))
		{
			nhistoryreadstyle = share.getInt(historyreadstyle, -1);
		}
		inithandle();
	}
	/**
	 * Order matters. initdata needs the DAO and selvirex, and openFileWithOther needs itemlist
	 * filled. getDeviceInfo must run before initPopmoreItemLayout, which sizes its popup from
	 * screenW.
	 */
	private void inithandle()
	{
		if(bookshelfdao == null)
		{
			bookshelfdao = new BookShelfDao(getApplicationContext());
		}
		if(selvirex==null)
		{
			selvirex = new SelviRex(getApplicationContext());
		}
		if(itemlistpage == null)
		{
			itemlistpage = new ArrayList<HashMap<String,Object>>();
		}
		// Path prefix for cover images. The shelf entry's cover is coverpath plus "0.png", and the
		// same prefix is sent to readers as portraitpath.
		coverpath = selvirex.getfilecoverpath();
	    initdata();
	    openFileWithOther();
		getDeviceInfo();
		initMainToolBar();
		initPopTopTitleBarLayout();
		initPopBottomTitleBarLayout();
		initEditGroupName();
		initPopDelFileLayout();
		initPopDelHistoryFileLayout();
		initGridView();
		initPopmoreLayout();
		initPopmoreItemLayout();
		initBookShelfStyle();
		initBookShelfLayout();
	}
	/**
	 * Fills itemlistpage from itemlist for the current mode; in mode 2 it also adds the shelf
	 * entry and builds the new-group popup. Example with group 5 and files under parents 0 and 5:
	 * mode 0 shows group 5 and the parent-0 files. Mode 1 with parentid 5 shows the parent-5
	 * files. Mode 2 shows only the groups.
	 */
	private void initdata()
	{
		Map<String,Object> mapitemCoverPath = new HashMap<String, Object>();
		// Only the first instance reads the database; later ones reuse the in-memory list,
		// including edits not yet saved.
		if(itemlist == null)
		{
			itemlist = bookshelfdao.getDataList("", null);
		}
		int itemlistsize = itemlist.size();
		for(int i=0;i<itemlistsize;i++)
		{
			HashMap<String, Object>item = itemlist.get(i);
			// itemparentid is -1 for a group, 0 for a top-level file, and the group's id for a
			// file inside that group.
			int nparentid = Integer.valueOf(item.get("itemparentid").toString());
			if(pageId == 0)
			{
				if(nparentid <= 0)
				{
					itemlistpage.add(item);
				}
			}else if(pageId == 1)
			{
				if(nparentid == parentid)
				{
					// A group opened in selection mode turns each child's "-1" into "0" so it
					// shows an unchecked box. A child already marked "1" keeps it.
					if(itemCheckState == 0)
					{
						if(item.get("itemcheck").toString().equalsIgnoreCase("-1"))
						{
							item.put("itemcheck", "0");
						}
					}
					itemlistpage.add(item);
				}
			}else if(pageId == 2)
			{
				// Groups become the move targets. Every other item adds its cover, in list order,
				// until four are kept for the shelf entry's cover.
				if(nparentid == -1)
				{
					itemlistpage.add(item);
				}
				else
				{
					if(mapitemCoverPath.size()<4)
					{
						mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), item.get("itemcover"));
					}
				}
				// Runs once, on the last index, after all covers are collected. With an empty
				// itemlist the loop never runs, so neither the shelf entry nor Popaddnewgroup is
				// created.
				if((i+1) == itemlistsize)
				{
					// The shelf entry has id 0 and parent -1, so tapping it in the picker gives
					// the checked items parent 0, the top shelf.
					itembookshelf = selvirex.newitemdata(0,this.getApplication().getResources().getString(R.string.bookshelf), this.getApplication().getResources().getString(R.string.bookshelf),coverpath+"0.png",
							"-1", -1, -1, 0, 0,0L, 0, "00.00");
					selvirex.CreateBmpFromOther(mapitemCoverPath, "0.png",R.mipmap.defaultcover);
					// This local shadows the parentid field. Checked items from several parents
					// get the shelf entry first. Items all from one group also get the shelf
					// entry, while that group is dropped from the targets. Items all top-level, or
					// no checked items (-1), get no shelf entry.
					int parentid = curcheckiteminGroup();
					if(parentid == Integer.MIN_VALUE)
					{
						itemlistpage.add(0, itembookshelf);
					}else if(parentid > 0)
					{
						for(int n=0;n<itemlistpage.size();n++)
						{
							HashMap<String, Object> itempage = itemlistpage.get(n);
							int itempageid = Integer.valueOf(itempage.get("id").toString());
							if(itempageid == parentid)
							{
								itemlistpage.remove(itempage);
								break;
							}
						}
						itemlistpage.add(0, itembookshelf);
					}
					// Popaddnewgroup exists only in mode 2 and only from this point on.
					initPopAddnewGroupLayout();
				}
			}
		}
		bbookshelfempty();		
	}
	private void initGridView()
	{
		DragGridView mDragGridView = findViewById(R.id.dragGridView);
		mDragGridView.setpageId(pageId);
		mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// position indexes itemlistpage, the adapter's list, so the page list and the grid
				// must stay in step.
				HashMap<String, Object> item = itemlistpage.get(position);
				int itemparentid = Integer.valueOf(item.get("itemparentid").toString());
				if(itemparentid == -1&&pageId == 0)
				{
					// open the group page
					Intent intent = new Intent();
					intent.setClass(FileShelfMain.this, FileShelfMain.class);
					// A new instance of this activity opens the group with request code 1. In
					// selection mode it gets itemcheck 0 so it opens with checkboxes; otherwise it
					// gets -1.
					intent.putExtra("itemparentid", Integer.valueOf(item.get("id").toString()));
					intent.putExtra("itemname", item.get("itemname").toString());
					intent.putExtra("editgroupname", 0);
					intent.putExtra("pageId", 1);
					if(isContextMenushow())
					{
						intent.putExtra("itemcheck", 0);
					}else
					{
						intent.putExtra("itemcheck", -1);
					}
					startActivityForResult(intent, 1);
				}
				else if(itemparentid == -1&&pageId == 2)
				{
					// move the checked items into the tapped group
					int toitemid = Integer.valueOf(item.get("id").toString());
					// getcheckitemList also records the former parents, which delInvalidItem needs
					// after the move. Every checked item gets the tapped group's id as parent. The
					// first four items under that id in list order, old and new, give its cover;
					// moving two files into a group that held three draws the cover from four of
					// those five.
					getcheckitemList();
					Map<String,Object> mapitemCoverPath = new HashMap<String, Object>();
					for(int i=0;i<itemlist.size();i++)
					{
						HashMap<String, Object> itemtmp = itemlist.get(i);
						if(checkitemlist.indexOf(itemtmp) != -1)
						{
							itemtmp.put("itemparentid", toitemid);
						}
						if(toitemid == Integer.valueOf(itemtmp.get("itemparentid").toString()))
						{
							if(mapitemCoverPath.size()<4)
							{
								mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
							}
						}
					}
					selvirex.CreateBmpFromOther(mapitemCoverPath, String.valueOf(toitemid)+".png", R.mipmap.defaultcover);
					// Former groups left empty are removed and the others get their covers
					// rebuilt. The picker then returns result 2 with itemcheck -1, which tells the
					// caller to leave selection mode and refilter.
					delInvalidItem(checkitemlistparentid);
					Intent intent = getIntent();
					intent.putExtra("itemcheck", -1);
					setResult(2,intent);
					Popaddnewgroup.dismiss();
					finish();
				}
				else
				{
					// In selection mode a tap flips "0" and "1"; other values stay unchanged. The
					// bar labels and the enabled state of the buttons are then recomputed.
					if(isContextMenushow())
					{
						String stritemcheck = item.get("itemcheck").toString();
						if(stritemcheck.equalsIgnoreCase("0"))
						{
							stritemcheck = "1";
						}
						else if(stritemcheck.equalsIgnoreCase("1"))
						{
							stritemcheck = "0";
						}
						item.put("itemcheck", stritemcheck);
						setTopMenuData();
						setBottomMenuData();
						fileShelfAdapter.notifyDataSetChanged();
					}else
					{
						// Outside selection mode, a tap on a file opens it.
						openFile(item);
					}
				}
			}
		});
		// The adapter reads itemlistpage directly, so every change to that list is followed by
		// notifyDataSetChanged.
		fileShelfAdapter = new FileShelfAdapter(getApplication(),pageId,itemlistpage);
		mDragGridView.setAdapter(fileShelfAdapter);
		
		mDragGridView.setCallBack(new ICallBack(){

			@Override
			public void onItemChange(int from, int to) {
				HashMap<String, Object> tempfrom = itemlistpage.get(from);
				HashMap<String, Object> tempto = itemlistpage.get(to);
				if(from<to)
				{
					for(int i=from;i<to;i++)
					{
						Collections.swap(itemlistpage, i, i+1);
					}
				}else if(from>to)
				{
					for(int i=from;i>to;i--)
					{
						Collections.swap(itemlistpage, i, i-1);
					}
				}
				itemlistpage.set(to, tempfrom);
				// indexOf compares maps with equals, which compares by content, so it returns the
				// first map equal to the dragged one.
				int allfrom = itemlist.indexOf(tempfrom);
				int allto = itemlist.indexOf(tempto);
				if(allfrom<allto)
				{
					for(int i=allfrom;i<allto;i++)
					{
						Collections.swap(itemlist, i, i+1);
					}
				}else if(allfrom>allto)
				{
					for(int i=allfrom;i>allto;i--)
					{
						Collections.swap(itemlist, i, i-1);
					}
				}
				itemlist.set(allto, tempfrom);
				fileShelfAdapter.notifyDataSetChanged();
			}

			@Override
			public void onItemMerge(int from, int to) {
				HashMap<String,Object> itemfrom = itemlistpage.get(from);
				String parentidfrom = itemfrom.get("itemparentid").toString();
				HashMap<String,Object> itemto = itemlistpage.get(to);
				if(!parentidfrom.equalsIgnoreCase("-1"))
				{
					if(!(itemto.get("itemparentid").toString().equalsIgnoreCase("-1")))
					{
						// The target's positions are read before it is removed (on the page, once
						// the dragged item is out) so the new group takes its old place in both lists.
						int poslistitem = itemlist.indexOf(itemto);
						itemlistpage.remove(itemfrom);
						int poslistitempage = itemlistpage.indexOf(itemto);
						itemlistpage.remove(itemto);
						// The new group's id is one above the largest id in itemlist. With ids 1
						// to 7 it is 8, and its cover file is "8.png".
						int maxitemId = getmaxid();
						Map<String,Object> mapitemCoverPath = new HashMap<String, Object>();
						for(int i=0;i< itemlist.size();i++)
						{
							HashMap<String, Object> itemtmp = itemlist.get(i);
							// Both dropped items get the new id as parent and give one cover each.
							// The scan stops once both have been found.
							if(itemtmp.equals(itemfrom) || itemtmp.equals(itemto))
							{
								itemtmp.put("itemparentid", maxitemId+1);
								mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
							}
							//get 2 cover,new group create
							if(mapitemCoverPath.size() == 2)
							{
								break;
							}
						}
						String filemcover = selvirex.CreateBmpFromOther(mapitemCoverPath, String.valueOf(maxitemId+1)+".png",R.mipmap.defaultcover);
						// The new group's check state follows the page: "0" in selection mode,
						// "-1" otherwise.
						String stritemcheckstate = "-1";
						if(isContextMenushow())
						{
							stritemcheckstate = "0";
						}
						HashMap<String, Object> itemHashMap = selvirex.newitemdata(maxitemId+1,FileShelfMain.this.getApplication().getResources().getString(R.string.group), FileShelfMain.this.getApplication().getResources().getString(R.string.file)+Integer.toString(maxitemId+1),filemcover,
								stritemcheckstate, -1, -1, 0, 0,0L, 0, "00.00");
						itemlist.add(poslistitem, itemHashMap);
						itemlistpage.add(poslistitempage, itemHashMap);
						fileShelfAdapter.notifyDataSetChanged();
					}
					else
					{
						// The dragged file leaves the page and takes the group's id as parent. The
						// group's first four children in list order then rebuild its cover.
						itemlistpage.remove(itemfrom);
						int itemtoid = Integer.valueOf(itemto.get("id").toString());
						Map<String,Object> mapitemCoverPath = new HashMap<String, Object>();
						for(int i=0;i<itemlist.size();i++)
						{
							HashMap<String, Object> itemtmp = itemlist.get(i);
							if(itemtmp.equals(itemfrom))
							{
								itemtmp.put("itemparentid", itemtoid);
							}
							int itemparentid = Integer.valueOf(itemtmp.get("itemparentid").toString());
							if(mapitemCoverPath.size()<4&&itemparentid == itemtoid)
							{mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));}
						}
						selvirex.CreateBmpFromOther(mapitemCoverPath, String.valueOf(itemtoid)+".png",R.mipmap.defaultcover);
						fileShelfAdapter.notifyDataSetChanged();
					}
				}
			}
			/**
			 *  Shows the context menu after a long click and puts every item of the page into selection mode.
			 */
			@Override
			public void onItemLongClickUp() {
				showContextMenu();
				for (int i = 0; i < itemlistpage.size(); i++) {
					itemlistpage.get(i).put("itemcheck", "0");
				}
				fileShelfAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * Opens an item in the reader for its itemType and records it as reading history. If the file
	 * no longer exists, the item is dropped from both lists instead, and the database follows on
	 * the next pause.
	 */
	private void openFile(HashMap<String, Object> item)
	{
		LibHttpOperate libHttpOperate = new LibHttpOperate(getApplication());
		String strUserName = getApplication().getResources().getString(R.string.user);
		String filetype = item.get("itemType").toString();
		String filename = item.get("itemname").toString();
		String fileauthor = getApplication().getResources().getString(R.string.unknown);
		String filepagenum = item.get("itemcurpage").toString();
		String fileid = item.get("id").toString();
		String filepath = item.get("itempath").toString();
		File fpath = new File(filepath);
		if(!fpath.exists())
		{
			Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.delinvalidfile), Toast.LENGTH_LONG).show();
			// Only a history entry that names this item's id is cleared. The history area then
			// switches to its empty state.
			if(share.contains(historyreadtip))
			{
				String strhistory = share.getString(historyreadtip, "");
				if(!strhistory.equalsIgnoreCase("-1"))
				{
					String stritemid = item.get("id").toString();
					if(stritemid.equalsIgnoreCase(strhistory))
					{
						editor.putString(historyreadtip,"-1");
						editor.commit();
						updatahistorylayout(0);
					}
				}
			}
			itemlistpage.remove(item);
			itemlist.remove(item);
			fileShelfAdapter.notifyDataSetChanged();
		}
		else
		{
			String filekey = "";
			String filecover = item.get("itemcover").toString();
			Intent intent = new Intent();
			// choose the reader by file type
			if(filetype.equalsIgnoreCase("0"))
			{
				// Types "0" and "1" also pass the reader a LibHttpOperate through a static setter
				// before the start, and "3" and "4" open the same player. Any other type shows
				// filetypeerror and returns before any history is written.
				PDFViewShowActivity.SetLibHttpOperate(libHttpOperate);
				intent.setClass(FileShelfMain.this, PDFViewShowActivity.class);
			}
			else if(filetype.equalsIgnoreCase("1"))
			{
				BookReadViewShow.SetLibHttpOperate(libHttpOperate);
				intent.setClass(FileShelfMain.this, BookReadViewShow.class);
			}
			else if(filetype.equalsIgnoreCase("2"))
			{
				intent.setClass(FileShelfMain.this, ContainerList.class);
			}
			else if(filetype.equalsIgnoreCase("3"))
			{
				intent.setClass(FileShelfMain.this, MediaPlayActivity.class);
			}
			else if(filetype.equalsIgnoreCase("4"))
			{
				intent.setClass(FileShelfMain.this, MediaPlayActivity.class);
			}
			else
			{
				Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.filetypeerror), Toast.LENGTH_LONG).show();
				return;
			}
			intent.putExtra("filetype", filetype);
			intent.putExtra("bookId", fileid);
			intent.putExtra("bookName", filename);
			intent.putExtra("author", fileauthor);
			intent.putExtra("pageNum", filepagenum);
			intent.putExtra("path", filepath);
			intent.putExtra("key", filekey);
			intent.putExtra("username", strUserName);
			intent.putExtra("coverpath", filecover);
			intent.putExtra("portraitpath",coverpath);
			intent.putExtra("lockpage", "0");
			intent.putExtra("appkey", KeyUtil.strAppkey);
			intent.putExtra("appsecret", KeyUtil.strAppSecret);
			intent.putExtra("topbarstate", false);
			// The result from request code 4 arrives in onactivityresult, which dispatches on the
			// result code. startActivityForResult returns at once, so the history and reordering
			// below happen before the reader appears.
			startActivityForResult(intent, 4);
			editor.putString(historyreadtip,String.valueOf(fileid));
			editor.commit();
			// move the opened item to the front
			if(nhistoryreadstyle != 1)
			{
				// Style two (nhistoryreadstyle 1) keeps the current order. Otherwise the item
				// moves to the front of the page and of itemlist.
				itemlistpage.remove(item);
				itemlistpage.add(0, item);
				itemlist.remove(item);
				itemlist.add(0, item);
			}
		}
	}
	/**
	 * Handles the otherpath extra. A file whose path already has a row is opened from that row;
	 * otherwise a .pdf or .txt file is added to the top shelf and opened. A name without a dot is
	 * ignored, and any other extension shows filetypeerror.
	 */
	private void openFileWithOther()
	{
        String otherpath = getIntent().getStringExtra("otherpath");
        if(otherpath!=null&&otherpath.length()>0)
        {
			File fileother = new File(otherpath);
			if(fileother.exists())
			{
				String sql = "select * from t_book_bookshelf where itempath = ?";
				// The path is passed as a query argument. A null or empty result means the file is
				// not on the shelf yet.
				Object object = bookshelfdao.getDataone(sql,otherpath);
				if(object!=null&&((Map<String,Object>)object).size()>0)
				{
					HashMap<String, Object> item = (HashMap<String, Object>)object;
					openFile(item);
				}
				else
				{
					// the file is not on the shelf yet
					String fileName = fileother.getName();
					int nindex = fileName.lastIndexOf(".");
					if(nindex != -1)
					{
						String prefix=fileName.substring(nindex+1);
						/*0 PDF, 1 TXT, 2 EPUB, 3 AUDIO, 4 VIDEO*/
						String filetype = "";
						if(prefix.equalsIgnoreCase("pdf"))
						{
							filetype = "0";
						}
						else if(prefix.equalsIgnoreCase("txt"))
						{
							filetype = "1";
						}
						else
						{
							Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.filetypeerror), Toast.LENGTH_LONG).show();
							return;
						}
						String coverpathtmp = "";
						// The id comes from itemlist, which initdata has already loaded, so it is
						// one above any id in memory.
						int maxid = getmaxid()+1;
						if(filetype.equalsIgnoreCase("0"))
						{
							// Sets strUsePath, which getpdfcover receives.
							initopenpdfrc();
							Map<String,Bitmap> mapcover = PDFViewShowActivity.getpdfcover(otherpath,strUsePath,getApplicationContext(),KeyUtil.strAppkey,KeyUtil.strAppSecret);
							String strcovertype = "";
							Bitmap bmpcover = null;
							// The loop keeps the last entry of the map, so with a single entry
							// that entry's key and bitmap are used.
							for(Map.Entry<String, Bitmap> m:mapcover.entrySet())
							{
								strcovertype = m.getKey();
								bmpcover = m.getValue();
							}
							// A cover taken from the PDF is saved under the new id. Without one, a
							// cover is drawn from the file name and the returned key.
							if(bmpcover!= null)
							{
								coverpathtmp = selvirex.getfilecoverpath()+String.valueOf(maxid)+".png";
								selvirex.saveBitmapToFile(coverpathtmp, bmpcover, R.mipmap.defaultcover);
							}
							else
							{
								coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid),strcovertype,R.mipmap.filedrm,R.mipmap.filecommand,R.mipmap.defaultcover);
							}
						}
						else if(filetype.equalsIgnoreCase("1"))
						{
							coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid),"",R.mipmap.filedrm,R.mipmap.filecommand,R.mipmap.defaultcover);
						}else if(filetype.equalsIgnoreCase("2"))
						{
							coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid),"",R.mipmap.filedrm,R.mipmap.filecommand,R.mipmap.defaultcover);
						}
						else if(filetype.equalsIgnoreCase("3"))
						{
							coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid),"",R.mipmap.filedrm,R.mipmap.filecommand,R.mipmap.defaultcover);
						}
						else if(filetype.equalsIgnoreCase("4"))
						{
							coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid),"",R.mipmap.filedrm,R.mipmap.filecommand,R.mipmap.defaultcover);
						}
						// the shelf name is the file name without extension
						String strfilename = fileName.substring(0, nindex);
						// Parent 0 puts the file on the top shelf. It is stored in the database
						// right away, then appended to both lists before being opened.
						HashMap<String, Object> newitem = selvirex.newitemdata(maxid,strfilename, otherpath, coverpathtmp,
								"-1", 0, Integer.valueOf(filetype), 0, 0, fileother.length(), 0, "00.00");
						bookshelfdao.addData(newitem);
						itemlist.add(newitem);
						itemlistpage.add(newitem);
						openFile(newitem);
					}
				}
			}
        }
	}
	private void initMainToolBar()
	{
		// The toolbar with the search button is shown only on the top shelf.
		rlymaintoolbar = findViewById(R.id.rly_maintoolbar);
		if(pageId==0)
		{
			rlymaintoolbar.setVisibility(View.VISIBLE);
		}else if(pageId==1)
		{
			rlymaintoolbar.setVisibility(View.GONE);
		}else if(pageId==2)
		{
			rlymaintoolbar.setVisibility(View.GONE);
		}
		ivmaintoolbarsearch = findViewById(R.id.iv_maintoolbarsearch);
		ivmaintoolbarsearch.setOnClickListener(listener);
	}
	private void initPopTopTitleBarLayout()
	{
		// Builds the top selection bar. Left cancels, the middle shows the count, and the right is
		// check-all or check-none, or +group in mode 2. setTopMenuData sets the labels.
		View popview = this.getLayoutInflater().inflate(R.layout.bookshelftoptitlebar, null,false);
		tvtitlebarleft = popview.findViewById(R.id.tv_titlebarleft);
		tvtitlebarleft.setOnClickListener(listener);
		tvcheckitemmid = popview.findViewById(R.id.tv_checkitemmid);
		tvcheckitemright = popview.findViewById(R.id.tv_checkitemright);
		tvcheckitemright.setOnClickListener(listener);
		PopBookShelfTopTitleBar = new PopupWindow(popview, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	private void initPopBottomTitleBarLayout()
	{
		// Builds the bottom bar with merge and delete, which setBottomMenuData enables only while
		// something is checked.
		View popview = this.getLayoutInflater().inflate(R.layout.bookshelfbottomtitlebar, null,false);
		llybookmerge = popview.findViewById(R.id.lly_bookmerge);
		llybookmerge.setOnClickListener(listener);
		tvmerge = popview.findViewById(R.id.tv_merge);
		llybookdel = popview.findViewById(R.id.lly_bookdel);
		llybookdel.setOnClickListener(listener);
		tvdel = popview.findViewById(R.id.tv_del);
		PopBookShelfBottomTitleBar = new PopupWindow(popview, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	private void initPopAddnewGroupLayout()
	{
		// The name popup is focusable so its EditText gets the keyboard, and it resizes for the
		// keyboard. Dismissing it undoes the background dimming.
		View popview = this.getLayoutInflater().inflate(R.layout.addnewgroup, null, false);
		editaddnewgroupname = popview.findViewById(R.id.edit_addnewgroupname);
		llyaddnewgroupcancel = popview.findViewById(R.id.lly_addnewgroupcancel);
		llyaddnewgroupcancel.setOnClickListener(listener);
		llyaddnewgroupok = popview.findViewById(R.id.lly_addnewgroupok);
		llyaddnewgroupok.setOnClickListener(listener);
		Popaddnewgroup = new PopupWindow(popview, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		Popaddnewgroup.setBackgroundDrawable(new BitmapDrawable());
		Popaddnewgroup.setOutsideTouchable(true);
		Popaddnewgroup.setFocusable(true);
		Popaddnewgroup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Popaddnewgroup.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
			}
		});
	}
	/**
	 * Wires the reading-history area: tapping the cover reopens the book, and a long press dims
	 * the screen and offers to clear the history. Only the top shelf fills the area; other modes
	 * hide it.
	 */
	private void initBookShelfLayout()
	{
		rlyhistoryempty = this.findViewById(R.id.rly_historyempty);
		rlyhistoryinfo =this.findViewById(R.id.rly_historyinfo);
		ivhistorycover = this.findViewById(R.id.iv_historycover);
		ivhistorycover.setOnClickListener(listener);
		ivhistorycover.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				selvirex.darkenBackground(0.5f,getWindow());
				Popbookdelhistory.showAtLocation(mainview,Gravity.BOTTOM, 0, 0);
				return true;
			}
		});
		ivhistorydetails = this.findViewById(R.id.iv_historydetails);
		rlyhistorybottom = this.findViewById(R.id.rly_historybottom);
		if(pageId == 0)
		{
			updatahistorydata();
		}
		else if(pageId == 1||pageId == 2)
		{
			updatahistorylayout(2);
		}
	}
	private void initBookShelfStyle()
	{
		// Closing the style chooser restores the brightness and brings back the floating more
		// button.
		View popview = this.getLayoutInflater().inflate(R.layout.bookshelfstylepop, null, false);
		llybookshelfstyleone = popview.findViewById(R.id.lly_bookshelfstyleone);
		llybookshelfstyleone.setOnClickListener(listener);
		llybookshelfstyletwo = popview.findViewById(R.id.lly_bookshelfstyletwo);
		llybookshelfstyletwo.setOnClickListener(listener);
		tvbookshelfstyleonetip = popview.findViewById(R.id.tv_bookshelfstyleonetip);
		tvbookshelfstyletwotip = popview.findViewById(R.id.tv_bookshelfstyletwotip);
		popbookshelfstyle = new PopupWindow(popview, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		popbookshelfstyle.setBackgroundDrawable(new BitmapDrawable());
		popbookshelfstyle.setOutsideTouchable(true);
		popbookshelfstyle.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				selvirex.darkenBackground(1.0f,FileShelfMain.this.getWindow());
				Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 40, 40);
			}
		});
	}
	/**
	 * Shows the last read item when the history key holds an id and the page is not empty, and the
	 * empty state otherwise. The item is read from the database, not from itemlist, so it shows
	 * the values last written there.
	 */
	private void updatahistorydata()
	{
		boolean bhistoryexist = false;
		if(share.contains(historyreadtip))
		{
			String strhistory = share.getString(historyreadtip, "");
			if(!strhistory.equalsIgnoreCase("-1")&&itemlistpage.size()>0)
			{
				updatahistorylayout(1);
				bhistoryexist = true;
				String selection = "id= ?";
				String[] selectionArgs = new String[1];
				selectionArgs[0] = strhistory;
				// This local list shadows the static itemlist.
				List<HashMap<String, Object> > itemlist = bookshelfdao.getDataList(selection, selectionArgs);
				// With no row the method returns at once. By then the info layout is already
				// shown, but the cover is not set and the adapter is not refreshed.
				if(itemlist.size()<=0)
				{
					return;
				}
				HashMap<String, Object> item = itemlist.get(0);
				Bitmap bmpcover = selvirex.getBmpFromPath(item.get("itemcover").toString());
				ivhistorycover.setImageBitmap(bmpcover);
				int pageNum = Integer.valueOf(item.get("itemcurpage").toString());
				int maxPage = Integer.valueOf(item.get("itemmaxpage").toString());
				int notecount = Integer.valueOf(item.get("itemnotecount").toString());
				String readertime = item.get("itemreadtime").toString();
				// Progress in percent with at most two decimals: page 30 of 120 gives 25, and page
				// 1 of 3 gives 33.33. The division is in float, so a maxPage of 0 yields Infinity
				// or NaN rather than an exception.
				float readrate = ((float)(pageNum))/maxPage;
				DecimalFormat percentFormat = new DecimalFormat();
				percentFormat.setMaximumFractionDigits(2);
				String strreadrate = percentFormat.format(100*readrate);
				Bitmap bmpinfo = selvirex.CreateTransparentBmp(
				this.getApplication().getResources().getString(R.string.hasread)+strreadrate+"%", 
				this.getApplication().getResources().getString(R.string.booknote)+":"
				+notecount+"("+this.getApplication().getResources().getString(R.string.count)+")",
				this.getApplication().getResources().getString(R.string.lastread)+readertime, R.mipmap.historyinfovalid,R.mipmap.defaultcover);
				ivhistorydetails.setImageBitmap(bmpinfo);
			}
		}
		if(!bhistoryexist){
			updatahistorylayout(0);
		}
		fileShelfAdapter.notifyDataSetChanged();
	}
	/* type: 0 no history, 1 history shown, 2 hide the history area */
	private void updatahistorylayout(long type)
	{
		// Style one, or type 2, hides the whole area and marks style one as selected with a blue
		// tip. Otherwise type 0 shows the empty placeholder and type 1 shows the info, each with
		// the bottom strip. Under style two the backgrounds are swapped and the second tip is
		// colored.
		if(nhistoryreadstyle==-1||type==2) 
		{
			rlyhistoryinfo.setVisibility(View.GONE);
			rlyhistorybottom.setVisibility(View.GONE);
			rlyhistoryempty.setVisibility(View.GONE);
			llybookshelfstyleone.setBackgroundResource(R.drawable.bookshelfstyleone);
			llybookshelfstyletwo.setBackgroundResource(R.drawable.bookshelfstyletwo);
			tvbookshelfstyletwotip.setBackgroundColor(0xFFC6C6C6);
			int tvbkcolor;
			// getColor with a theme exists from API 23; older versions use the one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				tvbkcolor = this.getResources().getColor(R.color.colorblue,this.getApplication().getTheme());
			}else {
				tvbkcolor = this.getResources().getColor(R.color.colorblue);
			}
			tvbookshelfstyleonetip.setBackgroundColor(tvbkcolor);
		}
		else
		{
			if(type==0)
			{
				rlyhistoryempty.setVisibility(View.VISIBLE);
				rlyhistoryinfo.setVisibility(View.GONE);
				rlyhistorybottom.setVisibility(View.VISIBLE);
				}
			else if(type==1)
			{
				rlyhistoryempty.setVisibility(View.GONE);
				rlyhistoryinfo.setVisibility(View.VISIBLE);
				rlyhistorybottom.setVisibility(View.VISIBLE);
			}
			if(nhistoryreadstyle==1)
			{
				llybookshelfstyleone.setBackgroundResource(R.drawable.bookshelfstyletwo);
				llybookshelfstyletwo.setBackgroundResource(R.drawable.bookshelfstyleone);
				tvbookshelfstyleonetip.setBackgroundColor(0xFFC6C6C6);
				int tvbkcolor;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					tvbkcolor = this.getResources().getColor(R.color.colorblue,this.getApplication().getTheme());
				}else {
					tvbkcolor = this.getResources().getColor(R.color.colorblue);
				}
				tvbookshelfstyletwotip.setBackgroundColor(tvbkcolor);
			}
		}
	}
	private void initEditGroupName()
	{
		// Mode 0 hides the name row and mode 2 shows it. Mode 1 makes the group name editable. An
		// editgroupname extra of 1 focuses the field with the cursor at the end, but the
		// group-page launch here passes 0.
		editgroupname = this.findViewById(R.id.edit_groupname);
		RelativeLayout rlyroupname = this.findViewById(R.id.rly_roupname);
		if(pageId == 0)
		{
			rlyroupname.setVisibility(View.GONE);
			editgroupname.setGravity(Gravity.CENTER_HORIZONTAL);
			rlyroupname.setPadding(0, 20, 0, 10);
			editgroupname.setText(FileShelfMain.this.getApplication().getResources().getString(R.string.bookshelf));
		}else if(pageId == 1)
		{
			editgroupname.setGravity(Gravity.CENTER_HORIZONTAL);
			int iseditgroupname =  getIntent().getIntExtra("editgroupname", 0);
			editgroupname.setEnabled(true);
			editgroupname.setText(groupName);
			if(iseditgroupname == 1)
			{
				editgroupname.setFocusable(true);
				editgroupname.setFocusableInTouchMode(true);
				editgroupname.requestFocus();
				editgroupname.requestFocusFromTouch();
				editgroupname.setSelection(editgroupname.getText().length()); 
			}
			editgroupname.setOnClickListener(listener);
			editgroupname.setOnEditorActionListener(EditorActionlistener);
		}
		else if(pageId == 2)
		{
			rlyroupname.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The empty-shelf picture and text appear only on an empty top shelf; group pages and the
	 * picker always hide them. It runs again after each change that can empty the shelf.
	 */
	private void bbookshelfempty()
	{
		if(rlybookshelfimpty == null)
		{
		rlybookshelfimpty = this.findViewById(R.id.rly_bookshelfimpty);
		}
		ImageView ivbookshelfempty = this.findViewById(R.id.iv_bookshelfempty);
		TextView tvbookshelfempty = this.findViewById(R.id.tv_bookshelfempty);
		if(pageId == 0)
		{
			if(itemlistpage.size()>0)
			{
				rlybookshelfimpty.setVisibility(View.GONE);
			}else
			{
				rlybookshelfimpty.setVisibility(View.VISIBLE);
				ivbookshelfempty.setBackgroundResource(R.mipmap.bookshelfempty);
				tvbookshelfempty.setText(FileShelfMain.this.getApplication().getResources().getString(R.string.nofiledata));
			}
		}else
		{
			rlybookshelfimpty.setVisibility(View.GONE);
		}
	}
	
	private void initPopDelFileLayout()
	{
		// The delete confirmation. Its checkbox decides whether the files on storage are deleted
		// as well.
		View popview = this.getLayoutInflater().inflate(R.layout.bookdelete, null, false);
		checkboxdelsrc = popview.findViewById(R.id.checkbox_delsrc);
		llybookdelcancel = popview.findViewById(R.id.lly_bookdelcancel);
		llybookdelcancel.setOnClickListener(listener);
		llybookdelok = popview.findViewById(R.id.lly_bookdelok);
		llybookdelok.setOnClickListener(listener);
		Popbookdel = new PopupWindow(popview, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		Popbookdel.setBackgroundDrawable(new BitmapDrawable());
		Popbookdel.setFocusable(true);
		Popbookdel.setOutsideTouchable(true);
		Popbookdel.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
			}
		});
	}
	private void initPopDelHistoryFileLayout()
	{
		// Confirmation for clearing the reading history, opened by a long press on the history
		// cover.
		View popview = this.getLayoutInflater().inflate(R.layout.historybookdelete, null, false);
		LinearLayout llybookdelhistorycancel = popview.findViewById(R.id.lly_bookdelhistorycancel);
		llybookdelhistorycancel.setOnClickListener(listener);
		LinearLayout llybookdelhistoryok = popview.findViewById(R.id.lly_bookdelhistoryok);
		llybookdelhistoryok.setOnClickListener(listener);
		Popbookdelhistory = new PopupWindow(popview, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		Popbookdelhistory.setBackgroundDrawable(new BitmapDrawable());
		Popbookdelhistory.setFocusable(true);
		Popbookdelhistory.setOutsideTouchable(true);
		Popbookdelhistory.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
			}
		});
	}
	private void initPopmoreLayout()
	{
		// The floating more button. It is shown at the bottom right, 40 pixels from the edges, and
		// hidden while other menus are up.
		View popview = this.getLayoutInflater().inflate(R.layout.fileshelfmore, null, false);
		tvfileshelfmore = popview.findViewById(R.id.tv_fileshelfmore);
		tvfileshelfmore.setOnClickListener(listener);
		Popfileshelfmore = new PopupWindow(popview, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		tvfileshelfmore.setOnClickListener(listener);
	}
	private void initPopmoreItemLayout()
	{
		View popview = this.getLayoutInflater().inflate(R.layout.fileshelfmoreitem, null, false);
		llyfileshelfimport = popview.findViewById(R.id.lly_fileshelfimport);
		llyfileshelfimport.setOnClickListener(listener);
		llybookshelfwifi = popview.findViewById(R.id.lly_bookshelfwifi);
		llybookshelfwifi.setOnClickListener(listener);
		llybookshelfstyle = popview.findViewById(R.id.lly_bookshelfstyle);
		llybookshelfstyle.setOnClickListener(listener);
		// The width is the screen width less 20 pixels, so screenW must already be set.
		// setOutsideTouchable lets the popup receive the ACTION_OUTSIDE touches that the
		// interceptor uses to close it and, on the top shelf, to bring back the more button.
		Popfileshelfmoreitem = new PopupWindow(popview, screenW-20, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		Popfileshelfmoreitem.setBackgroundDrawable(new BitmapDrawable());
		Popfileshelfmoreitem.setOutsideTouchable(true);
		// a touch outside closes the menu
		Popfileshelfmoreitem.setTouchInterceptor(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
	            	selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
	            	Popfileshelfmoreitem.dismiss();
	            	if(pageId==0)
	            	{
	            		Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 40, 40);
	            	}
	                return true;
	            } 
	            return false;
	        }
	    });
	}
	/*Remove Sorft input from edittext*/
	private void hideSoftInput(EditText edittext)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}	
	/* parent id shared by the checked items, Integer.MIN_VALUE if they come from several parents */
	private int curcheckiteminGroup()
	{
		int nparentid = -1;
		int parentcount = 0;
		HashMap<String, Object> mapitemcheck = new HashMap<String, Object>();
		getcheckitemList();
		int itemlistallchecksize = checkitemlist.size();
		if(itemlistallchecksize == 1)
		{
			nparentid = Integer.valueOf(checkitemlist.get(0).get("itemparentid").toString());
		}else
		{
			mapitemcheck = new HashMap<String, Object>();
			for(int i=0;i<itemlistallchecksize;i++)
			{
				int parentid = Integer.valueOf(checkitemlist.get(i).get("itemparentid").toString());
				// Counts changes of parent id: parents [3,3] return 3, while [3,5] or [3,3,5]
				// return Integer.MIN_VALUE. With no checked item the loop never runs and -1 comes
				// back. Only items with parent 0 or more are collected, so the first item always
				// counts as a change.
				if(nparentid != parentid)
				{
					parentcount++;
					if(parentcount>=2)
					{
						return Integer.MIN_VALUE;
					}
					nparentid = parentid;
				}
			}
		}
		return nparentid;
	}
	/**
	 * Scans all of itemlist, not just this page, for items checked "1" with a parent of 0 or more,
	 * so groups are skipped. Each parent id is recorded once.
	 */
	private void getcheckitemList()
	{
		checkitemlistparentid = new ArrayList<Integer>();
		checkitemlist = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<itemlist.size();i++)
		{
			HashMap<String, Object> mapitemcheck = itemlist.get(i);
			// itemcheck and itemparentid may be stored as strings or as Integers; both go through
			// toString before parsing.
			int itemcheck =  Integer.valueOf(mapitemcheck.get("itemcheck").toString());
			int itemparentid =  Integer.valueOf(mapitemcheck.get("itemparentid").toString());
			if(itemcheck == 1 && itemparentid>=0)
			{
				checkitemlist.add(mapitemcheck);
				if(checkitemlistparentid.indexOf(Integer.valueOf(itemparentid)) == -1)
				{
					checkitemlistparentid.add(Integer.valueOf(itemparentid));
				}
			}
		}
	}
	/**
	 * Returns the largest id in itemlist, or 0 when it is empty. New groups and files use this
	 * value plus one.
	 */
	private int getmaxid()
	{
		int maxitemId = 0;
		for(int i=0;i< itemlist.size();i++)
		{
			int itemid =  Integer.valueOf(itemlist.get(i).get("id").toString());
			if(maxitemId<itemid)
			{
				maxitemId = itemid;
			}
		}
		return maxitemId;
	}
	/* removes groups left without children and rebuilds the covers of the others */
	private void delInvalidItem(List<Integer> listparentid)
	{
		for(int m=0;m<listparentid.size();m++)
		{
			Map<String,Object> mapitemCoverPath = new HashMap<String, Object>();
			int chekparentid = listparentid.get(m);
			boolean bhaschilditem = false;
			HashMap<String, Object> itemparent = new HashMap<String, Object>();
			for(int n=0;n<itemlist.size();n++)
			{
				HashMap<String, Object>  item = itemlist.get(n);
				int itemparentid = Integer.valueOf(item.get("itemparentid").toString());
				int itemid = Integer.valueOf(item.get("id").toString());
				if(chekparentid == itemid)
				{
					itemparent = item;
				}
				if(chekparentid == itemparentid)
				{
					bhaschilditem = true;
					if(mapitemCoverPath.size()<4)
					{
						mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), item.get("itemcover"));
					}
					else
					{
						break;
					}
				}
			}
			if(bhaschilditem == false)
			{
				// An id with no matching item leaves itemparent empty, so nothing is removed or
				// drawn for it.
				if(itemparent.size()>0)
				{
					itemlist.remove(itemparent);
					itemlistpage.remove(itemparent);
				}
			}
			else
			{
				if(itemparent.size()>0)
				{
					String itemid = itemparent.get("id").toString();
					selvirex.CreateBmpFromOther(mapitemCoverPath, itemid+".png",R.mipmap.defaultcover);
				}
			}
		}
	}
	private OnClickListener listener = new OnClickListener() 
	{
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onClick(View v) 
		{
			int viewId = v.getId();
			// Cancel: modes 0 and 1 leave selection mode and set every item in itemlist to "-1".
			// Mode 2 returns result 2 on its launch intent, which carries no itemcheck, so the
			// caller reads 0 and keeps its selection.
			if(viewId == R.id.tv_titlebarleft)
			{
				if(pageId==0)
				{
					itemCheckState = -1;
    				hideContextMenu();
					for(int i=0;i<itemlist.size();i++)
					{
						HashMap<String, Object> itemcheck = itemlist.get(i);
						itemcheck.put("itemcheck", "-1");
					}
					fileShelfAdapter.notifyDataSetChanged();
				}else if(pageId==1)
				{
					itemCheckState = -1;
    				hideContextMenu();
					for(int i=0;i<itemlist.size();i++)
					{
						HashMap<String, Object> itemcheck = itemlist.get(i);
						itemcheck.put("itemcheck", "-1");
					}
					fileShelfAdapter.notifyDataSetChanged();
				}else if(pageId==2)
				{
					selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
					Intent intent = getIntent();
					setResult(2,intent);
					finish();
				}
			}
			else if(viewId == R.id.tv_checkitemright)
			{
				if(pageId ==0)
				{
					// The label decides the new state: check-all sets "1" and check-none sets "0".
					// On the top shelf only files with parent "0" change, so groups keep their
					// state; in a group only its children change.
					String strcheckState = "-1";
					String strrighttextcheck = getApplication().getResources().getString(R.string.checkall);
					String strrighttextnocheck = getApplication().getResources().getString(R.string.checknone);
					if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextnocheck))
					{
						strcheckState = "0";
					}else if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextcheck))
					{
						strcheckState = "1";
					}
					for(int i=0;i<itemlistpage.size();i++)
					{
						HashMap<String, Object> itemcheck = itemlistpage.get(i);
						if(itemcheck.get("itemparentid").toString().equalsIgnoreCase("0"))
						{
							itemcheck.put("itemcheck", strcheckState);
						}
					}
					fileShelfAdapter.notifyDataSetChanged();
					setTopMenuData();
					setBottomMenuData();
				}else if(pageId ==1)
				{
					String strcheckState = "-1";
					String strrighttextcheck = getApplication().getResources().getString(R.string.checkall);
					String strrighttextnocheck = getApplication().getResources().getString(R.string.checknone);
					if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextnocheck))
					{
						strcheckState = "0";
					}else if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextcheck))
					{
						strcheckState = "1";
					}
					for(int i=0;i<itemlistpage.size();i++)
					{
						HashMap<String, Object> itemcheck = itemlistpage.get(i);
						if(itemcheck.get("itemparentid").toString().equalsIgnoreCase(String.valueOf(parentid)))
						{
							itemcheck.put("itemcheck", strcheckState);
						}
					}
					fileShelfAdapter.notifyDataSetChanged();
					setTopMenuData();
					setBottomMenuData();
				}else if(pageId ==2)
				{
					selvirex.darkenBackground(0.5f,FileShelfMain.this.getWindow());
					// In the picker the right button reads +group and opens the name popup.
					Popaddnewgroup.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
				}
			}
			else if(viewId == R.id.edit_groupname)
			{
				editgroupname.setFocusable(true);
				editgroupname.setFocusableInTouchMode(true);
				editgroupname.requestFocus();
				editgroupname.requestFocusFromTouch();
			}
			else if(viewId == R.id.lly_bookmerge)
			{
				// Opens the picker over this page with request code 2. The picker works on the
				// same checked items through the shared itemlist.
				Intent intent = new Intent();
				intent.setClass(FileShelfMain.this, FileShelfMain.class);
				intent.putExtra("pageId", 2); 
				FileShelfMain.this.startActivityForResult(intent, 2);
			}
			else if(viewId == R.id.lly_bookdel)
			{
				selvirex.darkenBackground(0.5f,FileShelfMain.this.getWindow());
				checkboxdelsrc.setChecked(false);
				// The box starts unchecked each time, so files on storage are kept unless the user
				// asks otherwise.
				Popbookdel.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
			}
			else if(viewId == R.id.lly_bookdelcancel)
			{
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
				Popbookdel.dismiss();
			}
			else if(viewId == R.id.lly_bookdelok)
			{
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
				Popbookdel.dismiss();
				// Checked items are gathered from every page, so a delete on one page also removes
				// checked items on other pages. For each item the history is cleared if it names
				// that item, and the map leaves both lists. The database follows on pause.
				hideContextMenu();
				getcheckitemList();
				for(int i=0;i<checkitemlist.size();i++)
				{
					HashMap<String, Object> itemcheck = checkitemlist.get(i);
					// clear the reading history if it points to a deleted item
					if(share.contains(historyreadtip))
					{
						String strhistory = share.getString(historyreadtip, "");
						if(!strhistory.equalsIgnoreCase("-1"))
						{
							String stritemid = itemcheck.get("id").toString();
							if(stritemid.equalsIgnoreCase(strhistory))
							{
								editor.putString(historyreadtip,"-1");
								editor.commit();
								updatahistorylayout(0);
							}
						}
					}
					itemlist.remove(itemcheck);
					itemlistpage.remove(itemcheck);
					if(checkboxdelsrc.isChecked())
					{
						String strFilepath = itemcheck.get("itempath").toString();
						File file = new File(strFilepath);
						if(file.exists()) 
						{
							file.delete();
						}
					}
				}
				// Every remaining item leaves selection mode. Groups emptied by the delete are
				// then removed.
				for(int i=0;i<itemlist.size();i++)
				{
					HashMap<String, Object> item = itemlist.get(i);
					item.put("itemcheck", "-1");
				}
				delInvalidItem(checkitemlistparentid);
				// A group page that is now empty closes with result 1 and itemcheck -1, so its
				// caller refilters. Otherwise the labels and the grid refresh here.
				if(itemlistpage.size() == 0 && pageId!=0)
				{
					Intent intentdel = getIntent();
					intentdel.putExtra("itemcheck", -1);
					FileShelfMain.this.setResult(1,intentdel);
					finish();
				}else
				{
					itemCheckState = -1;
					setTopMenuData();
					setBottomMenuData();
					fileShelfAdapter.notifyDataSetChanged();
				}
				bbookshelfempty();
			}
			else if(viewId == R.id.lly_bookdelhistoryok)
			{
				// Only an existing key is overwritten; updatahistorydata then shows the empty
				// state.
				if(share.contains(historyreadtip))
				{
					editor.putString(historyreadtip,"-1");
					editor.commit();
				}
				updatahistorydata();
				Popbookdelhistory.dismiss();
			}
			else if(viewId == R.id.lly_bookdelhistorycancel)
			{
				Popbookdelhistory.dismiss();
			}
			else if(viewId == R.id.lly_addnewgroupcancel)
			{
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
				Popaddnewgroup.dismiss();
			}
			else if(viewId == R.id.lly_addnewgroupok)
			{
				// An empty name is refused with a toast, and the popup stays open.
				String strgroupname = editaddnewgroupname.getText().toString();
				if(strgroupname.equalsIgnoreCase(""))
				{
					Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.groupnamenull), Toast.LENGTH_LONG).show();
				}
				else
				{
					selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
					getcheckitemList();
					// The new group takes the next id: with a largest id of 12 it is 13, its cover
					// is "13.png", and every checked item gets parent 13. The group is appended to
					// itemlist and former groups left empty are removed. Result 2 with itemcheck
					// -1 then returns to the caller.
					int maxitemId = getmaxid();
					Map<String,Object> mapitemCoverPath = new HashMap<String, Object>();
					for(int i=0;i<itemlist.size();i++)
					{
						HashMap<String, Object> itemtmp = itemlist.get(i);
						if(checkitemlist.indexOf(itemtmp) != -1)
						{
							itemtmp.put("itemparentid", maxitemId+1);
						}
						if(maxitemId+1 == Integer.valueOf(itemtmp.get("itemparentid").toString()))
						{
							if(mapitemCoverPath.size()<4)
							{
								mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
							}
						}
					}
					String filemcover = selvirex.CreateBmpFromOther(mapitemCoverPath, String.valueOf(maxitemId+1)+".png",R.mipmap.defaultcover);
					HashMap<String, Object> itemHashMap = selvirex.newitemdata(maxitemId+1,strgroupname, FileShelfMain.this.getApplication().getResources().getString(R.string.file)+Integer.toString(maxitemId+1),filemcover,
							"-1", -1, -1, 0, 0,0L, 0, "00.00");
					itemlist.add(itemHashMap);
					delInvalidItem(checkitemlistparentid);
					Intent intent = getIntent();
					intent.putExtra("itemcheck", -1);
					setResult(2,intent);
					Popaddnewgroup.dismiss();
					finish();
				}
			}
			else if(viewId == R.id.tv_fileshelfmore)
			{
				// Replaces the floating button with the full menu and dims the screen.
				Popfileshelfmore.dismiss();
				Popfileshelfmoreitem.showAtLocation(mainview, Gravity.BOTTOM, 0, 10);
				selvirex.darkenBackground(0.5f,FileShelfMain.this.getWindow());
			}
			else if(viewId == R.id.lly_fileshelfimport)
			{
				// Opens the import screen with request code 3. onactivityresult acts on the result
				// code the import screen returns.
				Intent intentimport = new Intent();
				intentimport.setClass(FileShelfMain.this, ImportFile.class);
				intentimport.putExtra("appkey", KeyUtil.strAppkey);
				intentimport.putExtra("appsecret", KeyUtil.strAppSecret);
				intentimport.putExtra("getfiletype", "0");
				intentimport.putExtra("fileimporttype", "Activity");
				Popfileshelfmoreitem.dismiss();
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
				startActivityForResult(intentimport,3);
			}
			else if(viewId == R.id.lly_bookshelfwifi)
			{
				Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.notsupport),
						Toast.LENGTH_LONG).show();
			}
			else if(viewId == R.id.lly_bookshelfstyle)
			{
				// The style chooser takes the menu's place; its dismiss listener brings back the
				// more button.
				popbookshelfstyle.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
				Popfileshelfmoreitem.dismiss();
			}
			else if(viewId == R.id.lly_bookshelfstyleone)
			{
				// Style one hides the history area.
				nhistoryreadstyle = -1;
				editor.putInt(historyreadstyle, -1);
				editor.commit();
				updatahistorylayout(2);
			}
			else if(viewId == R.id.lly_bookshelfstyletwo)
			{
				// Style two shows the area: as info when the history key holds an id, and as the
				// empty state otherwise. The info itself is not reloaded here.
				nhistoryreadstyle = 1;
				editor.putInt(historyreadstyle, 1);
				editor.commit();
				if(share.contains(historyreadtip))
				{
					String strhistory = share.getString(historyreadtip, "");
					if(!strhistory.equalsIgnoreCase("-1"))
					{
						updatahistorylayout(1);
					}else
					{
						updatahistorylayout(0);
					}
				}else
				{
					updatahistorylayout(0);
				}
			}
			else if(viewId == R.id.iv_historycover)
			{
				// Reopens the last read item from its database row. Nothing happens while the page
				// is empty or the history is cleared.
				if(share.contains(historyreadtip))
				{
					String strhistory = share.getString(historyreadtip, "");
					if(!strhistory.equalsIgnoreCase("-1"))
					{
						if(itemlistpage.size()>0)
						{
							String selection = "id= ?";
							String[] selectionArgs = new String[1];
							selectionArgs[0] = strhistory;
							List<HashMap<String, Object> > itemlist = bookshelfdao.getDataList(selection, selectionArgs);
							if(itemlist.size()>0)
							{
								HashMap<String, Object> item = itemlist.get(0);
								openFile(item);
							}}
					}
				}
			}
			else if(viewId == R.id.iv_maintoolbarsearch)
			{
				// Opens the search screen with request code 5; result code 5 refreshes the history
				// area.
				Intent intentsearch = new Intent();
				intentsearch.setClass(FileShelfMain.this, FileSearch.class);
				intentsearch.putExtra("coverpath",coverpath);
				intentsearch.putExtra("appkey", KeyUtil.strAppkey);
				intentsearch.putExtra("appsecret", KeyUtil.strAppSecret);
				intentsearch.putExtra("fileimporttype", "Activity");
				startActivityForResult(intentsearch,5);
			}
		}
	};
	private boolean isContextMenushow()
	{
		// Both bars must be showing. Mode 2 shows only the top bar, so this is false there.
		return PopBookShelfTopTitleBar.isShowing()&&PopBookShelfBottomTitleBar.isShowing();
	}
	private void hideContextMenu()
	{
		// Leaves selection mode and shows the floating more button again, whatever the mode.
		PopBookShelfTopTitleBar.dismiss();
		PopBookShelfBottomTitleBar.dismiss();
		Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 40, 40);
	}
	private void showContextMenu()
	{
		// Labels are computed before the bars appear. The top bar sits below the status bar, and
		// the more button is hidden.
		setTopMenuData();
		setBottomMenuData();
		PopBookShelfTopTitleBar.showAtLocation(mainview, Gravity.TOP, 0, statusBarHeight);
		PopBookShelfBottomTitleBar.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
		if(Popfileshelfmore!=null){
			Popfileshelfmore.dismiss();
		}
	}
	private void setTopMenuData()
	{
		// Keeps three counts over all of itemlist: checked non-group items anywhere, items of this
		// page, and the checked ones among them. On the top shelf only files with parent "0" count
		// as page items, so groups never affect check-all.
		List<HashMap<String, Object> > itemlistallcheck = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object> > itemlistcurpage = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object> > itemlistcurpagecheck = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<itemlist.size();i++)
		{
			HashMap<String, Object> item = itemlist.get(i);
			String stritemcheck = item.get("itemcheck").toString();
			boolean bitemlistcurpagecheck = false;
			String strcheckitemparentid = item.get("itemparentid").toString();
			if(stritemcheck.equalsIgnoreCase("1")&&!strcheckitemparentid.equalsIgnoreCase("-1"))
			{
				itemlistallcheck.add(item);
				bitemlistcurpagecheck = true;
			}
			
			if(pageId == 0)
			{
				String stritemparentid = item.get("itemparentid").toString();
				if(stritemparentid.equalsIgnoreCase("0")){
					itemlistcurpage.add(item);
					if(bitemlistcurpagecheck)
					{
						itemlistcurpagecheck.add(item);
					}
				}
			}else if(pageId == 1){
				String stritemparentid = item.get("itemparentid").toString();
				if(stritemparentid.equalsIgnoreCase(String.valueOf(parentid))){
					itemlistcurpage.add(item);
					if(bitemlistcurpagecheck)
					{
						itemlistcurpagecheck.add(item);
					}
				}
			}
		}
		int itemlistallchecksize = itemlistallcheck.size();
		int itemlistcurpagesize = itemlistcurpage.size();
		int itemlistcurpagechecksize = itemlistcurpagecheck.size();
		
		String strmlefttext = "";
		String strmidtext = "";
		String strrighttext = "";

		if(pageId == 0){
			strmlefttext = FileShelfMain.this.getApplication().getResources().getString(R.string.cancel);
			if(itemlistallchecksize==0)
			{
				strmidtext = "请选择图书";
			}else if(itemlistallchecksize>0){
				strmidtext = "已选择"+String.valueOf(itemlistallchecksize)+"本图书";
			}
			// Check-none shows only when the page has items and all of them are checked. With 3
			// files and 3 checked it shows check-none; with 2 checked it shows check-all.
			if(itemlistcurpagesize==0||itemlistcurpagesize!=itemlistcurpagechecksize)
			{
				strrighttext = FileShelfMain.this.getApplication().getResources().getString(R.string.checkall);
			}else
			{
				strrighttext = FileShelfMain.this.getApplication().getResources().getString(R.string.checknone);
			}}else if(pageId == 1){
			strmlefttext = FileShelfMain.this.getApplication().getResources().getString(R.string.cancel);
			if(itemlistallchecksize==0)
			{
				strmidtext = FileShelfMain.this.getApplication().getResources().getString(R.string.checkfile);
			}else if(itemlistallchecksize>0){
				strmidtext = FileShelfMain.this.getApplication().getResources().getString(R.string.checked)+String.valueOf(itemlistallchecksize)+FileShelfMain.this.getApplication().getResources().getString(R.string.curfile);
			}
			if(itemlistcurpagesize==0||itemlistcurpagesize!=itemlistcurpagechecksize)
			{
				strrighttext = FileShelfMain.this.getApplication().getResources().getString(R.string.checkall);
			}else
			{
				strrighttext = FileShelfMain.this.getApplication().getResources().getString(R.string.checknone);
			}
		}else if(pageId == 2){
			strmlefttext = FileShelfMain.this.getApplication().getResources().getString(R.string.cancel);
			// The picker's middle text shows how many items will move.
			strmidtext = FileShelfMain.this.getApplication().getResources().getString(R.string.move)+"("+String.valueOf(itemlistallchecksize)+")"+FileShelfMain.this.getApplication().getResources().getString(R.string.filetoother);
			strrighttext = "+"+FileShelfMain.this.getApplication().getResources().getString(R.string.group);
		}
		tvtitlebarleft.setText(strmlefttext);
		tvcheckitemmid.setText(strmidtext);
		tvcheckitemright.setText(strrighttext);
		
	}
	private void setBottomMenuData()
	{
		// Counts every item checked "1", groups included. A group marked by its page on return
		// therefore also enables the buttons.
		List<HashMap<String, Object> > itemlistallcheck = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<itemlist.size();i++)
		{
			HashMap<String, Object> itemcheck = itemlist.get(i);
			if(itemcheck.get("itemcheck").toString().equalsIgnoreCase("1"))
			{
				itemlistallcheck.add(itemcheck);
			}
		}
		int itemlistallchecksize = itemlistallcheck.size();
		if(itemlistallchecksize>0)
		{
			llybookdel.setEnabled(true);
			tvdel.setTextColor(Color.WHITE);
			llybookmerge.setEnabled(true);
			tvmerge.setTextColor(Color.WHITE);
		}else if(itemlistallchecksize == 0)
		{
			llybookdel.setEnabled(false);
			// Disabled buttons get white text at alpha 0x99, about 60 percent.
			tvdel.setTextColor(0x99FFFFFF);
			llybookmerge.setEnabled(false);
			tvmerge.setTextColor(0x99FFFFFF);
		}
	}
	/**
	 * Messages carry a localised string under "result" and are told apart by comparing with the
	 * resource text. The progress dialog is dismissed on either text.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The Handler is created with the activity on the main thread, so this runs there and
			// may dismiss the dialog.
			String result = (String)msg.getData().get("result");
			if(result.equals(getApplication().getResources().getString(R.string.filercinitsucceed)))
			{
				mDialog.dismiss();
			}
			else if(result.equals(getApplication().getResources().getString(R.string.filercinitfailure)))
			{
				mDialog.dismiss();
				Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.filercinitfailure), Toast.LENGTH_SHORT).show();
			}
		}
	};
	private Runnable setInitPDFOpenData = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on a worker thread started by initopenpdfrc. An exception leaves the path
			// empty, which reports failure. Results go through the handler because the dialog must
			// be closed on the main thread.
			String strUseRcPath = "";
			try 
			{
				strUseRcPath = funcrc.CreateFilesRcDir(strUsePath);
			}
			catch (Exception e) {
				e.printStackTrace();
			} 
			if(strUseRcPath.equals(""))
			{
				MessageUtil.sendMsg(handler, "result", getApplication().getResources().getString(R.string.filercinitfailure));
			}
			else
			{
				MessageUtil.sendMsg(handler, "result", getApplication().getResources().getString(R.string.filercinitsucceed));
			}
		}
	};
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on each pause means the database matches itemlist whenever another screen, such
		// as a reader, comes to the front.
		onpause();
	}
	// write the shelf list back to the database
	public void onpause()
	{
		// Saves by deleting every row and re-inserting itemlist, so the table mirrors the
		// in-memory order and edits, an emptied list included. With a null list nothing is written.
		if(itemlist!=null)
		{
			bookshelfdao.deleteAllData();
			bookshelfdao.addAllData(itemlist); 
		}
	}
	private void getDeviceInfo()
	{
		// status_bar_height is looked up as a system dimension. A resourceId of 0 means it was not
		// found, and the height stays 0.
		mainview = getLayoutInflater().inflate(R.layout.activity_filereadermain, null);
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		} 
		DisplayMetrics dm = new DisplayMetrics();
		// Display size in pixels; screenW sets the more menu's width.
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		onwindowfocuschanged(hasFocus);
	}
	public void onwindowfocuschanged(boolean hasFocus)
	{
		// Popups need the activity window to be attached, which it is once focus arrives, so the
		// bars and the button are shown here. The top shelf shows the more button, and a group
		// page opened with itemcheck 0 enters selection mode. The picker shows its top bar with
		// labels.
		if(hasFocus)
		{
			if(pageId == 0 && !isContextMenushow())
			{
				Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 40, 40);
			}
			if(pageId == 1 && !isContextMenushow())
			{
				if(itemCheckState == 0)
				{
					showContextMenu();
				}
			}
			if(pageId == 2 && !PopBookShelfTopTitleBar.isShowing())
			{
				PopBookShelfTopTitleBar.showAtLocation(mainview, Gravity.TOP, 0, statusBarHeight);
				setTopMenuData();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		onactivityresult(requestCode, resultCode, data);
	}
	/**
	 * Dispatches on the result code alone, not the request code. The group page returns 1 and the
	 * picker returns 2.
	 */
	public void onactivityresult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == 1)
		{
			int itemCheckState = data.getExtras().getInt("itemcheck");
			// itemcheck -1 rebuilds the page from itemlist. On the top shelf it keeps items whose
			// parent equals parentid (0 by default) or is -1, so top-level files and groups;
			// elsewhere it keeps the group's children. itemcheck 0 keeps selection mode and only
			// refreshes the labels and the grid.
			if(itemCheckState == -1)
			{
				itemlistpage.clear();
				for(int i=0;i<itemlist.size();i++)
				{
					HashMap<String, Object> item = itemlist.get(i);
					String strparentid = item.get("itemparentid").toString();
					if(pageId == 0)
					{
						if(strparentid.equalsIgnoreCase(String.valueOf(parentid)) || strparentid.equalsIgnoreCase("-1"))
						{
							itemlistpage.add(item);
						}
					}else
					{
						if(strparentid.equalsIgnoreCase(String.valueOf(parentid)))
						{
							itemlistpage.add(item);
						}
					}
				}
				hideContextMenu();
				fileShelfAdapter.notifyDataSetChanged();
			}else if(itemCheckState == 0)
			{
				setTopMenuData();
				setBottomMenuData();
				fileShelfAdapter.notifyDataSetChanged();
			}
			
		}else if(resultCode == 2)
		{
			// getInt returns 0 for a missing key, so a result without itemcheck or back reads as
			// 0.
			int checkState = data.getExtras().getInt("itemcheck");
			int bback = data.getExtras().getInt("back");
			if(checkState == -1)
			{
				hideContextMenu();
				itemCheckState = -1;
				for(int i=0;i<itemlist.size();i++)
				{
					HashMap<String, Object> itemcheck = itemlist.get(i);
					// This stores an Integer, not the string "-1". Readers call toString first, so
					// comparisons with "-1" still match.
					itemcheck.put("itemcheck", -1);
				}
			}
			// The top shelf refilters to groups and top-level files. A group page closes with
			// result 1 when back is nonzero or when the move left it empty, so its caller
			// refilters too.
			if(pageId == 0)
			{
				itemlistpage.clear();
				for(int i=0;i<itemlist.size();i++)
				{
					HashMap<String, Object>  item = itemlist.get(i);
					int nparentid = Integer.valueOf(item.get("itemparentid").toString());
					if(nparentid <= 0)
					{
						itemlistpage.add(item);
					}
				}
				fileShelfAdapter.notifyDataSetChanged();
			}else if(pageId == 1){
				if(bback!=0)
				{
					hideContextMenu();
					Intent intent = getIntent();
					intent.putExtra("itemcheck", -1);
					setResult(1,intent);
					finish();
				}else
				{
					itemlistpage.clear();
					for(int i=0;i<itemlist.size();i++)
					{
						HashMap<String, Object> item = itemlist.get(i);
						String strparentid = item.get("itemparentid").toString();
						if(strparentid.equalsIgnoreCase(String.valueOf(parentid)))
						{
							itemlistpage.add(item);
						}
					}
					if(itemlistpage.size()==0)
					{
						Intent intent = getIntent();
						intent.putExtra("itemcheck", -1);
						setResult(1,intent);
						finish();
					}
					else
					{
						fileShelfAdapter.notifyDataSetChanged();
						}
				}
			}
		}
		else if(resultCode == 3)
		{
			// Rebuilds the top-shelf page from itemlist and updates the empty placeholder.
			itemlistpage.clear();
			for(int i=0;i<itemlist.size();i++)
			{
				HashMap<String, Object> item = itemlist.get(i);
				int nparentid = Integer.valueOf(item.get("itemparentid").toString());
				if(nparentid <= 0)
				{
					itemlistpage.add(item);
				}
			}
			fileShelfAdapter.notifyDataSetChanged();
			bbookshelfempty();
		}else if(resultCode == 4)
		{
			// Reader result: openresult 1 takes the progress from the extras, and -1 keeps the
			// values stored for bookid in itemlist. The values are written both to the database
			// row and to the in-memory map, so the next onpause keeps them.
			int bookid = 0;
			int pageNum = 0;
			int maxPage = 0;
			int notecount = 0;
			String readertime = "";
			String adddrmfile="";
			if(data!=null)
			{
				int openresult = data.getExtras().getInt("openresult");
				if(openresult == 1)
				{
					bookid = Integer.valueOf(data.getExtras().getString("bookid"));
					pageNum = data.getExtras().getInt("pageNum");
					maxPage = data.getExtras().getInt("maxPage");
					notecount = data.getExtras().getInt("notecount");
					readertime = data.getExtras().getString("readertime");
					adddrmfile = data.getExtras().getString("adddrmfile");
				}
				else if(openresult == -1)
				{
					bookid = Integer.valueOf(data.getExtras().getString("bookid"));
					for(int n=0;n<itemlist.size();n++)
					{
						HashMap<String, Object> item = itemlist.get(n);
						int itemid = Integer.valueOf(item.get("id").toString());
						if(bookid==itemid)
						{
							pageNum  =  Integer.valueOf(item.get("itemcurpage").toString());
							maxPage  =  Integer.valueOf(item.get("itemmaxpage").toString());
							notecount  =  Integer.valueOf(item.get("itemnotecount").toString());
							readertime  =  item.get("itemreadtime").toString();
							break;
						}
					}
				}
				ContentValues conitemDaoData = new ContentValues();
				conitemDaoData.put("itemmaxpage", maxPage);
				conitemDaoData.put("itemcurpage", pageNum);
				conitemDaoData.put("itemnotecount", notecount);
				conitemDaoData.put("itemreadtime", readertime);
				String selection = "id= ?";
				String[] selectionArgs = new String[1];
				selectionArgs[0] = String.valueOf(bookid);
				bookshelfdao.updateData(conitemDaoData, selection, selectionArgs);
				for(int i=0;i<itemlist.size();i++)
				{
					HashMap<String, Object> item = itemlist.get(i);
					int fileid = Integer.valueOf(item.get("id").toString());
					if(fileid == bookid)
					{
						item.put("itemmaxpage", maxPage);
						item.put("itemcurpage", pageNum);
						item.put("itemnotecount", notecount);
						item.put("itemreadtime", readertime);
						break;
					}
				}
				updatahistorydata();
				// A non-empty adddrmfile is added as a new PDF-type item on the top shelf with the
				// next id. It is stored in the database and opened at once. The -1 path leaves
				// adddrmfile empty.
				if (adddrmfile.length()>0){
				int maxid=getmaxid();
				maxid++;
				String filetype="0";
				File file=new File(adddrmfile);
				String fileName=file.getName();
				int nindex=fileName.lastIndexOf(".");
				String coverpathtmp= selvirex.CreatBmpWithfileinfo(fileName, filetype, String.valueOf(maxid),"1",R.mipmap.filedrm,R.mipmap.filecommand,R.mipmap.defaultcover);
				String strfilename =fileName.substring(0,nindex);
				HashMap<String, Object> newitem = selvirex.newitemdata(maxid,strfilename, adddrmfile, coverpathtmp,
						                                 "-1", 0, Integer.valueOf(filetype), 0, 0, file.length(), 0, "00.00");
				bookshelfdao.addData(newitem);
				itemlist.add(newitem);
				itemlistpage.add(newitem);
				fileShelfAdapter.notifyDataSetChanged();
				openFile(newitem);
				}
			}else
			{
				// Without result data, only the history area is refreshed.
				updatahistorydata();
			}
		}else if(resultCode == 5)
		{
			updatahistorydata();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back is handled by onkeycodeback alone, which closes a popup or the page itself.
	    switch(keyCode)
	    {
	    case KeyEvent.KEYCODE_BACK:
	        return onkeycodeback();
	    default:
	        break;
	    }
	    return super.onKeyDown(keyCode,event);
	}
	/***
	 * Closes the open popup or leaves the page when the back key is pressed.
	 * @return always false
	 */
	public boolean onkeycodeback()
	{
		// On the top shelf, back closes the first open item in this order: the delete popup, the
		// style chooser, the more menu, selection mode. Only when none is open does the page
		// finish with result 9.
		if(pageId==0)
		{
			if(Popbookdel.isShowing())
			{
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
				Popbookdel.dismiss();
				return false;
			}else if(popbookshelfstyle.isShowing())
			{
				popbookshelfstyle.dismiss();
				Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 40, 40);
				return false;
			}else if(Popfileshelfmoreitem.isShowing())
			{
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
				Popfileshelfmoreitem.dismiss();
				Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 40, 40);
				return false;
			}else if(isContextMenushow())
			{
				hideContextMenu();
				for(int i=0;i<itemlist.size();i++)
				{
					HashMap<String, Object> itemcheck = itemlist.get(i);
					itemcheck.put("itemcheck", "-1");
				}
				fileShelfAdapter.notifyDataSetChanged();
				return false;
			}else
			{
				Intent intent = getIntent();
				setResult(9,intent);
				finish();
				return false;
			}
		}
		else if(pageId==1)
		{
			// While the name field has focus, back commits the name to the group item instead of
			// leaving the page. An emptied field gets the old name back first. Both outcomes
			// return false.
			if(editgroupname.hasFocus())
			{
				if(editgroupname.getText().toString().equalsIgnoreCase(""))
				{
					editgroupname.setText(groupName);
				}
				editgroupname.setFocusable(false);
				boolean bfind = false;
				for(int i=0;i<itemlist.size();i++)
				{
					HashMap<String, Object> item = itemlist.get(i);
					String strparentid = item.get("id").toString();
					if(strparentid.equalsIgnoreCase(String.valueOf(parentid)))
					{
						item.put("itemname", editgroupname.getText().toString());
						itemlist.set(i, item);
						bfind = true;
						break;
					}
				}
				if(!bfind)
				{
					return false;
				}else
					return false;
			}else
			{
				// On a page not opened in selection mode, back first leaves selection mode if it
				// is showing. Otherwise, and always for a page opened in selection mode, the page
				// finishes with result 1.
				if(itemCheckState == -1)
				{
					if(isContextMenushow())
					{
						hideContextMenu();
						for(int i=0;i<itemlistpage.size();i++)
						{
							HashMap<String, Object> itemcheck = itemlistpage.get(i);
							itemcheck.put("itemcheck", "-1");
						}
						fileShelfAdapter.notifyDataSetChanged();
						return false;
					}
				}
				else if(itemCheckState == 0)
				{
					// For a page opened in selection mode, the group item becomes "1" if any child
					// is checked and "0" otherwise, so the caller's selection shows it.
					// itemCheckState goes back as itemcheck; the caller refilters on -1 and
					// relabels on 0.
					boolean bresult = false;
					for(int i=0;i<itemlistpage.size();i++)
					{
						HashMap<String, Object> itemcheck = itemlistpage.get(i);
						if(itemcheck.get("itemcheck").toString().equalsIgnoreCase("1"))
						{
							bresult = true;
							break;
						}
					}
					for(int i=0;i<itemlist.size();i++)
					{
						HashMap<String, Object> item = itemlist.get(i);
						int itemid = Integer.valueOf(item.get("id").toString());
						if(itemid == parentid)
						{
							if(bresult)
							{
								item.put("itemcheck", "1");
							}else
							{
								item.put("itemcheck", "0");
							}
							itemlist.set(i, item);
							break;
						}
					}
				}
				Intent intent = getIntent();
				intent.putExtra("itemcheck", itemCheckState);
				setResult(1,intent);
				finish();
				return false;
			}
		}
		else if(pageId==2)
		{
			// The picker closes its name popup first. Otherwise it returns result 2 with itemcheck
			// 0 and back 0, so the caller keeps selection mode.
			if(Popaddnewgroup.isShowing())
			{
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
				Popaddnewgroup.dismiss();
				return false;
			}else{
				selvirex.darkenBackground(1f,FileShelfMain.this.getWindow());
				Intent intent = getIntent();
				intent.putExtra("itemcheck", 0);
				intent.putExtra("back", 0);
				setResult(2,intent);
				finish();
				return false;
			}
		}
		return false;
	}
	private void initopenpdfrc()
	{
		if (funcrc == null)
		{	
			funcrc = new Func(getApplicationContext());
		}
		// Entry "0" leads to a progress dialog and a worker that prepares that path; without it,
		// entry "1" is used and no worker starts. Either way strUsePath ends as the chosen entry's
		// text, which openFileWithOther then passes to getpdfcover.
		Map<String, String> maprcpath = funcrc.initOpenFilerc();
		Object objrcpath = maprcpath.get("0");
		if(objrcpath==null)
		{
			objrcpath = maprcpath.get("1");
			
		}else
		{
				// The worker unpacks into strUsePath, so it is set before the worker starts.
				strUsePath = objrcpath.toString();
				mDialog = ProgressDialog.show(FileShelfMain.this, "", "initializing... The Application data is ready...", true);
				new Thread(setInitPDFOpenData).start();
		}
		strUsePath = objrcpath.toString();
	}
}
