/*
 * Produces the image for one reading page and puts it into a slide page view. addContent moves the
 * shared TextReadCache according to a mode and asks the host BookReadViewShow whether a bookmark
 * or notes fall on the resulting page. It then draws the page text, any matching notes and finally
 * the bookmark icon onto a screen-sized bitmap. The remaining methods pass touch and menu events
 * to the host without adding state.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookMarkDao;
import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.database.dao.TxtSettingsDao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ScanViewAdapter {

	private Context mcontext = null;
	private BookReadViewShow mmainActivity = null;

	private int mScreenW = 0;
	private int mScreenH = 0;

	/**
	 * Public so callers can reach the same cache whose position addContent moves. It is built
	 * once, in the constructor.
	 */
	public TextReadCache mTextReadCache = null;

	private String mStrBookIds = "";

	private Paint BookMarkpaint = null;
	private Bitmap BookMarkBmp = null;
	private BookMarkDao mbookMarkDao = null;

	private OnDrawBookNotes mDrawBookNote = null;
	private BookNoteDao mBookNoteDao = null;

	public ScanViewAdapter(Context context, String strFilePath, String StrPassword,
			String StrBookName, int ScreenW, int ScreenH, BookMarkDao bookMarkDao,
			TxtSettingsDao TxtSettingsDao, BookReadViewShow mainActivity) {
		mcontext = context;
		mScreenW = ScreenW;
		mScreenH = ScreenH;

		mmainActivity = mainActivity;

		mbookMarkDao = bookMarkDao;
		if (BookMarkpaint == null) {
			BookMarkpaint = new Paint();
		}
		BookMarkpaint.setDither(true);
		BookMarkpaint.setAntiAlias(true);
		BookMarkpaint.setDither(true);
		BookMarkpaint.setFilterBitmap(true);
		// Decoded once and reused for every page that shows a bookmark.
		BookMarkBmp = BitmapFactory.decodeResource(mcontext.getResources(),
				R.mipmap.bookmarkclick);

		mTextReadCache = new TextReadCache(context, mmainActivity, strFilePath,
				StrPassword, mScreenW, mScreenH, StrBookName, TxtSettingsDao);

		if (mDrawBookNote == null) {
			mDrawBookNote = new OnDrawBookNotes(mcontext, null, 0L);
		}

		if (mBookNoteDao == null) {
			mBookNoteDao = new BookNoteDao(mcontext);
		}
	}

	/**
	 * The mode picks the cache call made before drawing: -1 prePage, 0 OpenFile, 1 nextPage, 2
	 * prePagerefresh, 3 curPagerefresh, 4 nextPagerefresh. Any other value moves nothing and draws
	 * the current cache text without bookmark or notes. An early return leaves the view's existing
	 * image in place.
	 */
	public void addContent(View view, int mode) {
		boolean bDraw = false;
		boolean bDrawBookNotes = false;
		String strbooknotespos = "";
		ImageView content = view.findViewById(R.id.Iv_slidePage);
		// A new screen-sized RGB_565 bitmap is made on each call, at two bytes per pixel with no
		// alpha. At 1080 by 1920 that is 1080 × 1920 × 2 = 4,147,200 bytes.
		Bitmap PageBitmap = Bitmap.createBitmap(mScreenW, mScreenH, Bitmap.Config.RGB_565);
		Canvas mCurPageCanvas = new Canvas(PageBitmap);
		if (mode == -1) {
			// If getBufBegin() is zero or less, or prePage reports no data, the cache is reset
			// with InitFirstPagePos and nothing is drawn.
			if (mTextReadCache.getBufBegin() <= 0) {
				mTextReadCache.InitFirstPagePos();
				return;
			}
			boolean bDoData = mTextReadCache.prePage();
			if (!bDoData) {
				mTextReadCache.InitFirstPagePos();
				return;
			}

			// The argument given to ShowBookMark and ShowBookNotes follows the move: -1 after
			// moving back, 0 for the current page and 1 after moving forward. A non-empty result
			// turns that overlay on.
			String bookmarkpos = mmainActivity.ShowBookMark(-1L);
			if (bookmarkpos.length() > 0) {
				bDraw = true;
			}

			strbooknotespos = mmainActivity.ShowBookNotes(-1L);
			if (strbooknotespos.length() > 0) {
				bDrawBookNotes = true;
			}
		} else if (mode == 0) {
			mTextReadCache.OpenFile();

			if (mmainActivity.ShowBookMark(0L).length() > 0) {
				bDraw = true;
			}

			strbooknotespos = mmainActivity.ShowBookNotes(0L);
			if (strbooknotespos.length() > 0) {
				bDrawBookNotes = true;
			}
		} else if (mode == 1) {
			// Right after opening, a failed nextPage still shows the current page
			if (!mTextReadCache.nextPage() && !mTextReadCache.bInitOpen) {
				mTextReadCache.InitLastPagePos();
				return;
			}

			// Cleared after the first forward move, so only that one call can fall through past a
			// failed nextPage. Every later failure resets with InitLastPagePos and returns.
			mTextReadCache.bInitOpen = false;

			if (mmainActivity.ShowBookMark(1L).length() > 0) {
				bDraw = true;
			}

			strbooknotespos = mmainActivity.ShowBookNotes(1L);
			if (strbooknotespos.length() > 0) {
				bDrawBookNotes = true;
			}
		}
		else if (mode == 2) {
			if (!mTextReadCache.prePagerefresh()) {
				return;
			}

			if (mmainActivity.ShowBookMark(-1L).length() > 0) {
				bDraw = true;
			}

			strbooknotespos = mmainActivity.ShowBookNotes(-1L);
			if (strbooknotespos.length() > 0) {
				bDrawBookNotes = true;
			}
		}

		else if (mode == 3) {
			mTextReadCache.curPagerefresh();

			if (mmainActivity.ShowBookMark(0L).length() > 0) {
				bDraw = true;
			}

			strbooknotespos = mmainActivity.ShowBookNotes(0L);
			if (strbooknotespos.length() > 0) {
				bDrawBookNotes = true;
			}
		}

		else if (mode == 4) {
			if (!mTextReadCache.nextPagerefresh()) {
				return;
			}

			if (mmainActivity.ShowBookMark(1L).length() > 0) {
				bDraw = true;
			}

			strbooknotespos = mmainActivity.ShowBookNotes(1L);
			if (strbooknotespos.length() > 0) {
				bDrawBookNotes = true;
			}
		}

		mTextReadCache.DrawText(mCurPageCanvas);

		if (bDrawBookNotes) {
			// Each note stored for the book is tested against the page. The page range comes from
			// strbooknotespos as "first,last", and each note's range comes from its SelTextPos
			// attribute as "start,end".
			List<Map<String, Object>> bookNotesDataList = mBookNoteDao
					.findList(mmainActivity.getBookId());
			if (bookNotesDataList != null && bookNotesDataList.size() > 0) {
				String mBookNoteDataItemTmp = null;
				for (int i = 0; i < bookNotesDataList.size(); i++) {
					mBookNoteDataItemTmp = bookNotesDataList.get(i).get("context")
							.toString();
					ParseNoteXml nParseNoteXml = new ParseNoteXml(mcontext);
					nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
					String strTextPos = nParseNoteXml.GetAttributeValue("SelTextPos");
					String[] strTextPosArry = strTextPos.split(",");
					// Each position string must hold two integers separated by a comma. A
					// non-numeric part throws NumberFormatException, and a value without a comma
					// throws ArrayIndexOutOfBoundsException; either one ends the call before the
					// page is shown.
					int StartPos = Integer.parseInt(strTextPosArry[0]);
					int EndPos = Integer.parseInt(strTextPosArry[1]);
					String[] strWordPosArry = strbooknotespos.split(",");
					int FirstWordPos = Integer.parseInt(strWordPosArry[0]);
					int LastWordPos = Integer.parseInt(strWordPosArry[1]);

					// The page covers [FirstWordPos, LastWordPos). A note is drawn if it starts on
					// the page, ends on it, or spans past both ends. With page "100,200": 150-300
					// matches the first test, 50-150 the second, 50-300 the third, and 200-300
					// none.
					if ((StartPos >= FirstWordPos) && (StartPos < LastWordPos)) {
						// All three cases draw the same way, passing the note's XML, the page text
						// from GetCurPageTextArry and the page's word range to ShowTXTBookNote.
						List<TextViewContent> mText = mTextReadCache.GetCurPageTextArry(FirstWordPos);
						mDrawBookNote.ShowTXTBookNote(mCurPageCanvas, mBookNoteDataItemTmp, 1, mText, FirstWordPos, LastWordPos);
					} else if ((EndPos >= FirstWordPos) && (EndPos < LastWordPos)) {
						List<TextViewContent> mText = mTextReadCache.GetCurPageTextArry(FirstWordPos);
						mDrawBookNote.ShowTXTBookNote(mCurPageCanvas, mBookNoteDataItemTmp, 1, mText, FirstWordPos, LastWordPos);
					} else if ((StartPos <= FirstWordPos) && (EndPos >= LastWordPos)) {
						List<TextViewContent> mText = mTextReadCache.GetCurPageTextArry(FirstWordPos);
						mDrawBookNote.ShowTXTBookNote(mCurPageCanvas, mBookNoteDataItemTmp, 1, mText, FirstWordPos, LastWordPos);
					}
				}

			}
		}

		if (bDraw) {
			// Drawn last so it sits above text and notes, flush with the top right. With a
			// 1080-wide screen and a 64-pixel icon, it starts at x = 1016.
			mCurPageCanvas.drawBitmap(BookMarkBmp, mScreenW - BookMarkBmp.getWidth(),
					0.0F, BookMarkpaint);
		}

		content.setImageBitmap(PageBitmap);
	}

	/**
	 * Each call inflates a new page view with no parent; addContent later finds its Iv_slidePage
	 * ImageView to show the page.
	 */
	public View getView() {
		return LayoutInflater.from(mcontext).inflate(R.layout.slidepage_layout, null);
	}

	/**
	 * From here on, each method passes its arguments straight to the host activity and returns its
	 * result, adding no checks or state.
	 */
	public void MenuControl() {
		mmainActivity.MenuControl();
	}

	public void HideMenu() {
		mmainActivity.HideMenu();
	}

	public void ShowCompleteNoteBar(String strNoteId, String strNotes,
			String strSelText, String strBookDaoId, String strColor, float startX, float startY, float EndX, float EndY) {
		mmainActivity.ShowCompleteNoteBar(strNoteId, strNotes, strSelText,
				strBookDaoId, strColor, startX, startY, EndX, EndY);
	}

	public void onClickNoteTipBar(String strNoteId, String strNotes,
			String strSelText, String strBookDaoId, Vector<Float> Endpt) {
		mmainActivity.onClickNoteTipBar(strNoteId, strNotes, strSelText,
				strBookDaoId, Endpt);
	}

	public String GetCommentByPoint(float x, float y, String strbookId) {
		return mmainActivity.GetCommentByPoint(x, y, strbookId);
	}

	public void onSelectTextBar(Vector<Float> Startpt, Vector<Float> Endpt,
			boolean bShow) {
		mmainActivity.onSelectTextBar(Startpt, Endpt, bShow);
	}

	public String getBookId() {
		return mmainActivity.getBookId();
	}

	public void HideSelectTextPop() {
		mmainActivity.HideSelectTextPop();
	}

	public void PlayShock() {
		mmainActivity.PlayShock();
	}

	public void onTouchTimeListen() {
		mmainActivity.onTouchTimeListen();
	}
}
