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
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.LibHttpOperate;
import com.selvirex.func.SelviRex;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The shelf tab of the shell, driven through its grid, bars and popups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileShelfMainFragmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Shelf.fresh();
    }

    /** Books with TXT files of these names, ids from 1, on the top shelf. */
    private File[] books(String... names) throws Exception {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = Shelf.write(tmp.getRoot(), names[i] + ".txt", "Chapter 1\n", 2000);
            Shelf.book(i + 1, files[i], 1, 0);
        }
        return files;
    }

    private static List<String> names(Activity a) {
        return Shelf.names(a, R.id.dragGridView);
    }

    private static void tap(Activity a, int position) {
        Shelf.tap(a, R.id.dragGridView, position);
    }

    /** A finger pressed on item `from`, held to lift it, and released on item `to`: its middle, or its edge. */
    private static void drag(Activity a, int from, int to, boolean middle) {
        View g = Shelf.shown(a, R.id.dragGridView), f = ((DragGridView) g).getChildAt(from), t = ((DragGridView) g).getChildAt(to);
        float tx = middle ? (t.getLeft() + t.getRight()) / 2f : t.getLeft() + 3, ty = (t.getTop() + t.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (f.getLeft() + f.getRight()) / 2f,
                (f.getTop() + f.getBottom()) / 2f, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, tx, ty, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, tx, ty, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static boolean drawn(View v) {
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() != null;
    }

    /** The grid with covers; a book read (its reader given the shelf's share operate) comes first and is
     *  the last read; style two shows the last-read panel,
     *  its cover resumes the book, a long press (which opens nothing) clears the history; style one hides the panel again. */
    @Test
    public void browseStylesResumeAndClearHistory() throws Exception {
        File[] f = books("Alpha", "Beta");
        FileMangerMain main = Shelf.shelfTab();
        assertEquals(List.of("Alpha", "Beta"), names(main));
        assertTrue(drawn(Shelf.shown(main, R.id.dragGridView).findViewById(R.id.iv_itemcover)));
        BookReadViewShow.mbookreadhttpoperate = null;
        tap(main, 1);
        assertTrue(BookReadViewShow.mbookreadhttpoperate instanceof LibHttpOperate);
        Shelf.read(main);
        assertEquals(List.of("Beta", "Alpha"), names(main));
        assertEquals("2", main.getSharedPreferences("dravonix", Context.MODE_PRIVATE).getString("historyread", ""));

        Shelf.click(main, R.id.tv_fileshelfmore);
        Shelf.click(main, R.id.lly_bookshelfstyle);
        Shelf.click(main, R.id.lly_bookshelfstyletwo);
        View cover = Shelf.shown(main, R.id.iv_historycover);
        assertTrue(drawn(cover) && drawn(Shelf.shown(main, R.id.iv_historydetails)));
        cover.performClick();
        assertEquals(f[1].getPath(), shadowOf(main).getNextStartedActivity().getStringExtra("path"));
        shadowOf(Shelf.app()).clearNextStartedActivities();
        long down = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        cover.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());
        Shelf.click(main, R.id.lly_bookdelhistoryok);
        assertNull(Shelf.shown(main, R.id.rly_historyinfo));
        assertNotNull(Shelf.shown(main, R.id.rly_historyempty));
        Shelf.click(main, R.id.lly_bookshelfstyleone);
        assertNull(Shelf.shown(main, R.id.rly_historyempty));
    }

    /** A long press starts selection; the checked books leave the shelf, their files too when asked, and the
     *  shelf saves that, down to its last book, when the app is left from another tab. */
    @Test
    public void selectAndDeleteBooks() throws Exception {
        File[] f = books("Alpha", "Beta", "Gamma");
        FileMangerMain main = Shelf.shelfTab();
        drag(main, 1, 1, true);
        tap(main, 0);
        tap(main, 2);
        assertEquals("已选择2本图书", Shelf.text(main, R.id.tv_checkitemmid));
        Shelf.click(main, R.id.lly_bookdel);
        ((CheckBox) Shelf.shown(main, R.id.checkbox_delsrc)).setChecked(true);
        Shelf.click(main, R.id.lly_bookdelok);
        assertEquals(List.of("Beta"), names(main));
        assertFalse(f[0].exists() || f[2].exists());
        assertNull(Shelf.shown(main, R.id.tv_checkitemmid));

        drag(main, 0, 0, true);
        tap(main, 0);
        Shelf.click(main, R.id.lly_bookdel);
        Shelf.click(main, R.id.lly_bookdelok);
        assertEquals(List.of(), names(main));
        assertTrue(f[1].exists());
        assertNotNull(Shelf.shown(main, R.id.rly_bookshelfimpty));
        Shelf.click(main, R.id.rly_filecitymain);
        Shelf.leave(main);
        assertEquals(0, new BookShelfDao(Shelf.app()).getDataList(null, null).size());
    }

    /** Two checked books go into a new group through the move picker; the group opens on its own page with its
     *  books, is renamed there, and a book moved out of it returns to the shelf; a book dropped on the group joins it,
     *  one dropped beside another moves there, one dropped on a later book makes a group with it; the shelf saves all of it. */
    @Test
    public void groupNewOpenRenameMoveDrag() throws Exception {
        books("Alpha", "Beta", "Gamma", "Delta");
        FileMangerMain main = Shelf.shelfTab();
        drag(main, 0, 0, true);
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
        drag(group, 0, 0, true);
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

        drag(main, 2, 3, true);
        assertEquals(List.of("Alpha", "Gamma", "Verse"), names(main));
        drag(main, 1, 0, false);
        assertEquals(List.of("Gamma", "Alpha", "Verse"), names(main));
        drag(main, 0, 1, true);
        assertEquals(List.of("Group", "Verse"), names(main));
        Shelf.leave(main);
        StringBuilder saved = new StringBuilder();
        for (HashMap<String, Object> row : new BookShelfDao(Shelf.app()).getDataList(null, null)) {
            saved.append(row.get("itemname")).append(':').append(row.get("itemparentid")).append(' ');
        }
        assertEquals("Gamma:6 Group:-1 Alpha:6 Beta:5 Delta:5 Verse:-1 ", saved.toString());
    }

    /** A book whose file is gone is dropped from the shelf with a notice instead of opening; a new group needs a name. */
    @Test
    public void goneFileAndNamelessGroupAreRefused() throws Exception {
        File[] f = books("Alpha", "Beta");
        FileMangerMain main = Shelf.shelfTab();
        assertTrue(f[0].delete());
        tap(main, 0);
        assertEquals("The file no longer exists and was removed from the shelf", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Beta"), names(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        drag(main, 0, 0, true);
        tap(main, 0);
        Shelf.click(main, R.id.lly_bookmerge);
        FileMangerMain picker = Shelf.follow(main, FileMangerMain.class);
        Shelf.click(picker, R.id.tv_checkitemright);
        Shelf.click(picker, R.id.lly_addnewgroupok);
        assertEquals("Enter a group name", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertNotNull(Shelf.shown(picker, R.id.edit_addnewgroupname));
    }

    /** Books go into a new group when one of their cover files is gone; the group's cover leaves its place empty. */
    @Test
    public void groupWithAGoneCoverFile() throws Exception {
        books("Alpha", "Beta");
        FileMangerMain main = Shelf.shelfTab();
        assertTrue(new File(FileShelfMainFragment.itemlist.get(0).get("itemcover").toString()).delete());
        drag(main, 0, 0, true);
        tap(main, 0);
        tap(main, 1);
        Shelf.click(main, R.id.lly_bookmerge);
        FileMangerMain picker = Shelf.follow(main, FileMangerMain.class);
        Shelf.click(picker, R.id.tv_checkitemright);
        ((EditText) Shelf.shown(picker, R.id.edit_addnewgroupname)).setText("Poems");
        Shelf.click(picker, R.id.lly_addnewgroupok);
        Shelf.result(main, picker);
        assertEquals(List.of("Poems"), names(main));
    }

    /** Books checked on the shelf and inside a group are deleted together: the group's cover is drawn from its own book. */
    @Test
    public void deleteAcrossAGroupRedrawsItsCover() throws Exception {
        books("Xeno", "Alpha", "Beta", "Gamma", "Delta");
        FileMangerMain main = Shelf.shelfTab();
        drag(main, 2, 1, true);
        drag(main, 0, 0, true);
        tap(main, 0);
        tap(main, 1);
        FileMangerMain group = Shelf.follow(main, FileMangerMain.class);
        tap(group, 0);
        group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shelf.result(main, group);
        Shelf.click(main, R.id.lly_bookdel);
        Shelf.click(main, R.id.lly_bookdelok);
        assertEquals(List.of("Group", "Gamma", "Delta"), names(main));
        List<HashMap<String, Object>> all = FileShelfMainFragment.itemlist;
        assertEquals("Beta", all.get(1).get("itemname"));
        String own = new SelviRex(Shelf.app()).CreateBmpFromOther(new HashMap<>(Map.of("0", all.get(1).get("itemcover"))), "own.png",
                R.mipmap.defaultcover);
        assertArrayEquals(Files.readAllBytes(Path.of(own)), Files.readAllBytes(Path.of(all.get(0).get("itemcover").toString())));
    }

    /** The shelf as a screen of its own: it starts, refusing a handed-in file of another type; a book dropped on a later
     *  one makes a group with it; back ends selection mode and keeps the screen; the emptied shelf shows its notice and is saved so. */
    @Test
    public void shelfScreen() throws Exception {
        books("Alpha", "Beta", "Gamma");
        File epub = Shelf.write(tmp.getRoot(), "Tale.epub", "", 10);
        FileShelfMain shelf = Shelf.start(FileShelfMain.class,
                new Intent(Shelf.app(), FileShelfMain.class).putExtra("otherpath", epub.getPath())).get();
        assertEquals("This file type cannot be opened", ShadowToast.getTextOfLatestToast());
        drag(shelf, 0, 1, true);
        assertEquals(List.of("Group", "Gamma"), names(shelf));
        drag(shelf, 1, 1, true);
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(shelf.isFinishing());
        assertNull(Shelf.shown(shelf, R.id.tv_checkitemmid));

        FileShelfMain.itemlist = null;
        new BookShelfDao(Shelf.app()).deleteAllData();
        books("Alpha");
        FileShelfMain one = Shelf.start(FileShelfMain.class, new Intent(Shelf.app(), FileShelfMain.class)).get();
        drag(one, 0, 0, true);
        tap(one, 0);
        Shelf.click(one, R.id.lly_bookdel);
        Shelf.click(one, R.id.lly_bookdelok);
        assertEquals("No books yet: tap More to import files", Shelf.text(one, R.id.tv_bookshelfempty));
        Shelf.leave(one);
        assertEquals(0, new BookShelfDao(Shelf.app()).getDataList(null, null).size());
    }
}
