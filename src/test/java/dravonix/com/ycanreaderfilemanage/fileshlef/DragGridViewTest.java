/*
 * Robolectric tests of DragGridView's touch handling: grid() lays out a three-column grid of six
 * items in a 300×600 window, and its click listener and ICallBack append text to calls. drag()
 * sends a down, an optional wait past the long-press timeout, a single move and an up. Each test
 * then compares the whole ordered call log.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import dravonix.com.ycanreaderfilemanage.globalinterface.ICallBack;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragGridViewTest {
    /**
     * Collects events from every grid built in one test, in order. JUnit creates a new instance
     * for each test, so the log starts empty.
     */
    private final List<String> calls = new ArrayList<>();

    private DragGridView grid(int pageId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragGridView grid = new DragGridView(activity, null);
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c", "d", "e", "f"}));
        // The tests below expect a middle drop to merge on page 0 but to move on page 1.
        grid.setpageId(pageId);
        grid.setOnItemClickListener((parent, view, position, id) -> calls.add("click " + position));
        grid.setCallBack(new ICallBack() {
            public void onItemMerge(int from, int to) { calls.add("merge " + from + " " + to); }
            public void onItemChange(int from, int to) { calls.add("change " + from + " " + to); }
            public void onItemLongClickUp() { calls.add("longup"); }
        });
        activity.setContentView(grid, new ViewGroup.LayoutParams(300, 600));
        // Runs the pending layout so that getChildAt finds laid-out children.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    /** Presses item `from`, holds it (or not), and releases it at (dx, dy) from the centre of item `to`. */
    private void drag(DragGridView grid, int from, boolean hold, int to, int dx, int dy) {
        View a = grid.getChildAt(from);
        View b = grid.getChildAt(to);
        float x = (a.getLeft() + a.getRight()) / 2f, y = (a.getTop() + a.getBottom()) / 2f;
        float tx = (b.getLeft() + b.getRight()) / 2f + dx, ty = (b.getTop() + b.getBottom()) / 2f + dy;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            // Waits 100 ms past the long-press timeout so the press lifts the item before the move
            // arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, tx, ty, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, tx, ty, 0));
        // Lets posted callbacks settle so the next gesture starts clean.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapOpensLongPressReleasedInPlaceStartsSelection() {
        DragGridView grid = grid(0);
        // Without the hold, a press released in place is a plain click ("click 1"); with the hold,
        // it reports only "longup".
        drag(grid, 1, false, 1, 0, 0);
        drag(grid, 0, true, 0, 0, 0);
        assertEquals(List.of("click 1", "longup"), calls);
    }

    @Test
    public void dropOnTheMiddleMergesElsewhereMoves() {
        DragGridView grid = grid(0);
        drag(grid, 0, true, 4, 0, 0);
        // Releases 3 px inside item 4's left edge, away from the middle, so the drop moves the
        // item instead of merging it.
        drag(grid, 0, true, 4, -grid.getChildAt(4).getWidth() / 2 + 3, 0);
        DragGridView group = grid(1);
        // On page 1, even a drop on the middle records a change.
        drag(group, 5, true, 1, 0, 0);
        assertEquals(List.of("merge 0 4", "change 0 4", "change 5 1"), calls);
    }
}
