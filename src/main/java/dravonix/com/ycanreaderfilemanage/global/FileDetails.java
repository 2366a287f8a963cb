/*
 * Shows the details page for one book loaded from the server by its id, and lets the user like,
 * collect, comment on, download or open it. initViews reads the "itemid" extra and starts the
 * getData thread; render is then handed the loaded map and fills the header and counters, the
 * comment list and the recommendation grid from its "book", "comments" and "likes" entries. The
 * cover is fetched on a background thread, saved as a png in the cover directory and shown through
 * coverHandler. The bottom button opens the local file in a reader chosen by extension when the
 * shelf database records a length equal to the file on disk, and otherwise starts DownloadService.
 * Download broadcasts for this book id update that button and add a finished file to the shelf's
 * in-memory list.
 */
package dravonix.com.ycanreaderfilemanage.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.LibHttpOperate;
import com.selvirex.func.SelviRex;
import com.selvirex.service.DownloadService;
import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.readium.sdk.android.launcher.ContainerList;
import org.videolan.vlc.gui.MediaPlayActivity;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.filecity.FileCommentsMore;
import dravonix.com.ycanreaderfilemanage.filecity.FileCommentwrite;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;
import dravonix.com.ycanreaderfilemanage.globalinterface.GridViewBmpCache;

public class FileDetails extends YCanActivity implements GridViewBmpCache {
	 
	// 公用函数
	private SelviRex mycanfunc = null;
	// 默认封面宽
	private int mDefaultCoverW = 0;
	// 默认封面高
	private int mDefaultCoverH = 0;
	// 书封面      
	private ImageView ivfiledetailsimg = null;
	/**
	 * Written by the getFileCover thread and read by coverHandler, which only runs after that
	 * thread has sent its message, so the bitmap is set before it is shown.
	 */
	private Bitmap filecoverbmp = null;
	/**
	 * Base URL plus the book's "image" path. The local cover file name is also built from it, in
	 * getFileCover and again when opening a reader, so both places produce the same path.
	 */
	private String strfilecoverurl = "";
	// 文件文件大小
	private long fileSize = 0;

	/**
	 * Book id from the "itemid" extra. It is the request "id", the key of the shelf query and the
	 * value that download broadcasts must match.
	 */
	private String strItemid = null;
	/**
	 * Taken from the book's "extension"; pdf, txt and epub pick the reader, and it also ends the
	 * local file name, e.g. name "abc" with "pdf" gives "abc.pdf".
	 */
	private String strfiletype = null;
	private String strfilename = null;

	// 点赞
	private ImageView ivfiledetailslike = null;
	private TextView tvfiledetailslike = null;
	// 阅读
	private ImageView ivfiledetailsreading = null;
	private TextView tvfiledetailsreading = null;
	// 收藏
	private ImageView ivfiledetailscollect = null;
	private TextView tvfiledetailscollect = null;
	// 下载
	private TextView tvaddfileshelf = null;

	/**
	 * Counters and flags stay as the server's strings; the click listener parses a counter,
	 * changes it by one and stores it back. A flag of "1" means the current user has already liked
	 * or collected.
	 */
	private String strpraisenum = "";
	private String strispraise = "";
	private String strdownloadnum = "";
	private String strcollectionnum = "";
	private String striscollection = "";
	// 存储服务器返回的数据
	private Map<String, Object> mapfileDetailsAll = null;
	/**
	 * The "book" submap of the response; every field read from it calls toString, so each key must
	 * be present.
	 */
	private Map<String, Object> mapfileDetails = null;
	/**
	 * Raw comment rows, each a positional list, as opposed to the display maps in
	 * fileCommentsListitem that feed the adapter.
	 */
	private List<Object> fileCommentsList = null;
	private List<Map<String, Object>> fileCommentsListitem = null;
	/**
	 * Raw recommendation rows, each a positional list; fileLikeListitem holds the display maps
	 * built from them.
	 */
	private List<Object> fileLikeList = null;
	private List<Map<String, Object>> fileLikeListitem = null;
	// 保存gridview图片缓存(同一ACTIVITY共享)
	public Map<String, Bitmap> gridviewBitmapCaches = new HashMap<String, Bitmap>();
	// 接收广播
	private BroadcastReceiver downloadBroadCast = null;

	//数据库
	private BookShelfDao bookshelfdao = null;

	/**
	 * Comes from the "name" extra, which the recommendation click below fills with the book title.
	 */
	@Override
	protected String getName() {
		return getIntent().getExtras().getString("name");
	}

	@Override
	protected int getContentViewID() {
		return  R.layout.filedetails;
	}

	@Override
	protected void initViews() {
		if (mycanfunc == null)
		{
			mycanfunc = new SelviRex(getApplicationContext());
		}
		// 获得跳转传递的值 strItemid 文件编号
		strItemid = getIntent().getExtras().getString("itemid");
		// 默认封面宽高
		Map<String,Object> filecoverwh = mycanfunc.getCoverWH(0);
		// getCoverWH(0) returns "bmpw" and "bmph"; going through toString accepts either a number
		// or a string. getFileCover scales every downloaded cover to this size.
		mDefaultCoverW = Integer.valueOf(filecoverwh.get("bmpw").toString());
		mDefaultCoverH = Integer.valueOf(filecoverwh.get("bmph").toString());
		// strItemid must be set before this thread starts, because getRequestParams reads it to
		// build the request.
		new Thread(getData).start();
	}

	@Override
	protected String getRequestPath() {
		// Called with the single parameter "id" from getRequestParams.
		return "/mobile/book/info.do";
	}

	@Override
	protected Map<String, Object> getRequestParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", strItemid);
		return params;
	}

	@Override
	protected void render(Map<String, Object> data) {
		// The map must hold "book", "comments" and "likes"; each init method reads only its own
		// entry. initfiledetails also sets tvaddfileshelf, which the download receiver needs.
		mapfileDetailsAll = data;
		initfiledetails();
		initComment();
		initFilelike();
	}

	@Override
	protected void onResume() {
		// onResume runs each time the page returns to the front, so the null check keeps the
		// receiver from being registered twice. It stays registered while paused until onDestroy.
		super.onResume();
		// 注册广播（只注册一次）
		if (downloadBroadCast != null) {
			return;
		}
		downloadBroadCast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only this page's book: another download's progress is not this page's.
				if (!strItemid.equals(intent.getExtras().getString("fileid"))) {
					return;
				}
				// The rate arrives as a percent string; filepath and picpath are only used when
				// the rate reaches "100".
				String downloadRate = intent.getExtras().getString("downloadRate");
				String filepath = intent.getExtras().getString("filepath");
				String strpicPath = intent.getExtras().getString("picpath");
				// Stays null until render has run, so broadcasts that arrive before the data has
				// loaded change nothing.
				if (tvaddfileshelf != null)
				{ // 下载完成
					// Only the exact string "100" counts as finished; any other rate is shown as
					// progress, e.g. "45" gives "下载45%".
					if (downloadRate.equals("100")) {
						// Same mapping as the reader choice below: pdf 0, txt 1, epub 2; any other
						// extension stays -1.
						int mfiletype= -1;
						if (strfiletype.equals("pdf")) {
							mfiletype = 0;
						} else if (strfiletype.equals("txt")) {
							mfiletype = 1;
						} else if (strfiletype.equals("epub")) {
							mfiletype = 2;
						} 
						// 获取文件大小
						long filelen = new File(filepath).length();
						// 加入内存
						HashMap<String, Object> newitem = mycanfunc.newitemdata(Integer.valueOf(strItemid), strfilename, filepath, strpicPath, "-1", 0, mfiletype, 0, 0, filelen, 0, "00.00");
						// Appended to the shelf fragment's static list so the shelf shows the book
						// without reloading.
						FileShelfMainFragment.itemlist.add(newitem);
						// 已下载
						tvaddfileshelf.setText("阅读");
					} else {
						tvaddfileshelf.setText("下载" + downloadRate + "%");
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		// Must match the action that the download side broadcasts, or no progress reaches this
		// page.
		filter.addAction("com.pelviro.digitallibrary.book.download");
		registerReceiver(downloadBroadCast, filter);
	}

	@Override
	protected void onDestroy() {
		// 注销广播
		if (downloadBroadCast != null) {
			// Pairs with the single registration in onResume.
			unregisterReceiver(downloadBroadCast);
		}
		super.onDestroy();
	}

	/**
	 * Binds the header, counters and the shelf button from the "book" map and the local shelf
	 * table, then starts the cover download.
	 */
	private void initfiledetails() {
		if (bookshelfdao == null) {
			bookshelfdao = new BookShelfDao(getApplication());
		}
		String sql = "select * from t_book_bookshelf where id = ?";
		// A non-null row means the book is already recorded on the shelf; its "itemlen" is the
		// expected file length.
		Map shelfBook =bookshelfdao.getDataone(sql, strItemid);
		// 头部
		ivfiledetailsimg = findViewById(R.id.iv_filedetailsimg);
		TextView tvfiledetailstitle = findViewById(R.id.tv_filedetailstitle);
		TextView tvfiledetailspublish = findViewById(R.id.tv_filedetailspublish);
		TextView tvfiledetailsauthor = findViewById(R.id.tv_filedetailsauthor);
		TextView tvfiledetailsprice = findViewById(R.id.tv_filedetailsprice);
		TextView tvfiledetailsintro = findViewById(R.id.tv_filedetailsintro);
		// 更多信息
		TextView tvfiledetailsmoreinfotextnum = findViewById(R.id.tv_filedetailsmoreinfotextnum);
		TextView tvfiledetailsmoreinfotimeupload = findViewById(R.id.tv_filedetailsmoreinfotimeupload);
		TextView tvfiledetailsmoreinfostatement = findViewById(R.id.tv_filedetailsmoreinfostatement);
		// 评分
		RatingBar ratingBarfiledetails = findViewById(R.id.ratingBar_filedetails);
		// 点赞
		RelativeLayout rlyfiledetailslike = findViewById(R.id.rly_filedetailslike);
		rlyfiledetailslike.setOnClickListener(listener);
		ivfiledetailslike = findViewById(R.id.iv_filedetailslike);
		tvfiledetailslike = findViewById(R.id.tv_filedetailslike);
		// 阅读
		RelativeLayout rlyfiledetailsreading = findViewById(R.id.rly_filedetailsreading);
		rlyfiledetailsreading.setOnClickListener(listener);
		ivfiledetailsreading = findViewById(R.id.iv_filedetailsreading);
		tvfiledetailsreading = findViewById(R.id.tv_filedetailsreading);
		// 收藏
		RelativeLayout rlyfiledetailscollect = findViewById(R.id.rly_filedetailscollect);
		rlyfiledetailscollect.setOnClickListener(listener);
		ivfiledetailscollect = findViewById(R.id.iv_filedetailscollect);
		tvfiledetailscollect = findViewById(R.id.tv_filedetailscollect);
		// 装载数据
		if (mapfileDetails == null)
		{
			mapfileDetails = new HashMap<String, Object>();
		}
		// Replaces the map created above with the response's "book" entry.
		mapfileDetails = (HashMap<String, Object>) mapfileDetailsAll.get("book");
		// 书封面
		strfilecoverurl = HttpUtil.getBaseUrl(getApplication()) + mapfileDetails.get("image").toString();
		// 文件类型
		strfiletype = mapfileDetails.get("extension").toString();
		// 文件名字
		strfilename = mapfileDetails.get("name").toString();
		tvfiledetailstitle.setText(strfilename);
		// 出版
		String strpublisher = mapfileDetails.get("publisher").toString();
		tvfiledetailspublish.setText(strpublisher);
		// 作者
		String strauthor = mapfileDetails.get("author").toString();
		tvfiledetailsauthor.setText(strauthor);
		// 价格
		tvfiledetailsprice.setText("免费");
		// 简介
		String strdescn = mapfileDetails.get("descn").toString();
		// An empty description shows a placeholder instead of a blank area.
		if (strdescn.length() == 0) {
			strdescn = "暂无简介";
		}
		tvfiledetailsintro.setText(strdescn);

		// 评分
		String strscore = mapfileDetails.get("score").toString();
		// Parsed as a float, e.g. "3.5" shows three and a half stars.
		ratingBarfiledetails.setRating(Float.valueOf(strscore));
		// 点赞数量及是否点赞
		strpraisenum = mapfileDetails.get("praise").toString();
		strispraise = mapfileDetails.get("isPraise").toString();
		// A count of "0" shows the empty text; any other count is shown in the label, e.g. "12"
		// gives "点赞12次".
		if (strpraisenum.equals("0")) {
			tvfiledetailslike.setText("暂无点赞");
		} else {
			tvfiledetailslike.setText("点赞" + strpraisenum + "次");
		}
		// Highlights icon and text only when the current user has already liked the book.
		if (strispraise.equals("1")) {
			ivfiledetailslike.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
			tvfiledetailslike.setTextColor(getApplication().getResources().getColor(R.color.colorselect));
		}
		// 下载
		strdownloadnum = mapfileDetails.get("download").toString();
		// Unlike likes and collects, the download item is highlighted whenever the count is above
		// zero, not by a per-user flag.
		if (strdownloadnum.equals("0")) {
			tvfiledetailsreading.setText("暂无下载");
		} else {
			ivfiledetailsreading.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
			tvfiledetailsreading.setTextColor(getApplication().getResources().getColor(R.color.colorselect));
			tvfiledetailsreading.setText("下载" + strdownloadnum + "次");
		}
		// 收藏数量
		strcollectionnum = mapfileDetails.get("collection").toString();
		// 是否收藏了
		striscollection = mapfileDetails.get("isCollection").toString();
		if (strcollectionnum.equals("0")) {
			tvfiledetailscollect.setText("暂无收藏");
		} else {
			tvfiledetailscollect.setText("收藏" + strcollectionnum + "次");
		}
		if (striscollection.equals("1")) {
			ivfiledetailscollect.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
			tvfiledetailscollect.setTextColor(getApplication().getResources().getColor(R.color.colorselect));
		}
		// 更多信息
		String strwordCount = mapfileDetails.get("wordCount").toString();
		tvfiledetailsmoreinfotextnum.setText(strwordCount);
		String strcreateTime = mapfileDetails.get("createTime").toString();
		tvfiledetailsmoreinfotimeupload.setText(strcreateTime);
		String strstatement = mapfileDetails.get("statement").toString();
		tvfiledetailsmoreinfostatement.setText(strstatement);
		// 是否已经在书架点击事件
		tvaddfileshelf = findViewById(R.id.tv_addfileshelf);
		// A shelf row sets fileSize and shows "阅读"; the click handler queries the table again
		// anyway, so this only sets the initial label.
		if (shelfBook!=null) {
			fileSize=Long.valueOf(shelfBook.get("itemlen").toString());
			tvaddfileshelf.setText("阅读");
		} else {
			tvaddfileshelf.setText("加入书架");
		}
		tvaddfileshelf.setOnClickListener(listener);
		// 获取文件封面
		new Thread(getFileCover).start();
	}

	/**
	 * Downloads the cover, scales it to the default size, writes it to the cover directory, then
	 * notifies coverHandler. Any exception is only printed, no message is sent, and the image view
	 * keeps what it had.
	 */
	private Runnable getFileCover = new Runnable() {
		public void run() {
			try {
				Bitmap oribmp = mycanfunc.urltobmp(strfilecoverurl);
				filecoverbmp = mycanfunc.getLocalBitmap(oribmp, mDefaultCoverW, mDefaultCoverH);
				// The reader launch below rebuilds this same path as its "coverpath" extra, so it
				// depends on this file having been written.
				String strPath = mycanfunc.getfilecoverpath() + mycanfunc.makeUrlpath(strfilecoverurl) + ".png";
				mycanfunc.bmptopath(strPath, filecoverbmp);
				MessageUtil.sendMsg(coverHandler, "result", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch the ImageView.
	 */
	private Handler coverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ivfiledetailsimg.setImageBitmap(filecoverbmp);
		}
	};

	/**
	 * Builds the comment list from the "comments" entry, or shows the no-comment text when it is
	 * empty.
	 */
	private void initComment() {
		if (fileCommentsList == null) {
			fileCommentsList = new ArrayList<Object>();
		}
		if (fileCommentsListitem == null) {
			fileCommentsListitem = new ArrayList<Map<String, Object>>();
		}
		fileCommentsList = (ArrayList<Object>) mapfileDetailsAll.get("comments");

		// 去评论
		TextView tvfiledetailscommentwrite = findViewById(R.id.tv_filedetailscommentwrite);
		tvfiledetailscommentwrite.setOnClickListener(listener);
		// 无评论
		TextView tvnocomment = findViewById(R.id.tv_nocomment);
		// 更多评论
		TextView filedetailscommentmore = findViewById(R.id.tv_filedetailscommentmore);
		filedetailscommentmore.setOnClickListener(listener);
		// With no comments the grid is never given an adapter and only the empty notice is shown.
		if (fileCommentsList.size() == 0) {
			tvnocomment.setVisibility(View.VISIBLE);
			filedetailscommentmore.setText("暂无更多评论");
		} else {
			filedetailscommentmore.setText("查看全部" + fileCommentsList.size() + "条评论");
			String strBaseUrl = HttpUtil.getBaseUrl(getApplicationContext());
			
			GridView gvfiledetailscomment = findViewById(R.id.gv_filedetailscomment);
			for (int i = 0; i < fileCommentsList.size(); i++) {
				// Each row is positional: index 1 like count, 2 text, 4 author, 5 avatar path, 6
				// time; indexes 0 and 3 are not read, so every row needs at least seven entries.
				List<Object> fileCommentsListTmp = (ArrayList<Object>) fileCommentsList.get(i);
				String likenum = fileCommentsListTmp.get(1).toString();
				String commentcontent = fileCommentsListTmp.get(2).toString();
				String commentname = fileCommentsListTmp.get(4).toString();
				String commentimg = fileCommentsListTmp.get(5).toString();
				String commenttime = fileCommentsListTmp.get(6).toString();

				Map<String, Object> itemmap = new HashMap<String, Object>();
				// The server gives a relative avatar path, so the base URL is put in front of it.
				itemmap.put("commentimg", strBaseUrl + commentimg);
				itemmap.put("commentname", commentname);
				itemmap.put("commenttime", commenttime);
				itemmap.put("commentcontent", commentcontent);
				itemmap.put("commentlike", likenum);

				fileCommentsListitem.add(itemmap);
			}
			// One stretched column makes the grid behave like a vertical list.
			gvfiledetailscomment.setNumColumns(1);
			gvfiledetailscomment.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			// The activity is passed as the last argument; it is a GridViewBmpCache whose methods
			// below use gridviewBitmapCaches.
			FileCommentsAdp  mFileCommentsAdp = new FileCommentsAdp(getApplicationContext(), fileCommentsListitem,R.layout.filecommentsitem, this);
			gvfiledetailscomment.setAdapter(mFileCommentsAdp);
			gvfiledetailscomment.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gvfiledetailscomment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long rowId) {
					// position indexes fileCommentsListitem, the same list the adapter shows, so
					// the toast shows that row's full text.
					String strContent = fileCommentsListitem.get(position).get("commentcontent").toString();
					Toast.makeText(getApplicationContext(), strContent, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Fills the three-column recommendation grid from the "likes" entry; an empty list gives an
	 * empty grid.
	 */
	private void initFilelike() {
		if (fileLikeList == null) {
			fileLikeList = new ArrayList<Object>();
		}
		if (fileLikeListitem == null) {
			fileLikeListitem = new ArrayList<Map<String, Object>>();
		}
		fileLikeList = (ArrayList<Object>) mapfileDetailsAll.get("likes");
		String strBaseUrl = HttpUtil.getBaseUrl(getApplicationContext());
		
		GridView gvfiledetailslikerecommend = findViewById(R.id.gv_filedetailslikerecommend);
		for (int i = 0; i < fileLikeList.size(); i++) {
			// Rows are positional: index 0 id, 1 title, 2 relative image path.
			List<Object> fileLikeListTmp = (ArrayList<Object>) fileLikeList.get(i);
			String itemid = fileLikeListTmp.get(0).toString();
			String itemname = fileLikeListTmp.get(1).toString();
			String itemimg = fileLikeListTmp.get(2).toString();
			Map<String, Object> itemmap = new HashMap<String, Object>();
			itemmap.put("id", itemid);
			itemmap.put("itemtitle", itemname);
			itemmap.put("itemimg", strBaseUrl + itemimg);
			fileLikeListitem.add(itemmap);
		}
		gvfiledetailslikerecommend.setNumColumns(3);
		gvfiledetailslikerecommend.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		FileItemhAdp  mFileItemhAdp = new FileItemhAdp(getApplicationContext(), fileLikeListitem,R.layout.fileitemh, this);
		gvfiledetailslikerecommend.setAdapter(mFileItemhAdp);
		gvfiledetailslikerecommend.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvfiledetailslikerecommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long rowId) {
				// 点击推荐文件进入该文件详情
				Map<String, Object> gvclassifyitemdata = fileLikeListitem.get(position);
				String strTitle = gvclassifyitemdata.get("itemtitle").toString();
				String strid = gvclassifyitemdata.get("id").toString();
				// Opens another instance of this page for the chosen book, with the "itemid" and
				// "name" extras that initViews and getName read.
				Intent subintent = new Intent(getApplicationContext(), FileDetails.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				subintent.putExtra("itemid", strid);
				subintent.putExtra("name", strTitle);
				startActivity(subintent);
			}
		});
	}

	/**
	 * One listener for all clickable views, dispatched on the view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.rly_filedetailslike) {
				// 点赞
				if (strispraise.equals("1")) {
					strispraise = "0";
					ivfiledetailslike.setColorFilter(0);
					tvfiledetailslike.setTextColor(0xffA5A5A7);
					int npraisenum = Integer.valueOf(strpraisenum) - 1;
					if (npraisenum <= 0) {
						tvfiledetailslike.setText("暂无点赞");
						strpraisenum = "0";
					} else {
						tvfiledetailslike.setText("点赞" + npraisenum + "次");
						strpraisenum = String.valueOf(npraisenum);
					}
				} else {
					strispraise = "1";
					ivfiledetailslike.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
					tvfiledetailslike.setTextColor(getApplication().getResources().getColor(R.color.colorselect));
					int npraisenum = Integer.valueOf(strpraisenum) + 1;
					tvfiledetailslike.setText("点赞" + npraisenum + "次");
					strpraisenum = String.valueOf(npraisenum);
				}
			} else if (id == R.id.rly_filedetailscollect) {
				// 收藏
				if (striscollection.equals("1")) {
					striscollection = "0";
					ivfiledetailscollect.setColorFilter(0);
					tvfiledetailscollect.setTextColor(0xffA5A5A7);
					int ncollectionnum = Integer.valueOf(strcollectionnum) - 1;
					if (ncollectionnum <= 0) {
						strcollectionnum = "0";
						tvfiledetailscollect.setText("暂无收藏");
					} else {
						tvfiledetailscollect.setText("收藏" + ncollectionnum + "次");
						strcollectionnum = String.valueOf(ncollectionnum);
					}
				} else {
					striscollection = "1";
					ivfiledetailscollect.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
					tvfiledetailscollect.setTextColor(getApplication().getResources().getColor(R.color.colorselect));
					int ncollectionnum = Integer.valueOf(strcollectionnum) + 1;
					tvfiledetailscollect.setText("收藏" + ncollectionnum + "次");
					strcollectionnum = String.valueOf(ncollectionnum);
				}
			} else if (id == R.id.tv_filedetailscommentwrite) {
				// 去评论
				Intent subintent = new Intent(getApplicationContext(), FileCommentwrite.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The comment page gets only the book id.
				subintent.putExtra("fileid", strItemid);
				startActivity(subintent);
			} else if (id == R.id.tv_filedetailscommentmore) {
				// 更多评论
				Intent subintent = new Intent(getApplicationContext(), FileCommentsMore.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(subintent);
			} else if (id == R.id.tv_addfileshelf) {
				// 查询数据库是否已经下载
				String sql = "select * from t_book_bookshelf where id = ?";
				Map<String, Object> bookInfo = bookshelfdao.getDataone(sql, strItemid);
				if (bookInfo != null) {
					fileSize = Long.valueOf(bookInfo.get("itemlen").toString());
				}			
				// fileSize stays 0 when there is no shelf row, which goes straight to the
				// download. The book opens only if the file at getfilepath()+name+"."+extension
				// exists and has the recorded length; e.g. 2048 bytes recorded but 1024 on disk
				// starts the download again.
				if (fileSize > 0) {	
					// 文件路径
					String filepath = mycanfunc.getfilepath() + strfilename + "." + strfiletype;
					File file = new File(filepath);
					// 检查文件是否存在
					if (file.exists() && fileSize == file.length()) {
						// 文件存在打开阅读
						String strtype = "";
						// Only pdf, txt and epub set a type; any other extension leaves it empty
						// and ends in the file-type error toast below.
						if (strfiletype.equals("pdf")) {
							strtype = "0";
						} else if (strfiletype.equals("txt")) {
							strtype = "1";
						} else if (strfiletype.equals("epub")) {
							strtype = "2";
						}
						LibHttpOperate libHttpOperate = new LibHttpOperate(getApplication());
						String strUserName = getApplication().getResources().getString(R.string.user);
						String filetype = strtype;
						String filename = strfilename;
						String fileauthor = getApplication().getResources().getString(R.string.unknown);
						String filepagenum = "0";
						String fileid = strItemid;
						File fpath = new File(filepath);
						if (!fpath.exists())
						{
							Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.delinvalidfile), Toast.LENGTH_LONG).show();
							return;
						}
						String filekey = "";
						String filecover = mycanfunc.getfilecoverpath() + mycanfunc.makeUrlpath(strfilecoverurl) + ".png";
						Intent intent = new Intent();
						if (filetype.equalsIgnoreCase("0"))
						{
							// The PDF and text readers are given a LibHttpOperate through a static
							// setter before they start; the epub branch is not.
							PDFViewShowActivity.SetLibHttpOperate(libHttpOperate);
							intent.setClass(FileDetails.this, PDFViewShowActivity.class);
						}
						else if (filetype.equalsIgnoreCase("1"))
						{
							BookReadViewShow.SetLibHttpOperate(libHttpOperate);
							intent.setClass(FileDetails.this, BookReadViewShow.class);
						}
						else if (filetype.equalsIgnoreCase("2"))
						{
							intent.setClass(FileDetails.this, ContainerList.class);
						}
						else if (filetype.equalsIgnoreCase("3"))
						{
							intent.setClass(FileDetails.this, MediaPlayActivity.class);
						}
						else if (filetype.equalsIgnoreCase("4"))
						{
							intent.setClass(FileDetails.this, MediaPlayActivity.class);
						}
						else
						{
							Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.filetypeerror), Toast.LENGTH_LONG).show();
							return;
						}
						// Fixed values passed here: page "0", an empty key, the unknown-author
						// string resource, lock page "0" and the app key and secret from KeyUtil.
						intent.putExtra("filetype", filetype);		// 格式
						intent.putExtra("bookId", fileid);	// 文件id
						intent.putExtra("bookName", filename);
						intent.putExtra("author", fileauthor);
						intent.putExtra("pageNum", filepagenum);		// 页数
						intent.putExtra("path", filepath);			// 文件路径
						intent.putExtra("key", filekey);			// 文件key
						intent.putExtra("username", strUserName);	// 用户名
						intent.putExtra("coverpath", filecover);	// 文件封面路径
						intent.putExtra("portraitpath", mycanfunc.getfilecoverpath());
						// 设置锁定页
						intent.putExtra("lockpage", "0");
						intent.putExtra("appkey", KeyUtil.strAppkey);
						intent.putExtra("appsecret", KeyUtil.strAppSecret);
						intent.putExtra("topbarstate", false);
						// Started with request code 4; the return skips the download below.
						startActivityForResult(intent, 4);
						return;
					}
				}
				// 获取下载状态
				tvaddfileshelf.getText().toString();
				// 下载
				Intent intent = new Intent(getApplication(), DownloadService.class);
				// Reached when there is no shelf row, or the file is missing or has another
				// length. DownloadService gets the id, extension, name and cover URL, and its
				// progress comes back through the receiver registered in onResume.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("fileid", strItemid);	// 文件id
				intent.putExtra("filetype", strfiletype);	// 文件格式
				intent.putExtra("filename", strfilename);	// 文件名
				intent.putExtra("filecoverurl", strfilecoverurl);	// 文件封面地址
				startService(intent);
			}
		}
	};

	@Override
	public void setbmpCache(String url, Bitmap bitmap) {
		// Keyed by image URL; a second put for the same URL replaces the earlier bitmap, and
		// nothing is ever removed.
		gridviewBitmapCaches.put(url, bitmap);
	}

	@Override
	public Bitmap getbmpCache(String url) {
		// Returns null on a miss, which is the only sign that the image has not been cached yet.
		return gridviewBitmapCaches.get(url);
	}
}
