package com.zalratec.bookreadtxt.bookslidview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jalriria.Func;
import com.zalratec.bookreadtxt.TextViewContent;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookNoteDao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The TXT page view: one page from ScanViewAdapter. A swipe or a tap on the left or right third
 * turns the page, a tap in the middle opens the menus, a tap on a note opens its bar or its text,
 * and a long press selects text, whose two handles can then be dragged.
 */
public class ScanView extends FrameLayout {

	private ScanViewAdapter adapter = null;
	private View page = null;
	private GestureDetector mGestureDetector = null;
	private Func mFunc = null;
	private Paint mSelectPaint = null;

	// Page-relative indexes of the selected chars, ascending; -1 when nothing is selected.
	private int mSelStart = -1;
	private int mSelEnd = -1;
	private int mDragHandle = 0;

	public ScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mFunc = new Func(context);
		mSelectPaint = new Paint();
		mSelectPaint.setARGB(90, 30, 136, 229);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (mSelStart < 0 && Math.abs(velocityX) > Math.abs(velocityY)) {
					turnPage(velocityX < 0 ? 1 : -1);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int index = charAt(e.getX(), e.getY());
				if (index >= 0) {
					mSelStart = index;
					mSelEnd = index;
					adapter.PlayShock();
					invalidate();
					showSelectTextBar();
				}
			}
		});
		// No double taps: two quick taps turn two pages.
		mGestureDetector.setOnDoubleTapListener(null);
	}

	public void setAdapter(ScanViewAdapter scanViewAdapter) {
		adapter = scanViewAdapter;
		page = adapter.getView();
		addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		adapter.addContent(page, 0);
	}

	public void refreshPage() {
		adapter.addContent(page, 3);
		invalidate();
	}

	public void invalidateSelectText() {
		mSelStart = -1;
		mSelEnd = -1;
		mDragHandle = 0;
		adapter.HideSelectTextPop();
		refreshPage();
	}

	/**
	 * Left and top of the first selected char, right and bottom of the last one.
	 */
	public Vector<Float> GetSelectTextPoint() {
		Vector<Float> pt = new Vector<Float>();
		if (mSelStart >= 0) {
			pt.addAll(charBox(mSelStart).subList(0, 2));
			pt.addAll(charBox(mSelEnd).subList(2, 4));
		}
		return pt;
	}

	public Vector<Integer> GetSelectTextIndex() {
		Vector<Integer> index = new Vector<Integer>();
		if (mSelStart >= 0) {
			index.add(mSelStart);
			index.add(mSelEnd);
		}
		return index;
	}

	/**
	 * The chars from pos[0] to pos[1]: line breaks become "\n" for a copy (type "-1") and are
	 * dropped from a note's text.
	 */
	public String getNoteSelText(Vector<Integer> pos, String type) {
		List<TextViewContent> text = pageText();
		StringBuilder sb = new StringBuilder();
		for (int i = pos.get(0); i <= pos.get(1); i++) {
			sb.append(text.get(i).GetStrText());
		}
		return sb.toString().replace("§", type.equals("-1") ? "\n" : "");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			adapter.onTouchTimeListen();
			if (mSelStart >= 0) {
				mDragHandle = mFunc.onClickSelectPic(charBox(mSelStart), charBox(mSelEnd), event.getX(), event.getY());
				if (mDragHandle != 0) {
					adapter.HideSelectTextPop();
					return true;
				}
			}
		}
		if (mDragHandle != 0) {
			int index = charAt(event.getX(), event.getY());
			if (index >= 0) {
				if (mDragHandle == 1) {
					mSelStart = Math.min(index, mSelEnd);
				} else {
					mSelEnd = Math.max(index, mSelStart);
				}
				invalidate();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mDragHandle = 0;
				showSelectTextBar();
			}
			return true;
		}
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mSelStart >= 0) {
			List<TextViewContent> text = pageText();
			for (int i = mSelStart; i <= mSelEnd; i++) {
				canvas.drawRect(text.get(i).GetRect(), mSelectPaint);
			}
			mFunc.AddBookNoteSelectPic(canvas, charBox(mSelStart), charBox(mSelEnd));
		}
	}

	private void onTap(float x, float y) {
		if (mSelStart >= 0) {
			invalidateSelectText();
			return;
		}
		String strNote = adapter.GetCommentByPoint(x, y, adapter.getBookId());
		if (strNote.length() > 0) {
			showNote(strNote.substring(0, strNote.indexOf('@')), strNote.endsWith("@notetip"));
		} else if (x < getWidth() / 3) {
			turnPage(-1);
		} else if (x > getWidth() * 2 / 3) {
			turnPage(1);
		} else {
			adapter.MenuControl();
		}
	}

	private void turnPage(int mode) {
		adapter.HideMenu();
		int first = adapter.mTextReadCache.GetCurPageFirstWordPos();
		adapter.addContent(page, mode);
		if (first != adapter.mTextReadCache.GetCurPageFirstWordPos()) {
			page.setTranslationX(mode * getWidth());
			page.animate().translationX(0).setDuration(200);
		}
	}

	/**
	 * Opens the bar of the note (or its text, from the tip icon), placed by the note's chars on
	 * this page.
	 */
	private void showNote(String strNoteId, boolean bTip) {
		List<Map<String, Object>> notes = new BookNoteDao(getContext()).findList(adapter.getBookId());
		ParseNoteXml parser = new ParseNoteXml(getContext());
		for (int i = 0; notes != null && i < notes.size(); i++) {
			parser.ParseNoteXmlData(notes.get(i).get("context").toString());
			if (!strNoteId.equals(parser.GetAttributeValue("NoteID"))) {
				continue;
			}
			String strData = parser.GetXmlData();
			String strNotes = "";
			if (strData.indexOf("<Notes>") != -1) {
				strNotes = strData.substring(strData.indexOf("<Notes>") + 7, strData.length() - 8);
			}
			String[] pos = parser.GetAttributeValue("SelTextPos").split(",");
			int first = adapter.mTextReadCache.GetCurPageFirstWordPos();
			int size = pageText().size();
			int start = Math.max(0, Math.min(size - 1, Integer.parseInt(pos[0]) - first));
			int end = Math.max(0, Math.min(size - 1, Integer.parseInt(pos[1]) - first));
			Vector<Float> startBox = charBox(Math.min(start, end));
			Vector<Float> endBox = charBox(Math.max(start, end));
			String strRowId = notes.get(i).get("id").toString();
			if (bTip) {
				adapter.onClickNoteTipBar(strNoteId, strNotes, parser.GetAttributeValue("SelText"), strRowId,
						new Vector<Float>(endBox.subList(2, 4)));
			} else {
				adapter.ShowCompleteNoteBar(strNoteId, strNotes, parser.GetAttributeValue("SelText"), strRowId,
						parser.GetAttributeValue("Color"), startBox.get(0), startBox.get(1), endBox.get(2), endBox.get(3));
			}
			return;
		}
	}

	// The bar is placed by the first char's left and top and the last char's right and bottom.
	private void showSelectTextBar() {
		adapter.onSelectTextBar(charBox(mSelStart), new Vector<Float>(charBox(mSelEnd).subList(2, 4)), true);
	}

	private List<TextViewContent> pageText() {
		return adapter.mTextReadCache.GetCurPageTextArry(adapter.mTextReadCache.GetCurPageFirstWordPos());
	}

	private Vector<Float> charBox(int index) {
		Rect r = pageText().get(index).GetRect();
		Vector<Float> box = new Vector<Float>();
		box.add((float) r.left);
		box.add((float) r.top);
		box.add((float) r.right);
		box.add((float) r.bottom);
		return box;
	}

	/**
	 * Index of the char of this page under the point, or -1.
	 */
	private int charAt(float x, float y) {
		List<TextViewContent> text = pageText();
		for (int i = 0; i < text.size(); i++) {
			if (text.get(i).GetRect().contains((int) x, (int) y)) {
				return i;
			}
		}
		return -1;
	}
}
