package dravonix.com.ycanreaderfilemanage.fileshlef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.selvirex.database.dao.BookShelfDao;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The shelf tab of the shell, driven through its grid, bars and popups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileShelfMainFragmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Shelf.fresh();
    }

    private File txt(String name) throws Exception {
        StringBuilder text = new StringBuilder("Chapter 1\n");
        for (int i = 0; i < 100; i++) text.append("Words of ").append(name).append(" to read. ");
        return Shelf.write(tmp.getRoot(), name + ".txt", text.toString());
    }

    private static DragGridView grid(Activity a) {
        return (DragGridView) Shelf.shown(a, R.id.dragGridView);
    }

    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        DragGridView g = grid(a);
        for (int i = 0; i < g.getCount(); i++) names.add(((HashMap<?, ?>) g.getItemAtPosition(i)).get("itemname").toString());
        return names;
    }

    private static void tap(Activity a, int position) {
        DragGridView g = grid(a);
        g.performItemClick(g.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
    }

    /** A finished TXT reader's result for the book it was opened on, as the shelf gets it. */
    private static void read(FileMangerMain main) throws Exception {
        BookReadViewShow reader = Shelf.follow(main, BookReadViewShow.class);
        Object cache = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "adapter"), "mTextReadCache");
        Shelf.waitFor(() -> ReflectionHelpers.<Boolean>getField(cache, "bChapterData"));
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shelf.result(main, reader);
    }

    /** Job 3: the grid with covers; a book read comes first and is the last read; style two shows the last-read panel,
     *  its cover resumes the book, a long press clears the history; style one hides the panel again. */
    @Test
    public void browseStylesResumeAndClearHistory() throws Exception {
        File alpha = txt("Alpha"), beta = txt("Beta");
        Shelf.book(1, alpha, 1, 0);
        Shelf.book(2, beta, 1, 0);
        FileMangerMain main = Shelf.shelfTab().get();
        assertEquals(List.of("Alpha", "Beta"), names(main));
        assertNotNull(((BitmapDrawable) ((ImageView) grid(main).getChildAt(1).findViewById(R.id.iv_itemcover)).getDrawable()).getBitmap());

        tap(main, 1);
        read(main);
        assertEquals(List.of("Beta", "Alpha"), names(main));
        assertEquals("2", main.getSharedPreferences("dravonix", Context.MODE_PRIVATE).getString("historyread", ""));

        Shelf.click(main, R.id.tv_fileshelfmore);
        Shelf.click(main, R.id.lly_bookshelfstyle);
        Shelf.click(main, R.id.lly_bookshelfstyletwo);
        assertNotNull(Shelf.shown(main, R.id.rly_historyinfo));
        ImageView cover = (ImageView) Shelf.shown(main, R.id.iv_historycover);
        assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) ((ImageView) Shelf.shown(main, R.id.iv_historydetails)).getDrawable()).getBitmap());

        cover.performClick();
        Intent resume = shadowOf(main).getNextStartedActivity();
        assertEquals(beta.getPath(), resume.getStringExtra("path"));

        cover.performLongClick();
        Shelf.click(main, R.id.lly_bookdelhistoryok);
        assertNull(Shelf.shown(main, R.id.rly_historyinfo));
        assertNotNull(Shelf.shown(main, R.id.rly_historyempty));

        Shelf.click(main, R.id.lly_bookshelfstyleone);
        assertNull(Shelf.shown(main, R.id.rly_historyempty));
    }

    /** A finger pressed on item `from`, held long enough to lift it or not, and released on item `to` (its middle, or its edge). */
    private static void drag(Activity a, int from, boolean hold, int to, boolean middle) {
        DragGridView g = grid(a);
        View f = g.getChildAt(from), t = g.getChildAt(to);
        float x = (f.getLeft() + f.getRight()) / 2f, y = (f.getTop() + f.getBottom()) / 2f;
        float tx = middle ? (t.getLeft() + t.getRight()) / 2f : t.getLeft() + 3, ty = (t.getTop() + t.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, tx, ty, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, tx, ty, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static String text(Activity a, int id) {
        return ((TextView) Shelf.shown(a, id)).getText().toString();
    }

    /** Job 6: a long press starts selection; the checked books leave the shelf, their files too when asked, and the
     *  shelf saves that, down to its last book. */
    @Test
    public void selectAndDeleteBooks() throws Exception {
        File alpha = txt("Alpha"), beta = txt("Beta"), gamma = txt("Gamma");
        Shelf.book(1, alpha, 1, 0);
        Shelf.book(2, beta, 1, 0);
        Shelf.book(3, gamma, 1, 0);
        FileMangerMain main = Shelf.shelfTab().get();
        drag(main, 1, true, 1, true);
        tap(main, 0);
        tap(main, 2);
        assertEquals("已选择2本图书", text(main, R.id.tv_checkitemmid));
        Shelf.click(main, R.id.lly_bookdel);
        ((CheckBox) Shelf.shown(main, R.id.checkbox_delsrc)).setChecked(true);
        Shelf.click(main, R.id.lly_bookdelok);
        assertEquals(List.of("Beta"), names(main));
        assertFalse(alpha.exists() || gamma.exists());
        assertNull(Shelf.shown(main, R.id.tv_checkitemmid));

        drag(main, 0, true, 0, true);
        tap(main, 0);
        Shelf.click(main, R.id.lly_bookdel);
        Shelf.click(main, R.id.lly_bookdelok);
        assertEquals(List.of(), names(main));
        assertTrue(beta.exists());
        assertNotNull(Shelf.shown(main, R.id.rly_bookshelfimpty));
        Shelf.leave(main);
        assertEquals(0, new BookShelfDao(Shelf.app()).getDataList(null, null).size());
    }

    /** Job 6: two checked books go into a new group through the move picker; the group opens on its own page with its
     *  books, is renamed there, and a book moved out of it returns to the shelf; a book dropped on the group joins it. */
    @Test
    public void groupNewOpenRenameMoveDrag() throws Exception {
        Shelf.book(1, txt("Alpha"), 1, 0);
        Shelf.book(2, txt("Beta"), 1, 0);
        Shelf.book(3, txt("Gamma"), 1, 0);
        Shelf.book(4, txt("Delta"), 1, 0);
        FileMangerMain main = Shelf.shelfTab().get();
        drag(main, 0, true, 0, true);
        tap(main, 0);
        tap(main, 1);
        Shelf.click(main, R.id.lly_bookmerge);
        FileMangerMain picker = Shelf.follow(main, FileMangerMain.class);
        assertEquals(List.of(), names(picker));
        Shelf.click(picker, R.id.tv_checkitemright);
        ((EditText) Shelf.shown(picker, R.id.edit_addnewgroupname)).setText("Poems");
        Shelf.click(picker, R.id.lly_addnewgroupok);
        Shelf.result(main, picker);
        assertEquals(List.of("Gamma", "Delta", "Poems"), names(main));
        assertNull(Shelf.shown(main, R.id.tv_checkitemmid));

        tap(main, 2);
        FileMangerMain group = Shelf.follow(main, FileMangerMain.class);
        assertEquals(List.of("Alpha", "Beta"), names(group));
        EditText name = (EditText) Shelf.shown(group, R.id.edit_groupname);
        assertEquals("Poems", name.getText().toString());
        name.performClick();
        name.setText("Verse");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        drag(group, 0, true, 0, true);
        tap(group, 0);
        Shelf.click(group, R.id.lly_bookmerge);
        FileMangerMain picker2 = Shelf.follow(group, FileMangerMain.class);
        assertEquals(List.of("Bookshelf"), names(picker2));
        tap(picker2, 0);
        Shelf.result(group, picker2);
        assertEquals(List.of("Beta"), names(group));
        group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shelf.result(main, group);
        assertEquals(List.of("Alpha", "Gamma", "Delta", "Verse"), names(main));

        drag(main, 2, true, 3, true);
        assertEquals(List.of("Alpha", "Gamma", "Verse"), names(main));
        drag(main, 1, true, 0, false);
        assertEquals(List.of("Gamma", "Alpha", "Verse"), names(main));
        Shelf.leave(main);
        List<HashMap<String, Object>> rows = new BookShelfDao(Shelf.app()).getDataList(null, null);
        assertEquals(5, rows.size());
        for (HashMap<String, Object> row : rows) {
            String parent = row.get("itemname").equals("Verse") ? "-1" : row.get("itemname").equals("Beta")
                    || row.get("itemname").equals("Delta") ? "5" : "0";
            assertEquals(row.get("itemname").toString(), parent, row.get("itemparentid"));
        }
    }

    /** A book whose file is gone is dropped from the shelf with a notice instead of opening; a new group needs a name. */
    @Test
    public void goneFileAndNamelessGroupAreRefused() throws Exception {
        File alpha = txt("Alpha");
        Shelf.book(1, alpha, 1, 0);
        Shelf.book(2, txt("Beta"), 1, 0);
        FileMangerMain main = Shelf.shelfTab().get();
        assertTrue(alpha.delete());
        tap(main, 0);
        assertEquals("The file no longer exists and was removed from the shelf", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Beta"), names(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        drag(main, 0, true, 0, true);
        tap(main, 0);
        Shelf.click(main, R.id.lly_bookmerge);
        FileMangerMain picker = Shelf.follow(main, FileMangerMain.class);
        Shelf.click(picker, R.id.tv_checkitemright);
        Shelf.click(picker, R.id.lly_addnewgroupok);
        assertEquals("Enter a group name", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertNotNull(Shelf.shown(picker, R.id.edit_addnewgroupname));
    }
}
