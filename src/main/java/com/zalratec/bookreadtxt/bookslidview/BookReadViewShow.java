/*
 * Shows a plain-text book in a page-turning ScanView fed by a ScanViewAdapter, and lays popup
 * windows over it for the menus, chapter jumps, text settings, day/night mode, search, bookmarks
 * and notes. onCreate reads the intent extras and the saved text settings, builds every popup, and
 * then creates the adapter at the start position it was given. Most actions read or move positions
 * in the adapter's mTextReadCache and then call scanview.refreshPage(). Searches run on worker
 * threads that post a result string to searchhandler, which moves the page on the main thread.
 * Notes are stored as XML strings through BookNoteDao and located on the page by
 * GetCommentByPoint. A one-second timer counts active reading time and stops after 30 idle
 * seconds; onPause reports the position and that count through the static BookReadHttpOperate when
 * one is set.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriria.Func;
import com.jalriria.readtimemonitor;
import com.zalratec.booknotes.BookNoteEdit;
import com.zalratec.booknotes.BookNoteSet;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookMarkDao;
import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.database.dao.TxtSettingsDao;
import com.selvirex.fileinfo.FileInfoActivity;
import com.selvirex.func.BookReadHttpOperate;
import com.selvirex.func.DrawShareBmp;
import com.selvirex.util.MessageUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The static fields below (note DAO, note parser, book id, HTTP hook) outlive a single activity
 * instance. onCreate only creates the DAO and the parser while they are still null, so a later
 * opening reuses them, while bookId is overwritten from the new intent.
 */
@SuppressLint("NewApi")
public class BookReadViewShow extends Activity {

	private static  BookNoteDao mBookNoteDao = null;
	private static long lBookNoteState= 0;
	/**
	 * Key for every bookmark and note lookup in this class; getBookId exposes it.
	 */
	private static String bookId = null;

	private static ParseNoteXml m_ParseNoteXml = null;
	/**
	 * Set from outside through SetLibHttpOperate. Each use checks it for null first, so reading,
	 * sharing and pausing still work when no hook was installed.
	 */
	public static BookReadHttpOperate mbookreadhttpoperate=null;

	/**
	 * The view draws pages from the adapter; after any change to the cache's position, colors or
	 * sizes, refreshPage() must be called for it to show.
	 */
	private ScanView scanview;
	private ScanViewAdapter adapter;

	private BookMarkDao bookMarkDao;
	private View mainView=null;
    public Func m_Func=null;
/*按键弹出*/
	private View BookReadBottomMenuView=null;

	private PopupWindow popWindowBookReadBottomMenu=null;
	private PopupWindow popWindowBookReadChapterTitle=null;

	private PopupWindow popWindowBookReadTextSet=null;
	private PopupWindow popWindowBookReadMore=null;

	private View llybookreadmenumore=null;

	private View rlybookreadmenuchapter=null;
	private View layoutChapterTitle=null;
	private View BookReadTextSetView=null;

	protected SeekBar seekbar = null;
	/**
	 * onProgressChanged ignores seek bar changes until this is true. It is set by a touch on the
	 * bar or by the previous/next chapter buttons, and the shown code never sets it back to false.
	 */
	public boolean startSeekBar=false;
	private TextView ChapterTitleShow=null;


	private ImageView ivdaymode=null;
	/**
	 * Toggled only by setScreenDayMode, and also set at start-up when the saved mode is "2".
	 */
	private boolean bNightMode=false;
	private TextView tvnightmode=null;
	private TextView tveyescreen=null;
	/**
	 * Set when the saved mode is "1" and cleared whenever setScreenDayMode switches mode.
	 */
	private boolean bEyescreen=false;
    //背景色
    private int[] backcolor={-921103,-4659504,-2629938,-1388119,-994865};
    /**
     * Unselected swatch images, in the same order as backcolor.
     */
    int[] backcolorDraw ={R.mipmap.textbackcloronebottommenu,R.mipmap.textbackclortwobottommenu,R.mipmap.textbackclorthreebottommenu,
    		R.mipmap.textbackclorfourbottommenu,R.mipmap.textbackclorfivebottommenu};

    /**
     * Selected swatch images, in the same order as backcolor; exactly one swatch shows its
     * selected image after a click.
     */
    int[] backcolorDrawSelect ={R.mipmap.textbackcloronebottommenucheck,R.mipmap.textbackclortwobottommenucheck,R.mipmap.textbackclorthreebottommenucheck,
    		R.mipmap.textbackclorfourbottommenucheck,R.mipmap.textbackclorfivebottommenucheck};

    private ImageView[] Ivbackground = new ImageView[5];

    private TxtSettingsDao mTxtSettingsDao=null;
    /**
     * The settings row stored under key "0". Updates to mode or viewtype are written only when
     * that key is already present in this map.
     */
    private Map<String, Object> textSetInfo=null;


	private View layoutmenutop=null;
	private PopupWindow popWindowBookReadBookReadTopMenu=null;
	private PopupWindow BookNotepop = null;
	private View booknotepoplayout = null;
	private ImageView ivpopbooknotearrowsup = null;
	private ImageView ivpopbooknotearrowsdown = null;
	private ImageView ivpopbooknotecolorone = null;
	private ImageView ivpopbooknotecolortwo = null;
	private ImageView ivpopbooknotecolorthree = null;
	private PopupWindow BookSelectTextPop = null;
	private View bookselecttextpoplayout = null;
	private ImageView ivpopselectarrowsup = null;
	private ImageView ivpopselectarrowsdown = null;

	/**
	 * Decoded once, only for its height; SelectBmpH leaves room for the arrow image when the
	 * selection bar is placed above the text.
	 */
	private Bitmap SelectBmp = null;
	private int SelectBmpH = 0;

	/**
	 * Context of the note whose popup is open. onCompleteNoteBar and onClickNoteTipBar fill these
	 * four fields; the note popup actions read them, and both editor launches reset them to ""
	 * before starting BookNoteEdit.
	 */
	private String mstrBookNotes = null;
	private String mstrSelText = null;
	private String mstrNoteId = null;
	private String mstrBookDaoId = null;
	protected OnDrawBookNotes mDrawBookNote = null;

	private BookNoteSet mBookNoteSet=null;

	private PopupWindow BookNotetipPop = null;
	private View booknotetippoplayout = null;
	private TextView tvbooknotetip = null;
	private LinearLayout llypopbooknotetiparrowsup = null;
	private LinearLayout llypopbooknotetiparrowsdown = null;
	/**
	 * Measured width of the tip popup's content, taken once at init. onClickNoteTipBar adds it to
	 * the text width so the chrome around the text is counted.
	 */
	private int PopNoteTipW=0;


	private PopupWindow SearchWordPop=null;
	private EditText SearchWordView=null;
	private View SearchWordPopView=null;

	private PopupWindow SearchWordPN =null;
    /**
     * Current search term. It is written on the main thread before a search thread starts and read
     * by that thread.
     */
    private String strKeyWord="";
    private ProgressDialog mDialog = null;

    /**
     * Search cursor shared between threads: the search runnables write it and searchhandler reads
     * it on the main thread to move to the hit.
     */
    private int SearchBufBegin=0;
	private DisplayMetrics dm=null;
	private int Screenwidth=0;
    private int Screenheight=0;
    private String filePath = null;
	private String currentPage = null;
	private String bookName = null;
	private String strauthor = null;
	private String key = "";
	private String strUserName=null;
	private String strCoverPath=null;
	private String strPortraitPath=null;

	private SimpleDateFormat BookMarkDateFormat = null;
    private ImageView ivbookreadmorebookmark=null;

	/**
	 * Stays 0 until SetBookOutLineData runs; until then the catalog button only shows a "file
	 * opening" toast.
	 */
	private long lOutLineState=0;
	private List<Map<String, Object>> mTextOutLineDataItem=null;

	private String StrViewType=null;
	TextView Tvbookreadpageturningsimulation=null;
	TextView Tvbookreadpageturningslide=null;
	TextView Tvbookreadpageturningnone=null;
	private readtimemonitor m_readtimemonitor=null;

	/**
	 * Timestamp, from readtimemonitor, where the current counting span started; each time the
	 * timer stops, the span up to now is added to TotalvalidTime.
	 */
	private long CurDataTime=0;
	private long TotalvalidTime=0;
	/**
	 * Number of one-second ticks handled by Timehandler; onPause reports it as readTime.
	 */
	private long TotalvalidTimetmp=0;
	private Timer BookReadtimer=null;
	/**
	 * Seconds left before the reading timer stops itself; TimerControl resets it to 30 on every
	 * touch or menu key press.
	 */
	private long validTime=0;
	private TimerTask m_TimerTask=null;
	private String strstartReadData=null;
    private DrawShareBmp mDrawShareBmp=null;

	/**
	 * Keeps the caller's list itself and sets lOutLineState to 1, which lets the catalog button
	 * pass the list on to FileInfoActivity.
	 */
	protected  void SetBookOutLineData( List<Map<String, Object>>TextOutLineDataItems){

		if(mTextOutLineDataItem==null)
			mTextOutLineDataItem=new ArrayList<Map<String, Object>>();

		mTextOutLineDataItem=TextOutLineDataItems;
		lOutLineState=1;

	}


    /**
     * Top bar popup, full width with wrap-content height. Its back and search icons both go
     * through the shared OnClickListener.
     */
    private void InitTopBar(){
	        layoutmenutop = getLayoutInflater().inflate(R.layout.bookreadtopbar, null);
	        //创建PopupWindow对象，指定宽度和高度
	        popWindowBookReadBookReadTopMenu = new PopupWindow(layoutmenutop, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

	        ImageView Iv_bookreadback=layoutmenutop.findViewById(R.id.Iv_bookreadback);
	        Iv_bookreadback.setOnClickListener(OnClickListener);

	        ImageView Ivbookreadwordseacrh=layoutmenutop.findViewById(R.id.Iv_bookreadwordseacrh);
	        Ivbookreadwordseacrh.setOnClickListener(OnClickListener);
    }



		/**
		 * Bottom menu popup. measure(0, 0) fills its measured height, which the seek bar listener
		 * later uses to place the chapter title above the menu.
		 */
		private void InitLayoutBottomMenu()
		{
			BookReadBottomMenuView=getLayoutInflater().inflate(R.layout.bookreadbottombar, null);
			BookReadBottomMenuView.measure(0, 0);

			//创建PopupWindow对象，指定宽度和高度
        	popWindowBookReadBottomMenu = new PopupWindow(BookReadBottomMenuView, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

    		InitLayoutBottomMenuwidget();
		}

		/**
		 * Wires the bottom menu entries to the shared listener. ivdaymode is kept so a mode switch
		 * can swap its day/night icon.
		 */
		private void InitLayoutBottomMenuwidget(){

			// 获取目录
			View llybookreadmenucatalog = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenucatalog);
			llybookreadmenucatalog.setOnClickListener(OnClickListener);

			//文字设置
			View llybookreadmenurotate = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenurotate);

			llybookreadmenurotate.setOnClickListener(OnClickListener);

			ImageView Ivbookreadmenurotate=BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenurotate);
			Ivbookreadmenurotate.setImageResource(R.mipmap.textset);


			//设置为夜间模式
			View llybookreadmenudaymode = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenudaymode);

			llybookreadmenudaymode.setOnClickListener(OnClickListener);

			ivdaymode=BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenudaymode);


			//分享
			View llybookreadmenushare = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenushare);
			llybookreadmenushare.setVisibility(View.GONE);
			llybookreadmenushare.setOnClickListener(OnClickListener);


			//显示BOOKMORE
			View llybookreadmenumoremain = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenumoremain);
			llybookreadmenumoremain.setOnClickListener(OnClickListener);


			//章节切换栏
			rlybookreadmenuchapter = BookReadBottomMenuView.findViewById(R.id.rly_bookreadmenuchapter);


		}




		/**
		 * Text settings panel: line spacing, font size, background swatches and page-turn style.
		 */
		private void InitLayoutBookReadTextSet()
		{
			BookReadTextSetView=getLayoutInflater().inflate(R.layout.textset, null);

        	//创建PopupWindow对象，指定宽度和高度
        	popWindowBookReadTextSet = new PopupWindow(BookReadTextSetView, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

    		InitLayoutTextSetwidget();

		}


		/**
		 * The swatch views are stored in Ivbackground so the click branches and onCreate can
		 * switch which one shows as selected. The page-turn TextViews are stored so their selected
		 * background can be swapped.
		 */
		private void InitLayoutTextSetwidget(){

			//行间距增大
			View IvbookreadmenumorelineSpacingbig = BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorelineSpacingbig);
			IvbookreadmenumorelineSpacingbig.setOnClickListener(OnClickListener);
			//行间距减小
			View IvbookreadmenumorelineSpacingsmall = BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorelineSpacingsmall);
			IvbookreadmenumorelineSpacingsmall.setOnClickListener(OnClickListener);
			//字体变小
			View Ivbookreadmenumorefontsizesmall = BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorefontsizesmall);
			Ivbookreadmenumorefontsizesmall.setOnClickListener(OnClickListener);
			//字体变大
			View llybookreadmenumorefontsizebig = BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorefontsizebig);
			llybookreadmenumorefontsizebig.setOnClickListener(OnClickListener);

		    //背景颜色设置
	        Ivbackground[0]=BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfir);
	        Ivbackground[0].setOnClickListener(OnClickListener);
	        Ivbackground[1]=BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorsec);
	        Ivbackground[1].setOnClickListener(OnClickListener);
	        Ivbackground[2]=BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorthir);
	        Ivbackground[2].setOnClickListener(OnClickListener);
	        Ivbackground[3]=BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfour);
	        Ivbackground[3].setOnClickListener(OnClickListener);
	        Ivbackground[4]=BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfive);
	        Ivbackground[4].setOnClickListener(OnClickListener);


			//翻页模拟
			View llybookreadmenumorepageturningsimulation = BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningsimulation);
			llybookreadmenumorepageturningsimulation.setOnClickListener(OnClickListener);

			Tvbookreadpageturningsimulation=BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningsimulation);

			//翻页平移
			View llybookreadmenumorepageturningslide = BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningslide);
			llybookreadmenumorepageturningslide.setOnClickListener(OnClickListener);

			Tvbookreadpageturningslide=BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningslide);

			//翻页无效果
			View llybookreadmenumorepageturningnone = BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningnone);
			llybookreadmenumorepageturningnone.setOnClickListener(OnClickListener);

			Tvbookreadpageturningnone=BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningnone);

		}


		/**
		 * "More" panel, opened from the bottom menu; it holds the bookmark toggle.
		 */
		private void InitLayoutBookReadMore()
		{
			llybookreadmenumore=getLayoutInflater().inflate(R.layout.bookreadmore, null);

		    //创建PopupWindow对象，指定宽度和高度
			popWindowBookReadMore = new PopupWindow(llybookreadmenumore, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

			InitLayoutBookReadMorewidget();

		}


		/**
		 * ivbookreadmorebookmark is kept so the panel can show whether the current page already
		 * has a bookmark.
		 */
		private void InitLayoutBookReadMorewidget(){

			// 书签
			RelativeLayout   rlybookreadmorebookmark = llybookreadmenumore.findViewById(R.id.rlybookreadmorebookmark);
			rlybookreadmorebookmark.setOnClickListener(OnClickListener);
			ivbookreadmorebookmark=llybookreadmenumore.findViewById(R.id.iv_bookreadmorebookmark);

			RelativeLayout rlybookreadmoredrm = llybookreadmenumore.findViewById(R.id.rlybookreadmoredrm);
			rlybookreadmoredrm.setVisibility(View.GONE);

			//意见反馈
			RelativeLayout rlyopinion = llybookreadmenumore.findViewById(R.id.rlyopinion);
			rlyopinion.setVisibility(View.GONE);

		}




		/**
		 * Must run after the adapter exists, because it reads adapter.mTextReadCache.bChapterData.
		 * The title popup is 2/5 of the screen width, e.g. 1080 px gives (int)(1080/2.5) = 432 px.
		 * The chapter seek bar is disabled while chapter data is not loaded.
		 */
		private void initChapterShow(){
			layoutChapterTitle = getLayoutInflater().inflate(R.layout.showchaptertitle, null);
			layoutChapterTitle.measure(0, 0);

			popWindowBookReadChapterTitle = new PopupWindow(layoutChapterTitle, (int)(Screenwidth/2.5),LinearLayout.LayoutParams.WRAP_CONTENT);

			ChapterTitleShow=layoutChapterTitle.findViewById(R.id.Tv_ChapterTitleShow);

			TextView bookreadmenuprevchapter = BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenuprevchapter);
			bookreadmenuprevchapter.setOnClickListener(OnClickListener);

			seekbar = BookReadBottomMenuView.findViewById(R.id.seekBar_chapter);
			seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImp());

			if(adapter.mTextReadCache.bChapterData==false)
			{
				seekbar.setEnabled(false);
			}


			TextView bookreadmenunextchapter = BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenunextchapter);
			bookreadmenunextchapter.setOnClickListener(OnClickListener);

			}
		//寻找文字
		private void initSearchWord(){
			// Search input popup. The editor action listener passes every action to
			// SearchWordAction and returns true, so the action is always consumed here.
			SearchWordPopView= getLayoutInflater().inflate(R.layout.pdfviewsearchmenutop, null, false);

			SearchWordView=SearchWordPopView.findViewById(R.id.editPdfviewSearWord);
			SearchWordView.setOnClickListener(OnClickListener);

			Button SearchCancel=SearchWordPopView.findViewById(R.id.BtnPdfviewSearCancel);
			SearchCancel.setOnClickListener(OnClickListener);


			SearchWordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
               @Override
              public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            	   SearchWordAction(actionId);
            	    return true;
			    }
          });

			SearchWordPop = new PopupWindow(SearchWordPopView, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);


		}

		/**
		 * Bar with previous, back-to-search and next buttons, shown after a hit. The interceptor
		 * closes it on any touch outside the bar.
		 */
		private void  initSearchWordNP()
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View SearchWordPNView = inflater.inflate(R.layout.pdfviewsearcwordpn, null);


			ImageView btnPrev=SearchWordPNView.findViewById(R.id.iv_pdfviewsearprev);
            ImageView btnSearchBack=SearchWordPNView.findViewById(R.id.iv_pdfviewsearback);
            ImageView btnNext=SearchWordPNView.findViewById(R.id.iv_pdfviewsearnext);

            btnPrev.setOnClickListener(OnClickListener);

		    btnSearchBack.setOnClickListener(OnClickListener);

		    btnNext.setOnClickListener(OnClickListener);


		    SearchWordPN=  new PopupWindow(SearchWordPNView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    // 解决popWindow点击除了popWindow的其他地方，无法关闭popWindow
		    SearchWordPN.setBackgroundDrawable(new BitmapDrawable());

		    SearchWordPN.setOutsideTouchable(true);

		    SearchWordPN.setTouchInterceptor(new View.OnTouchListener() {
				  @Override
				  public boolean onTouch(View v, MotionEvent event) {
				   if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					   SearchWordPN.dismiss();
					   return true;
				    }
				    return false;
				   }
				  });


		}

		/**
		 * Makes the popup focusable so the EditText receives keys. The keyboard request runs 100
		 * ms later on a Timer thread, so it comes after showAtLocation below has put the popup on
		 * screen.
		 */
		private void SearchWordshow(){
			SearchWordPop.setBackgroundDrawable(new BitmapDrawable());
			SearchWordPop.setFocusable(true);

			SearchWordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);//设置软键盘的搜索按钮

			Timer timer = new Timer();
		    timer.schedule(new TimerTask() {
			@Override
			public void run() {
				 InputMethodManager  inputManager = (InputMethodManager)SearchWordView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				 inputManager.showSoftInput(SearchWordView, 0);
				}
			},100);

		    SearchWordPop.showAtLocation(mainView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		}

		/**
		 * actionId 0 is handled like IME_ACTION_SEARCH. An empty term only shows a toast.
		 * Otherwise the keyboard is hidden, a progress dialog opens, LoadSearchWord starts, and
		 * the popup loses focus and closes; searchhandler dismisses the dialog when the result
		 * arrives.
		 */
		private void SearchWordAction(int actionId){
			switch (actionId) {
			case 0:
			case EditorInfo.IME_ACTION_SEARCH:

				strKeyWord =SearchWordView.getText().toString();

				if(strKeyWord.length()==0)
				{
					Toast.makeText(this.getApplicationContext(),getApplication().getResources().getString(R.string.putkeyword), Toast.LENGTH_LONG).show();
				     return;
				}
				InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(SearchWordView.getWindowToken(),0);

		     	  mDialog = ProgressDialog.show(BookReadViewShow.this, "", getApplication().getResources().getString(R.string.searching), true);
		     	  new Thread(LoadSearchWord).start();
		     	  SearchWordPop.setFocusable(false);
	        	  SearchWordPop.update();
				  SearchWordPop.dismiss();

		     	  break;

			default:
				break;
			}

		}



		/**
		 * Shows the previous/next bar 30 px above the bottom edge, only if it is not already on
		 * screen.
		 */
		private void  SearchWordPNshow()
		{
			if(SearchWordPN.isShowing()==false){

				SearchWordPN.showAtLocation(mainView, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 30);
			}

		}


		private Runnable LoadSearchWord = new  Runnable(){
			// Forward search from the current page's first position. SearchWord returns the next
			// cursor; the loop repeats until IsSearchOk reports a hit or the cursor reaches the
			// buffer length. Any exception ends the search and is reported as "finished" with no
			// hit.
			public void run(){

		    	boolean bSearchRel=false;
		    	try {
		    	     SearchBufBegin=adapter.mTextReadCache.GetCurPageFirstWordPos();
		    	     SearchBufBegin=adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBegin);
		    	     bSearchRel=adapter.mTextReadCache.IsSearchOk();
					while(bSearchRel==false&&SearchBufBegin<adapter.mTextReadCache.GetBufLen())
					{

				 	      SearchBufBegin=adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBegin);
				 	     bSearchRel=adapter.mTextReadCache.IsSearchOk();
					}

				} catch (Exception e) {

					e.printStackTrace();
				}

		    	if(bSearchRel==true){

		    		// The handler tells success from failure by comparing this localized string,
		    		// so both sides must keep using the same resource ids.
		    		MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchsucceed));

		    	}else
		    	{
		    		MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchfinish));

		    	}
			}

		};
		//搜索Prev
		private Runnable LoadSearchWordPrev = new  Runnable(){
			// Backward search. When the current page starts at position 0 nothing is searched and
			// "finished" is reported. Each round steps back with SearchPrevPos before SearchWord,
			// and steps back again after a miss; the loop ends on a hit or when the cursor reaches
			// 0.
			public void run(){

		    	boolean bSearchRelPrev=false;
		    	try {
		    	     SearchBufBegin=adapter.mTextReadCache.GetCurPageFirstWordPos();
		    	     if(SearchBufBegin!=0){

		    	    	 SearchBufBegin=adapter.mTextReadCache.SearchPrevPos(SearchBufBegin);
		    	    	 SearchBufBegin=adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBegin);
		    	    	 bSearchRelPrev=adapter.mTextReadCache.IsSearchOk();

							if(bSearchRelPrev==false)
							{
								SearchBufBegin=adapter.mTextReadCache.SearchPrevPos(SearchBufBegin);
							}
							while(bSearchRelPrev==false&&SearchBufBegin!=0)
							{

							    		SearchBufBegin=adapter.mTextReadCache.SearchPrevPos(SearchBufBegin);
								 	      SearchBufBegin=adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBegin);
								 	     bSearchRelPrev=adapter.mTextReadCache.IsSearchOk();

							     	if(bSearchRelPrev==false)
							    		{
								    		SearchBufBegin=adapter.mTextReadCache.SearchPrevPos(SearchBufBegin);
							    		}
							}

		    	     }


				} catch (Exception e) {

					e.printStackTrace();
				}

		    	if(bSearchRelPrev==true){

		    		MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchsucceed));

		    	}else
		    	{
		    		MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchfinish));

		    	}
			}

		};
		//搜索Next
		private Runnable LoadSearchWordNext = new  Runnable(){
			// Same loop as LoadSearchWord, but it starts at the current page's last position, so a
			// match that is already visible is not found again.
			public void run(){

		    	boolean bSearchRelNext=false;
		    	try {
		    	     SearchBufBegin=adapter.mTextReadCache.GetCurPageLastWordPos();
		    	     SearchBufBegin=adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBegin);
		    	     bSearchRelNext=adapter.mTextReadCache.IsSearchOk();
					while(bSearchRelNext==false&&SearchBufBegin<adapter.mTextReadCache.GetBufLen())
					{
				 	      SearchBufBegin=adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBegin);
				 	     bSearchRelNext=adapter.mTextReadCache.IsSearchOk();
					      }

				} catch (Exception e) {

					e.printStackTrace();
				}

		    	if(bSearchRelNext==true){

		    		MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchsucceed));

		    	}else
		    	{
		    		MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchfinish));

		    	}
			}

		};



		private Handler searchhandler = new Handler() {

	            // Runs on the main thread because the Handler was created there while the activity
	            // was constructed. On success it moves the cache to SearchBufBegin, redraws, shows
	            // the previous/next bar and closes the dialog; on "finished" it closes the dialog
	            // and shows a failure toast.
	            public void handleMessage(Message msg) {

	                	String result = (String) msg.getData().get("result");
			    		if(result.equals(getApplication().getResources().getString(R.string.searchsucceed))	){

			    			adapter.mTextReadCache.setCurStartPos(String.valueOf(SearchBufBegin));

			                	 scanview.refreshPage();

			                	 SearchWordPNshow();

				    	 		 mDialog.dismiss();
			    		}
			    		else if(result.equals(getApplication().getResources().getString(R.string.searchfinish))) {

			    			 mDialog.dismiss();
			    	      Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.searchfailed), Toast.LENGTH_LONG).show();
			    		}

	                }

	        };



	        /**
	         * One listener for every popup in the screen; onClick dispatches on the clicked view's
	         * id.
	         */
	        private View.OnClickListener OnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				   int id = v.getId();

					  //返回
				    if (id == R.id.Iv_bookreadback)
				    	{

					        // Finishes with result code 4, the same as the back key: bookid,
					        // pageNum (first position of the current page), maxPage (buffer
					        // length), the number of stored notes, today's date as month.day,
					        // openresult 1 and an empty adddrmfile.
					        int CurPage = adapter.mTextReadCache.GetCurPageFirstWordPos();
					        int MaxPage = adapter.mTextReadCache.GetBufLen();
					        Intent intent=   getIntent();
					        intent.putExtra("bookid", bookId);
					        intent.putExtra("pageNum", CurPage);
							intent.putExtra("maxPage", MaxPage);

							  int notecount=0;
							  List<Map<String, Object>> listbooknote= mBookNoteDao.findList(bookId);
							  if(listbooknote!=null)
							  {
								  notecount=listbooknote.size();
							  }

							intent.putExtra("notecount", notecount);
							SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("MM.dd");
							String   date   =   sDateFormat.format(new   java.util.Date());

						   intent.putExtra("readertime", date);
						   intent.putExtra("openresult", 1);
						   intent.putExtra("adddrmfile", "");
					       setResult(4, intent);
						   finish();
				    	}

				    // 上一章
				    else if (id == R.id.Iv_bookreadmenuprevchapter)
				    	{
				    		// Chapter buttons do nothing but show a toast until chapter data is
				    		// loaded. They set startSeekBar, and because setProgress from code
				    		// arrives with fromUser false, onProgressChanged then moves the page
				    		// itself. At progress 0 there is no earlier chapter.
				    		if(adapter.mTextReadCache.bChapterData==false)
				    		{
				    			Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.chapterloading), Toast.LENGTH_LONG).show();
				    			return;
				    		}

				    		int ProgressRatePrev =  seekbar.getProgress();

				    		if( ProgressRatePrev==0)
				    		{
				    			Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.startchapter), Toast.LENGTH_LONG).show();
				    			return;
				    		}
				    		  startSeekBar=true;

						     seekbar.setProgress(--ProgressRatePrev);
				    	}

					// 下一章
				    else if (id == R.id.Iv_bookreadmenunextchapter)
				    	{
				    		// The last chapter is at index size-1, e.g. with 12 chapters progress
				    		// 11 shows the "end chapter" toast instead of advancing.
				    		if(adapter.mTextReadCache.bChapterData==false)
				    		{
				    			Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.chapterloading), Toast.LENGTH_LONG).show();
				    			return;
				    		}

				    		int ProgressRateNext = seekbar.getProgress();

				    		if( ProgressRateNext==(adapter.mTextReadCache.mTextChapterDatalist.size()-1))
				    		{
				    			Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.endchapter), Toast.LENGTH_LONG).show();
				    			return;
				    		}

					    	startSeekBar=true;
					       seekbar.setProgress(++ProgressRateNext);
				    	}

				   //增加行间距
				    else if (id == R.id.Iv_bookreadmenumorelineSpacingbig)
				    	{
				    	// The spacing and size buttons pass true to grow and false to shrink.
				    	setSpaceDistance(true);
				    	}
				    //减小行间距
				    else if (id == R.id.Iv_bookreadmenumorelineSpacingsmall)
				    	{
				    	setSpaceDistance(false);
				    	}

					 // 字体变大
					 else if (id == R.id.Iv_bookreadmenumorefontsizebig)
					 	{
					 		SetTextSize(true);
					 	}

					 // 字体变小
					 else if (id == R.id.Iv_bookreadmenumorefontsizesmall)
					 	{
					 	     SetTextSize(false);
					 	}

					 // 背景颜色1
					 else if (id == R.id.Iv_bookreadmenumorebkcolorfir)
					 	{
					 		 // Each swatch applies its backcolor entry and then sets all five
					 		 // images, so only the clicked swatch shows as selected.
					 		 SetBackGroundColor(backcolor[0]);

					 		 Ivbackground[0].setImageResource(backcolorDrawSelect[0]);
							 Ivbackground[1].setImageResource(backcolorDraw[1]);
							 Ivbackground[2].setImageResource(backcolorDraw[2]);
							 Ivbackground[3].setImageResource(backcolorDraw[3]);
							 Ivbackground[4].setImageResource(backcolorDraw[4]);
					 	}

					// 背景颜色2
					 else if (id == R.id.Iv_bookreadmenumorebkcolorsec)
					 	{

					 		 SetBackGroundColor(backcolor[1]);

					 		 Ivbackground[0].setImageResource(backcolorDraw[0]);
							 Ivbackground[1].setImageResource(backcolorDrawSelect[1]);
							 Ivbackground[2].setImageResource(backcolorDraw[2]);
							 Ivbackground[3].setImageResource(backcolorDraw[3]);
							 Ivbackground[4].setImageResource(backcolorDraw[4]);
					 	}

					// 背景颜色3
					 else if (id == R.id.Iv_bookreadmenumorebkcolorthir)
						{

					 		 SetBackGroundColor(backcolor[2]);

					 		 Ivbackground[0].setImageResource(backcolorDraw[0]);
							 Ivbackground[1].setImageResource(backcolorDraw[1]);
							 Ivbackground[2].setImageResource(backcolorDrawSelect[2]);
							 Ivbackground[3].setImageResource(backcolorDraw[3]);
							 Ivbackground[4].setImageResource(backcolorDraw[4]);
					 	}

					// 背景颜色4
					else if (id == R.id.Iv_bookreadmenumorebkcolorfour)
						{

					 		 SetBackGroundColor(backcolor[3]);

					 		 Ivbackground[0].setImageResource(backcolorDraw[0]);
							 Ivbackground[1].setImageResource(backcolorDraw[1]);
							 Ivbackground[2].setImageResource(backcolorDraw[2]);
							 Ivbackground[3].setImageResource(backcolorDrawSelect[3]);
							 Ivbackground[4].setImageResource(backcolorDraw[4]);
					 	}

					// 背景颜色5
					else if (id == R.id.Iv_bookreadmenumorebkcolorfive)
						{

					 		 SetBackGroundColor(backcolor[4]);

					 		 Ivbackground[0].setImageResource(backcolorDraw[0]);
							 Ivbackground[1].setImageResource(backcolorDraw[1]);
							 Ivbackground[2].setImageResource(backcolorDraw[2]);
							 Ivbackground[3].setImageResource(backcolorDraw[3]);
							 Ivbackground[4].setImageResource(backcolorDrawSelect[4]);
					 	}

						  //上下翻页
						  else if (id == R.id.lly_bookreadmenumorepageturningslide)
							{
							    // Slide page turning is "1". It is written to settings row "0"
							    // only when the loaded settings already hold a viewtype key.
							    StrViewType="1";

							    Tvbookreadpageturningsimulation.setBackgroundResource(R.drawable.slidetvstyle);
							    Tvbookreadpageturningslide.setBackgroundResource(R.drawable.slidetvstyleselect);
							    Tvbookreadpageturningnone.setBackgroundResource(R.drawable.slidetvstyle);

								if(textSetInfo != null&&textSetInfo.get("viewtype") != null){
										Map<String, String> viewtype = new HashMap<String, String>();
							            viewtype.put("viewtype", StrViewType);
							            mTxtSettingsDao.update(viewtype, "0");
								}
					    	}

					// 目录
					else if (id == R.id.lly_bookreadmenucatalog)
						{
							// Menus are hidden first. The outline, current page, id, name, file
							// type 1 and orientation go to FileInfoActivity with request code 1;
							// the chosen position comes back through onActivityResult as "gopage".
							HideMenu();
							if (lOutLineState == 1) {
								Intent intentOutLine = new Intent();
								intentOutLine.setClass(BookReadViewShow.this,FileInfoActivity.class);

								Bundle bundle = new Bundle();
								bundle.putSerializable("outlineitem",(Serializable) mTextOutLineDataItem);
								intentOutLine.putExtras(bundle);

								intentOutLine.putExtra("bookcurpage", currentPage);
								intentOutLine.putExtra("bookid", bookId);
								intentOutLine.putExtra("bookname", bookName);
								intentOutLine.putExtra("filetype", 1);
								intentOutLine.putExtra("orientation", String.valueOf(getResources().getConfiguration().orientation));
								startActivityForResult(intentOutLine, 1);
							}
							else
							{
								Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.fileopening), Toast.LENGTH_SHORT).show();
							}

						}

						/*显示文字设置*/
					else if (id == R.id.lly_bookreadmenurotate)
						{
							// Opening the text settings panel closes the bottom and top bars, so
							// only one panel is on screen.
							popWindowBookReadTextSet.showAtLocation(mainView,Gravity.BOTTOM, 0, 0);

							popWindowBookReadBottomMenu.dismiss();
							popWindowBookReadBookReadTopMenu.dismiss();

						}

					    //夜间模式
					else if (id == R.id.lly_bookreadmenudaymode)
							{
								// Mode 1 toggles between day and night; the chapter title popup is
								// closed as well as both bars.
								setScreenDayMode(1);

								popWindowBookReadBottomMenu.dismiss();
								popWindowBookReadBookReadTopMenu.dismiss();
								popWindowBookReadChapterTitle.dismiss();
							}

					    else if (id == R.id.lly_bookreadmenumoremain)
							{
					    		// ShowBookMark(0) returns a non-empty string when a stored
					    		// bookmark lies on the current page, and the icon is chosen from
					    		// that.
					    		popWindowBookReadMore.showAtLocation(mainView,Gravity.BOTTOM, 0,0);

					    		if(ShowBookMark(0).length() >0){
					    			ivbookreadmorebookmark.setImageResource(R.mipmap.bookmarkadd);
					    		}
					    		else
					    		{
					    			ivbookreadmorebookmark.setImageResource(R.mipmap.bookmarkaddinit);
					    		}

								popWindowBookReadBottomMenu.dismiss();
								popWindowBookReadBookReadTopMenu.dismiss();

							}

						   //寻找文字
						    else if (id == R.id.iv_pdfviewsearback)
						    	{
						    	// Back-to-search hides every menu and reopens the search input
						    	// popup.
						    	HideMenu();
						    	SearchWordshow();
						    	}
							//向前寻找
							else if (id == R.id.iv_pdfviewsearprev)
								{
								// A new backward search starts only when no progress dialog is
								// showing, so two search threads never write SearchBufBegin at
								// once.
								if(mDialog == null || !mDialog.isShowing()){
						        	  mDialog = ProgressDialog.show(BookReadViewShow.this, "", getApplication().getResources().getString(R.string.searchpreving), true);
						        	   new Thread(LoadSearchWordPrev).start();
			                	}
								}
							//向后寻找
							else if (id == R.id.iv_pdfviewsearnext)
								{
								// Forward "next" search, under the same dialog check as the
								// backward one.
								if(mDialog == null || !mDialog.isShowing()){
						        	  mDialog = ProgressDialog.show(BookReadViewShow.this, "", getApplication().getResources().getString(R.string.searchnexting), true);
						        	   new Thread(LoadSearchWordNext).start();
			                	}
								}
							else if (id == R.id.editPdfviewSearWord)
								{
								// Tapping the input again hides the previous/next bar and restores
								// the focus that SearchWordAction removed, so typing works again.
								SearchWordPN.dismiss();
								SearchWordPop.setFocusable(true);
								SearchWordPop.update();
								}

							else if (id == R.id.BtnPdfviewSearCancel)
								{
					        	 // Cancel hides the keyboard and both search popups and tells the
					        	 // cache to stop searching.
					        	 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					     		 imm.hideSoftInputFromWindow(SearchWordView.getWindowToken(),0); //强制隐藏键盘

					     		SearchWordPop.dismiss();
					     		SearchWordPN.dismiss();

					     		adapter.mTextReadCache.SetSearchCancel();
								}

								//添加书签
								else if (id == R.id.rlybookreadmorebookmark)
									{
									// AddBookMark toggles: it adds a bookmark when none is on the
									// page and removes the one found otherwise.
									AddBookMark();
									}

								//打开搜索
								else if (id == R.id.Iv_bookreadwordseacrh)
									{
									HideMenu();
							    	SearchWordshow();
									}

								else if (id == R.id.rly_popselectunderline)
									{
									// Underline and highlight both store a new note through
									// createNote, with the BookNoteType value as its Type.
									createNote(String.valueOf(BookNoteType.Comment_UnderLine));
									}

								else if (id == R.id.rly_popselecthighlight)
									{
									createNote(String.valueOf(BookNoteType.Comment_HighLightText));
									}

								else if (id == R.id.rly_popselectcopy)
									{
									// The type "-1" makes createNote return the selected text
									// without storing a note; that text is then put on the
									// clipboard.
									String strSelText=createNote("-1");

									ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									cmb.setText(strSelText);

									scanview.invalidateSelectText();
									Toast.makeText(BookReadViewShow.this.getApplicationContext(),getApplication().getResources().getString(R.string.copytextsucceed), Toast.LENGTH_LONG).show();
									}

								else if (id == R.id.rly_popselectcancel)
									{
									scanview.invalidateSelectText();
									}

								else if (id == R.id.rly_popbooknotetext)
									{

			            			// Opens the note editor with the current note's context. The
			            			// four note fields are reset before the start; the editor's
			            			// result comes back through onActivityResult with request code
			            			// 1.
			            			Intent intent = new Intent();
			            			intent.setClass(BookReadViewShow.this, BookNoteEdit.class);

			            			intent.putExtra("seltext", mstrSelText);
			            			intent.putExtra("noteid", mstrNoteId);
			            			intent.putExtra("booknotes", mstrBookNotes);
			            			intent.putExtra("bookId", bookId);
			            			intent.putExtra("bookdaoid", mstrBookDaoId);


			            			intent.putExtra("filetype", "1");
			            			intent.putExtra("pageNum", "");
			            			intent.putExtra("orientation", String.valueOf(getResources().getConfiguration().orientation));

	            					mstrSelText="";
	            					mstrNoteId="";
	            					mstrBookNotes="";
	            					mstrBookDaoId="";

			            			startActivityForResult(intent, 1);
									BookNotepop.dismiss();
									}

							else if (id == R.id.rly_popbooknoteshare)
								{
								// The share image is told whether the current page has a bookmark.
								// A non-empty returned path goes to ShareNote when the HTTP hook
								// is set; an empty path shows an error toast.
								boolean bhasbookmark=false;


								String bookmarkpos=ShowBookMark(0);
								Map<String, Object> bookMarkDataTmp = bookMarkDao.findOne(bookId,String.valueOf(bookmarkpos));
								 if(bookMarkDataTmp != null) { bhasbookmark=true;}


								String strSharebmp=mDrawShareBmp.CreateShareBmp(Screenwidth, Screenheight,strUserName,mstrBookNotes,mstrSelText,
							    		strCoverPath,bookName,strauthor,strPortraitPath,bhasbookmark,R.mipmap.txtdefault,R.mipmap.bookmarkadd,R.mipmap.headportrait);

							    if(strSharebmp.length()>0)
							    {
							    	if(mbookreadhttpoperate!=null)
							    	{
							    		mbookreadhttpoperate.ShareNote(strSharebmp);
							    	}

							    }else{
							    	 Toast.makeText(BookReadViewShow.this.getApplicationContext(),getApplication().getResources().getString(R.string.shareerror), Toast.LENGTH_LONG).show();
							    }

							    BookNotepop.dismiss();

								}

							else if (id == R.id.rly_popbooknotedelete)
								{

								// Scans the book's notes for the one whose XML NoteID equals
								// mstrNoteId and takes its serverId, or "" if none matches. The
								// local row itself is deleted by mstrBookDaoId, and the page
								// redraw drops the mark.
								List<Map<String, Object>> BookNoteListTmp = mBookNoteDao.findList(bookId);

								String strServerId = "";
								Map<String, Object> bookNoteMap = new HashMap<String, Object>();
								for (int i = 0; i < BookNoteListTmp.size(); i++) {
									Map<String, Object> mapBookNote = BookNoteListTmp.get(i);
									String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
									m_ParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);

									if(mstrNoteId.equalsIgnoreCase(m_ParseNoteXml.GetAttributeValue("NoteID")))
									{
										strServerId=mapBookNote.get("serverId").toString();
										break;
									}
								}

								Map<String, Object> params = new HashMap<String, Object>();
								params.put("noteId", strServerId);
								params.put("bookId", bookId);
								mBookNoteDao.delete(mstrBookDaoId);
								scanview.invalidateSelectText();

								BookNotepop.dismiss();

								}

							else if (id == R.id.rly_popbooknotecopy)
								{

                                // Copies the note's selected text, not its note body.
                                ClipboardManager cmbcopy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                cmbcopy.setText(mstrSelText);
                                scanview.invalidateSelectText();
							    BookNotepop.dismiss();
							    Toast.makeText(BookReadViewShow.this.getApplicationContext(),getApplication().getResources().getString(R.string.copytextsucceed), Toast.LENGTH_LONG).show();

								}

							else if (id == R.id.iv_popbooknotecolorone)
								{

								// Each color button stores the new paint color, selects its own
								// icon, rewrites the stored note through EditBookNotes with that
								// color and redraws the page so the mark shows the new color.
								mBookNoteSet.setBookNotePaintCol(BookNoteSet.NotePaintColor[0]);

								ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecoloronesel);
							   ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwo);
							   ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthree);

								m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId,mstrBookDaoId,"",mBookNoteSet.getBookNotePaintCol(),1,1);


								scanview.invalidateSelectText();

								BookNotepop.dismiss();
								}

							else if (id == R.id.iv_popbooknotecolortwo)
								{

								mBookNoteSet.setBookNotePaintCol(BookNoteSet.NotePaintColor[1]);


								ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecolorone);
								ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwosel);
								ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthree);

								m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId,mstrBookDaoId,"",mBookNoteSet.getBookNotePaintCol(),1,1);
								scanview.invalidateSelectText();
								BookNotepop.dismiss();

								}

							else if (id == R.id.iv_popbooknotecolorthree)
								{

								mBookNoteSet.setBookNotePaintCol(BookNoteSet.NotePaintColor[2]);

								ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecolorone);
								ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwo);
							   ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthreesel);

							    m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId,mstrBookDaoId,"",mBookNoteSet.getBookNotePaintCol(),1,1);
							    scanview.invalidateSelectText();

								BookNotepop.dismiss();
								}

							else if (id == R.id.tv_booknotetip)
								{

			            			  // Tapping the tip text opens the editor exactly like the
			            			  // note popup's text entry, and closes the tip.
			            			  Intent tipintent = new Intent();
			            			  tipintent.setClass(BookReadViewShow.this, BookNoteEdit.class);

			            			  tipintent.putExtra("seltext", mstrSelText);
			            			  tipintent.putExtra("noteid", mstrNoteId);
			            			  tipintent.putExtra("booknotes", mstrBookNotes);
			            			  tipintent.putExtra("bookId", bookId);
			            			  tipintent.putExtra("bookdaoid", mstrBookDaoId);


			            			  tipintent.putExtra("filetype", "1");
			            			  tipintent.putExtra("pageNum", "");
			            			  tipintent.putExtra("orientation", String.valueOf(getResources().getConfiguration().orientation));

	            					  mstrSelText="";
	            					  mstrNoteId="";
	            					  mstrBookNotes="";
	            					  mstrBookDaoId="";

			            			  startActivityForResult(tipintent, 1);
								      BookNotetipPop.dismiss();
								}
			}
         };

         private void SetBackGroundColor(int BackGroundColor){
  			// The text color is set to the same day value that setScreenDayMode uses when it
  			// switches to day mode.
  			adapter.mTextReadCache.SetBackGroundColor(BackGroundColor);

  			adapter.mTextReadCache.SetTextColor(0xff454545);

  			scanview.refreshPage();
  	}

         private void SetTextSize(boolean setMode){

 		    	// true enlarges and false shrinks, as passed by the two font buttons; the cache
 		    	// does the change and the page is redrawn.
 		    	adapter.mTextReadCache.setTextSize(setMode);
 		    	scanview.refreshPage();
         }

         private void setScreenDayMode(long lmode){

        	// Only mode 1 changes anything; any other value just redraws. Mode 1 clears bEyescreen
        	// and flips bNightMode. Going to night applies the night colors, shows the day icon
        	// and saves mode "2"; going back applies the day colors, shows the night icon and
        	// saves "0". Each save happens only when the settings map has a mode key.
        	if(lmode!=0)
        	{

		         if(lmode==1)
		         {
		        	 	bEyescreen=false;


		        	    if(bNightMode==false)
						{
							   bNightMode=true;
							   adapter.mTextReadCache.SetBackGroundColor(0x88000000);
							   adapter.mTextReadCache.SetTextColor(0x775e79a2);
							   ivdaymode.setImageResource(R.mipmap.daytimebottommenu);

								if(textSetInfo != null&&textSetInfo.get("mode") != null){
										Map<String, String> mode = new HashMap<String, String>();
							            mode.put("mode", "2");
							            mTxtSettingsDao.update(mode, "0");
								}
						}
		        	   else
		        	   {
		        		   bNightMode=false;

		        		   adapter.mTextReadCache.SetBackGroundColor(0xfff1f1f1);
						   adapter.mTextReadCache.SetTextColor(0xff454545);
						   ivdaymode.setImageResource(R.mipmap.nightbottommenu);

						   if(textSetInfo != null&&textSetInfo.get("mode") != null){
									Map<String, String> mode = new HashMap<String, String>();
						            mode.put("mode", "0");
						            mTxtSettingsDao.update(mode, "0");
							}

		        	   }

		         }
        	}

	          scanview.refreshPage();

         }

         private void setSpaceDistance(boolean setmode){

 		    		// The page is redrawn only when the cache reports that the spacing changed.
 		    		boolean bResult=adapter.mTextReadCache.setSpaceDistance(setmode);

 		    		if(bResult==true)
 		    		{
 		    			scanview.refreshPage();
 		    		}

         }


        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

       	 	// The window features must be requested before setContentView, as the platform
       	 	// requires. The screen is locked to portrait, fullscreen, and kept on while the book
       	 	// is open.
       	 	requestWindowFeature(Window.FEATURE_NO_TITLE);

	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		 	setContentView(R.layout.bookreadmainactivity);

		 	getWindow().addFlags(
		     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		 	initPermission("android.permission.ACCESS_FINE_LOCATION");

		 	// Created only when still null; the note DAO and the note parser are static, so a
		 	// later activity instance keeps the first ones.
		 	if(bookMarkDao==null){
			 	bookMarkDao = new BookMarkDao(BookReadViewShow.this);}

			if(mBookNoteDao==null){
			mBookNoteDao = new BookNoteDao(getApplicationContext());}

		 	if(m_Func==null)
		 	{
		 		m_Func=new Func(this.getApplicationContext());
		 	}


		 	if(m_readtimemonitor==null)
		 	{
		 	   m_readtimemonitor=new readtimemonitor(this);
		 	}

            if(m_ParseNoteXml==null){
    			m_ParseNoteXml=new ParseNoteXml(getApplicationContext());
    		}

            if (mDrawBookNote == null) {
				mDrawBookNote = new OnDrawBookNotes(this.getApplicationContext());
			}
			if(mBookNoteSet==null){
				mBookNoteSet=new BookNoteSet(this.getApplicationContext());
			}

			if(mDrawShareBmp==null){
				mDrawShareBmp=new DrawShareBmp(this.getApplicationContext());
			}

			Intent intent = getIntent();
			strUserName=intent.getStringExtra("username");
			strauthor= intent.getStringExtra("author");
    	    filePath = intent.getStringExtra("path");
            strCoverPath=intent.getStringExtra("coverpath");
            strPortraitPath=intent.getStringExtra("portraitpath");
			currentPage = intent.getStringExtra("pageNum");

			// A pageNum of "-1" from the caller means start at position 0.
			if (currentPage.equals("-1")) {
				currentPage = "0";
			}

			bookId = intent.getStringExtra("bookId");
			bookName = intent.getStringExtra("bookName");
			key = intent.getStringExtra("key");

			    Map<String, Object> params = new HashMap<String, Object>();
				List<Map<String, Object>> BookNoteDataTmp= mBookNoteDao.findlatestTime(bookId);
				String  lastSyncTime=null;
				if(BookNoteDataTmp!=null){
					lastSyncTime=BookNoteDataTmp.get(0).get("lastSyncTime").toString();

				}
			params.put("bookId", bookId);
			params.put("type", "2");

		    // Screen size in pixels, used for the chapter title width, the share image and the
		    // note tip layout.
		    dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    Screenwidth = dm.widthPixels;
		    Screenheight = dm.heightPixels;


			LayoutInflater mInflater = LayoutInflater.from(this);
	        // Inflated apart from the content view and used only as the anchor for every
	        // showAtLocation call.
	        mainView = mInflater.inflate(R.layout.bookreadmainactivity, null);

	        // The popups are built before the settings are read, because the settings code below
	        // sets images on ivdaymode, Ivbackground and the page-turn TextViews created here.
	        InitTopBar();

	        InitLayoutBottomMenu();


	        InitLayoutBookReadTextSet();

	        InitLayoutBookReadMore();

            //选择事件
            initSelectText();
            //笔记
            initBookNote();

            initBookNoteTip();
            //寻找文字
            initSearchWord();

            initSearchWordNP();

		    m_Func.initBeepSound();

		    // When no settings row "0" exists, one is added with default values and read back, so
		    // textSetInfo is set from here on.
		    mTxtSettingsDao=new  TxtSettingsDao(this);
		    textSetInfo= mTxtSettingsDao.getSettings("0");
			if(textSetInfo==null)
			{
				mTxtSettingsDao.add("", "", "", "", "", "", "1", "0","");

			    textSetInfo= mTxtSettingsDao.getSettings("0");
			}

			// Saved mode "1" sets bEyescreen, "2" sets night mode and its icon; any other value
			// shows the night icon, i.e. day mode.
			String strdayMode=textSetInfo.get("mode").toString();

			if(strdayMode.equals("1")){

				bEyescreen=true;
			}
			else if(strdayMode.equals("2"))
			{
				bNightMode=true;
				ivdaymode.setImageResource(R.mipmap.daytimebottommenu);
			}
			else
			{
				ivdaymode.setImageResource(R.mipmap.nightbottommenu);
			}
			//设置背景
			String strbackground=textSetInfo.get("background").toString();

			// An empty background selects the first swatch. Otherwise the stored color must equal
			// a backcolor entry exactly; if none matches, no swatch is marked.
			if(!strbackground.equals("")){
				int background=Integer.parseInt(strbackground);
				for(int i = 0;i < backcolor.length;i++){
					if(background==backcolor[i])
					{
						Ivbackground[i].setImageResource(backcolorDrawSelect[i]);
						break;
					}
				}
			}else {
				Ivbackground[0].setImageResource(backcolorDrawSelect[0]);
			}


			// viewtype "0", "1" and "2" highlight the simulation, slide and none options; any
			// other value highlights none.
			StrViewType=textSetInfo.get("viewtype").toString();
			if(StrViewType.equals("0"))
			{
				Tvbookreadpageturningsimulation.setBackgroundResource(R.drawable.slidetvstyleselect);
			}
			else if(StrViewType.equals("1"))
			{
				Tvbookreadpageturningslide.setBackgroundResource(R.drawable.slidetvstyleselect);
			}
			else if(StrViewType.equals("2"))
			{
				Tvbookreadpageturningnone.setBackgroundResource(R.drawable.slidetvstyleselect);
			}

			scanview=findViewById(R.id.scanview);

        	// The adapter owns mTextReadCache. The start position is parsed from currentPage and
        	// given as both the buffer start and the previous start position.
        	adapter = new ScanViewAdapter(this, filePath, key, bookName,Screenwidth,Screenheight,bookMarkDao,null,this);

        	adapter.mTextReadCache.setBufBegin(Integer.parseInt(currentPage));

        	adapter.mTextReadCache.setPrevStartPos(currentPage);

			// Runs after the adapter is built because it reads the cache's chapter flag.
			initChapterShow();//init ChapterTitleBar

			// The user directory and its temp directory are created when missing, and the temp
			// directory's files are deleted before the book is shown.
			String strUsePath=m_Func.isUserDirExists();
			if(strUsePath.equals("")){
				strUsePath=m_Func.CreateUserDir();
			}

			//用户临时路径
     		String strUseTmpPath=m_Func.isUserTmpDirExists();

     		if(strUseTmpPath.equals("")){
     			strUseTmpPath=m_Func.CreateFilesTmpDir(strUsePath);
     		}

     		m_Func.delPDFTmpFile(strUseTmpPath);

        	scanview.setAdapter(adapter);

        	// Start time of this reading session; onResume stamps it again.
        	strstartReadData=(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")).format(new Date());

        }


	     /**
	      * Both branches make the same request with request code 1; nothing is requested when the
	      * permission is already granted.
	      */
	     private void initPermission(String strPermission) {
	         int permission = ContextCompat.checkSelfPermission(this.getApplicationContext(), strPermission);

	         if (permission != PackageManager.PERMISSION_GRANTED) {
	             if (ActivityCompat.shouldShowRequestPermissionRationale(this, strPermission)) {
	                 ActivityCompat.requestPermissions(this, new String[]{strPermission}, 1);
	             } else {
	                 //申请权限
	                 ActivityCompat.requestPermissions(this, new String[]{strPermission}, 1);
	             }
	         }
	     }

	     @Override
	 public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	         // For request code 1 with results, a toast shows only on denial; any other code or an
	         // empty result array shows the failure toast.
	         if (requestCode == 1 && grantResults.length > 0) {
	                 if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
	                     Toast.makeText(this.getApplicationContext(),getApplication().getResources().getString(R.string.rejectrequest), Toast.LENGTH_SHORT).show();
	                 }
	         } else {
	                 Toast.makeText(this.getApplicationContext(),getApplication().getResources().getString(R.string.requestfailure), Toast.LENGTH_SHORT).show();
	         }
 }

    	/**
    	 * Static setter for the HTTP hook, shared by all instances.
    	 */
    	public static void SetLibHttpOperate(BookReadHttpOperate bookreadhttpoperate)
    	{
    		mbookreadhttpoperate=bookreadhttpoperate;
    	}




    	@Override
    	protected void onDestroy() {

    		Map<String, Object> params = new HashMap<String, Object>();

			List<Map<String, Object>> BookNoteDataTmp= mBookNoteDao.findlatestTime(bookId);
			String  lastSyncTime=null;

			if(BookNoteDataTmp!=null){
				lastSyncTime=BookNoteDataTmp.get(0).get("lastSyncTime").toString();
			}

			params.put("bookId", bookId);
			params.put("type", "2");

    		super.onDestroy();
    	}

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back first clears an active text selection, then closes any open menu, and only
            // after that finishes with result 4 and the same extras as the top bar back icon. Menu
            // restarts the reading timer and toggles the menus. Both return false after handling.
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

            	if(BookSelectTextPop!=null&&BookSelectTextPop.isShowing())
            	{
            		scanview.invalidateSelectText();
            		BookSelectTextPop.dismiss();
            		return false;
            	}
            	else if((popWindowBookReadBottomMenu!=null&&popWindowBookReadBottomMenu.isShowing()&&popWindowBookReadBookReadTopMenu!=null&&popWindowBookReadBookReadTopMenu.isShowing())
            			||(popWindowBookReadTextSet!=null&&popWindowBookReadTextSet.isShowing())
            			||(popWindowBookReadMore!=null&&popWindowBookReadMore.isShowing())
            			||(SearchWordPop!=null&&SearchWordPop.isShowing())
            			||(SearchWordPN!=null&&SearchWordPN.isShowing())){

            		// The bottom/top pair counts as open only when both bars are showing.
            		HideMenu();
            		return false;
            	}

            	 int CurPage = adapter.mTextReadCache.GetCurPageFirstWordPos();
			        int MaxPage = adapter.mTextReadCache.GetBufLen();
			        Intent intent=   getIntent();
			        intent.putExtra("bookid", bookId);
			        intent.putExtra("pageNum", CurPage);
					intent.putExtra("maxPage", MaxPage);
					int notecount=0;
					  List<Map<String, Object>> listbooknote= mBookNoteDao.findList(bookId);
					  if(listbooknote!=null)
					  {
						  notecount=listbooknote.size();
					  }

					intent.putExtra("notecount", notecount);
					SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("MM.dd");
					String   date   =   sDateFormat.format(new   java.util.Date());

				   intent.putExtra("readertime", date);
				   intent.putExtra("openresult", 1);
				   intent.putExtra("adddrmfile", "");
			       setResult(4, intent);
				   finish();
			       return false;
            case KeyEvent.KEYCODE_MENU:
            	TimerControl();
            	if((popWindowBookReadBottomMenu!=null&&popWindowBookReadBottomMenu.isShowing()&&popWindowBookReadBookReadTopMenu!=null&&popWindowBookReadBookReadTopMenu.isShowing())
            			||(popWindowBookReadTextSet!=null&&popWindowBookReadTextSet.isShowing())
            			||(popWindowBookReadMore!=null&&popWindowBookReadMore.isShowing())){
            		HideMenu();
            		return false;
            	}
            	ShowpopWindowBookReadBottomMenu();
            	return false;
            default:
            	return super.onKeyDown(keyCode, event);
            }
        }

        /**
         * Opens the bottom bar and the top bar; the top bar sits at offset (20, 30).
         */
        public void ShowpopWindowBookReadBottomMenu()
        {
           	popWindowBookReadBottomMenu.showAtLocation( mainView,Gravity.BOTTOM, 0, 0);
           	popWindowBookReadBookReadTopMenu.showAtLocation( mainView,Gravity.TOP|Gravity.LEFT, 20, 30);
        }
        /**
         * Closes the menu, chapter title, settings, more and search popups; the selection, note
         * and tip popups are left as they are.
         */
        public void HideMenu(){

            	popWindowBookReadBottomMenu.dismiss();
            	popWindowBookReadBookReadTopMenu.dismiss();
            	popWindowBookReadChapterTitle.dismiss();
            	popWindowBookReadTextSet.dismiss();
            	popWindowBookReadMore.dismiss();

            	SearchWordPop.dismiss();
            	SearchWordPN.dismiss();

       	}
        //主菜单控制
        public void MenuControl(){
        	// Toggles the menus: if any is open, the bars and panels are closed, otherwise both
        	// bars open with the top bar at (0, 0).
        	if((popWindowBookReadBottomMenu!=null&&popWindowBookReadBottomMenu.isShowing()&&popWindowBookReadBookReadTopMenu!=null&&popWindowBookReadBookReadTopMenu.isShowing())
        			||(popWindowBookReadTextSet!=null&&popWindowBookReadTextSet.isShowing())
        			||(popWindowBookReadMore!=null&&popWindowBookReadMore.isShowing())){

              	popWindowBookReadBottomMenu.dismiss();
            	popWindowBookReadBookReadTopMenu.dismiss();
            	popWindowBookReadChapterTitle.dismiss();
            	popWindowBookReadTextSet.dismiss();
            	popWindowBookReadMore.dismiss();
        	}
        	else{
        		popWindowBookReadBottomMenu.showAtLocation( mainView,Gravity.BOTTOM, 0, 0);

               	popWindowBookReadBookReadTopMenu.showAtLocation( mainView,Gravity.TOP, 0, 0);
        	}
        }

	    public String getBookId()
	    {
		   return bookId;
	    }

	    //初始化 用户点击选择bar
	    private void initSelectText(){

			// Selection bar with underline, highlight, copy and cancel. measure(0, 0) provides the
			// size that onSelectTextBar lays out with; the arrow bitmap is decoded only once.
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			bookselecttextpoplayout = inflater.inflate(R.layout.bookselecttextpop, null);
			bookselecttextpoplayout.measure(0, 0);
			//划线
			RelativeLayout rlypopselectunderline= bookselecttextpoplayout.findViewById(R.id.rly_popselectunderline);
			rlypopselectunderline.setOnClickListener(OnClickListener);
			//高亮
			RelativeLayout rlypopselecthighlight= bookselecttextpoplayout.findViewById(R.id.rly_popselecthighlight);
			rlypopselecthighlight.setOnClickListener(OnClickListener);
			//复制
			RelativeLayout rlypopselectcopy= bookselecttextpoplayout.findViewById(R.id.rly_popselectcopy);
			rlypopselectcopy.setOnClickListener(OnClickListener);
			//取消
			RelativeLayout rlypopselectcancel= bookselecttextpoplayout.findViewById(R.id.rly_popselectcancel);
			rlypopselectcancel.setOnClickListener(OnClickListener);


			ivpopselectarrowsup=bookselecttextpoplayout.findViewById(R.id.iv_popselectarrowsup);

			ivpopselectarrowsdown=bookselecttextpoplayout.findViewById(R.id.iv_popselectarrowsdown);

			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);

			BookSelectTextPop = new PopupWindow(bookselecttextpoplayout, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

			if(SelectBmp==null)
			{
				SelectBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.selecttextup);
				SelectBmpH=SelectBmp.getHeight();
			}

	    }


	    /**
	     * Note popup: note text, share, delete, copy and three color buttons, plus up and down
	     * arrows.
	     */
	    private void initBookNote(){

			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			booknotepoplayout = inflater.inflate(R.layout.booknotepop, null);
			booknotepoplayout.measure(0, 0);

				//笔记
				RelativeLayout rlypopbooknotetext= booknotepoplayout.findViewById(R.id.rly_popbooknotetext);
				rlypopbooknotetext.setOnClickListener(OnClickListener);
				//分享
				RelativeLayout rlypopbooknoteshare= booknotepoplayout.findViewById(R.id.rly_popbooknoteshare);
				rlypopbooknoteshare.setOnClickListener(OnClickListener);

				//删除笔记
				RelativeLayout rlypopbooknotedelete= booknotepoplayout.findViewById(R.id.rly_popbooknotedelete);
				rlypopbooknotedelete.setOnClickListener(OnClickListener);
				//复制
				RelativeLayout rlypopbooknotecopy= booknotepoplayout.findViewById(R.id.rly_popbooknotecopy);
				rlypopbooknotecopy.setOnClickListener(OnClickListener);


			ivpopbooknotecolorone=booknotepoplayout.findViewById(R.id.iv_popbooknotecolorone);
			ivpopbooknotecolorone.setOnClickListener(OnClickListener);

			ivpopbooknotecolortwo=booknotepoplayout.findViewById(R.id.iv_popbooknotecolortwo);
			ivpopbooknotecolortwo.setOnClickListener(OnClickListener);

			ivpopbooknotecolorthree=booknotepoplayout.findViewById(R.id.iv_popbooknotecolorthree);
			ivpopbooknotecolorthree.setOnClickListener(OnClickListener);

			ivpopbooknotearrowsup=booknotepoplayout.findViewById(R.id.iv_popbooknotearrowsup);

			ivpopbooknotearrowsdown=booknotepoplayout.findViewById(R.id.iv_popbooknotearrowsdown);

			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);

			BookNotepop = new PopupWindow(booknotepoplayout, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);


            // With a background set and focus on, a touch outside the popup closes it.
            BookNotepop.setBackgroundDrawable(new BitmapDrawable());

            BookNotepop.setFocusable(true);
			BookNotepop.setOutsideTouchable(true);

	    }

	    /**
	     * Tip popup that shows a note's text; the text scrolls when it is longer than the view.
	     */
	    private void initBookNoteTip(){

			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			booknotetippoplayout = inflater.inflate(R.layout.booknotetip, null);
			booknotetippoplayout.measure(0, 0);

			tvbooknotetip= booknotetippoplayout.findViewById(R.id.tv_booknotetip);
			tvbooknotetip.setOnClickListener(OnClickListener);
			tvbooknotetip.setMovementMethod(ScrollingMovementMethod.getInstance());

			tvbooknotetip.measure(0, 0);

			llypopbooknotetiparrowsup=booknotetippoplayout.findViewById(R.id.rly_popbooknotetiparrowsup);

			llypopbooknotetiparrowsdown=booknotetippoplayout.findViewById(R.id.rly_popbooknotetiparrowsdown);

			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);

			BookNotetipPop = new PopupWindow(booknotetippoplayout, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            BookNotetipPop.setBackgroundDrawable(new BitmapDrawable());

			BookNotetipPop.setTouchable(true);
			BookNotetipPop.setFocusable(true);
			BookNotetipPop.setOutsideTouchable(true);

			// Taken after measure(0, 0), so this is the content's natural width.
			PopNoteTipW=BookNotetipPop.getContentView().getMeasuredWidth();

	    }

	    /**
	     * Hides the selection bar when bShow is false. Otherwise places it beside the selection's
	     * start point, Startpt = (x, y), using Endpt's y when it has to go below, and points one
	     * arrow at the text.
	     */
	    public void onSelectTextBar(Vector<Float> Startpt,Vector<Float> Endpt,boolean bShow){

	    	if(BookSelectTextPop==null){
	    		return;
	    	}

	    	if(bShow==false){
	    		if(BookSelectTextPop.isShowing())
	    		{
	    			BookSelectTextPop.dismiss();
	    		}
	    	}else{

		        DisplayMetrics dm = new DisplayMetrics();
		        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		        wm.getDefaultDisplay().getMetrics(dm);
		        int screenW = dm.widthPixels;
		        int screenH = dm.heightPixels;
			    int PopSelectH=BookSelectTextPop.getContentView().getMeasuredHeight();
			    int PopSelectW=BookSelectTextPop.getContentView().getMeasuredWidth();
			    float PopStartPtx=Startpt.get(0);
			    float PopStartPty=Startpt.get(1);
			    float PopEndPty=Endpt.get(1);


			    int toolbarx=0;
			    int arrowspos=0;


			    // Horizontal placement. With screenW=1080 and a 400 px bar (midpos 200): a start x
			    // of 1000 gives rightw=70, leftw=330, bar x=670, arrow at 330; a start x of 100 is
			    // below 210, so bar x=10 and arrow at 90; otherwise the bar is centered on the
			    // start x.
			    int midpos=PopSelectW/2;

			    if((PopStartPtx+midpos+10)>screenW){
			    	 int rightw=screenW-(int)PopStartPtx-10;
				     int leftw = PopSelectW-rightw;
			         toolbarx=(int)PopStartPtx -leftw;
			         arrowspos=leftw;
			    }else if(PopStartPtx<(midpos+10)){
			          toolbarx=10;
			          arrowspos=(int)PopStartPtx-10;
			    }else{
			         toolbarx=(int)PopStartPtx-midpos;
			         arrowspos=midpos;
			    }

			    // The bar keeps at least 10 px from the left edge. The arrow offset is pulled back
			    // 20 px when it would run past the bar, then held at no less than 20 px.
			    toolbarx=Math.max(10, toolbarx);

			    if(arrowspos+20>PopSelectW){

			    	arrowspos=arrowspos-20;
			    }

			    arrowspos=Math.max(20, arrowspos);

			    // Vertical space needed above the text: bar height plus arrow image height.
			    int PopSelectTotal=PopSelectH+SelectBmpH;

			    // With room above the start point, the bar goes above with its down arrow. Without
			    // it, and with too little room below the end point, the bar is centered
			    // vertically; otherwise it goes below the end, moved down by the arrow image
			    // height, with its up arrow.
			    if(PopStartPty>PopSelectTotal){

			    	ivpopselectarrowsup.setVisibility(View.INVISIBLE);
			        ivpopselectarrowsdown.setVisibility(View.VISIBLE);
			        ivpopselectarrowsdown.setPadding(arrowspos, 0, 0, 0);

			        BookSelectTextPop.showAtLocation(mainView,Gravity.NO_GRAVITY, toolbarx,(int)PopStartPty-PopSelectTotal);

			    }else{
			    	if((screenH-PopEndPty)<=PopSelectTotal){

				    	ivpopselectarrowsup.setVisibility(View.INVISIBLE);
				        ivpopselectarrowsdown.setVisibility(View.VISIBLE);
				        ivpopselectarrowsdown.setPadding(arrowspos, 0, 0, 0);

				        BookSelectTextPop.showAtLocation(mainView, Gravity.NO_GRAVITY, toolbarx, (screenH-PopSelectH)/2);

			    	}else{
			    	   ivpopselectarrowsup.setVisibility(View.VISIBLE);
			    	   ivpopselectarrowsdown.setVisibility(View.INVISIBLE);
			    	   ivpopselectarrowsup.setPadding(arrowspos, 0, 0, 0);

			           BookSelectTextPop.showAtLocation(mainView,Gravity.NO_GRAVITY, toolbarx,(int)PopEndPty+SelectBmpH);
			    	}
			    }


	    	}
	    }

	    /**
	     * Closes the selection bar if it is open; nothing else changes.
	     */
	    public void HideSelectTextPop(){
	    	 if(BookSelectTextPop!=null)
	         {
	             if(BookSelectTextPop.isShowing())
	             {
	            	 BookSelectTextPop.dismiss();
	             }
	          }
	    }

	    public void PlayShock(){
	    	m_Func.PlayShock();
	    }

	    /**
	     * Each touch restarts the 30-second idle allowance of the reading timer.
	     */
	    public void onTouchTimeListen(){
	    	TimerControl();
	    }

	    //界面显示接口
	    public String ShowBookNotes(long PagePos){

	        // Returns "first,last" positions for the previous (-1), current (0) or next (1) page,
	        // e.g. "1200,1650"; any other value returns "".
	        String strBookStartEnd="";

	        int FirstWordPos =0;
	        int LastWordPos = 0;

	        if(PagePos==-1){

	        	FirstWordPos =adapter.mTextReadCache.GetPrevPageFirstWordPos();
	        	LastWordPos=adapter.mTextReadCache.GetPrevPageLastWordPos();

	        }else if(PagePos==0){

	        	FirstWordPos =adapter.mTextReadCache.GetCurPageFirstWordPos();
	           	LastWordPos=adapter.mTextReadCache.GetCurPageLastWordPos();
	        }
	        else if(PagePos==1){
	        	FirstWordPos =adapter.mTextReadCache.GetNextPageFirstWordPos();
		        LastWordPos=adapter.mTextReadCache.GetNextPageLastWordPos();
		    }else{

		    	   return strBookStartEnd;
		    }

		        strBookStartEnd=FirstWordPos+","+LastWordPos;

            return strBookStartEnd;
	    }

	    /**
	     * Returns the stored pageNum of the first bookmark whose position is in [first, last) of
	     * the chosen page, or "" when none is. Any PagePos other than -1, 0 or 1 leaves the range
	     * [0, 0), which matches nothing.
	     */
	    public String ShowBookMark(long PagePos){

		        int FirstWordPos =0;
		        int LastWordPos = 0;

		        if(PagePos==-1){

		        	FirstWordPos =adapter.mTextReadCache.GetPrevPageFirstWordPos();
		        	LastWordPos=adapter.mTextReadCache.GetPrevPageLastWordPos();

		        }else if(PagePos==0){

		        	FirstWordPos =adapter.mTextReadCache.GetCurPageFirstWordPos();
		           	LastWordPos=adapter.mTextReadCache.GetCurPageLastWordPos();
		        }
		        else if(PagePos==1){
		        	FirstWordPos =adapter.mTextReadCache.GetNextPageFirstWordPos();
			        LastWordPos=adapter.mTextReadCache.GetNextPageLastWordPos();
			    }

		        List<Map<String, Object>> bookMarkDataList=bookMarkDao.find(bookId);
				if(bookMarkDataList!=null&&bookMarkDataList.size()>0)
				{
					for(int i=0;i<bookMarkDataList.size();i++)
					{
						int BookMarkPagenum;
						final String s=bookMarkDataList.get(i).get("pageNum").toString();
						BookMarkPagenum=Integer.parseInt(s);

						// The end is exclusive, so a bookmark at the next page's first position
						// belongs to the next page.
						if(BookMarkPagenum>=FirstWordPos&&BookMarkPagenum<LastWordPos){
							return s;
						}
					}
				}
				return "";

	    }

        /**
         * "gopage" of -1 keeps the current position; any other value moves the cache there. The
         * page is redrawn in either case.
         */
        @Override
    	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	    String  strGoPage=String.valueOf(data.getExtras().getInt("gopage"));

               if(!strGoPage.equals("-1")){
           	      adapter.mTextReadCache.setCurStartPos(strGoPage);
               }

    	  scanview.refreshPage();

    	}

	    	//笔记逐点提示
	    	public String GetCommentByPoint(float x,float y,String strbookId){

				 // Tests a screen point against the book's highlight and underline notes on the
				 // current page. It returns "noteid@notetip" when the point is on a note's tip
				 // icon, "noteid@notebook" when it is on the marked text, and "" otherwise.
				 String mBookNoteDataItemTmp="";

				 List<Map<String, Object>> ListBookNote= mBookNoteDao.findList(strbookId);

			if(ListBookNote!=null&&ListBookNote.size()!=0)
			{
				float docRelX=x;
				float docRelY=y;

				Map<String, Object> mapBookNote  = new HashMap<String, Object>();
				for(int i=0;i<ListBookNote.size();i++)
				{
					mapBookNote = ListBookNote.get(i);
					mBookNoteDataItemTmp = mapBookNote.get("context").toString();

					m_ParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);


					 String strType=m_ParseNoteXml.GetAttributeValue("Type");
					 String strNoteid=m_ParseNoteXml.GetAttributeValue("NoteID");
					 String strData=m_ParseNoteXml.GetXmlData();
					 // Only highlight and underline notes are tested; other note types are
					 // skipped.
					 if((Integer.parseInt(strType)==BookNoteType.Comment_HighLightText)||(Integer.parseInt(strType)==BookNoteType.Comment_UnderLine))
					 {
					 // Takes the note body between the tags: the substring starts at "<Notes>",
					 // and substring(7, length-8) drops the 7-character opening tag and an
					 // 8-character "</Notes>" at the very end of the data.
					 int NotesPos=strData.indexOf("<Notes>");

					 String strNotes="";
					 if(NotesPos!=-1){
						 strNotes=strData.substring(NotesPos, strData.length());
						 strNotes=strNotes.substring(7, strNotes.length()-8);
					 }

					 String strTextPos=m_ParseNoteXml.GetAttributeValue("SelTextPos");
					 String [] strTextPosArry=strTextPos.split(",");
					 int FirstWordPos =adapter.mTextReadCache.GetCurPageFirstWordPos();
					 int LastWordPos=adapter.mTextReadCache.GetCurPageLastWordPos();

					 int StartTextPos=Integer.parseInt(strTextPosArry[0]);
					 int EndTextPos=Integer.parseInt(strTextPosArry[1]);

					 // A note that runs past the page is cut to the page's last position minus
					 // one.
					 if(EndTextPos>=LastWordPos)
					 {
						EndTextPos=LastWordPos-1;
					 }


					 // Converts to indices into the page's text list, e.g. page first 1000 and
					 // note 1010..1020 give 10..20. A note that starts before the page begins at
					 // index 0, and one that ends before the page is skipped.
					 int StartPos= StartTextPos-FirstWordPos;
					 int EndPos=EndTextPos-FirstWordPos;


					 if(StartPos<0)	StartPos=0;

					 if(StartPos<0||EndPos<0)
					 {
						 continue;
					 }

					 Point pttip=new Point();
					 List<TextViewContent> mText=adapter.mTextReadCache.GetCurPageTextArry(adapter.mTextReadCache.GetCurPageFirstWordPos());

				       // Both indices must fall inside the page's text list, or the note is not
				       // tested.
				       if(StartPos<mText.size()&&EndPos<=mText.size()){

				        // If start and end arrive reversed they are swapped, and the tip is placed
				        // at the left edge of the first character; otherwise it is at the right
				        // edge of the last character. In both cases it sits at the vertical middle
				        // of that character.
				        if(StartPos>EndPos){

				    	   long lTemp=EndPos;
				    	   EndPos=StartPos;
				    	   StartPos=(int)lTemp;

				    	   pttip.x=mText.get(StartPos).GetRect().left;
				    	   pttip.y=mText.get(StartPos).GetRect().top+Math.abs(mText.get(StartPos).GetRect().top-mText.get(StartPos).GetRect().bottom)/2;
				       }else{
				           pttip.x=mText.get(EndPos).GetRect().right;
				           pttip.y=mText.get(EndPos).GetRect().top+Math.abs(mText.get(EndPos).GetRect().top-mText.get(EndPos).GetRect().bottom)/2;
				       }

			    		 // The tip icon can be hit only when the note has text.
			    		 if(strNotes!=null&&strNotes.length()!=0){

			                     // The hit box has the size of the notetip bitmap; its left edge
			                     // is at the tip point and it is centered vertically on it.
			                     Bitmap notetipbmp = BitmapFactory.decodeResource(getResources(), R.mipmap.notetip);

					    	     long notetipbmpW=notetipbmp.getWidth();
					    	     long notetipbmpH=notetipbmp.getHeight();

					    	     float pttipLeft=pttip.x;
					    	     float pttipTop=pttip.y-notetipbmpH/2L;

					    	     float pttipRight=pttip.x+notetipbmpW;
					    	     float pttipBottom=pttip.y+notetipbmpH/2L;


					    	     RectF rectTip = new RectF(pttipLeft,pttipTop,pttipRight,pttipBottom);

					    	     if(rectTip.contains( docRelX,  docRelY )){

					    	    	 return strNoteid+"@notetip";
					    	     }
			    	     }


				    	   // The union of the rounded character rectangles from StartPos to EndPos
				    	   // forms the area that counts as a hit.
				    	   Region rgn = new Region(); // 创建区域

				    	   int pos=StartPos;
				    	   long lLastBottom=(long)(mText.get(pos).GetRect().bottom+0.5);
				    	   long l=(long)(mText.get(pos).GetRect().left+0.5);
				    	   long t=(long)(mText.get(pos).GetRect().top+0.5);
				    	   long r=(long)(mText.get(pos).GetRect().right+0.5);
				    	   long b=(long)(mText.get(pos).GetRect().bottom+0.5);

				    	   Point startpt=null;
				    	   Point endpt=null;
				    	   Vector<Point> ptArr =new Vector<Point>();

		                   while (pos <= EndPos) {
		                        TextViewContent node = mText.get(pos++);
		                        long  ll=  (int)(node.GetRect().left-0.5);
		                        long  tt=  (int)(node.GetRect().top+0.5);
		                        long rr= (int)(node.GetRect().right+0.5);
		                        long bb= (int)(node.GetRect().bottom+0.5);


							    	 // A character whose bottom differs from the tracked line
							    	 // bottom by more than 4 px starts a new line. For an
							    	 // underline the previous line's segment is recorded first;
							    	 // for both types the tracked bottom moves to the new line.
							    	 if(Math.abs(bb-lLastBottom)>4L)
							    	 {
							    		  if(Integer.parseInt(strType)==BookNoteType.Comment_HighLightText)
							    		  {
							    			  lLastBottom=bb;
							    		  }else  if(Integer.parseInt(strType)==BookNoteType.Comment_UnderLine){

								    		 startpt = new Point();
								   	    	 startpt.set((int)l, (int)lLastBottom);
								   	    	 ptArr.add(startpt);

								   	    	 endpt = new Point();
								   	    	 endpt.set((int)r, (int)lLastBottom);
								   	    	 ptArr.add(endpt);

							    			 lLastBottom=bb;
							    	   }

							    	 }

							    	 // For a highlight, a gap between the previous right edge and
							    	 // this character's left edge is filled by starting the
							    	 // rectangle at the previous right edge.
							    	 if(Integer.parseInt(strType)==BookNoteType.Comment_HighLightText&&((ll-r)>0L)){
									    	 l=(int)(r);
									   }else{
										    l=(int)(ll);
										}
									    t=(int)(tt);
									    r=(int)(rr);
									    b=(int)(bb);

							    	   rgn.op((int)l,(int)t,(int)r,(int)b,Region.Op.UNION);
		                        }

		                        // The point is tested once the whole span is in the region; the
		                        // first note that contains it wins.
		                        if (rgn.contains((int)docRelX, (int)docRelY)) {
		                    	   return strNoteid+"@notebook";
		                        }
		   					 }
				       }
					}
				}

	    		return "";
	    	}




          /**
           * Largest NoteID among the book's stored notes, 0 when there are none. createNote uses
           * this plus one, e.g. stored ids 3 and 7 give 8.
           */
          private int getMaxNoteId(){
          	   List<Map<String, Object>> BookNoteDataList = mBookNoteDao.findList(bookId);
          	int maxNoteID = 0;
	              if (BookNoteDataList != null && BookNoteDataList.size() != 0) {
         			String strContext;
         			int noteidtmp;
         			for (int i = 0; i < BookNoteDataList.size(); i++) {
         				strContext = BookNoteDataList.get(i).get("context").toString();

         				m_ParseNoteXml.ParseNoteXmlData(strContext);

         				noteidtmp=Integer.parseInt(m_ParseNoteXml.GetAttributeValue("NoteID"));

         				maxNoteID = Math.max(maxNoteID, noteidtmp);
         			 }
              }
		     return maxNoteID;
          }

          /**
           * Shows the note popup for one note. The color icon that matches strColor
           * (case-insensitive) is marked, the note context is stored for the popup actions, and
           * the popup is placed like the selection bar.
           */
          protected void onCompleteNoteBar(String strNoteId,String strNotes,String strSelText,String strBookDaoId,String strColor,Vector<Float> Startpt,Vector<Float> Endpt){

		    	if(BookNotepop==null)
		    	{
		    		return;
		    	}

		    	if(strColor.equalsIgnoreCase(BookNoteSet.NotePaintColor[0]))
		    	{
		    		ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecoloronesel);
		    	}
		    	else if(strColor.equalsIgnoreCase(BookNoteSet.NotePaintColor[1]))
		    	{
		    		ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwosel);
		    	}
		    	else if(strColor.equalsIgnoreCase(BookNoteSet.NotePaintColor[2]))
		    	{
		    		ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthreesel);
		    	}


	        // These fields stay set until one of the editor launches clears them, so the delete,
	        // color and share buttons act on this note.
	        mstrBookNotes=strNotes;
	        mstrNoteId=strNoteId;
	        mstrSelText=strSelText;
	        mstrBookDaoId=strBookDaoId;
	        tvbooknotetip.setText(strNotes);

		        DisplayMetrics dm = new DisplayMetrics();
		        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		        wm.getDefaultDisplay().getMetrics(dm);
		        int screenW = dm.widthPixels;
		        int screenH = dm.heightPixels;
			    int PopSelectH=BookNotepop.getContentView().getMeasuredHeight();
			    int PopSelectW=BookNotepop.getContentView().getMeasuredWidth();
			    float PopStartPtx=Startpt.get(0);
			    float PopStartPty=Startpt.get(1);
			    float PopEndPty=Endpt.get(1);


			    int toolbarx=0;
			    int arrowspos=0;

			    // Same horizontal rule as onSelectTextBar: keep 10 px margins and point the arrow
			    // at the start x.
			    int midpos=PopSelectW/2;

			    if((PopStartPtx+midpos+10)>screenW){
			    	 int rightw=screenW-(int)PopStartPtx-10;
				     int leftw = PopSelectW-rightw;
			         toolbarx=(int)PopStartPtx -leftw;
			         arrowspos=leftw;
			    }else if(PopStartPtx<(midpos+10)){
			          toolbarx=10;
			          arrowspos=(int)PopStartPtx-10;
			    }else{
			         toolbarx=(int)PopStartPtx-midpos;
			         arrowspos=midpos;
			    }

			    toolbarx=Math.max(10, toolbarx);

			    if(arrowspos+20>PopSelectW){

			    	arrowspos=arrowspos-20;
			    }

			    arrowspos=Math.max(20, arrowspos);

			    // Unlike the selection bar, no arrow image height is added: the popup goes above
			    // the start when its own height fits, is centered vertically when there is too
			    // little room below, and otherwise is placed right at the end point's y.
			    if(PopStartPty>PopSelectH){

			    	ivpopbooknotearrowsup.setVisibility(View.INVISIBLE);
			        ivpopbooknotearrowsdown.setVisibility(View.VISIBLE);
			        ivpopbooknotearrowsdown.setPadding(arrowspos, 0, 0, 0);

			        BookNotepop.showAtLocation(mainView,Gravity.NO_GRAVITY, toolbarx,(int)PopStartPty-PopSelectH);

			    }else{
			    	if((screenH-PopEndPty)<=PopSelectH){

				    	ivpopbooknotearrowsup.setVisibility(View.INVISIBLE);
				        ivpopbooknotearrowsdown.setVisibility(View.VISIBLE);
				        ivpopbooknotearrowsdown.setPadding(arrowspos, 0, 0, 0);

				        BookNotepop.showAtLocation(mainView, Gravity.NO_GRAVITY, toolbarx, (screenH-PopSelectH)/2);

			    	}else{
			    	   ivpopbooknotearrowsup.setVisibility(View.VISIBLE);
			    	   ivpopbooknotearrowsdown.setVisibility(View.INVISIBLE);
			    	   ivpopbooknotearrowsup.setPadding(arrowspos, 0, 0, 0);

			           BookNotepop.showAtLocation(mainView,Gravity.NO_GRAVITY, toolbarx,(int)PopEndPty);
			    	}
			    }
			}



		  /**
		   * Shows a note's text in the tip popup next to the point Endpt. The popup is full width,
		   * so the tip is moved sideways by the left padding of its layout.
		   */
		  public void onClickNoteTipBar(String strNoteId,String strNotes,String strSelText,String strBookDaoId,Vector<Float> Endpt){

		    	if(BookNotetipPop==null)
		    	{
		    		return;
		    	}


		        mstrBookNotes=strNotes;
		        mstrNoteId=strNoteId;
		        mstrSelText=strSelText;
		        mstrBookDaoId=strBookDaoId;
		        tvbooknotetip.setText(strNotes);

		        // The tip's width is the sum of the glyph widths of the note text plus the popup's
		        // own chrome width PopNoteTipW.
		        int textCount = strNotes.length();

		        float Right=0.0f;
		        float Left=0.0f;

		        float textWidth[] = new float[textCount];
		        tvbooknotetip.getPaint().getTextWidths(strNotes, textWidth);

		        float textWidthTotal=0.0f;
		        for (int i =0; i<textCount; i++) {
		        	textWidthTotal=textWidthTotal+textWidth[i];
				}

		        textWidthTotal=textWidthTotal+PopNoteTipW;

		        boolean SingleLine=false;
		        float SinglePtx=0.0f;
		        float EndptX=Endpt.get(0);
		        float EndptY=Endpt.get(1);
		        int arrowPos=0;

		        // A tip that would leave less than 20 px of the screen width is treated as one
		        // full-width row.
		        if(textWidthTotal+20>= Screenwidth){
		        	SingleLine=true;
		        }else{
		        	// Starting guess is a centred tip. Example: Screenwidth=1080 and
		        	// textWidthTotal=360 give SinglePtx=360.
		        	SinglePtx=(Screenwidth-textWidthTotal)/2;
		        	SingleLine=false;
		        }

		        if(SingleLine==true){

		        	// A full-width tip starts at 10 px; its arrow goes 20 px left of the point, or
		        	// exactly at the point when that would be less than 10.
		        	SinglePtx=10.0f;
		        	arrowPos=(int)(EndptX-20);
		        	if(arrowPos<10){
		        		arrowPos=(int)EndptX;
		        	}

		        }else{

		        	// Space left and right of the point, used to choose where the tip starts.
		        	Left=EndptX;
		        	Right=Screenwidth-EndptX;


		        	// With enough room on the right, the tip starts at the point when the left
		        	// side is too narrow, and is centered on it otherwise. Without room on the
		        	// right, the tip is right-aligned to the point if the centered guess ends at
		        	// or before it. Example: Screenwidth=1080, width 360, point x 900: right room
		        	// 180 is not over 190, and 360+360 ≤ 900, so the tip starts at 540.
		        	if((Right)>textWidthTotal/2+10.0f){
		        		if(Left+10.0f<textWidthTotal/2){
		        			SinglePtx=EndptX;
		        		}else{
		        			SinglePtx=EndptX-textWidthTotal/2;
				        }

		        	}else{

		        		if(SinglePtx+textWidthTotal<=EndptX)
		        		{
		        		   SinglePtx=EndptX-textWidthTotal;
		        		}
			        }

		        	// The tip start is held at least 10 px from the left edge.
		        	if(SinglePtx<10.0f){
		        		SinglePtx=10.0f;
		        	}
		        	// The arrow is offset from the tip's start and pulled back 40 px when it would
		        	// reach the tip's width; in the example above 900-540=360 reaches 360, so it
		        	// becomes 320.
		        	arrowPos=(int)(EndptX-SinglePtx);
		        	if(arrowPos>=textWidthTotal){
		        		arrowPos=arrowPos-40;
		        	}
		        }

		    	// A point in the lower half of the screen gets the tip above it, anchored to the
		    	// bottom-left with the down arrow; otherwise the tip goes below the point with the
		    	// up arrow.
		    	if(EndptY>=Screenheight/2){

			    	llypopbooknotetiparrowsup.setVisibility(View.INVISIBLE);
			    	llypopbooknotetiparrowsdown.setVisibility(View.VISIBLE);
			    	llypopbooknotetiparrowsdown.setPadding(arrowPos, 0, 0, 0);
			    	booknotetippoplayout.setPadding((int)SinglePtx,0,10,0);

			    	BookNotetipPop.showAtLocation(mainView,Gravity.BOTTOM|Gravity.LEFT, 0, (int)(Screenheight-EndptY));
		    	}else{
			    	   llypopbooknotetiparrowsup.setVisibility(View.VISIBLE);
			    	   llypopbooknotetiparrowsdown.setVisibility(View.INVISIBLE);
			    	   llypopbooknotetiparrowsup.setPadding(arrowPos, 0, 0, 0);
			    	   booknotetippoplayout.setPadding((int)SinglePtx,0,10,0);

			           BookNotetipPop.showAtLocation(mainView,Gravity.NO_GRAVITY, 0,(int)EndptY);
		    	}

		}

		 /**
		  * Seek bar progress is an index into mTextChapterDatalist; each entry holds a chapter
		  * "title" and "pagenum".
		  */
		 private class OnSeekBarChangeListenerImp implements SeekBar.OnSeekBarChangeListener{


			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

				// Nothing happens until chapter data is loaded and startSeekBar is set.
				if(adapter.mTextReadCache.bChapterData==true&&startSeekBar==true)
				{

					 if(popWindowBookReadChapterTitle!=null&&!(popWindowBookReadChapterTitle.isShowing()))
					 {
						 int  bottommenuH=popWindowBookReadBottomMenu.getContentView().getMeasuredHeight();
						 int ChapterTitleShowH=popWindowBookReadChapterTitle.getContentView().getMeasuredHeight();
					     DisplayMetrics dm = new DisplayMetrics();
					     WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					     wm.getDefaultDisplay().getMetrics(dm);
					     int screenW = dm.widthPixels;
					     int screenH = dm.heightPixels;

					     // The title is centered and moved by half the screen height minus the
					     // bottom menu and title heights, e.g. 1920/2 - 300 - 80 = 580.
					     popWindowBookReadChapterTitle.showAtLocation(mainView,Gravity.CENTER,0,(screenH/2)-bottommenuH-ChapterTitleShowH);
					}

					Map<String, Object> BookChapterData = adapter.mTextReadCache.mTextChapterDatalist.get(progress);
					if(BookChapterData!=null)
					{
						Object BookChapterDataTitle=BookChapterData.get("title");
						if(BookChapterDataTitle!=null)
						{
							Object BookChapterDataPage=BookChapterData.get("pagenum");
							if(BookChapterDataPage!=null){
								// Only changes made from code, i.e. the previous/next buttons,
								// move the page here; a drag moves it once in onStopTrackingTouch,
								// and while dragging only the title is updated.
								if (!fromUser) {
									int BookPage =Integer.parseInt(BookChapterDataPage.toString());

								    adapter.mTextReadCache.setCurStartPos(String.valueOf(BookPage));

							        scanview.refreshPage();

							    }
							}


							String strBookChapterDataTitle=BookChapterDataTitle.toString();

							ChapterTitleShow.setText(strBookChapterDataTitle);

						}
					}
				}

			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				startSeekBar=true;
			}
			/**
			 * When a drag ends, jumps to the chosen chapter's pagenum, unless chapter data is
			 * still loading, which only shows a toast.
			 */
			public void onStopTrackingTouch(SeekBar seekBar) {

				if(adapter.mTextReadCache.bChapterData==false)
				{
					Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.chapterloading), Toast.LENGTH_LONG).show();

					return ;
				}

					int ProgressRate = seekBar.getProgress();
				    Map<String, Object> BookChapterData = adapter.mTextReadCache.mTextChapterDatalist.get(ProgressRate);

                    if(BookChapterData!=null)
					{
						Object BookChapterDataPage=BookChapterData.get("pagenum");

						if(BookChapterDataPage!=null){
							int BookPage=Integer.parseInt(BookChapterDataPage.toString());

						    adapter.mTextReadCache.setCurStartPos(String.valueOf(BookPage));

					        scanview.refreshPage();
						}
					}

			}

	}

	/**
	 * Toggles a bookmark on the current page. If ShowBookMark(0) finds none, a bookmark is added
	 * at the page's first position with the text from the page's start; otherwise the row that
	 * findOne returned is deleted. The page is redrawn and the menus are closed either way.
	 */
	private void AddBookMark(){
		String bookmarkpos=ShowBookMark(0);
		// Looked up before the check. When bookmarkpos is empty the result is not used; when it is
		// not empty it is the row that gets deleted.
		Map<String, Object> bookMarkDataTmp = bookMarkDao.findOne(bookId,String.valueOf(bookmarkpos));

		if (bookmarkpos.length()<=0) {

			String strCurPageText="";
			int FirstWordPos =adapter.mTextReadCache.GetCurPageFirstWordPos();
			List<TextViewContent> mText=adapter.mTextReadCache.GetCurPageTextArry(FirstWordPos);

			// 取当前页开头约50个字作为书签内容
			for(int i=0;i<mText.size()&&strCurPageText.length()<50;++i)
			{
				TextViewContent node = mText.get(i);
			    strCurPageText=strCurPageText+node.GetStrText();
			}
		    // "§" characters are removed from the stored text. Because the loop stops only once
		    // the text has 50 or more characters, the last node can take it beyond 50.
		    strCurPageText=strCurPageText.replaceAll("§", "");

			Map<String, Object> BookMarkInfo = new HashMap<String, Object>();
			BookMarkInfo.put("bookId", bookId);

			if(BookMarkDateFormat==null){
			    BookMarkDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}

			String Curdate=BookMarkDateFormat.format(new java.util.Date());
			BookMarkInfo.put("createTime", Curdate);
			// The bookmark's position is the page's first position, which is within the [first,
			// last) range that ShowBookMark tests.
			BookMarkInfo.put("pageNum", FirstWordPos);
			BookMarkInfo.put("content", strCurPageText);
			bookMarkDao.add(BookMarkInfo);

			}
			else{
				String bookMarkDataIdTmp=bookMarkDataTmp.get("id").toString();
				bookMarkDao.delete(bookMarkDataIdTmp);
				}
	    	scanview.refreshPage();
	    	HideMenu();
		}



	 @Override
	    protected void onResume() {
	        // Stamps a new session start and restarts the reading timer before the activity comes
	        // back.
	        strstartReadData=(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")).format(new Date());
	        TimerControl();
	        super.onResume();
	    }


    @Override
    public void onPause() {

    	// Reports the book id, the ticked reading seconds, the current first position, the buffer
    	// length and the current epoch milliseconds through the HTTP hook when one is set.
    	int progress = seekbar.getProgress();

    	long CurPage = adapter.mTextReadCache.GetCurPageFirstWordPos();
        long MaxPage = adapter.mTextReadCache.GetBufLen();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bookId", bookId);
		params.put("readTime", TotalvalidTimetmp);
		params.put("currentPage", CurPage);
		params.put("totalPage", MaxPage);
		params.put("lastReadTime", (new Date()).getTime());
	    if(mbookreadhttpoperate!=null)
	    {
	    	mbookreadhttpoperate.SynchronizeReadInfo(params);
	    }


     	// Stops the reading timer and adds the open span to TotalvalidTime. While TotalvalidTime
     	// is still 0 the span is added even when the timer had already stopped; after that it is
     	// added only when the timer is still running.
     	if(TotalvalidTime==0){
     		TotalvalidTime=TotalvalidTime+m_readtimemonitor.CurDataTime()-CurDataTime;
     		if(BookReadtimer!=null&&m_TimerTask!=null){
     			BookReadtimer.cancel();
     		    BookReadtimer=null;
     			m_TimerTask.cancel();
     			m_TimerTask=null;
     		}

     	}else{
     		if(BookReadtimer!=null&&m_TimerTask!=null)
     		{
     			BookReadtimer.cancel();
         		BookReadtimer=null;
         		m_TimerTask.cancel();
         		m_TimerTask=null;

         		TotalvalidTime=TotalvalidTime+m_readtimemonitor.CurDataTime()-CurDataTime;
     		}
     	}

        super.onPause();
    }

 // 重置计时器
    private void TimerControl(){
    	// A running timer is cancelled and keeps its span start. When none is running, or no span
    	// has ever started, a new span starts now. The idle allowance is then reset to 30 seconds
    	// and a daemon Timer posts a tick every second, starting after one second.
    	if(BookReadtimer!=null&&m_TimerTask!=null)
		{
			BookReadtimer.cancel();
    		BookReadtimer=null;
    		m_TimerTask.cancel();
    		m_TimerTask=null;
		}else if((BookReadtimer==null&&m_TimerTask==null)||CurDataTime==0){
			CurDataTime=m_readtimemonitor.CurDataTime();
		}

		validTime=30;
		BookReadtimer = new Timer(true);
		m_TimerTask = new TimerTask(){
			  public void run() {
				  Message message = new Message();
				  message.what = 1;
				  Timehandler.sendMessage(message);
			  }
		};
		BookReadtimer.schedule(m_TimerTask, 1000,1000);

    }

    /**
     * Handles the ticks on the main thread. Each tick uses up one second of the allowance and
     * counts one reading second. At 0 the timer stops and the span is added to TotalvalidTime, so
     * after 30 seconds without a touch counting stops, with those 30 seconds included in
     * TotalvalidTimetmp.
     */
    Handler Timehandler = new Handler() {
        public void handleMessage(Message msg) {
    	  	switch (msg.what) {
    	    	case 1:
    	    		--validTime;
    	    		TotalvalidTimetmp=TotalvalidTimetmp+1;

    	            if(validTime==0){
    	            	   if(BookReadtimer!=null){
    		            	   BookReadtimer.cancel();
    		            	   BookReadtimer=null;
    	            	   }
    	            	   if(m_TimerTask!=null){
    		            	   m_TimerTask.cancel();
    		            	   m_TimerTask=null;
    	            	   }

    	            	   TotalvalidTime=TotalvalidTime+m_readtimemonitor.CurDataTime()-CurDataTime;
    	    		}
    	            break;
    	    	default:
    	    		break;
    	     }
    	     super.handleMessage(msg);
    	}

 };

  private String createNote(String strtype){
	  	  // The selection must give two points (four floats) and a start and end index into the
	  	  // page; any other shape shows an error toast and returns "".
	  	  Vector<Float> vecNotePt=scanview.GetSelectTextPoint();
	  	  Vector<Integer> vecNotePos=scanview.GetSelectTextIndex();
	  	  if(vecNotePt.size()!=4||vecNotePos.size()!=2){
	  		Toast.makeText(this.getApplicationContext(),getApplication().getResources().getString(R.string.booknotedataerror), Toast.LENGTH_LONG).show();
	  		return "";
	  	  }

	  	 // The selected text is taken first, so both the copy case and a stored note use the same
	  	 // string.
	  	 String strSelText=scanview.getNoteSelText(vecNotePos,strtype);

	  	//复制命令只取选中文字
    	if(strtype=="-1"){

    		// For copy ("-1") the selection bar is closed and the selection cleared, and the text
    		// is returned without building or storing a note.
    		BookSelectTextPop.dismiss();
    		scanview.invalidateSelectText();
    		return strSelText;
    	}

		 // Builds <Comments><Comment .../></Comments>; the Comment element's attributes describe
		 // the note and its CDATA holds the two selection points.
		 Document  document = DocumentHelper.createDocument();
		 Element root = document.addElement( "Comments" );
		 document.setParent(root);

		 Element elemComment = root.addElement( "Comment" );
		 // Positions are stored as absolute buffer positions, page-relative index plus the page's
		 // first position.
		 elemComment.addAttribute("PageNum", String.valueOf(vecNotePos.get(0)+adapter.mTextReadCache.GetCurPageFirstWordPos()));

		 elemComment.addAttribute("Type", strtype);

		 elemComment.addAttribute("Color", mBookNoteSet.getBookNotePaintCol());

		 // The numeric type selects the line width that the note's paint settings give for that
		 // type.
		 int type=Integer.valueOf(strtype);

		 elemComment.addAttribute("LineWidth", String.valueOf(mBookNoteSet.getBookNotePaintW(type)));
		 elemComment.addAttribute("LineStyle", "0");

		 // SelTextPos is "start,end" in absolute positions, e.g. page first 1000 with indices 5
		 // and 12 gives "1005,1012"; GetCommentByPoint reads it back.
		 String strSelTextPos= String.valueOf(vecNotePos.get(0)+adapter.mTextReadCache.GetCurPageFirstWordPos())+ ","+String.valueOf(vecNotePos.get(1)+adapter.mTextReadCache.GetCurPageFirstWordPos());
		 elemComment.addAttribute("SelTextPos",strSelTextPos);

		 elemComment.addAttribute("User", strUserName);

		 elemComment.addAttribute("Time", (new  SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" )).format(new Date(System.currentTimeMillis())));

		 // A new NoteID is one above the largest stored one, so note ids for this book do not
		 // repeat.
		 String strNoteid=String.valueOf(getMaxNoteId()+1);
		 elemComment.addAttribute("NoteID", strNoteid);

		 elemComment.addAttribute("NoteRotate", "0");
		 elemComment.addAttribute("Lable", "");
		 elemComment.addAttribute("SelText", strSelText);
		 elemComment.addAttribute("RegionNote", "Note");
         String strPt="<Point><X>"+String.valueOf(vecNotePt.get(0))+"</X><Y>"+String.valueOf(vecNotePt.get(1))+ "</Y></Point><Point><X>"+ String.valueOf(vecNotePt.get(2))+ "</X><Y>"+String.valueOf(vecNotePt.get(3))+"</Y></Point>";
		 elemComment.addCDATA(strPt);

		 // Only the root element's XML is stored, as the row's "context"; ParseNoteXml reads it
		 // back.
		 String strXml=document.getRootElement().asXML();


		Map<String, Object> mapnote  = new HashMap<String, Object>();
		mapnote.put("context",strXml);
		mapnote.put("bookId",bookId);
		// New notes are stored with pageNum and serverId "-1".
		mapnote.put("pageNum","-1");
		mapnote.put("serverId","-1");
		mapnote.put("annotationIndex",strNoteid);
		mBookNoteDao.add(mapnote);

		// The selection is cleared as soon as the note is saved, before the note popup opens.
		scanview.invalidateSelectText();


		String strBookDaoId=null;
		String strColor=null;

		Map<String, Object> mapBookNote  = new HashMap<String, Object>();
		// The stored row's id and color are found by re-reading the book's notes and matching the
		// new NoteID, then passed to the note popup.
		List<Map<String, Object>> BookNoteList = mBookNoteDao.findList(bookId);
		for(int i=0;i<BookNoteList.size();i++)
		{
			mapBookNote = BookNoteList.get(i);
			String mBookNoteDataItemTmp = mapBookNote.get("context").toString();

			m_ParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);


					if(strNoteid.equalsIgnoreCase(m_ParseNoteXml.GetAttributeValue("NoteID")))
					{
						strBookDaoId=mapBookNote.get("id").toString();
						strColor=m_ParseNoteXml.GetAttributeValue("Color");
						break;
					}
		}


		// The note popup opens for the new note with an empty note text, placed at the selection's
		// start and end points.
		ShowCompleteNoteBar(strNoteid,"",strSelText,strBookDaoId,strColor,vecNotePt.get(0),vecNotePt.get(1),vecNotePt.get(2),vecNotePt.get(3));

		// A stored note returns ""; only the copy case returns text.
		return "";

  }

  /**
   * Closes the selection bar (the null points are not read when bShow is false), then packs the
   * coordinates into the vectors that onCompleteNoteBar expects.
   */
  public void  ShowCompleteNoteBar(String strNoteId,String strNotes,String strSelText,String strBookDaoId,String strColor,float startX,float startY,float EndX,float EndY){
	     onSelectTextBar(null,null,false);

	   	Vector<Float> Startpt=new Vector<Float>();
	   	Startpt.add(startX);
	   	Startpt.add(startY);
	   	Vector<Float> Endpt=new Vector<Float>();
	   	Endpt.add(EndX);
	   	Endpt.add(EndY);

	   	onCompleteNoteBar(strNoteId,strNotes,strSelText,strBookDaoId,strColor,Startpt,Endpt);
  }

}
