/*
 * Shows one page of the reader and handles the touch work done on it: text selection, the
 * magnifier, drawing new strokes, moving or resizing a selected note, and editing a note's text.
 * setPage or blank resets the view; setPage then renders the whole page into mEntireBm in the
 * background, and updateHq renders just the visible part into the shared bitmap once the view is
 * larger than the fitted size. Every gesture method only updates fields and invalidates mOverlay,
 * whose drawOverlay draws them all on each pass. The cancel methods for move and scale save the
 * result through the abstract edit methods. Stored notes are read from the database through
 * mNoteDao and parsed with ParseNoteXml.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalratec.booknotes.BookNoteSet;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.ycanbookreader.R;
import com.pelviro.PDFText;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookNoteDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One page in the reader: the page image fitted to the parent, a sharper patch of the visible part when zoomed,
 * and an overlay with search hits, the text selection, the notes, the stroke being drawn and the bookmark.
 * Three kinds of coordinates meet here: page units (the engine's, and the stored notes'), page-view px (page
 * units x GetZoom()) and client px (page-view px plus this view's left/top in the reader).
 */
public abstract class PageView extends ViewGroup {
	private static final int SEARCH_COLOR = 0x66FF9900;
	private static final int SELECT_COLOR = 0x553F8EFC;
	/**
	 * Half-size, in page-view px, of the square around each corner of the selected picture that
	 * GetCommentByPoint counts as a hit on that corner.
	 */
	private static final int CORNER_SLOP = 30;
	/**
	 * Android ColorMatrix layout (4 rows of 5): R, G and B each become 255 minus themselves and
	 * alpha is kept.
	 */
	private static final float[] NIGHT = {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0};

	/** Set to 1 whenever a page's image has been drawn. */
	protected static int loadpagecomplete = 0;
	protected Context mContext;
	protected int mPageNumber;

	private final Point mParentSize;
	private final Bitmap mSharedHqBm;
	private PointF mPageSize;
	/**
	 * Size in px of the page fitted to the parent; it equals mParentSize until a page size is
	 * known, and onMeasure reports it when unconstrained.
	 */
	private Point mSize;
	private Bitmap mEntireBm;
	private final ImageView mEntire;
	private final ImageView mPatch;
	private final View mOverlay;
	private AsyncTask<Void, Void, Void> mDrawEntire;
	private AsyncTask<Void, Void, Void> mDrawPatch;
	/**
	 * Rectangle in this view's px that the sharp patch covers; set together with mPatchViewSize
	 * only when a patch task completes.
	 */
	private Rect mPatchArea;
	private Point mPatchViewSize;

	private List<Rect> mSearchBoxes;
	/**
	 * Selection ends as glyph indexes into getText(), in either order; -1 on either one means
	 * nothing is selected.
	 */
	private int mLeftIndex = -1;
	private int mRightIndex = -1;
	private int mSelDir = 0;
	private boolean mBigGlass;
	/**
	 * True only while GetBigglassBmp runs, so a drawOverlay pass nested inside that call, which is
	 * handed this view, skips taking the glass again.
	 */
	private boolean mCapturing;
	/**
	 * Magnifier point in page-view px.
	 */
	private float mGlassX;
	private float mGlassY;

	/**
	 * Strokes of the shape being drawn, one list per startDraw, points in page units.
	 */
	private ArrayList<ArrayList<PointF>> mDrawing;
	private int mDrawMode = -1;
	private long mCheckNoteId = -1;
	/**
	 * The selected note's cropped picture while it is being dragged; non-null means a move is
	 * under way.
	 */
	private Bitmap mMoveBmp;
	private int mMoveLeft;
	private int mMoveTop;
	/**
	 * Touch start and current point in client px, shared by the move drag and the corner-scale
	 * drag.
	 */
	private float mStartX;
	private float mStartY;
	private float mCurX;
	private float mCurY;
	private String mScaleDir = "";
	/**
	 * Scale drag distances in px, and the picture's size when the drag began, which caps a shrink.
	 */
	private long mScaleW;
	private long mScaleH;
	private long mScaleBmpW;
	private long mScaleBmpH;
	/**
	 * -1 until the scale drag has moved, then 0 to grow and 1 to shrink.
	 */
	private int mScaleMoveDir = -1;
	private EditText mTextEdit;
	/**
	 * Text editor's anchor in page units, so onLayout can place it again at any zoom.
	 */
	private PointF mEditPt;
	private long mEditNoteId = -1;

	private final BookNoteDao mNoteDao;
	private final BookNoteSet mNoteSet;
	private final OnDrawBookNotes mNotePainter;
	private final Bitmap mTipBmp;

	public PageView(Context c, Point parentSize, Bitmap sharedHqBm) {
		super(c);
		mContext = c;
		mParentSize = parentSize;
		mSharedHqBm = sharedHqBm;
		mSize = parentSize;
		// The children are added in drawing order: page image, then the sharp patch on top, then
		// the overlay; a text editor added later sits above them all.
		mEntire = new ImageView(c);
		mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mEntire);
		mPatch = new ImageView(c);
		mPatch.setScaleType(ImageView.ScaleType.MATRIX);
		addView(mPatch);
		mOverlay = new View(c) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawOverlay(canvas);
			}
		};
		addView(mOverlay);
		mNoteDao = new BookNoteDao(c);
		mNoteSet = new BookNoteSet(c);
		mNotePainter = new OnDrawBookNotes(c);
		mTipBmp = BitmapFactory.decodeResource(c.getResources(), R.mipmap.notetip);
	}

	protected abstract CancellableTaskDefinition<Void, Void> getDrawPageTask(Bitmap bm, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract CancellableTaskDefinition<Void, Void> getUpdatePageTask(Bitmap bm, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight);

	/** The page's glyph boxes in page units, null until the page has been drawn once. */
	protected abstract List<PDFText> getText();

	protected abstract void drawAnnotations(Canvas c, float scale, long booknotecheckid, String selectdir,
			long scalew, long scaleh, int selectmovedir, boolean bshow);

	protected abstract void drawBookMark(Canvas c);

	protected abstract void drawBookNoteSelectPic(Canvas c, Vector<Float> StartNotePt, Vector<Float> EndNotePt);

	protected abstract Bitmap GetBigglassBmp(View view, long ptx, long pty);

	public abstract boolean DrawMoveSelNote(Canvas canvas, Bitmap noteselcachebmp, float ptx, float pty, int pageW, int pageH);

	protected abstract void AddBookNoteSelectBigglass(Canvas c, Bitmap selectBmp, float ptx, float pty,
			float obligateleft, float obligatetop);

	protected abstract int ClickSelectPic(Vector<Float> StartNotePt, Vector<Float> EndNotePt, float x, float y);

	/** The note drawn alone, cropped: "bmpcache", "bmpleft", "bmptop" in page-view px; empty or null when unavailable. */
	protected abstract Map<String, Object> getNoteBmpCache(long booknotecheckid);

	protected abstract void editNoteMovingData(long booknotecheckid, float fzoom, float disx, float disy,
			int pageW, int pageH, Bitmap bmp, YcanPDFReaderView view);

	protected abstract void editNoteSelectscaleData(long booknotecheckid, float fzoom, long disx, long disy,
			String selectdir, int selectmovedir);

	public int getPage() {
		return mPageNumber;
	}

	/** Shows page (1-based) of size pageSize in page units, fitted to the parent, drawn in the background. */
	public void setPage(int page, PointF pageSize) {
		// Resetting first cancels the previous page's render, so its late result cannot land on
		// this page.
		clearPage(page);
		if (pageSize.x <= 0 || pageSize.y <= 0)
			return;
		mPageSize = pageSize;
		// Keeps the aspect ratio. Example: parent 1080x1920 and page 612x792 give fit = min(1.765,
		// 2.424) = 1.765, so mSize is 1080x1397.
		float fit = Math.min(mParentSize.x / pageSize.x, mParentSize.y / pageSize.y);
		mSize = new Point((int) (pageSize.x * fit), (int) (pageSize.y * fit));
		// The full-page bitmap is reused when the new page fits to the same size, and replaced
		// otherwise.
		if (mEntireBm == null || mEntireBm.getWidth() != mSize.x || mEntireBm.getHeight() != mSize.y)
			mEntireBm = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
		// The page is rendered off the UI thread; the bitmap is shown and the overlay redrawn only
		// when the task completes without being cancelled.
		mDrawEntire = runTask(getDrawPageTask(mEntireBm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y), new Runnable() {
			@Override
			public void run() {
				mEntire.setImageBitmap(mEntireBm);
				loadpagecomplete = 1;
				mOverlay.invalidate();
			}
		});
	}

	/** An empty page numbered page, while its size is not known. */
	public void blank(int page) {
		clearPage(page);
	}

	private void clearPage(int page) {
		cancelTasks();
		removeHq();
		closeTextEdit();
		mPageNumber = page;
		mPageSize = null;
		mSize = mParentSize;
		mEntire.setImageDrawable(null);
		mLeftIndex = mRightIndex = -1;
		mDrawing = null;
		mCheckNoteId = -1;
		mMoveBmp = null;
		requestLayout();
		mOverlay.invalidate();
	}

	/** Draws the page again, and the sharp patch if there is one. */
	public void update() {
		// Nothing to redraw before setPage has given a size and a bitmap.
		if (mPageSize == null || mEntireBm == null)
			return;
		// Renders again into the bitmap already shown, so only an invalidate is needed afterwards.
		mDrawEntire = runTask(getUpdatePageTask(mEntireBm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y), new Runnable() {
			@Override
			public void run() {
				mEntire.invalidate();
			}
		});
		updateHq(true);
	}

	/** When the page is zoomed, draws its visible part sharply into the shared bitmap. */
	public void updateHq(boolean update) {
		int w = getWidth(), h = getHeight();
		// No patch is needed when the view is no larger than the fitted page, since mEntire
		// already holds that resolution.
		if (mPageSize == null || mSharedHqBm == null || (w <= mSize.x && h <= mSize.y)) {
			removeHq();
			return;
		}
		// The patch is the part of this view inside the parent. Example: view 2000x2600 at left
		// -500, top -300 in a 1080x1920 parent gives the patch (500,300)-(1580,2220).
		final Rect patch = new Rect(0, 0, w, h);
		if (!patch.intersect(-getLeft(), -getTop(), mParentSize.x - getLeft(), mParentSize.y - getTop()))
			return;
		// Clamped so the patch never exceeds the shared bitmap's size.
		patch.right = Math.min(patch.right, patch.left + mSharedHqBm.getWidth());
		patch.bottom = Math.min(patch.bottom, patch.top + mSharedHqBm.getHeight());
		final Point viewSize = new Point(w, h);
		// A newer request replaces a running one; only the last patch reaches the screen.
		if (mDrawPatch != null)
			mDrawPatch.cancel(true);
		CancellableTaskDefinition<Void, Void> task = update
				? getUpdatePageTask(mSharedHqBm, w, h, patch.left, patch.top, patch.width(), patch.height())
				: getDrawPageTask(mSharedHqBm, w, h, patch.left, patch.top, patch.width(), patch.height());
		// Area and view size are kept only on completion; onLayout shows the patch only while the
		// view still has the size it was drawn for.
		mDrawPatch = runTask(task, new Runnable() {
			@Override
			public void run() {
				mPatchArea = patch;
				mPatchViewSize = viewSize;
				mPatch.setImageBitmap(mSharedHqBm);
				mPatch.invalidate();
				requestLayout();
			}
		});
	}

	/**
	 * Cancels a running patch render and hides the patch.
	 */
	public void removeHq() {
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		mPatchArea = null;
		mPatchViewSize = null;
		mPatch.setImageDrawable(null);
	}

	public void releaseResources() {
		clearPage(0);
	}

	/**
	 * Keeps the page number but drops the full-page bitmap, so the next setPage allocates a new
	 * one.
	 */
	public void releaseBitmaps() {
		clearPage(mPageNumber);
		mEntireBm = null;
	}

	private void cancelTasks() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
	}

	/**
	 * Runs a task definition on an AsyncTask. doCleanup runs once either way; done runs on the UI
	 * thread only when the task was not cancelled, because cancel(true) leads to onCancelled
	 * instead of onPostExecute.
	 */
	private AsyncTask<Void, Void, Void> runTask(final CancellableTaskDefinition<Void, Void> task, final Runnable done) {
		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return task.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				task.doCleanup();
				done.run();
			}

			@Override
			protected void onCancelled() {
				task.doCancel();
				task.doCleanup();
			}
		};
		t.execute();
		return t;
	}

	/** Pixels per page unit. */
	public float GetZoom() {
		if (mPageSize == null)
			return 1;
		// Before the first layout the width is 0, so the fitted width stands in. Example: width
		// 1080 over a 612-unit page gives 1.765 px per unit.
		return (getWidth() > 0 ? getWidth() : mSize.x) / mPageSize.x;
	}

	/** A page always opens fitted to the view: there is no other initial scale to choose. */
	public void SetOpenInitScale(boolean bOpenInitScale) {
	}

	public int getPageViewLeft() {
		return getLeft();
	}

	public int getPageViewTop() {
		return getTop();
	}

	/**
	 * Offsets only by this view's position; both sides are in px, with no zoom applied.
	 */
	public Vector<Float> PageToClient(float x, float y) {
		return pair(x + getLeft(), y + getTop());
	}

	public Vector<Float> ClientToPage(float x, float y) {
		return pair(x - getLeft(), y - getTop());
	}

	/** A client point in page units, or null outside the page. */
	public Vector<Float> getDrawPagePt(float x, float y) {
		if (mPageSize == null)
			return null;
		// Client px to page-view px, then divided by the zoom into page units.
		float px = (x - getLeft()) / GetZoom(), py = (y - getTop()) / GetZoom();
		if (px < 0 || py < 0 || px > mPageSize.x || py > mPageSize.y)
			return null;
		return pair(px, py);
	}

	private static Vector<Float> pair(float x, float y) {
		Vector<Float> v = new Vector<Float>();
		v.add(x);
		v.add(y);
		return v;
	}

	/** Index of the glyph under a client point, or -1. */
	public int getcharposfromptarr(float x, float y) {
		List<PDFText> text = getText();
		if (text == null)
			return -1;
		float px = (x - getLeft()) / GetZoom(), py = (y - getTop()) / GetZoom();
		for (int i = 0; i < text.size(); i++) {
			if (text.get(i).getTextRect().contains(px, py))
				return i;
		}
		return -1;
	}

	/** Index of the glyph nearest a client point, preferring its line; -1 when the page has no text. */
	public int selectText(float x, float y) {
		List<PDFText> text = getText();
		if (text == null)
			return -1;
		float px = (x - getLeft()) / GetZoom(), py = (y - getTop()) / GetZoom();
		int best = -1;
		double bestDist = 0;
		for (int i = 0; i < text.size(); i++) {
			PDFText t = text.get(i);
			// Glyphs with no width are skipped so they can never be picked.
			if (t.GetTextRight() <= t.GetTextLeft())
				continue;
			// dx and dy are the gaps from the point to the glyph box, 0 inside it. The vertical
			// gap counts four times, so a glyph on the touched line wins: 10 units to the side
			// costs 10, 3 units above costs 12.
			double dx = Math.max(0, Math.max(t.GetTextLeft() - px, px - t.GetTextRight()));
			double dy = Math.max(0, Math.max(t.GetTextTop() - py, py - t.GetTextBottom()));
			// Strict less-than keeps the earlier glyph on a tie.
			if (best < 0 || dx + 4 * dy < bestDist) {
				best = i;
				bestDist = dx + 4 * dy;
			}
		}
		return best;
	}

	public void refreshLeftIndex(int index, float x, float y) {
		mLeftIndex = index;
		setGlass(x, y);
	}

	public void refreshRightIndex(int index, float x, float y) {
		mRightIndex = index;
		setGlass(x, y);
	}

	private void setGlass(float x, float y) {
		// Stores the magnifier point in page-view px.
		mGlassX = x - getLeft();
		mGlassY = y - getTop();
		mOverlay.invalidate();
	}

	public int getLeftIndex() {
		return mLeftIndex;
	}

	public int getRightIndex() {
		return mRightIndex;
	}

	public int getSelTextDir() {
		return mSelDir;
	}

	/** 0 none, 1 the left end is moving, 2 the right end. */
	public void SetSelectdirection(int selectdirection) {
		mSelDir = selectdirection;
	}

	/** Glyph box in page-view px; empty for no glyph. */
	public RectF getTextIndexRect(int charidx) {
		List<PDFText> text = getText();
		if (text == null || charidx < 0 || charidx >= text.size())
			return new RectF();
		RectF r = text.get(charidx).getTextRect();
		float z = GetZoom();
		return new RectF(r.left * z, r.top * z, r.right * z, r.bottom * z);
	}

	public void deselectText() {
		mLeftIndex = mRightIndex = -1;
		mSelDir = 0;
		mBigGlass = false;
		mOverlay.invalidate();
	}

	/** 1 on the start handle, 2 on the end handle, 0 elsewhere. */
	public int GetSelectPicPos(float x, float y) {
		if (mLeftIndex < 0 || mRightIndex < 0)
			return 0;
		// The handle ends are in page-view px, so the client point is moved into the same space.
		return ClickSelectPic(selectEnd(true), selectEnd(false), x - getLeft(), y - getTop());
	}

	/** [l,t,r,b] of the first or last selected glyph in page-view px. */
	private Vector<Float> selectEnd(boolean first) {
		// Min and max because the left index can follow the right one after a handle crosses over.
		RectF r = getTextIndexRect(first ? Math.min(mLeftIndex, mRightIndex) : Math.max(mLeftIndex, mRightIndex));
		Vector<Float> v = pair(r.left, r.top);
		v.add(r.right);
		v.add(r.bottom);
		return v;
	}

	public void SetBigGlassViewVisible(boolean bvisble) {
		mBigGlass = bvisble;
		mOverlay.invalidate();
	}

	public void setdrawMode(int type) {
		mDrawMode = type;
	}

	/** Starts a stroke at a client point; strokes are kept in page units. */
	public void startDraw(float x, float y) {
		if (mDrawing == null)
			mDrawing = new ArrayList<ArrayList<PointF>>();
		// Each startDraw opens a new stroke; continueDraw appends to the latest one.
		mDrawing.add(new ArrayList<PointF>());
		continueDraw(x, y);
	}

	public void continueDraw(float x, float y) {
		// Ignored until startDraw has opened a stroke.
		if (mDrawing == null || mDrawing.isEmpty())
			return;
		mDrawing.get(mDrawing.size() - 1).add(new PointF((x - getLeft()) / GetZoom(), (y - getTop()) / GetZoom()));
		mOverlay.invalidate();
	}

	public void cancelDraw() {
		mDrawing = null;
		closeTextEdit();
		mOverlay.invalidate();
	}

	/** The strokes since startDraw in page units, or null when nothing was drawn. */
	public PointF[][] getDraw() {
		if (mDrawing == null || mDrawing.isEmpty())
			return null;
		PointF[][] path = new PointF[mDrawing.size()][];
		for (int i = 0; i < path.length; i++)
			path[i] = mDrawing.get(i).toArray(new PointF[0]);
		return path;
	}

	public void setChecknoteId(long checknoteid) {
		mCheckNoteId = checknoteid;
		mOverlay.invalidate();
	}

	public long getChecknoteId() {
		return mCheckNoteId;
	}

	public void startMoveDraw(float x, float y) {
		// Without a cached picture of the checked note, no move starts and the later calls change
		// only the current point.
		Map<String, Object> cache = getNoteBmpCache(mCheckNoteId);
		if (cache == null || cache.get("bmpcache") == null)
			return;
		mMoveBmp = (Bitmap) cache.get("bmpcache");
		mMoveLeft = (Integer) cache.get("bmpleft");
		mMoveTop = (Integer) cache.get("bmptop");
		mStartX = mCurX = x;
		mStartY = mCurY = y;
		mOverlay.invalidate();
	}

	public void continueMoveDraw(float x, float y) {
		mCurX = x;
		mCurY = y;
		mOverlay.invalidate();
	}

	/** Stores the move: the offset in page units. */
	public void cancelMoveDraw(YcanPDFReaderView reader) {
		// Saves the move when one was started. The drag is in client px, so dividing by the zoom
		// gives page units: 90 px at zoom 1.5 is 60 units.
		if (mMoveBmp != null) {
			float z = GetZoom();
			editNoteMovingData(mCheckNoteId, z, (mCurX - mStartX) / z, (mCurY - mStartY) / z, getWidth(), getHeight(),
					mMoveBmp, reader);
		}
		mMoveBmp = null;
		mOverlay.invalidate();
	}

	/** A corner ("0" to "3": TL, TR, BL, BR) of the selected picture of scaled size bmpW x bmpH is grabbed at (x, y). */
	public void startSelectscaleDraw(float x, float y, String selectdir, float noteStartX, float noteStartY, long bmpW,
			long bmpH) {
		mScaleDir = selectdir;
		mStartX = mCurX = x;
		mStartY = mCurY = y;
		mScaleBmpW = bmpW;
		mScaleBmpH = bmpH;
		// Scale amounts start at 0 and the direction at -1, so releasing without a move saves
		// nothing.
		mScaleW = mScaleH = 0;
		mScaleMoveDir = -1;
	}

	/** Dragging the corner away from the picture grows it (0), towards it shrinks it (1). */
	public void continueSelectscaleDraw(float x, float y) {
		mCurX = x;
		mCurY = y;
		// Corners 0 and 2 are on the left, so moving left grows the picture; for corners 1 and 3
		// moving right grows it. Example: corner 0 dragged from x 200 to 170 gives direction 0 and
		// a width change of 30.
		boolean leftCorner = mScaleDir.equals("0") || mScaleDir.equals("2");
		mScaleMoveDir = (leftCorner ? x < mStartX : x > mStartX) ? 0 : 1;
		mScaleW = (long) Math.abs(x - mStartX);
		mScaleH = (long) Math.abs(y - mStartY);
		// A shrink is capped at the picture's size minus 1 so it keeps at least 1 px each way.
		if (mScaleMoveDir == 1) {
			mScaleW = Math.min(mScaleW, mScaleBmpW - 1);
			mScaleH = Math.min(mScaleH, mScaleBmpH - 1);
		}
		mOverlay.invalidate();
	}

	public void cancelSelectscaleDraw(YcanPDFReaderView reader) {
		// Only a drag that has moved is saved; the scale state is then reset either way.
		if (mScaleMoveDir != -1)
			editNoteSelectscaleData(mCheckNoteId, GetZoom(), mScaleW, mScaleH, mScaleDir, mScaleMoveDir);
		mScaleDir = "";
		mScaleMoveDir = -1;
		mScaleW = mScaleH = 0;
		mOverlay.invalidate();
	}

	/**
	 * Opens the text box editor at page-view px (x, y) with strText. nNoteId is the note being edited (its text
	 * is hidden meanwhile), -1 for a new box, as is nBookDaoId, its row.
	 */
	protected void putTextEditShowXY(int nNoteId, int nBookDaoId, String strBookId, float x, float y, String strText,
			YcanPDFReaderView reader) {
		// Only one editor exists at a time; opening another closes the first.
		closeTextEdit();
		mEditNoteId = nNoteId;
		// Stored in page units so the editor keeps its place on the page when the zoom changes.
		mEditPt = new PointF(x / GetZoom(), y / GetZoom());
		// The colour setting is split on commas; parts 1 to 3 are used as red, green and blue, and
		// the text is always opaque.
		String[] argb = mNoteSet.getBookNotePaintCol().split(",");
		mTextEdit = new EditText(mContext);
		// The text size in px is the paint width set for text box notes.
		mTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNoteSet.getBookNotePaintW(BookNoteType.Comment_Puttext));
		mTextEdit.setTextColor(android.graphics.Color.argb(255, Integer.parseInt(argb[1]), Integer.parseInt(argb[2]),
				Integer.parseInt(argb[3])));
		mTextEdit.setBackgroundColor(0x22000000);
		mTextEdit.setPadding(0, 0, 0, 0);
		mTextEdit.setText(strText);
		// Adding the editor as a child triggers measuring and layout, where onMeasure and onLayout
		// size and place it from mEditPt.
		addView(mTextEdit);
		mTextEdit.requestFocus();
		((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mTextEdit, 0);
		mOverlay.invalidate();
	}

	/** Opens the editor on the text of note strNoteId of this page. */
	public void puttextedit(String strBookId, String strNoteId, YcanPDFReaderView reader) {
		// Scans this page's stored notes for the one whose NoteID matches; nothing happens when
		// there is none.
		List<Map<String, Object>> notes = mNoteDao.findPageNumList(strBookId, String.valueOf(mPageNumber));
		for (int i = 0; notes != null && i < notes.size(); i++) {
			ParseNoteXml xml = new ParseNoteXml(mContext);
			xml.ParseNoteXmlData(notes.get(i).get("context").toString());
			if (strNoteId.equals(xml.GetAttributeValue("NoteID"))) {
				// The editor opens at the note's first point, turned into page-view px because
				// putTextEditShowXY divides by the zoom.
				Vector<Float> pt = notePoints(xml.GetXmlData());
				float z = GetZoom();
				putTextEditShowXY(Integer.parseInt(strNoteId), Integer.parseInt(notes.get(i).get("id").toString()),
						strBookId, pt.get(0) * z, pt.get(1) * z, xml.GetAttributeValue("PutText"), reader);
				return;
			}
		}
	}

	public String getputTextEditContent() {
		return mTextEdit == null ? "" : mTextEdit.getText().toString();
	}

	private void closeTextEdit() {
		// The keyboard is hidden first, while the editor still has a window token.
		if (mTextEdit == null)
			return;
		((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
		removeView(mTextEdit);
		mTextEdit = null;
		mEditNoteId = -1;
	}

	/** 2 draws the page in night colours, 0 as it is. */
	public void setScreenMode(long mode) {
		// Any mode other than 2 clears the filter. Both image views get it; the overlay does not.
		ColorMatrixColorFilter filter = mode == 2 ? new ColorMatrixColorFilter(NIGHT) : null;
		mEntire.setColorFilter(filter);
		mPatch.setColorFilter(filter);
	}

	/** Boxes in page units; null clears them. */
	public void setSearchBoxes(List<Rect> searchBoxes) {
		mSearchBoxes = searchBoxes;
		mOverlay.invalidate();
	}

	public void refreshsearchview() {
		mOverlay.invalidate();
	}

	/**
	 * The stored note of this page under a client point: "id@noteselect@corner" on a corner of the selected
	 * picture, "id@notetip" on the icon of a note with text, "id@notebook" inside a note, "" elsewhere.
	 */
	public String GetCommentByPoint(float x, float y, String strBookId) {
		List<Map<String, Object>> notes = mNoteDao.findPageNumList(strBookId, String.valueOf(mPageNumber));
		List<PDFText> text = getText();
		if (notes == null || text == null)
			return "";
		// The point is moved into page-view px, the space of the glyph boxes and cached pictures.
		float z = GetZoom(), px = x - getLeft(), py = y - getTop();
		// lays the notes out at the current zoom: getNoteBmpCache draws a note from that layout
		drawAnnotations(new Canvas(), z, mCheckNoteId, "", 0, 0, -1, false);
		// Later notes in the list are tested first and win where notes overlap.
		for (int i = notes.size() - 1; i >= 0; i--) {
			ParseNoteXml xml = new ParseNoteXml(mContext);
			xml.ParseNoteXmlData(notes.get(i).get("context").toString());
			String id = xml.GetAttributeValue("NoteID");
			String type = xml.GetAttributeValue("Type");
			String data = xml.GetXmlData();
			Vector<Float> pts = notePoints(data);
			RectF box = new RectF();
			PointF tip = new PointF(pts.get(0), pts.get(1));
			if (type.equals(String.valueOf(BookNoteType.Comment_HighLightText)) || type.equals(String.valueOf(BookNoteType.Comment_UnderLine))) {
				String[] pos = xml.GetAttributeValue("SelTextPos").split(",");
				// SelTextPos holds the two glyph indexes of the marked text in either order; a
				// note whose range falls outside this page's glyphs is skipped.
				int a = Integer.parseInt(pos[0]), b = Integer.parseInt(pos[1]);
				if (Math.min(a, b) < 0 || Math.max(a, b) >= text.size())
					continue;
				for (int n = Math.min(a, b); n <= Math.max(a, b); n++)
					box.union(getTextIndexRect(n));
				// The icon point is the outer edge of glyph b at its vertical middle: its right
				// edge when a <= b, its left edge otherwise.
				PDFText t = text.get(b);
				tip.set((float) (a > b ? t.GetTextLeft() : t.GetTextRight()) * z,
						(float) (t.GetTextTop() + t.GetTextBottom()) / 2 * z);
			} else {
				Map<String, Object> cache = getNoteBmpCache(Long.parseLong(id));
				if (cache == null || cache.get("bmpcache") == null)
					continue;
				Bitmap bmp = (Bitmap) cache.get("bmpcache");
				// Other notes are hit-tested against the bounds of their cached picture in
				// page-view px.
				box.set((Integer) cache.get("bmpleft"), (Integer) cache.get("bmptop"), 0, 0);
				box.right = box.left + bmp.getWidth();
				box.bottom = box.top + bmp.getHeight();
				// Walks the x, y pairs after the first and keeps the lowest point on the page;
				// with >= a later point wins a tie.
				for (int n = 3; n < pts.size(); n += 2) {
					if (pts.get(n) >= tip.y)
						tip.set(pts.get(n - 1), pts.get(n));
				}
				tip.set(tip.x * z, tip.y * z);
				if (type.equals(String.valueOf(BookNoteType.Comment_Signature))) {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					// inJustDecodeBounds reads only the picture's width and height, not its
					// pixels.
					BitmapFactory.decodeFile(xml.GetAttributeValue("PicPath"), o);
					// The picture was stored at the zoom in its Zoom attribute, so s rescales it
					// to the current zoom; the icon point moves by half the rescaled size.
					float s = z / Float.parseFloat(xml.GetAttributeValue("Zoom"));
					tip.offset(o.outWidth * s / 2, o.outHeight * s / 2);
					// Corners are tested only on the selected picture, in the order top-left,
					// top-right, bottom-left, bottom-right that startSelectscaleDraw expects.
					if (id.equals(String.valueOf(mCheckNoteId))) {
						float[] cx = {box.left, box.right, box.left, box.right};
						float[] cy = {box.top, box.top, box.bottom, box.bottom};
						for (int k = 0; k < 4; k++) {
							if (Math.abs(px - cx[k]) < CORNER_SLOP && Math.abs(py - cy[k]) < CORNER_SLOP)
								return id + "@noteselect@" + k;
						}
					}
				}
			}
			// The icon box starts at the icon point and is centred on it vertically.
			RectF tipBox = new RectF(tip.x, tip.y - mTipBmp.getHeight() / 2, tip.x + mTipBmp.getWidth(),
					tip.y + mTipBmp.getHeight() / 2);
			// Only notes with a non-empty Notes element have an icon; a hit on the icon takes
			// priority over a hit on the note's box.
			if (data.indexOf("<Notes>") != -1 && data.indexOf("<Notes></Notes>") == -1 && tipBox.contains(px, py))
				return id + "@notetip";
			if (box.contains(px, py))
				return id + "@notebook";
		}
		return "";
	}

	/** The x, y values of a note's points (the data before its text). */
	private static Vector<Float> notePoints(String data) {
		int notes = data.indexOf("<Notes>");
		// Takes every element text that has no '<' or '/': "<X>12.5</X><Y>40</Y>" gives 12.5 and
		// 40. Anything from <Notes> on is cut off so the note's own text is never read as a
		// number.
		Matcher m = Pattern.compile(">([^</]+)</").matcher(notes == -1 ? data : data.substring(0, notes));
		Vector<Float> pts = new Vector<Float>();
		while (m.find())
			pts.add(Float.valueOf(m.group(1)));
		return pts;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unconstrained side takes the fitted page size; otherwise the size the parent offers.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.x : MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.y : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		// the text box reaches from its point to the page's right edge
		if (mTextEdit != null)
			mTextEdit.measure(MeasureSpec.makeMeasureSpec(Math.max(1, w - (int) (mEditPt.x * w / mPageSize.x)), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	/**
	 * The page image and overlay fill the view. The sharp patch goes to its area only while the
	 * view still has the size the patch was drawn for; otherwise it is laid out empty.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left, h = bottom - top;
		mEntire.layout(0, 0, w, h);
		mOverlay.layout(0, 0, w, h);
		if (mPatchViewSize != null && mPatchViewSize.x == w && mPatchViewSize.y == h)
			mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
		else
			mPatch.layout(0, 0, 0, 0);
		if (mTextEdit != null) {
			float z = GetZoom();
			// The editor is placed at its page-unit point times the current zoom.
			int x = (int) (mEditPt.x * z), y = (int) (mEditPt.y * z);
			mTextEdit.layout(x, y, x + mTextEdit.getMeasuredWidth(), y + mTextEdit.getMeasuredHeight());
		}
	}

	private void drawOverlay(Canvas c) {
		float z = GetZoom();
		Paint paint = new Paint();
		// Search boxes are in page units and are scaled to page-view px here.
		if (mSearchBoxes != null) {
			paint.setColor(SEARCH_COLOR);
			for (Rect r : mSearchBoxes)
				c.drawRect(r.left * z, r.top * z, r.right * z, r.bottom * z, paint);
		}
		boolean selecting = mLeftIndex >= 0 && mRightIndex >= 0;
		if (selecting) {
			paint.setColor(SELECT_COLOR);
			for (int i = Math.min(mLeftIndex, mRightIndex); i <= Math.max(mLeftIndex, mRightIndex); i++)
				c.drawRect(getTextIndexRect(i), paint);
		}
		// While a note's text is being edited, that note is passed in place of the checked one.
		boolean editing = mTextEdit != null && mEditNoteId != -1;
		drawAnnotations(c, z, editing ? mEditNoteId : mCheckNoteId, mScaleDir, mScaleW, mScaleH, mScaleMoveDir,
				mMoveBmp != null || editing);
		if (mDrawing != null)
			drawStroke(c, z);
		// The dragged picture is drawn at its cached origin plus the drag distance so far.
		if (mMoveBmp != null)
			DrawMoveSelNote(c, mMoveBmp, mMoveLeft + mCurX - mStartX, mMoveTop + mCurY - mStartY, getWidth(), getHeight());
		// The bookmark is drawn after the notes and strokes; the selection handles and magnifier
		// come last.
		drawBookMark(c);
		if (selecting) {
			drawBookNoteSelectPic(c, selectEnd(true), selectEnd(false));
			if (mBigGlass && !mCapturing) {
				mCapturing = true;
				Bitmap glass = GetBigglassBmp(this, (long) mGlassX, (long) mGlassY);
				mCapturing = false;
				AddBookNoteSelectBigglass(c, glass, mGlassX, mGlassY, getLeft(), getTop());
			}
		}
	}

	/** The stroke being drawn, as the note of the current draw mode will show it. */
	private void drawStroke(Canvas c, float z) {
		String[] argb = mNoteSet.getBookNotePaintCol().split(",");
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setARGB(Integer.parseInt(argb[0]), Integer.parseInt(argb[1]), Integer.parseInt(argb[2]), Integer.parseInt(argb[3]));
		if (mDrawMode >= BookNoteType.Comment_Line && mDrawMode <= BookNoteType.Comment_Puttext)
			paint.setStrokeWidth(mNoteSet.getBookNotePaintW(mDrawMode));
		// Line, arrow, ellipse and rectangle use only the first stroke's first and last points;
		// the pencil draws every stroke.
		ArrayList<PointF> first = mDrawing.get(0);
		PointF a = first.get(0), b = first.get(first.size() - 1);
		RectF r = new RectF(Math.min(a.x, b.x) * z, Math.min(a.y, b.y) * z, Math.max(a.x, b.x) * z, Math.max(a.y, b.y) * z);
		if (mDrawMode == BookNoteType.Comment_Line) {
			c.drawLine(a.x * z, a.y * z, b.x * z, b.y * z, paint);
		} else if (mDrawMode == BookNoteType.Comment_Arrow) {
			mNotePainter.drawAL(c, a.x * z, a.y * z, b.x * z, b.y * z, paint);
		} else if (mDrawMode == BookNoteType.Comment_Ellipse) {
			c.drawOval(r, paint);
		} else if (mDrawMode == BookNoteType.Comment_Rectangle) {
			c.drawRect(r, paint);
		} else if (mDrawMode == BookNoteType.Comment_Pencil) {
			Path path = new Path();
			for (ArrayList<PointF> arc : mDrawing) {
				// Each stroke begins with moveTo, so separate strokes are not joined.
				for (int i = 0; i < arc.size(); i++) {
					if (i == 0)
						path.moveTo(arc.get(i).x * z, arc.get(i).y * z);
					else
						path.lineTo(arc.get(i).x * z, arc.get(i).y * z);
				}
			}
			c.drawPath(path, paint);
		}
	}
}
