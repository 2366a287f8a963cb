/*
 * Opens a PDF through the engine wrapper and its handle mhPDF, then shows it in a paged reader
 * view whose callbacks drive a set of popup bars: the top and bottom menus, the draw bar, search,
 * text selection, the note bar and the note tip. Bookmarks and notes are stored through the DAOs,
 * keyed by bookId and a 1-based page number. A search runs on a worker thread and posts its hit to
 * a UI-thread handler, which stores the hit's boxes and page; the reader then reads them back
 * through its callbacks. onCreate opens the file, onPause reports the reading time, and onDestroy
 * detaches the adapter before it closes the file; both the back button and the back key leave
 * through finishWithResult.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriria.Func;
import com.zalratec.booknotes.BookNoteEdit;
import com.zalratec.booknotes.BookNoteSet;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.ycanbookreader.R;
import com.pelviro.PDFFileLib;
import com.pelviro.PDFText;
import com.pelviro.SerChCRect;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookMarkDao;
import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.fileinfo.FileInfoActivity;
import com.selvirex.func.BookReadHttpOperate;
import com.selvirex.func.DrawShareBmp;
import com.selvirex.func.OutlineItem;
import com.selvirex.func.SelviRex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The PDF reading screen. Started by the shelf, the search and the book details with request code 4, after
 * SetLibHttpOperate; it always ends with result 4 and the reading progress (see finishWithResult).
 */
@SuppressLint("NewApi")
public class PDFViewShowActivity extends Activity {

	/**
	 * Width in pixels of every cover bitmap; its height follows the first page's aspect ratio.
	 */
	private static final int COVER_WIDTH = 300;

	/**
	 * Sharing and reading sync are skipped while this static handler is null.
	 */
	public static BookReadHttpOperate mbookreadhttpoperate = null;

	/**
	 * The engine wrapper; page, search, outline and DRM calls all go through it with the handle
	 * mhPDF.
	 */
	private PDFFileLib core = null;
	/**
	 * Handle of the open document; it is reset to 0 when opening fails, and reader then stays
	 * null.
	 */
	private long mhPDF = 0;
	/**
	 * Null until the document has opened; onKeyDown, onPause and onDestroy test it to tell whether
	 * the screen ever got its views and bars.
	 */
	private YcanPDFReaderView reader = null;
	/**
	 * The decor view, used as the anchor for every popup's showAtLocation.
	 */
	private View mainView = null;

	private BookNoteDao mBookNoteDao = null;
	private BookMarkDao bookMarkDao = null;
	private ParseNoteXml m_ParseNoteXml = null;
	private BookNoteSet mBookNoteSet = null;
	private Func m_Func = null;
	private DrawShareBmp mDrawShareBmp = null;

	private String bookId = null;
	private String bookName = null;
	private String strauthor = null;
	private String filePath = null;
	private String key = "";
	private String strUserName = null;
	private String strCoverPath = null;
	private String strPortraitPath = null;
	/**
	 * The 1-based page from the intent, or 0 when the book was never read; it is passed back
	 * unchanged when opening fails.
	 */
	private int nStartPage = 0;
	/**
	 * Path of the DRM copy made from the bottom bar; it stays empty unless MakeDrmFile returned 0.
	 */
	private String mstrAddDrmFile = "";
	/**
	 * Screen size in pixels, taken once in onCreate; it clamps popup positions and sizes the share
	 * image.
	 */
	private int Screenwidth = 0;
	private int Screenheight = 0;
	/**
	 * Milliseconds at the last onResume; onPause reports the whole seconds since then.
	 */
	private long lResumeTime = 0;

	private PopupWindow popWindowTopMenu = null;
	private PopupWindow popWindowBottomMenu = null;
	private PopupWindow popWindowDrawMenu = null;
	private PopupWindow SearchWordPop = null;
	private PopupWindow SearchWordPN = null;
	private PopupWindow BookSelectTextPop = null;
	private PopupWindow BookNotepop = null;
	private PopupWindow BookNotetipPop = null;
	private TextView tvpage = null;
	private TextView tvbookmark = null;
	private TextView tvdaymode = null;
	private TextView tvbooknotetip = null;
	private TextView tvnoteputtext = null;
	private TextView[] tvnotecolor = new TextView[3];
	private SeekBar seekbar = null;
	private EditText SearchWordView = null;
	private ProgressDialog mDialog = null;

	/**
	 * The reader reads this through onGetDayMode; only the day/night button flips it.
	 */
	private boolean bNightMode = false;
	/**
	 * Set true whenever a bookmark is added or removed; the reader reads it through
	 * onGetBookmarkstate and may set it through onSetBookmarkstate.
	 */
	private boolean bBookmarkChange = false;
	/**
	 * Written on the UI thread before a search thread starts, and read by that thread.
	 */
	private String strKeyWord = "";
	/**
	 * Boxes of the current hit, in page units rounded outwards to whole numbers; null when no hit
	 * is shown.
	 */
	private List<Rect> mSearchRects = null;
	/**
	 * The 0-based page of the current hit, or -1 when there is none.
	 */
	private int mSearchPage = -1;

	/**
	 * The note that the last note bar or tip was shown for, set only through SetNoteData; edit,
	 * share, delete, colour and lock all act on it.
	 */
	private String mstrNoteId = "";
	private String mstrBookNotes = "";
	private String mstrSelText = "";
	private String mstrBookDaoId = "";

	/**
	 * Sharing and reading sync go through this handler; the shelf sets it before each start.
	 */
	public static void SetLibHttpOperate(BookReadHttpOperate bookreadhttpoperate) {
		mbookreadhttpoperate = bookreadhttpoperate;
	}

	/**
	 * The cover of a PDF: its first page, under the key "0"; a password file gives {"-2": null} and a DRM
	 * file {"1": null}, and an unreadable one {"0": null}, for which the caller draws a cover. Uses its own
	 * engine handle, so it may run on any thread.
	 */
	public static Map<String, Bitmap> getpdfcover(String strPath, String strUsePath, Context ctx, String appkey, String appsecret) {
		// The keys "1", "-2" and "0" are the only ones ever put, one per call.
		Map<String, Bitmap> mapcover = new HashMap<String, Bitmap>();
		PDFFileLib lib = new PDFFileLib(ctx);
		// This uses a separate engine instance and handle, so it leaves the reader's handle alone;
		// the message libRegister returns is not read here.
		lib.libRegister(ctx, appkey, appsecret, "", "", strUsePath);
		// A DRM file is never opened here: it gets the "1" key with no bitmap, before any handle
		// is made.
		if (lib.CheckFileEnc(strPath) == 1) {
			mapcover.put("1", null);
			return mapcover;
		}
		// Every path past this point reaches freeHandle, so the handle is always released.
		long h = lib.newHandle(0);
		lib.setRCPath(h, strUsePath + "/RC", strUsePath + "/tmp", strUsePath + "/RC");
		// The file is opened with an empty password, so a protected file comes back as -2, the
		// code onCreate also reads as the password case.
		long lOpen = lib.openFile(h, strPath, "");
		Bitmap bmp = null;
		if (lOpen == 0) {
			long w = lib.getOriPageWidth(h, 1);
			long hgt = lib.getOriPageHeight(h, 1);
			if (w > 0 && hgt > 0) {
				// The height keeps the page's aspect ratio, multiplied before dividing in long
				// arithmetic: a 600 x 800 page gives 300 * 800 / 600 = 400 pixels.
				int bmph = (int) (COVER_WIDTH * hgt / w);
				bmp = Bitmap.createBitmap(COVER_WIDTH, bmph, Bitmap.Config.ARGB_8888);
				// Draws page 1 scaled to 300 pixels wide into the whole bitmap, from 0,0 to its
				// full size.
				lib.displayPatch(h, bmp, 1, COVER_WIDTH, bmph, 0, 0, COVER_WIDTH, bmph);
			}
			// The file is closed only when it opened; the handle is freed either way.
			lib.closeFile(h);
		}
		lib.freeHandle(h);
		// Any open failure other than -2, and a page with zero size, land under "0" with a null
		// bitmap: lOpen -1 gives {"0": null}.
		mapcover.put(lOpen == -2 ? "-2" : "0", bmp);
		return mapcover;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is removed and the window made full screen before content is set; the screen
		// stays on while reading.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// These helpers exist before the open can fail, because finishWithResult on that path
		// still counts the notes through mBookNoteDao.
		mBookNoteDao = new BookNoteDao(getApplicationContext());
		bookMarkDao = new BookMarkDao(getApplicationContext());
		m_ParseNoteXml = new ParseNoteXml(getApplicationContext());
		mBookNoteSet = new BookNoteSet(getApplicationContext());
		m_Func = new Func(getApplicationContext());
		m_Func.initBeepSound();
		mDrawShareBmp = new DrawShareBmp(getApplicationContext());

		Intent intent = getIntent();
		// Every extra comes from the caller; "key" goes to openFile for plain files only, since
		// DRM files open without it.
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		strauthor = intent.getStringExtra("author");
		filePath = intent.getStringExtra("path");
		key = intent.getStringExtra("key");
		strUserName = intent.getStringExtra("username");
		strCoverPath = intent.getStringExtra("coverpath");
		strPortraitPath = intent.getStringExtra("portraitpath");
		// "pageNum" is the 1-based page last read; "0" means never read.
		nStartPage = Integer.parseInt(intent.getStringExtra("pageNum"));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Screenwidth = dm.widthPixels;
		Screenheight = dm.heightPixels;

		// The work path is the map's "1" entry when it has one, else its "0" entry; the engine's
		// resource folder is made under it.
		Map<String, String> maprc = m_Func.initOpenFilerc();
		String strUsePath = maprc.containsKey("1") ? maprc.get("1") : maprc.get("0");
		String strRCPath = m_Func.CreateFilesRcDir(strUsePath);

		// The engine's licence server refuses the registration: its message is shown, and plain PDFs are read.
		core = new PDFFileLib(getApplicationContext());
		String strRegister = core.libRegister(getApplicationContext(), intent.getStringExtra("appkey"),
				intent.getStringExtra("appsecret"), "", "", strUsePath);
		if (strRegister != null && strRegister.length() > 0) {
			Toast.makeText(getApplicationContext(), strRegister, Toast.LENGTH_LONG).show();
		}
		mhPDF = core.newHandle(0);
		core.setRCPath(mhPDF, strRCPath, strUsePath + "/tmp", strRCPath);
		// A file the engine marks as encrypted (1) is opened with OpenDrmFile; any other file goes
		// through openFile with the key.
		long lEnc = core.CheckFileEnc(filePath);
		long lOpen = lEnc == 1 ? core.OpenDrmFile(mhPDF, filePath) : core.openFile(mhPDF, filePath, key);
		// The message picks the DRM text whenever the file is encrypted, whatever the code;
		// otherwise -2 gives the password text and any other code the general failure. The handle
		// is freed and zeroed, and finishWithResult(-1) runs before reader exists, so it uses
		// nStartPage and touches neither reader nor core.
		if (lOpen != 0) {
			int msg = lEnc == 1 ? R.string.pdfviewopendrm : (lOpen == -2 ? R.string.pdfviewopenpassword : R.string.pdfviewopenfailed);
			Toast.makeText(getApplicationContext(), getResources().getString(msg), Toast.LENGTH_LONG).show();
			core.freeHandle(mhPDF);
			mhPDF = 0;
			finishWithResult(-1);
			return;
		}

		// The reader's callbacks connect it to this screen's bars, bookmark state and search
		// results.
		reader = new YcanPDFReaderView(this, bookId) {
			@Override
			protected void onTapMainDocArea(boolean bshow) {
				if (bshow) {
					MenuControl();
				} else {
					HideMenu();
				}
			}

			@Override
			protected void onDocMotion() {
				HideMenu();
			}

			/** Hides the note bar; the tip closes on a touch outside it, as the reader may show it just before. */
			@Override
			protected void onBookNotePopShow(boolean bshow) {
				if (!bshow) {
					BookNotepop.dismiss();
				}
			}

			@Override
			protected void onSetPageChange(int nPage) {
				// nPage is 0-based, so index 2 of a 120-page book reads "3 / 120"; the seek bar
				// takes the same 0-based index.
				tvpage.setText((nPage + 1) + " / " + core.getMaxPage(mhPDF));
				seekbar.setProgress(nPage);
				ShowBookMarkState();
			}

			@Override
			protected List<Rect> onGetSearchRectData() {
				// The reader pulls the hit boxes and their page here: null and -1 when no search
				// is shown.
				return mSearchRects;
			}

			@Override
			protected int onGetSearchPage() {
				return mSearchPage;
			}

			@Override
			protected boolean onGetBookmarkstate() {
				return bBookmarkChange;
			}

			@Override
			protected void onSetBookmarkstate(boolean bAddBookMark) {
				bBookmarkChange = bAddBookMark;
			}

			@Override
			protected boolean onGetDayMode() {
				return bNightMode;
			}

			@Override
			protected void onSelectTextBar(Vector<Float> Startpt, Vector<Float> Endpt, boolean bShow) {
				if (bShow) {
					showAtText(BookSelectTextPop, Startpt, Endpt);
				} else {
					BookSelectTextPop.dismiss();
				}
			}

			@Override
			protected void onCompleteNoteBar(String strType, String strPic, String strNoteId, String strNotes,
					String strSelText, String strBookDaoId, String strColor, Vector<Float> Startpt, Vector<Float> Endpt) {
				// The note's fields are stored before the bar shows, so its buttons act on this
				// note; setChecknoteId marks it as selected on the displayed page, and the id must
				// parse as a number.
				SetNoteData(strNoteId, strNotes, strSelText, strBookDaoId);
				((YcanPDFView) getDisplayedView()).setChecknoteId(Long.parseLong(strNoteId));
				// Each of the three colour buttons shows the mark text only when its colour string
				// equals the note's "a,r,g,b" colour; the others are blanked.
				for (int i = 0; i < tvnotecolor.length; i++) {
					tvnotecolor[i].setText(strColor.equals(BookNoteSet.NotePaintColor[i]) ? getResources().getString(R.string.pdfviewcolor) : "");
				}
				// The put-text button shows only for put-text notes.
				tvnoteputtext.setVisibility(strType.equals(String.valueOf(BookNoteType.Comment_Puttext)) ? View.VISIBLE : View.GONE);
				showAtText(BookNotepop, Startpt, Endpt);
			}

			@Override
			protected void onClickNoteTipBar(String strType, String strNoteId, String strNotes, String strSelText,
					String strBookDaoId, Vector<Float> Endpt) {
				SetNoteData(strNoteId, strNotes, strSelText, strBookDaoId);
				tvbooknotetip.setText(strNotes);
				// The tip is anchored at the text's end point for both its start and its end.
				showAtText(BookNotetipPop, Endpt, Endpt);
			}

			@Override
			protected void onSaveDraw(int ldrawmode, PointF[][] pt, String strPicPath, String strPutText) {
				// A drawn note has no selected text and no character indexes; its type is the draw
				// mode.
				saveDrawNote(bookId, String.valueOf(ldrawmode), strUserName, "", pt, null, strPicPath, strPutText);
			}

			/** The stamp: the app's stamp picture, saved as the note's own image. */
			@Override
			protected void onSelectPic() {
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.pdfviewstamp);
				String strPicPath = m_Func.SavePicToLocal(bmp, "png");
				// A non-empty saved path counts as success and is handed on as the note's picture.
				signaturedone(strPicPath.length() > 0, strPicPath);
			}

			@Override
			protected void puttexteditdataupdate(String strputtext) {
				// Looks up the current page's notes by row id. On a match the stored XML gets its
				// PutText attribute and is saved whole; a null list skips the loop, and the view
				// is redrawn either way.
				List<Map<String, Object>> notes = mBookNoteDao.findPageNumList(bookId, String.valueOf(getDisplayedViewIndex() + 1));
				for (int i = 0; notes != null && i < notes.size(); i++) {
					if (notes.get(i).get("id").toString().equals(mstrBookDaoId)) {
						m_ParseNoteXml.ParseNoteXmlData(notes.get(i).get("context").toString());
						m_ParseNoteXml.SetAttributeValue("PutText", strputtext);
						mBookNoteDao.updata(mstrBookDaoId, m_ParseNoteXml.getxml());
						setNoteSave(true);
					}
				}
				refreshsearchview();
			}

			@Override
			protected void PlayShock() {
				m_Func.PlayShock();
			}

			@Override
			protected void onhideNavigationBar() {
				new SelviRex(getApplicationContext()).HideNavigationBar(PDFViewShowActivity.this.getWindow().getDecorView());
			}
		};
		// The page views use the same engine and handle as this screen.
		reader.setAdapter(new YcanPDFPageAdapter(this, core, mhPDF, bookId));
		setContentView(reader);
		mainView = getWindow().getDecorView();

		InitTopBar();
		InitBottomBar();
		InitDrawBar();
		initSearchWord();
		initSearchWordNP();
		initSelectText();
		initBookNote();
		initBookNoteTip();

		// The seek bar's top is the page count minus 1, so its progress equals the 0-based page
		// index.
		int nMaxPage = (int) core.getMaxPage(mhPDF);
		seekbar.setMax(nMaxPage - 1);
		// The start page is clamped to the book: page 150 of a 120-page book opens index 119, and
		// 0 opens index 0.
		reader.setDisplayedViewIndex(nStartPage > 0 ? Math.min(nStartPage, nMaxPage) - 1 : 0);
	}

	private TextView findText(View layout, int id) {
		TextView tv = layout.findViewById(id);
		// Every clickable view shares the one OnClickListener, which dispatches on the view id.
		tv.setOnClickListener(OnClickListener);
		return tv;
	}

	private void InitTopBar() {
		View layout = getLayoutInflater().inflate(R.layout.pdfviewtopbar, null);
		popWindowTopMenu = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		findText(layout, R.id.tv_pdfviewback);
		findText(layout, R.id.tv_pdfviewsearch);
		tvbookmark = findText(layout, R.id.tv_pdfviewbookmark);
		((TextView) layout.findViewById(R.id.tv_pdfviewtitle)).setText(bookName);
	}

	private void InitBottomBar() {
		View layout = getLayoutInflater().inflate(R.layout.pdfviewbottombar, null);
		popWindowBottomMenu = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvpage = layout.findViewById(R.id.tv_pdfviewpage);
		findText(layout, R.id.tv_pdfviewcatalog);
		findText(layout, R.id.tv_pdfviewdraw);
		findText(layout, R.id.tv_pdfviewdrm);
		tvdaymode = findText(layout, R.id.tv_pdfviewdaymode);
		seekbar = layout.findViewById(R.id.seekbar_pdfviewpage);
		// Dragging only updates the page label; the page turns when the finger lifts.
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					tvpage.setText((progress + 1) + " / " + core.getMaxPage(mhPDF));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				reader.setDisplayedViewIndex(seekBar.getProgress());
			}
		});
	}

	private void InitDrawBar() {
		View layout = getLayoutInflater().inflate(R.layout.pdfviewdrawbar, null);
		popWindowDrawMenu = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each draw tool is handled by id in OnClickListener.
		int[] ids = {R.id.tv_pdfviewdrawline, R.id.tv_pdfviewdrawarrow, R.id.tv_pdfviewdrawellipse, R.id.tv_pdfviewdrawrect,
				R.id.tv_pdfviewdrawpencil, R.id.tv_pdfviewdrawstamp, R.id.tv_pdfviewdrawtext, R.id.tv_pdfviewdrawdone,
				R.id.tv_pdfviewdrawcancel};
		for (int id : ids) {
			findText(layout, id);
		}
	}

	private void initSearchWord() {
		View layout = getLayoutInflater().inflate(R.layout.pdfviewsearchmenutop, null, false);
		SearchWordView = layout.findViewById(R.id.editPdfviewSearWord);
		SearchWordView.setOnClickListener(OnClickListener);
		Button SearchCancel = layout.findViewById(R.id.BtnPdfviewSearCancel);
		SearchCancel.setOnClickListener(OnClickListener);
		SearchWordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Returning true consumes every editor action, including the ones SearchWordAction
				// ignores.
				SearchWordAction(actionId);
				return true;
			}
		});
		SearchWordPop = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private void initSearchWordNP() {
		View layout = getLayoutInflater().inflate(R.layout.pdfviewsearcwordpn, null);
		layout.findViewById(R.id.iv_pdfviewsearprev).setOnClickListener(OnClickListener);
		layout.findViewById(R.id.iv_pdfviewsearback).setOnClickListener(OnClickListener);
		layout.findViewById(R.id.iv_pdfviewsearnext).setOnClickListener(OnClickListener);
		SearchWordPN = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private void initSelectText() {
		View layout = getLayoutInflater().inflate(R.layout.pdfviewselectpop, null);
		int[] ids = {R.id.tv_pdfviewselcopy, R.id.tv_pdfviewselhighlight, R.id.tv_pdfviewselunderline,
				R.id.tv_pdfviewselnote, R.id.tv_pdfviewselcancel};
		for (int id : ids) {
			findText(layout, id);
		}
		BookSelectTextPop = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private void initBookNote() {
		View layout = getLayoutInflater().inflate(R.layout.pdfviewnotepop, null);
		tvnotecolor[0] = findText(layout, R.id.tv_pdfviewnotecolorone);
		tvnotecolor[1] = findText(layout, R.id.tv_pdfviewnotecolortwo);
		tvnotecolor[2] = findText(layout, R.id.tv_pdfviewnotecolorthree);
		tvnoteputtext = findText(layout, R.id.tv_pdfviewnoteputtext);
		int[] ids = {R.id.tv_pdfviewnotetext, R.id.tv_pdfviewnotelock, R.id.tv_pdfviewnoteshare, R.id.tv_pdfviewnotedelete};
		for (int id : ids) {
			findText(layout, id);
		}
		BookNotepop = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private void initBookNoteTip() {
		View layout = getLayoutInflater().inflate(R.layout.pdfviewnotetip, null);
		tvbooknotetip = findText(layout, R.id.tv_pdfviewnotetip);
		findText(layout, R.id.tv_pdfviewnotetipshare);
		findText(layout, R.id.tv_pdfviewnotetipdelete);
		BookNotetipPop = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// With a background set and outside touches allowed, a touch outside the tip dismisses it.
		BookNotetipPop.setBackgroundDrawable(new BitmapDrawable());
		BookNotetipPop.setOutsideTouchable(true);
	}

	/**
	 * Shows a bar above the text from Startpt, or below the text to Endpt when there is no room above.
	 */
	private void showAtText(PopupWindow pop, Vector<Float> Startpt, Vector<Float> Endpt) {
		// measure(0, 0) asks for the content's unconstrained size, so the bar can be placed before
		// it is shown.
		pop.getContentView().measure(0, 0);
		int w = pop.getContentView().getMeasuredWidth();
		int h = pop.getContentView().getMeasuredHeight();
		// x centres the bar on the start point, clamped to the screen: width 1080, bar 400, start
		// x 1000 gives min(680, 800) = 680.
		int x = Math.max(0, Math.min(Screenwidth - w, (int) (float) Startpt.get(0) - w / 2));
		// With a 200-pixel bar, a start y of 500 places it at 300; a start y of 150 puts it at the
		// end point's y instead.
		int y = Startpt.get(1) > h ? (int) (float) Startpt.get(1) - h : (int) (float) Endpt.get(1);
		// showAtLocation does nothing on a popup that is already showing, so dismissing first lets
		// the bar move to the new text.
		pop.dismiss();
		pop.showAtLocation(mainView, Gravity.NO_GRAVITY, x, y);
	}

	private void SetNoteData(String strNoteId, String strNotes, String strSelText, String strBookDaoId) {
		mstrNoteId = strNoteId;
		mstrBookNotes = strNotes;
		mstrSelText = strSelText;
		mstrBookDaoId = strBookDaoId;
	}

	public void MenuControl() {
		// A tap while either bar shows hides them both; otherwise both show after the bookmark
		// label is refreshed.
		if (popWindowTopMenu.isShowing() || popWindowBottomMenu.isShowing()) {
			HideMenu();
		} else {
			ShowBookMarkState();
			popWindowBottomMenu.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
			popWindowTopMenu.showAtLocation(mainView, Gravity.TOP, 0, 0);
		}
	}

	public void HideMenu() {
		popWindowTopMenu.dismiss();
		popWindowBottomMenu.dismiss();
		// The draw bar and the note popups are not closed here; onKeyDown and onDestroy close them
		// separately.
		SearchWordPop.dismiss();
		SearchWordPN.dismiss();
	}

	private void ShowBookMarkState() {
		// Bookmarks are looked up by the 1-based page as text; add stores pageNum through
		// toString, so "12" matches page 12.
		boolean bHasMark = bookMarkDao.findOne(bookId, String.valueOf(reader.getDisplayedViewIndex() + 1)) != null;
		tvbookmark.setText(bHasMark ? R.string.pdfviewdelbookmark : R.string.pdfviewaddbookmark);
	}

	/**
	 * Adds a bookmark on the current page, or removes the one it has; its content is the page's first words.
	 */
	private void AddBookMark() {
		int nPage = reader.getDisplayedViewIndex() + 1;
		Map<String, Object> bookMarkData = bookMarkDao.findOne(bookId, String.valueOf(nPage));
		if (bookMarkData != null) {
			bookMarkDao.delete(bookMarkData.get("id").toString());
		} else {
			StringBuilder content = new StringBuilder();
			// The page's text pieces are appended while the content is under 50 characters, so the
			// last piece can go past that: 48 characters plus a 5-character piece gives 53. "\r"
			// is dropped and "\n" becomes a space.
			List<PDFText> text = YcanPDFPageView.GetCurPageTextArry(nPage);
			for (int i = 0; text != null && i < text.size() && content.length() < 50; i++) {
				String s = text.get(i).GetStrText();
				content.append(s.equals("\r") ? "" : (s.equals("\n") ? " " : s));
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("bookId", bookId);
			map.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			map.put("pageNum", nPage);
			map.put("content", content.toString());
			bookMarkDao.add(map);
		}
		// The reader learns of the change through the flag, its page views are rebuilt, and the
		// button label then flips.
		bBookmarkChange = true;
		reader.resetupChildren();
		ShowBookMarkState();
	}

	private void SearchWordshow() {
		SearchWordPop.setBackgroundDrawable(new BitmapDrawable());
		// The popup must be focusable for its edit box to take keyboard input.
		SearchWordPop.setFocusable(true);
		SearchWordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		SearchWordPop.showAtLocation(mainView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		SearchWordView.requestFocus();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(SearchWordView, 0);
	}

	/**
	 * The search action (or a plain enter key) searches from the current page on; an empty word only hints.
	 */
	private void SearchWordAction(int actionId) {
		if (actionId != 0 && actionId != EditorInfo.IME_ACTION_SEARCH) {
			return;
		}
		strKeyWord = SearchWordView.getText().toString();
		if (strKeyWord.length() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.putkeyword), Toast.LENGTH_LONG).show();
			return;
		}
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(SearchWordView.getWindowToken(), 0);
		SearchWordPop.dismiss();
		StartSearch(0);
	}

	/**
	 * Runs a search off the UI thread: 0 a new search from the current page, 1 the next hit, -1 the previous.
	 */
	private void StartSearch(final int nWay) {
		// While a search dialog shows, a new request is dropped, so only one worker uses the
		// engine handle at a time.
		if (mDialog != null && mDialog.isShowing()) {
			return;
		}
		mDialog = ProgressDialog.show(this, "", getResources().getString(R.string.searching), true);
		// The page is read on the UI thread before the worker starts.
		final int nPage = reader.getDisplayedViewIndex() + 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean bFound;
				if (nWay == 0) {
					// A new search starts from the current 1-based page; next and previous
					// continue from the engine's own search state, and the prev/next bar that
					// calls them shows only after a hit.
					bFound = core.SearchStr(mhPDF, strKeyWord, 0, nPage);
				} else if (nWay > 0) {
					bFound = core.SearchStrNext(mhPDF);
				} else {
					bFound = core.SearchStrPrev(mhPDF);
				}
				// A new SerChCRect is filled on every search, even on a miss; the handler checks
				// both the engine's result and rect.found.
				SerChCRect rect = new SerChCRect();
				core.GetSerRect(mhPDF, rect);
				// what is 1 on a hit and 0 on a miss; obj carries the filled rect to the UI
				// thread.
				Message msg = searchhandler.obtainMessage(bFound ? 1 : 0, rect);
				searchhandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * A hit turns to its page and shows its boxes, with the prev/next bar; a miss only says so.
	 */
	private Handler searchhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog closes on every message, hit or miss.
			mDialog.dismiss();
			SerChCRect rect = (SerChCRect) msg.obj;
			if (msg.what == 1 && rect.found) {
				mSearchRects = new ArrayList<Rect>();
				for (RectF r : rect.rects) {
					Rect box = new Rect();
					// roundOut gives the smallest whole-number box around the hit: (10.2, 5.7,
					// 30.1, 12.0) becomes (10, 5, 31, 12).
					r.roundOut(box);
					mSearchRects.add(box);
				}
				// The engine's 1-based page becomes the reader's 0-based index.
				mSearchPage = rect.page - 1;
				if (reader.getDisplayedViewIndex() != mSearchPage) {
					reader.setDisplayedViewIndex(mSearchPage);
				}
				// The page views are rebuilt so the boxes appear even when the hit's page was
				// already shown.
				reader.resetupChildren();
				if (!SearchWordPN.isShowing()) {
					SearchWordPN.showAtLocation(mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
				}
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.searchfailed), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The selected text of the current page, line ends as "\n".
	 */
	private String GetSelectText() {
		Vector<Integer> index = reader.GetSelectTextIndex();
		List<PDFText> text = YcanPDFPageView.GetCurPageTextArry(reader.getDisplayedViewIndex() + 1);
		StringBuilder sb = new StringBuilder();
		// The two ends index the page's text pieces in either order, and both are included: ends
		// 12 and 7 take pieces 7 to 12. A negative lower end ends the loop at once, and dropping
		// "\r" turns "\r\n" into "\n".
		for (int i = Math.min(index.get(0), index.get(1)); text != null && i >= 0 && i <= Math.max(index.get(0), index.get(1)); i++) {
			if (!text.get(i).GetStrText().equals("\r")) {
				sb.append(text.get(i).GetStrText());
			}
		}
		return sb.toString();
	}

	/**
	 * A highlight ("9") or underline ("10") note on the selected text; the reader then shows its note bar.
	 */
	private void createNote(String strtype) {
		Vector<Float> pt = reader.GetSelectTextPoint();
		// The four floats are the selection's start x, start y, end x and end y, stored as one
		// path of two points.
		PointF[][] path = {{new PointF(pt.get(0), pt.get(1)), new PointF(pt.get(2), pt.get(3))}};
		BookSelectTextPop.dismiss();
		reader.saveDrawNote(bookId, strtype, strUserName, GetSelectText(), path, reader.GetSelectTextIndex(), "", "");
	}

	private void StartNoteEdit() {
		Intent intent = new Intent();
		intent.setClass(PDFViewShowActivity.this, BookNoteEdit.class);
		intent.putExtra("seltext", mstrSelText);
		intent.putExtra("noteid", mstrNoteId);
		intent.putExtra("booknotes", mstrBookNotes);
		intent.putExtra("bookId", bookId);
		intent.putExtra("bookdaoid", mstrBookDaoId);
		intent.putExtra("filetype", "0");
		// File type "0" and the 1-based page match the PDF lookup in EditBookNotes; the editor
		// answers with code 1.
		intent.putExtra("pageNum", String.valueOf(reader.getDisplayedViewIndex() + 1));
		intent.putExtra("orientation", String.valueOf(getResources().getConfiguration().orientation));
		BookNotepop.dismiss();
		BookNotetipPop.dismiss();
		startActivityForResult(intent, 1);
	}

	private void ShareNote() {
		// Whether the current page has a bookmark is drawn into the share image.
		boolean bhasbookmark = bookMarkDao.findOne(bookId, String.valueOf(reader.getDisplayedViewIndex() + 1)) != null;
		String strSharebmp = mDrawShareBmp.CreateShareBmp(Screenwidth, Screenheight, strUserName, mstrBookNotes, mstrSelText,
				strCoverPath, bookName, strauthor, strPortraitPath, bhasbookmark, R.mipmap.filedefaultcover,
				R.mipmap.bookmarkclick, R.mipmap.headportrait);
		// Sharing needs both a non-empty image path and a handler; otherwise an error toast shows.
		if (strSharebmp.length() > 0 && mbookreadhttpoperate != null) {
			mbookreadhttpoperate.ShareNote(strSharebmp);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.shareerror), Toast.LENGTH_LONG).show();
		}
		BookNotepop.dismiss();
		BookNotetipPop.dismiss();
	}

	private void DeleteNote() {
		// The note id must parse as an int; the page's selection is then cleared and the reader
		// told its notes changed.
		reader.delNoteSignature(bookId, Integer.parseInt(mstrNoteId));
		((YcanPDFView) reader.getDisplayedView()).setChecknoteId(-1);
		reader.setNoteSave(true);
		BookNotepop.dismiss();
		BookNotetipPop.dismiss();
	}

	private void SetNoteColor(int nColor) {
		// The chosen colour also becomes the default paint colour, then it is written to the note
		// with editType 1 and fileType 0: by row id when mstrBookDaoId is set, else by NoteID on
		// the current page.
		mBookNoteSet.setBookNotePaintCol(BookNoteSet.NotePaintColor[nColor]);
		m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId, String.valueOf(reader.getDisplayedViewIndex() + 1),
				mBookNoteSet.getBookNotePaintCol(), 1, 0);
		reader.setNoteSave(true);
		reader.refreshsearchview();
		BookNotepop.dismiss();
	}

	private void StartDraw(int nMode) {
		HideMenu();
		if (nMode == BookNoteType.Comment_Pencil) {
			String[] argb = mBookNoteSet.getBookNotePaintCol().split(",");
			// The "a,r,g,b" string is packed into one value: "255,255,0,0" gives 0xFFFF0000. It is
			// built in long, so an alpha of 255 shifted by 24 stays positive at 4294901760.
			long color = (Long.parseLong(argb[0]) << 24) | (Long.parseLong(argb[1]) << 16) | (Long.parseLong(argb[2]) << 8) | Long.parseLong(argb[3]);
			reader.beginedrawpencile(color, mBookNoteSet.getBookNotePaintW(BookNoteType.Comment_Pencil));
		} else {
			// Every other tool puts the reader in drawing mode with that shape as its draw mode.
			reader.setMode(YcanPDFReaderView.Mode.Drawing);
			reader.setdrawMode(nMode);
		}
	}

	private View.OnClickListener OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.tv_pdfviewback) {
				// The back button leaves with result 1, the same as the back key.
				finishWithResult(1);
			} else if (id == R.id.tv_pdfviewbookmark) {
				AddBookMark();
			} else if (id == R.id.tv_pdfviewsearch || id == R.id.iv_pdfviewsearback) {
				HideMenu();
				SearchWordshow();
			} else if (id == R.id.iv_pdfviewsearprev) {
				StartSearch(-1);
			} else if (id == R.id.iv_pdfviewsearnext) {
				StartSearch(1);
			} else if (id == R.id.editPdfviewSearWord) {
				// Tapping the search box hides the prev/next bar while a new word is typed.
				SearchWordPN.dismiss();
			} else if (id == R.id.BtnPdfviewSearCancel) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(SearchWordView.getWindowToken(), 0);
				SearchWordPop.dismiss();
				SearchWordPN.dismiss();
				// Clearing the hit means the rebuilt page views draw no boxes.
				mSearchRects = null;
				mSearchPage = -1;
				reader.resetupChildren();
			} else if (id == R.id.tv_pdfviewcatalog) {
				HideMenu();
				// When the outline cannot be set up, the catalog gets an empty list; it also gets
				// the 1-based current page and file type 0, and answers with code 1.
				ArrayList<OutlineItem> outline = core.SetupOutline(mhPDF) ? core.getOutlineItemlist(mhPDF) : new ArrayList<OutlineItem>();
				Intent intentOutLine = new Intent();
				intentOutLine.setClass(PDFViewShowActivity.this, FileInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("outlineitem", outline);
				intentOutLine.putExtras(bundle);
				intentOutLine.putExtra("bookcurpage", reader.getDisplayedViewIndex() + 1);
				intentOutLine.putExtra("bookid", bookId);
				intentOutLine.putExtra("bookname", bookName);
				intentOutLine.putExtra("filetype", 0);
				intentOutLine.putExtra("orientation", String.valueOf(getResources().getConfiguration().orientation));
				startActivityForResult(intentOutLine, 1);
			} else if (id == R.id.tv_pdfviewdaymode) {
				bNightMode = !bNightMode;
				tvdaymode.setText(bNightMode ? R.string.pdfviewday : R.string.pdfviewnight);
				// setScreenMode gets 2 for night and 0 for day.
				reader.setScreenMode(bNightMode ? 2 : 0);
				HideMenu();
			} else if (id == R.id.tv_pdfviewdraw) {
				HideMenu();
				popWindowDrawMenu.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
			} else if (id == R.id.tv_pdfviewdrm) {
				// The copy is offered to the shelf through "adddrmfile" when the engine makes it.
				String strDrmFile = filePath.substring(0, filePath.lastIndexOf('.')) + "_drm.pdf";
				if (core.MakeDrmFile(filePath, strDrmFile, "") == 0) {
					mstrAddDrmFile = strDrmFile;
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdfviewdrmcopyfailed), Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.tv_pdfviewdrawline) {
				StartDraw(BookNoteType.Comment_Line);
			} else if (id == R.id.tv_pdfviewdrawarrow) {
				StartDraw(BookNoteType.Comment_Arrow);
			} else if (id == R.id.tv_pdfviewdrawellipse) {
				StartDraw(BookNoteType.Comment_Ellipse);
			} else if (id == R.id.tv_pdfviewdrawrect) {
				StartDraw(BookNoteType.Comment_Rectangle);
			} else if (id == R.id.tv_pdfviewdrawpencil) {
				StartDraw(BookNoteType.Comment_Pencil);
			} else if (id == R.id.tv_pdfviewdrawstamp) {
				StartDraw(BookNoteType.Comment_Signature);
			} else if (id == R.id.tv_pdfviewdrawtext) {
				StartDraw(BookNoteType.Comment_Puttext);
			} else if (id == R.id.tv_pdfviewdrawdone) {
				// Done saves the pencil stroke or finishes the put-text note; for the other tools
				// it only closes the bar.
				if (reader.OngetdrawMode() == BookNoteType.Comment_Pencil) {
					reader.enddrawpencile(bookId, true);
				} else if (reader.OngetdrawMode() == BookNoteType.Comment_Puttext) {
					reader.puttextdone();
				}
				popWindowDrawMenu.dismiss();
			} else if (id == R.id.tv_pdfviewdrawcancel) {
				// Cancel ends the pencil stroke with false.
				reader.pencildone(false);
				popWindowDrawMenu.dismiss();
			} else if (id == R.id.tv_pdfviewselcopy) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(GetSelectText());
				reader.invalidateSelectText();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.copytextsucceed), Toast.LENGTH_LONG).show();
			} else if (id == R.id.tv_pdfviewselhighlight) {
				createNote(String.valueOf(BookNoteType.Comment_HighLightText));
			} else if (id == R.id.tv_pdfviewselunderline) {
				createNote(String.valueOf(BookNoteType.Comment_UnderLine));
			} else if (id == R.id.tv_pdfviewselnote) {
				// A highlight is made first, then the editor opens with the stored note fields.
				createNote(String.valueOf(BookNoteType.Comment_HighLightText));
				StartNoteEdit();
			} else if (id == R.id.tv_pdfviewselcancel) {
				reader.invalidateSelectText();
			} else if (id == R.id.tv_pdfviewnotecolorone) {
				SetNoteColor(0);
			} else if (id == R.id.tv_pdfviewnotecolortwo) {
				SetNoteColor(1);
			} else if (id == R.id.tv_pdfviewnotecolorthree) {
				SetNoteColor(2);
			} else if (id == R.id.tv_pdfviewnotetext || id == R.id.tv_pdfviewnotetip) {
				StartNoteEdit();
			} else if (id == R.id.tv_pdfviewnoteputtext) {
				BookNotepop.dismiss();
				reader.onputtextedit(bookId, mstrNoteId);
			} else if (id == R.id.tv_pdfviewnotelock) {
				// The note is locked in place with "0", and its selection is cleared.
				reader.canMoveNoteSignature(bookId, Integer.parseInt(mstrNoteId), "0");
				((YcanPDFView) reader.getDisplayedView()).setChecknoteId(-1);
				BookNotepop.dismiss();
			} else if (id == R.id.tv_pdfviewnoteshare || id == R.id.tv_pdfviewnotetipshare) {
				ShareNote();
			} else if (id == R.id.tv_pdfviewnotedelete || id == R.id.tv_pdfviewnotetipdelete) {
				DeleteNote();
			}
		}
	};

	/**
	 * Both the catalog (FileInfoActivity) and the note editor answer with code 1: "gopage" is the 1-based
	 * page to show, or -1 to stay; the notes are drawn again either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 1 with data is handled, so returning with no data changes nothing.
		if (requestCode != 1 || data == null) {
			return;
		}
		// bsave tells the reader its notes changed.
		if (data.getBooleanExtra("bsave", false)) {
			reader.setNoteSave(true);
		}
		int nGoPage = data.getIntExtra("gopage", -1);
		// Only a page of 1 or more turns the reader; -1 or a missing extra just rebuilds the
		// current page.
		if (nGoPage >= 1) {
			reader.setDisplayedViewIndex(nGoPage - 1);
		} else {
			reader.resetupChildren();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && reader != null) {
			// A back press first closes a selection or an open bar.
			if (BookSelectTextPop.isShowing()) {
				reader.invalidateSelectText();
				return true;
			}
			// One back press closes every open bar at once instead of leaving the screen.
			if (popWindowTopMenu.isShowing() || popWindowBottomMenu.isShowing() || popWindowDrawMenu.isShowing()
					|| SearchWordPop.isShowing() || SearchWordPN.isShowing() || BookNotepop.isShowing() || BookNotetipPop.isShowing()) {
				HideMenu();
				popWindowDrawMenu.dismiss();
				BookNotepop.dismiss();
				BookNotetipPop.dismiss();
				return true;
			}
			// With nothing open, the key leaves the screen with result 1.
			finishWithResult(1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Result 4 to the shelf: "bookid" (String), "pageNum" (1-based) and "maxPage", "notecount", "readertime"
	 * ("MM.dd"), "openresult" (1 read, -1 not opened: then the incoming page is passed back) and "adddrmfile".
	 */
	private void finishWithResult(int openresult) {
		Intent intent = getIntent();
		intent.putExtra("bookid", bookId);
		// After a failed open, reader is null, so the incoming page is returned instead.
		intent.putExtra("pageNum", openresult == 1 ? reader.getDisplayedViewIndex() + 1 : nStartPage);
		intent.putExtra("maxPage", openresult == 1 ? (int) core.getMaxPage(mhPDF) : 0);
		// notecount counts all of the book's notes, even when the file did not open.
		List<Map<String, Object>> listbooknote = mBookNoteDao.findList(bookId);
		intent.putExtra("notecount", listbooknote == null ? 0 : listbooknote.size());
		intent.putExtra("readertime", openresult == 1 ? new SimpleDateFormat("MM.dd").format(new Date()) : "");
		intent.putExtra("openresult", openresult);
		intent.putExtra("adddrmfile", mstrAddDrmFile);
		// The result goes back on the starting intent itself, with these extras added to it.
		setResult(4, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		lResumeTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nothing is reported when the file never opened or no handler is set.
		if (mbookreadhttpoperate != null && reader != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("bookId", bookId);
			// readTime is whole seconds since onResume: 95,400 ms gives 95. lastReadTime is in
			// milliseconds.
			params.put("readTime", (System.currentTimeMillis() - lResumeTime) / 1000);
			params.put("currentPage", reader.getDisplayedViewIndex() + 1);
			params.put("totalPage", core.getMaxPage(mhPDF));
			params.put("lastReadTime", new Date().getTime());
			mbookreadhttpoperate.SynchronizeReadInfo(params);
		}
	}

	@Override
	protected void onDestroy() {
		// This runs only when the file opened; the popups are dismissed so none stay attached to
		// the closing window.
		if (reader != null) {
			HideMenu();
			popWindowDrawMenu.dismiss();
			BookSelectTextPop.dismiss();
			BookNotepop.dismiss();
			BookNotetipPop.dismiss();
			// the page views drop their draw tasks before the document goes
			reader.setAdapter(null);
			// The file is closed before its handle is freed, and only after the adapter is gone.
			core.closeFile(mhPDF);
			core.freeHandle(mhPDF);
		}
		super.onDestroy();
	}
}
