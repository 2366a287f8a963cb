package dravonix.com.ycanreaderfilemanage.fileshlef;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import dravonix.com.ycanreaderfilemanage.globalinterface.ICallBack;

/**
 * The shelf's grid. A long press lifts an item, which then follows the finger. Dropped on the middle
 * of another item it reports onItemMerge(from, to), dropped elsewhere on another item
 * onItemChange(from, to), and released where it was (or off the items) onItemLongClickUp().
 * Page 1 (a group's page) only reorders; page 2 (the move picker) has no drag. Short taps reach the
 * OnItemClickListener as in any GridView.
 */
public class DragGridView extends GridView {
	private int pageId = 0;// 0 书架, 1 书组, 2 选择移动目标
	private ICallBack mCallBack = null;
	private int dragPosition = INVALID_POSITION;
	private boolean bDragging = false;
	private Bitmap dragBitmap = null;
	private Paint dragPaint = new Paint();
	private int downX, downY, moveX, moveY, offsetX, offsetY;
	private int touchSlop;

	private Runnable longPressRun = new Runnable() {
		@Override
		public void run() {
			View child = getChildAt(dragPosition - getFirstVisiblePosition());
			if (child == null) {
				return;
			}
			bDragging = true;
			offsetX = downX - child.getLeft();
			offsetY = downY - child.getTop();
			dragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
			child.draw(new Canvas(dragBitmap));
			getParent().requestDisallowInterceptTouchEvent(true);
			// The grid's own press, click and scroll handling of this touch ends here.
			long now = SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
			DragGridView.super.onTouchEvent(cancel);
			cancel.recycle();
			invalidate();
		}
	};

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		dragPaint.setAlpha(180);
	}

	public void setpageId(int pageId) {
		this.pageId = pageId;
	}

	public void setCallBack(ICallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = moveX = x;
			downY = moveY = y;
			dragPosition = pointToPosition(x, y);
			if (pageId != 2 && dragPosition != INVALID_POSITION) {
				postDelayed(longPressRun, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (bDragging) {
				moveX = x;
				moveY = y;
				invalidate();
				return true;
			}
			if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
				removeCallbacks(longPressRun);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPressRun);
			if (bDragging) {
				bDragging = false;
				dragBitmap = null;
				invalidate();
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					drop(x, y);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void drop(int x, int y) {
		int to = pointToPosition(x, y);
		if (to == INVALID_POSITION || to == dragPosition) {
			mCallBack.onItemLongClickUp();
			return;
		}
		View target = getChildAt(to - getFirstVisiblePosition());
		// The middle half of the target, both ways, means "put into"; the rest of it means "put here".
		boolean bCentre = Math.abs(x - (target.getLeft() + target.getRight()) / 2) < target.getWidth() / 4
				&& Math.abs(y - (target.getTop() + target.getBottom()) / 2) < target.getHeight() / 4;
		if (pageId == 0 && bCentre) {
			mCallBack.onItemMerge(dragPosition, to);
		} else {
			mCallBack.onItemChange(dragPosition, to);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (bDragging) {
			canvas.drawBitmap(dragBitmap, moveX - offsetX, moveY - offsetY, dragPaint);
		}
	}
}
