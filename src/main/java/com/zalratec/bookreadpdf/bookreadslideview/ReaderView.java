/*
 * Lays pages out side by side and moves them by a pending offset (mXScroll, mYScroll) that gesture
 * callbacks add to and onLayout applies to the current child before zeroing it. Touches feed both
 * detectors: drags add to the offset, pinches change mScale, and flings and slides drive a
 * Scroller that run() steps through repeated posts. Each layout re-measures children at the
 * current scale and switches the current page once a neighbour crosses the middle. It then
 * recycles children beyond current±1 into a cache that the adapter reuses, and starts a settle
 * slide when one is pending.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Shows the adapter's pages one at a time, side by side with a gap: a drag or fling turns the page, a pinch or
 * scalezoom zooms it (scale 1 is the page fitted to the view). The current page and its two neighbours are the
 * children; indices are 0-based.
 */
public class ReaderView extends AdapterView<Adapter>
		implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Runnable {
	/**
	 * Pixels between neighbouring pages; half of it is also slack in the page-switch test in
	 * onLayout.
	 */
	private static final int GAP = 20;
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 5.0f;
	private static final int SLIDE_TIME = 400;

	protected int screenW;

	private Adapter mAdapter;
	private int mCurrent;
	/**
	 * When set, the next onLayout zeroes the offset and recycles every child, so the current page
	 * is rebuilt centred.
	 */
	private boolean mResetLayout;
	/**
	 * Asks the next onLayout without a finger down to slide the current page into place, or else
	 * call onSettle.
	 */
	private boolean mSettlePending;
	/**
	 * Keyed by page index; after each onLayout it holds only current-1 to current+1.
	 */
	private final SparseArray<View> mChildViews = new SparseArray<View>(3);
	/**
	 * Recycled children, polled from the head as convertView for adapter.getView and appended at
	 * the tail.
	 */
	private final LinkedList<View> mViewCache = new LinkedList<View>();
	/**
	 * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL; blocks settling and the size correction
	 * in onLayout.
	 */
	private boolean mUserInteracting;
	private boolean mScaling;
	private float mScale = 1.0f;
	/**
	 * Pending pixel offset for the current child, consumed and reset to 0 by onLayout.
	 */
	private int mXScroll;
	private int mYScroll;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private final Scroller mScroller;
	/**
	 * Last Scroller position read by run(); slides and flings start at 0,0, so each step adds only
	 * the change since this.
	 */
	private int mScrollerLastX;
	private int mScrollerLastY;

	static abstract class ViewMapper {
		abstract void applyToView(View v);
	}

	public ReaderView(Context context) {
		this(context, null);
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mScroller = new Scroller(context);
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	/** Jumps to page index i at scale 1. */
	public void setDisplayedViewIndex(int i) {
		if (mAdapter == null || i < 0 || i >= mAdapter.getCount())
			return;
		// moveTo fires the move-off and move-to hooks and SetPageChange before the scale resets.
		moveTo(i);
		mScale = 1.0f;
		mResetLayout = true;
		requestLayout();
	}

	public View getDisplayedView() {
		return mChildViews.get(mCurrent);
	}

	/** The child showing page index i, or null. */
	public View getView(int i) {
		return mChildViews.get(i);
	}

	public float getDisplayedViewZoom() {
		return mScale;
	}

	/** Multiplies the scale by factor about (x, y), within 1 to 5, then settles. */
	public void scalezoom(float x, float y, float factor) {
		View v = getDisplayedView();
		if (v == null)
			return;
		// Shifts the page so the point (x, y) stays put while it grows. Example: scale 1 and
		// factor 2 give ratio 2, and a point 100 px right of the page's left adds 100*(1-2) = -100
		// to mXScroll. At scale 5, ratio is 1 and nothing shifts.
		float ratio = mScale;
		mScale = Math.min(Math.max(mScale * factor, MIN_SCALE), MAX_SCALE);
		ratio = mScale / ratio;
		mXScroll += (int) ((x - v.getLeft()) * (1 - ratio));
		mYScroll += (int) ((y - v.getTop()) * (1 - ratio));
		onScaleChild(v, mScale);
		mSettlePending = true;
		requestLayout();
	}

	/** Moves the content up by distance px (down when negative). */
	public void moveScroll(int distance) {
		mYScroll -= distance;
		requestLayout();
	}

	/**
	 * Re-runs onChildSetup for each live child with its page index.
	 */
	public void resetupChildren() {
		for (int i = 0; i < mChildViews.size(); i++)
			onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
	}

	public void applyToChildren(ViewMapper mapper) {
		for (int i = 0; i < mChildViews.size(); i++)
			mapper.applyToView(mChildViews.valueAt(i));
	}

	public void OnsetdrawModeChild(int ldrawmode) {
		OnsetdrawMode(ldrawmode);
	}

	protected void OnsetdrawMode(int ldrawmode) {
	}

	protected void onChildSetup(int i, View v) {
	}

	protected void onMoveToChild(int i) {
	}

	protected void onMoveOffChild(int i) {
	}

	protected void onSettle(View v) {
	}

	protected void onUnsettle(View v) {
	}

	protected void onNotInUse(View v) {
	}

	protected void onScaleChild(View v, Float scale) {
	}

	/** Called with the new 0-based index whenever the current page changes. */
	public void SetPageChange(int nPage) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Stops a running fling or slide so a touch grabs the page, and returns true so the
		// detector keeps the gesture.
		mScroller.forceFinished(true);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mScaling) {
			onUnsettle(getDisplayedView());
			// The distances are previous minus current finger position, so subtracting them makes
			// the page follow the finger.
			mXScroll -= distanceX;
			mYScroll -= distanceY;
			requestLayout();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A sideways fling turns the page when the current one shows its edge on that side; otherwise a zoomed page
	 * is flung within its bounds.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		View v = getDisplayedView();
		if (mScaling || v == null)
			return true;
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			// velocityX < 0 is a leftward fling, which goes to mCurrent+1. The page turns only if
			// the current page's edge on that side is already inside the view, and the slide's
			// correction carries the neighbour to the middle, where onLayout switches mCurrent.
			View next = mChildViews.get(mCurrent + (velocityX < 0 ? 1 : -1));
			if (next != null && (velocityX < 0 ? v.getRight() <= getWidth() : v.getLeft() >= 0)) {
				slideViewOntoScreen(next);
				return true;
			}
		}
		// Fling bounds relative to 0 keep the page edges from entering the view. Example: view
		// 1000 wide and page spanning -300 to 1500 give minX -500 and maxX 300.
		int minX = Math.min(0, getWidth() - v.getRight()), maxX = Math.max(0, -v.getLeft());
		int minY = Math.min(0, getHeight() - v.getBottom()), maxY = Math.max(0, -v.getTop());
		mScrollerLastX = mScrollerLastY = 0;
		mScroller.fling(0, 0, (int) velocityX, (int) velocityY, minX, maxX, minY, maxY);
		post(this);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaling = true;
		onUnsettle(getDisplayedView());
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		View v = getDisplayedView();
		if (v != null) {
			float ratio = mScale;
			mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
			ratio = mScale / ratio;
			// The pending mXScroll has not yet moved v, so it is subtracted to measure the focus
			// from where the page will be drawn.
			mXScroll += (int) ((detector.getFocusX() - v.getLeft() - mXScroll) * (1 - ratio));
			mYScroll += (int) ((detector.getFocusY() - v.getTop() - mYScroll) * (1 - ratio));
			onScaleChild(v, mScale);
			requestLayout();
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mScaling = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no page shown, events are consumed without reaching either detector.
		if (getDisplayedView() == null)
			return true;
		// The scale detector runs first, so mScaling is already set when the gesture detector's
		// onScroll sees the same event.
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mUserInteracting = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mUserInteracting = false;
			// after a drag or pinch the page slides back into the view; a fling settles when it stops
			if (mScroller.isFinished())
				mSettlePending = true;
			requestLayout();
		}
		return true;
	}

	/** One step of a slide or fling. */
	@Override
	public void run() {
		// Advances the Scroller, adds the step to the offset and reposts about every 16 ms until
		// finished. After that it settles only if no finger is down.
		if (mScroller.computeScrollOffset()) {
			mXScroll += mScroller.getCurrX() - mScrollerLastX;
			mYScroll += mScroller.getCurrY() - mScrollerLastY;
			mScrollerLastX = mScroller.getCurrX();
			mScrollerLastY = mScroller.getCurrY();
			requestLayout();
			postDelayed(this, 16);
		} else if (!mUserInteracting) {
			postSettle(getDisplayedView());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = getWidth(), h = getHeight();
		if (mAdapter == null || mAdapter.getCount() == 0 || w == 0)
			return;
		if (mResetLayout) {
			mResetLayout = false;
			mXScroll = mYScroll = 0;
			// recycle removes entry 0 each time, so the loop runs until the map is empty.
			while (mChildViews.size() > 0)
				recycle(0);
		}
		View cv = mChildViews.get(mCurrent);
		int cvLeft, cvTop;
		if (cv == null) {
			cv = getOrCreateChild(mCurrent);
			cvLeft = (w - cv.getMeasuredWidth()) / 2;
			cvTop = (h - cv.getMeasuredHeight()) / 2;
		} else {
			measureView(cv);
			// An existing child keeps its place plus the pending offset.
			cvLeft = cv.getLeft() + mXScroll;
			cvTop = cv.getTop() + mYScroll;
			// once a neighbour fills the middle of the view it becomes the current page
			if (cvLeft + cv.getMeasuredWidth() + GAP / 2 < w / 2 && mCurrent + 1 < mAdapter.getCount()) {
				// Example: view 1000 wide and page 800 wide switch to the next page when cvLeft <
				// -310; cvLeft + 820 is then the next page's left.
				cvLeft += cv.getMeasuredWidth() + GAP;
				moveTo(mCurrent + 1);
				cv = getOrCreateChild(mCurrent);
				// Neighbours are laid out vertically centred, so the new current page starts
				// centred too.
				cvTop = (h - cv.getMeasuredHeight()) / 2;
			} else if (cvLeft - GAP / 2 > w / 2 && mCurrent > 0) {
				moveTo(mCurrent - 1);
				cv = getOrCreateChild(mCurrent);
				cvLeft -= cv.getMeasuredWidth() + GAP;
				cvTop = (h - cv.getMeasuredHeight()) / 2;
			}
		}
		mXScroll = mYScroll = 0;
		// a page whose size changed (drawn, or zoomed by scalezoom) is put back into the view at once
		if (!mUserInteracting && mScroller.isFinished()
				&& (cv.getWidth() != cv.getMeasuredWidth() || cv.getHeight() != cv.getMeasuredHeight())) {
			cvLeft += correction(cvLeft, cvLeft + cv.getMeasuredWidth(), w);
			cvTop += correction(cvTop, cvTop + cv.getMeasuredHeight(), h);
		}
		// Walks backwards so removeAt does not shift entries not yet visited.
		for (int i = mChildViews.size() - 1; i >= 0; i--) {
			int index = mChildViews.keyAt(i);
			if (index < mCurrent - 1 || index > mCurrent + 1)
				recycle(i);
		}
		cv.layout(cvLeft, cvTop, cvLeft + cv.getMeasuredWidth(), cvTop + cv.getMeasuredHeight());
		if (mCurrent > 0) {
			View pv = getOrCreateChild(mCurrent - 1);
			int pvTop = (h - pv.getMeasuredHeight()) / 2;
			// The previous page ends GAP px left of the current one; the next page starts GAP px
			// right of it.
			pv.layout(cvLeft - GAP - pv.getMeasuredWidth(), pvTop, cvLeft - GAP, pvTop + pv.getMeasuredHeight());
		}
		if (mCurrent + 1 < mAdapter.getCount()) {
			View nv = getOrCreateChild(mCurrent + 1);
			int nvLeft = cvLeft + cv.getMeasuredWidth() + GAP, nvTop = (h - nv.getMeasuredHeight()) / 2;
			nv.layout(nvLeft, nvTop, nvLeft + nv.getMeasuredWidth(), nvTop + nv.getMeasuredHeight());
		}
		if (mSettlePending && !mUserInteracting) {
			mSettlePending = false;
			// Slides the page into place when it is off, otherwise settles it directly.
			if (!slideViewOntoScreen(cv))
				postSettle(cv);
		}
		invalidate();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// Children and cache belong to the old adapter, so all are dropped and the view returns to
		// page 0.
		while (mChildViews.size() > 0)
			recycle(0);
		removeAllViewsInLayout();
		mViewCache.clear();
		mCurrent = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return getDisplayedView();
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	private void moveTo(int i) {
		// The move-off hook sees the old index before mCurrent changes.
		onMoveOffChild(mCurrent);
		mCurrent = i;
		onMoveToChild(i);
		SetPageChange(i);
	}

	private View getOrCreateChild(int i) {
		View v = mChildViews.get(i);
		if (v == null) {
			// poll gives null on an empty cache, so the adapter builds a new view.
			v = mAdapter.getView(i, mViewCache.poll(), this);
			LayoutParams params = v.getLayoutParams();
			if (params == null)
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Adds without requesting layout, since this runs inside onLayout.
			addViewInLayout(v, 0, params, true);
			mChildViews.append(i, v);
			onChildSetup(i, v);
			onScaleChild(v, mScale);
		}
		measureView(v);
		return v;
	}

	/** The page's own size is its fitted size; the user's scale multiplies it. */
	private void measureView(View v) {
		// The first pass gives the page's natural size, and the second forces it times mScale.
		// Example: 600x800 at scale 1.5 becomes 900x1200.
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		v.measure(MeasureSpec.makeMeasureSpec((int) (v.getMeasuredWidth() * mScale), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (v.getMeasuredHeight() * mScale), MeasureSpec.EXACTLY));
	}

	private void recycle(int at) {
		View v = mChildViews.valueAt(at);
		// The hook sees the view before it is cached and detached.
		onNotInUse(v);
		mViewCache.add(v);
		removeViewInLayout(v);
		mChildViews.removeAt(at);
	}

	/** How far v must move to be centred where it is smaller than the view, and to fill it where larger. */
	private Point correction(View v) {
		return new Point(correction(v.getLeft(), v.getRight(), getWidth()), correction(v.getTop(), v.getBottom(), getHeight()));
	}

	private static int correction(int start, int end, int size) {
		// Example with size 1000: span 100..700 returns 100, centring it at 200..800. Span
		// 50..1250 returns -50, and -300..900 returns 100 to close the gap at the right. Span
		// -300..1200 already fills the view and returns 0.
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		return start > 0 ? -start : (end < size ? size - end : 0);
	}

	/** Starts sliding v into place; false when it already is. */
	private boolean slideViewOntoScreen(View v) {
		Point corr = correction(v);
		if (corr.x == 0 && corr.y == 0)
			return false;
		mScrollerLastX = mScrollerLastY = 0;
		// Slides from 0,0 by the correction over SLIDE_TIME ms, with run() applying each step.
		mScroller.startScroll(0, 0, corr.x, corr.y, SLIDE_TIME);
		post(this);
		return true;
	}

	private void postSettle(final View v) {
		if (v == null)
			return;
		// Posted so onSettle runs after the current layout pass finishes.
		post(new Runnable() {
			@Override
			public void run() {
				onSettle(v);
			}
		});
	}
}
