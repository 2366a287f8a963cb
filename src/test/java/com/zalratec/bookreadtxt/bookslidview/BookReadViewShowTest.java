/*
 * Drives the TXT reader activity under Robolectric with native graphics, so its page bitmaps can
 * be read pixel by pixel. setUp writes a five-chapter book and clears the static database
 * singletons, and open() starts the reader on a file and waits for its chapter scan. The helpers
 * depend on the live activity in field a, so open() must run first. They turn glyph indexes from
 * the reader's text cache into screen points, feed synthetic touches to the scan view, and search
 * every window, popups included, for shown views. The tests check outcomes through page pixels,
 * the cache's offsets, the activity result and rows saved through the DAOs.
 */
package com.zalratec.bookreadtxt.bookslidview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookMarkDao;
import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.database.dao.TxtSettingsDao;
import com.selvirex.fileinfo.FileInfoActivity;
import com.selvirex.func.LibHttpOperate;
import com.zalratec.booknotes.BookNoteEdit;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import java.io.File;
import java.io.FileOutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The TXT reader started as the shelf starts it, on a small UTF-8 book with five chapters, driven through its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReadViewShowTest {
    /**
     * Gives each test its own folder, removed afterwards, so book files never carry over between
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The book with each CRLF turned into LF; the tests compare offsets in it with the reader's
     * glyph offsets, e.g. text.length() with the last page's end.
     */
    private String text;
    private File book;
    /**
     * Kept so that open() can take a previous instance down before starting the next one.
     */
    private ActivityController<BookReadViewShow> controller;
    private BookReadViewShow a;

    @Before
    public void setUp() throws Exception {
        // Func.initBeepSound prepares its beep only in normal ringer mode.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Five chapters, each a "Chapter c" line followed by six long paragraphs.
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 5; c++) {
            sb.append("Chapter ").append(c).append("\r\n");
            for (int p = 0; p < 6; p++) {
                // Only paragraph 3 of chapters 3 to 5 carries "zebra", so a search has exactly
                // three hits, the first in chapter 3; e.g. c=3, p=3 gives "Paragraph 3 of part 3
                // has a zebra and tells ...".
                sb.append("Paragraph ").append(p).append(" of part ").append(c).append(p == 3 && c > 2 ? " has a zebra" : "")
                  .append(" and tells a plain story with words enough to wrap the line twice over.\r\n");
            }
        }
        text = sb.toString().replace("\r\n", "\n");
        // The file keeps the CRLF line ends; only the expected text in the field is normalised.
        book = write("book.txt", sb.toString().getBytes("UTF-8"));
        // Installs the HTTP helper the reader calls statically; the reading-time test swaps in a
        // subclass that records its calls.
        BookReadViewShow.SetLibHttpOperate(new LibHttpOperate(app));
        // The database helper and the reader's note DAO are static: drop the previous test's database.
        ReflectionHelpers.setStaticField(com.selvirex.database.dao.DBOpenHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(BookReadViewShow.class, "mBookNoteDao", null);
    }

    /**
     * TemporaryFolder.newFile fails on a name it already made, so each name is written once per
     * test.
     */
    private File write(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    private BookReadViewShow open(File f, String pageNum) {
        // Pausing, stopping and destroying the earlier instance lets the new one read back
        // whatever the earlier one saved, which the settings tests rely on.
        if (controller != null) controller.pause().stop().destroy();
        // pageNum is a character offset into the book; open(book, "1000") is expected to show a
        // page that starts at offset 1000.
        Intent i = new Intent(app, BookReadViewShow.class).putExtra("filetype", "1").putExtra("bookId", "7")
                .putExtra("bookName", "Book").putExtra("author", "Unknown").putExtra("pageNum", pageNum)
                .putExtra("path", f.getPath()).putExtra("key", "").putExtra("username", "user")
                .putExtra("coverpath", "").putExtra("portraitpath", "").putExtra("lockpage", "0")
                .putExtra("topbarstate", false);
        // setup() runs create, start, resume and makes the window visible.
        controller = Robolectric.buildActivity(BookReadViewShow.class, i).setup();
        a = controller.get();
        // Chapter data is filled in while idle() gives other threads time, so this waits for the
        // flag rather than asserting straight away.
        waitFor(() -> cache().bChapterData);
        return a;
    }

    private TextReadCache cache() {
        // The adapter is a private field, so it is read by reflection; its cache holds the page
        // offsets, glyphs and chapter list.
        return ((ScanViewAdapter) ReflectionHelpers.getField(a, "adapter")).mTextReadCache;
    }

    /**
     * Offset in the book of the current page's first character; most assertions compare it with an
     * index into text.
     */
    private int first() { return cache().GetCurPageFirstWordPos(); }

    private View scan() { return a.findViewById(R.id.scanview); }

    private Bitmap page() {
        // The shown page is the bitmap drawn on the scan view's image view; pixel checks read this
        // bitmap.
        return ((BitmapDrawable) ((ImageView) scan().findViewById(R.id.Iv_slidePage)).getDrawable()).getBitmap();
    }

    /** The shown view with this id, in the activity or in one of its popups. */
    private View shown(int id) {
        // Popups sit in their own windows, so each root view the shadow window manager holds is
        // searched; views made for another activity are skipped by the context check.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown() && v.getContext() == a) return v;
        }
        // Null when the view is hidden or absent, which the tests use to assert that a popup has
        // closed.
        return null;
    }

    private void click(int id) {
        shown(id).performClick();
        // Runs what the click posted, so popups it opens are already in place for the next lookup.
        ShadowLooper.idleMainLooper();
    }

    /** The back key on the popup holding this view closes it. */
    private void back(int id) {
        View root = shown(id).getRootView();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The popup must be gone once the key is up.
        assertNull(shown(id));
    }

    /**
     * Counts events across the whole test so that each event time is later than the one before it.
     */
    private long step;

    private void touch(int action, long down, float x, float y) {
        // The event time is the down time plus 10 ms per step; e.g. at step 4 the next event is
        // stamped down + 50. Events go straight to the scan view.
        scan().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * ++step, action, x, y, 0));
    }

    /**
     * The tests tap near x=300 to turn forward, near x=20 to turn back and at x=160 to toggle the
     * menu.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, x, y);
        touch(MotionEvent.ACTION_UP, t, x, y);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Bounds of glyph i on the current page, whose list is taken from the current page's first
     * offset.
     */
    private Rect box(int i) { return cache().GetCurPageTextArry(first()).get(i).GetRect(); }

    private void longPress(int i) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, box(i).centerX(), box(i).centerY());
        // Advances the main looper clock one second while the finger is still down, so the
        // long-press timeout fires before the up event.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        touch(MotionEvent.ACTION_UP, t, box(i).centerX(), box(i).centerY());
        ShadowLooper.idleMainLooper();
    }

    /** Long press on char i, then drag the end handle (below the last char) onto char j. */
    private void select(int i, int j) {
        longPress(i);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, box(i).centerX(), box(i).bottom + 10);
        touch(MotionEvent.ACTION_MOVE, t, box(j).centerX(), box(j).centerY());
        touch(MotionEvent.ACTION_UP, t, box(j).centerX(), box(j).centerY());
        ShadowLooper.idleMainLooper();
    }

    /** Lets other threads run for 10 ms, then runs what they posted. */
    private static void idle() {
        // Real time passes here, so background work such as a search or the chapter scan can make
        // progress.
        java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
        ShadowLooper.idleMainLooper();
    }

    private void waitFor(java.util.function.BooleanSupplier done) {
        // At most 1000 rounds, about ten seconds or more; the assertion after the loop fails if
        // the condition never held.
        for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) { idle(); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Tells which icon resource a view shows, e.g. the bookmark icon before and after a mark is
     * added.
     */
    private static int resId(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    private static boolean near(int c1, int c2) {
        // Each channel may differ by up to 8, so blending at the sampled pixel does not fail the
        // colour checks; 0xfff1f1f1 and 0xffeeeeee match, with a difference of 3.
        return Math.abs(Color.red(c1) - Color.red(c2)) < 9 && Math.abs(Color.green(c1) - Color.green(c2)) < 9
                && Math.abs(Color.blue(c1) - Color.blue(c2)) < 9;
    }

    /**
     * The settings row under key "0", read fresh from the database so that saved values are
     * checked rather than the screen.
     */
    private Map<String, Object> settings() { return new TxtSettingsDao(app).getSettings("0"); }

    /**
     * Notes stored under the bookId "7" passed by open(); the tests read null when there are none
     * and the newest note first.
     */
    private List<Map<String, Object>> notes() { return new BookNoteDao(app).findList("7"); }

    /**
     * Parses the note's XML from its "context" column; a null name returns the whole XML rather
     * than one attribute.
     */
    private String attr(Map<String, Object> row, String name) {
        ParseNoteXml p = new ParseNoteXml(app);
        p.ParseNoteXmlData(row.get("context").toString());
        return name == null ? p.GetXmlData() : p.GetAttributeValue(name);
    }

    @Test
    public void opensPagesForwardAndBackAndClosesWithProgress() {
        open(book, "-1");
        List<TextViewContent> glyphs = cache().GetCurPageTextArry(0);
        // The first page starts at offset 0 and holds one glyph per character, so its glyph count
        // equals its end offset.
        assertEquals(cache().GetCurPageLastWordPos(), glyphs.size());
        assertEquals("C", glyphs.get(0).GetStrText());
        // A line break is drawn as its own "§" glyph at the newline's offset.
        assertEquals("§", glyphs.get(text.indexOf('\n')).GetStrText());
        int ink = 0;
        // Counts pixels along the first glyph's middle row that differ from the corner's
        // background, proving the text was drawn.
        for (int x = box(0).left; x < box(0).right; x++) ink += page().getPixel(x, box(0).centerY()) != page().getPixel(2, 2) ? 1 : 0;
        assertTrue(ink > 0);
        List<Integer> starts = new ArrayList<>();
        Bitmap before = page();
        // Taps forward until a tap leaves the start unchanged, so starts holds each page's start
        // once, ending with the last page.
        while (starts.isEmpty() || first() != starts.get(starts.size() - 1)) {
            starts.add(first());
            tap(300, 200);
        }
        assertFalse(page().sameAs(before));
        assertEquals(text.length(), cache().GetCurPageLastWordPos());
        // Walking back, each left tap must land exactly on the start recorded for the previous
        // page.
        for (int n = starts.size() - 1; n >= 0; n--) {
            assertEquals(starts.get(n).intValue(), first());
            tap(20, 200);
        }
        assertEquals(0, first());
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, 280, 200);
        // A drag from x=280 through 240, 200, 160, 120 and 80 to 40 is a right-to-left swipe and
        // turns exactly one page.
        for (int x = 240; x > 40; x -= 40) touch(MotionEvent.ACTION_MOVE, t, x, 200);
        touch(MotionEvent.ACTION_UP, t, 40, 200);
        assertEquals(starts.get(1).intValue(), first());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // Back finishes the reader with result code 4 and reports the current page start as
        // pageNum and the book length as maxPage.
        assertEquals(4, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("7", r.getStringExtra("bookid"));
        assertEquals(starts.get(1).intValue(), r.getIntExtra("pageNum", -1));
        assertEquals(text.length(), r.getIntExtra("maxPage", -1));
        assertEquals(0, r.getIntExtra("notecount", -1));
        assertEquals(1, r.getIntExtra("openresult", 0));
        assertEquals("", r.getStringExtra("adddrmfile"));
        assertTrue(r.getStringExtra("readertime").matches("\\d\\d\\.\\d\\d"));

        open(book, "1000");
        assertEquals(1000, first());
        // The centre tap opens the menu, whose back icon closes the reader with the same result as
        // the back key.
        tap(160, 200);
        click(R.id.Iv_bookreadback);
        assertEquals(4, shadowOf(a).getResultCode());
        assertEquals(1000, shadowOf(a).getResultIntent().getIntExtra("pageNum", -1));
    }

    @Test
    public void menusOpenFromTheMiddleAndTheMenuKeyAndBackClosesThemFirst() {
        open(book, "0");
        tap(160, 200);
        assertNotNull(shown(R.id.lly_bookreadmenucatalog));
        assertNotNull(shown(R.id.Iv_bookreadwordseacrh));
        tap(160, 200);
        assertNull(shown(R.id.lly_bookreadmenucatalog));
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertNotNull(shown(R.id.lly_bookreadmenucatalog));
        // With the menu open, back closes the menu and leaves the activity running.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shown(R.id.lly_bookreadmenucatalog));
        assertFalse(a.isFinishing());
    }

    @Test
    public void fontSizeAndLineSpacingChangeThePageAndTheSizeIsKept() {
        open(book, "0");
        int last = cache().GetCurPageLastWordPos();
        tap(160, 200);
        click(R.id.lly_bookreadmenurotate);
        click(R.id.Iv_bookreadmenumorefontsizebig);
        int bigger = cache().GetCurPageLastWordPos();
        // A larger font fits fewer characters, so the first page ends earlier.
        assertTrue(bigger < last);
        assertEquals(20f, Float.parseFloat(settings().get("fontSize").toString()), 0.01);
        click(R.id.Iv_bookreadmenumorelineSpacingbig);
        assertTrue(cache().GetCurPageLastWordPos() < bigger);
        click(R.id.Iv_bookreadmenumorelineSpacingsmall);
        assertEquals(bigger, cache().GetCurPageLastWordPos());
        // Twenty steps down reach the smallest spacing, so one more step leaves the page image
        // identical.
        for (int n = 0; n < 20; n++) click(R.id.Iv_bookreadmenumorelineSpacingsmall);
        Bitmap tight = page();
        click(R.id.Iv_bookreadmenumorelineSpacingsmall);
        assertTrue(page().sameAs(tight));
        // A fresh instance reads the saved font size back, so its first page ends where the larger
        // font's page did.
        open(book, "0");
        assertEquals(bigger, cache().GetCurPageLastWordPos());
    }

    @Test
    public void backgroundColourAndNightModeAreSavedAndReadBack() {
        open(book, "0");
        // The default background is near 0xfff1f1f1, sampled at a corner pixel that holds no text.
        assertTrue(near(0xfff1f1f1, page().getPixel(2, 2)));
        tap(160, 200);
        click(R.id.lly_bookreadmenurotate);
        click(R.id.Iv_bookreadmenumorebkcolorsec);
        assertTrue(near(0xffb8e6d0, page().getPixel(2, 2)));
        assertEquals(R.mipmap.textbackclortwobottommenucheck, resId((ImageView) shown(R.id.Iv_bookreadmenumorebkcolorsec)));
        // Colours are stored as the decimal string of the signed int, so 0xffb8e6d0 is saved as a
        // negative number.
        assertEquals(String.valueOf(0xffb8e6d0), settings().get("background"));
        assertEquals(String.valueOf(0xff454545), settings().get("color"));
        open(book, "0");
        assertTrue(near(0xffb8e6d0, page().getPixel(2, 2)));
        tap(160, 200);
        click(R.id.lly_bookreadmenurotate);
        assertEquals(R.mipmap.textbackclortwobottommenucheck, resId((ImageView) shown(R.id.Iv_bookreadmenumorebkcolorsec)));

        // The first tap dismisses what is open and the second brings the menu back for the
        // day/night item.
        tap(160, 200);
        tap(160, 200);
        click(R.id.lly_bookreadmenudaymode);
        // Mode "2" is night and "0" is day in the stored settings.
        assertEquals("2", settings().get("mode"));
        int night = page().getPixel(2, 2);
        assertTrue(Color.red(night) < 80 && Color.green(night) < 80);
        open(book, "0");
        assertEquals(night, page().getPixel(2, 2));
        tap(160, 200);
        assertEquals(R.mipmap.daytimebottommenu, resId((ImageView) shown(R.id.Iv_bookreadmenudaymode)));
        click(R.id.lly_bookreadmenudaymode);
        assertEquals("0", settings().get("mode"));
        assertTrue(near(0xfff1f1f1, page().getPixel(2, 2)));
    }

    @Test
    public void chaptersFillTheSeekBarAndJump() {
        open(book, "0");
        tap(160, 200);
        SeekBar bar = (SeekBar) shown(R.id.seekBar_chapter);
        assertTrue(bar.isEnabled());
        // Five chapters map to seek bar positions 0 to 4.
        assertEquals(4, bar.getMax());
        click(R.id.Iv_bookreadmenuprevchapter);
        assertEquals(app.getString(R.string.startchapter), ShadowToast.getTextOfLatestToast());
        click(R.id.Iv_bookreadmenunextchapter);
        assertEquals(text.indexOf("Chapter 2"), first());
        click(R.id.Iv_bookreadmenunextchapter);
        click(R.id.Iv_bookreadmenuprevchapter);
        assertEquals(text.indexOf("Chapter 2"), first());
        // The listener is called around setProgress as a user's drag would be; moving to position
        // 4 jumps to chapter 5.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(4);
        drag.onStopTrackingTouch(bar);
        assertEquals(text.indexOf("Chapter 5"), first());
        assertEquals("Chapter 5", ((TextView) shown(R.id.Tv_ChapterTitleShow)).getText().toString());
        click(R.id.Iv_bookreadmenunextchapter);
        assertEquals(app.getString(R.string.endchapter), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the catalog that the reader starts, taps item i of tab t, and hands its result back to the reader. */
    private void catalog(int tab, int item) {
        tap(160, 200);
        click(R.id.lly_bookreadmenucatalog);
        // The catalog is started for a result, then built here with the same intent, as the system
        // would do.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FileInfoActivity.class.getName(), i.getComponent().getClassName());
        FileInfoActivity fia = Robolectric.buildActivity(FileInfoActivity.class, i).setup().get();
        ViewPager pager = fia.findViewById(com.selvirex.R.id.pager_fileinfo);
        waitFor(() -> pager.getAdapter() != null);
        // Tab 0 lists chapters, tab 1 bookmarks and tab 2 notes, as the tests below use them.
        pager.setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        GridView grid = pager.getChildAt(tab).findViewById(com.selvirex.R.id.gv_bookinfolist);
        grid.performItemClick(grid.getChildAt(item), item, item);
        assertEquals(1, shadowOf(fia).getResultCode());
        // The catalog's result code 1 and intent are handed back as onActivityResult would deliver
        // them.
        shadowOf(a).receiveResult(i, 1, shadowOf(fia).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void catalogListsChaptersBookmarksAndNotesAndJumps() {
        open(book, "0");
        // Item 2 of the chapter tab is the third chapter.
        catalog(0, 2);
        assertEquals(text.indexOf("Chapter 3"), first());
        tap(160, 200);
        click(R.id.lly_bookreadmenumoremain);
        click(R.id.rlybookreadmorebookmark);
        int marked = first();
        tap(300, 200);
        select(5, 9);
        click(R.id.rly_popselecthighlight);
        // The highlight starts 5 characters into the page, so a jump to the note lands on that
        // offset rather than on the page start.
        int noted = first() + 5;
        tap(20, 200);
        tap(20, 200);
        catalog(1, 0);
        assertEquals(marked, first());
        catalog(2, 0);
        assertEquals(noted, first());
    }

    @Test
    public void bookmarkTogglesOnTheCurrentPage() {
        open(book, "0");
        tap(300, 200);
        // Samples the top-right corner, where the page shows a mark once a bookmark exists.
        int corner = page().getPixel(page().getWidth() - 5, 5);
        tap(160, 200);
        click(R.id.lly_bookreadmenumoremain);
        assertEquals(R.mipmap.bookmarkaddinit, resId((ImageView) shown(R.id.iv_bookreadmorebookmark)));
        atTwoPm(() -> click(R.id.rlybookreadmorebookmark));
        List<Map<String, Object>> marks = new BookMarkDao(app).find("7");
        assertEquals(1, marks.size());
        // The hour must read 14, or 15 if the hour turns during the run, which proves the stored
        // time uses a 24-hour clock.
        assertTrue(marks.get(0).get("createTime").toString().matches("\\d{4}-\\d\\d-\\d\\d 1[45]:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(first()), marks.get(0).get("pageNum"));
        assertEquals(text.substring(first(), first() + 50).replace("\n", ""), marks.get(0).get("content"));
        assertNotEquals(corner, page().getPixel(page().getWidth() - 5, 5));
        tap(160, 200);
        click(R.id.lly_bookreadmenumoremain);
        assertEquals(R.mipmap.bookmarkadd, resId((ImageView) shown(R.id.iv_bookreadmorebookmark)));
        click(R.id.rlybookreadmorebookmark);
        // Removing the only bookmark leaves find returning null, not an empty list.
        assertNull(new BookMarkDao(app).find("7"));
        assertEquals(corner, page().getPixel(page().getWidth() - 5, 5));
    }

    /** Runs r where the clock shows 14:xx (a UTC offset chosen for it), so that a 12-hour time would read 02:xx. */
    public static void atTwoPm(Runnable r) {
        TimeZone zone = TimeZone.getDefault();
        // The offset is 14 minus the current UTC hour; e.g. at 09 UTC the zone is +05:00 and the
        // clock reads 14. The default zone is restored even if r throws.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try { r.run(); } finally { TimeZone.setDefault(zone); }
    }

    /** Whether the search arrow's picture points right, its left edge inked from the top down (as a right triangle's). */
    private boolean pointsRight(int id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) shown(id)).getDrawable()).getBitmap();
        // Samples the left column an eighth of the way down: a right-pointing triangle's left edge
        // is inked there, while a left-pointing one's tip sits at mid-height.
        return Color.alpha(b.getPixel(0, b.getHeight() / 8)) > 0;
    }

    private void search(String word) {
        tap(160, 200);
        click(R.id.Iv_bookreadwordseacrh);
        EditText box = (EditText) shown(R.id.editPdfviewSearWord);
        box.setText(word);
        // Fires the keyboard's search action, as pressing search on the soft keyboard would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchFindsTheWordThenNextAndPrevious() {
        open(book, "0");
        int zebra = text.indexOf("zebra");
        search("zebra");
        // The search runs while idle() lets other threads work, so the page is awaited rather than
        // checked at once.
        waitFor(() -> first() == zebra);
        assertTrue(pointsRight(R.id.iv_pdfviewsearnext));
        assertFalse(pointsRight(R.id.iv_pdfviewsearprev));
        click(R.id.iv_pdfviewsearnext);
        int second = text.indexOf("zebra", zebra + 1);
        waitFor(() -> first() == second);
        click(R.id.iv_pdfviewsearprev);
        waitFor(() -> first() == zebra);
        // A second step back before the first hit fails with a toast and leaves the page where it
        // was.
        click(R.id.iv_pdfviewsearprev);
        waitFor(() -> app.getString(R.string.searchfailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(zebra, first());

        tap(20, 200);
        // The page before ends exactly at the first hit, since the hit's page starts with it.
        assertEquals(zebra, cache().GetCurPageLastWordPos());
        // Clears the earlier failure toast so that the next wait sees only the new one.
        ShadowToast.reset();
        search("unicorn");
        waitFor(() -> app.getString(R.string.searchfailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(zebra, cache().GetCurPageLastWordPos());
    }

    @Test
    public void longPressSelectsAndHandlesWidenTheSelectionForCopy() {
        open(book, "0");
        select(0, 12);
        assertNotNull(shown(R.id.rly_popselectcopy));
        click(R.id.rly_popselectcopy);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Both ends are included, so a selection from 0 to 12 copies 13 characters.
        assertEquals(text.substring(0, 13), clip.getText().toString());
        assertNull(shown(R.id.rly_popselectcopy));
        longPress(3);
        click(R.id.rly_popselectcancel);
        assertNull(shown(R.id.rly_popselectcopy));
        // Cancel also empties the selection indexes held by the scan view.
        assertTrue(((ScanView) scan()).GetSelectTextIndex().isEmpty());
    }

    @Test
    public void highlightAndUnderlineMakeNotesThatATapOpens() {
        open(book, "0");
        // Samples just inside glyph 20's top edge before the highlight covers it.
        int band = page().getPixel(box(20).centerX(), box(20).top + 1);
        select(14, 30);
        click(R.id.rly_popselecthighlight);
        Map<String, Object> note = notes().get(0);
        assertEquals("9", attr(note, "Type"));
        // SelTextPos stores both ends and PageNum stores the start; SelText drops newlines.
        assertEquals("14,30", attr(note, "SelTextPos"));
        assertEquals("14", attr(note, "PageNum"));
        assertEquals(text.substring(14, 31).replace("\n", ""), attr(note, "SelText"));
        assertNotNull(shown(R.id.rly_popbooknotetext));
        assertNotEquals(band, page().getPixel(box(20).centerX(), box(20).top + 1));

        back(R.id.rly_popbooknotetext);
        select(60, 70);
        click(R.id.rly_popselectunderline);
        // The newest note comes first, so index 0 is the underline and index 1 the earlier
        // highlight.
        assertEquals("10", attr(notes().get(0), "Type"));

        back(R.id.rly_popbooknotetext);
        tap(box(20).centerX(), box(20).centerY());
        assertNotNull(shown(R.id.rly_popbooknotetext));
        click(R.id.iv_popbooknotecolortwo);
        // A tap on a highlighted glyph reopens that note's bar, and the colour chosen there is
        // saved on that note.
        assertEquals("130,255,102,0", attr(notes().get(1), "Color"));
    }

    @Test
    public void noteTextComesFromTheEditorAndShowsAsATip() {
        open(book, "0");
        select(14, 30);
        click(R.id.rly_popselecthighlight);
        click(R.id.rly_popbooknotetext);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BookNoteEdit.class.getName(), edit.getComponent().getClassName());
        // A new note starts the editor with empty text.
        assertEquals("", edit.getStringExtra("booknotes"));
        BookNoteEdit editor = Robolectric.buildActivity(BookNoteEdit.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_noteedittipnotes)).setText("my thought");
        editor.findViewById(R.id.btn_noteeditok).performClick();
        shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(attr(notes().get(0), null).endsWith("<Notes>my thought</Notes>"));
        Rect end = box(30);
        // A tap just right of the note's last glyph shows the note's text as a tip.
        tap(end.right + 6, end.centerY());
        assertEquals("my thought", ((TextView) shown(R.id.tv_booknotetip)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aNoteIsCopiedSharedAndDeleted() {
        open(book, "0");
        select(14, 30);
        click(R.id.rly_popselecthighlight);
        // the note bar shows every word whole on the start's 360dp screen
        for (int id : new int[] {R.id.rly_popbooknotetext, R.id.rly_popbooknoteshare, R.id.rly_popbooknotedelete, R.id.rly_popbooknotecopy})
            assertEquals(1, ((TextView) ((android.view.ViewGroup) shown(id)).getChildAt(0)).getLineCount());
        click(R.id.rly_popbooknotecopy);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(attr(notes().get(0), "SelText"), clip.getText().toString());
        tap(box(20).centerX(), box(20).centerY());
        click(R.id.rly_popbooknoteshare);
        // Share starts a chooser through the application, wrapping a SEND intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(" shared a reading note", a.getString(R.string.sharbooknote)); // after the user's name on the image
        tap(box(20).centerX(), box(20).centerY());
        click(R.id.rly_popbooknotedelete);
        // After deletion no note rows remain, and a tap on the same glyph no longer opens the note
        // bar.
        assertNull(notes());
        tap(box(20).centerX(), box(20).centerY());
        assertNull(shown(R.id.rly_popbooknotetext));
    }

    @Test
    public void readingTimeIsCountedAndSentOnPause() {
        final List<Map<String, Object>> sent = new ArrayList<>();
        // Records what the reader sends instead of sending it over the network.
        BookReadViewShow.SetLibHttpOperate(new LibHttpOperate(app) {
            @Override public void SynchronizeReadInfo(Map<String, Object> params) { sent.add(params); }
        });
        open(book, "500");
        long end = System.currentTimeMillis() + 2600;
        // Real time must pass, so the loop idles for 2.6 s; readTime is then at least 2, which
        // counts it in seconds.
        while (System.currentTimeMillis() < end) { idle(); }
        controller.pause();
        Map<String, Object> p = sent.get(0);
        assertTrue((Long) p.get("readTime") >= 2);
        // Page numbers are sent as Long character offsets: the opening offset and the book length.
        assertEquals(500L, p.get("currentPage"));
        assertEquals((long) text.length(), p.get("totalPage"));
    }

    /**
     * B1: notes that end at the page's end offset or start at it, and highlights and underlines
     * selected backwards from past the page's end, are drawn and tapped without a crash.
     */
    @Test
    public void notesAtThePageEdgeDrawAndTap() {
        open(book, "0");
        int last = cache().GetCurPageLastWordPos();
        BookNoteDao dao = new BookNoteDao(app);
        // Spans ending at the page end, starting at it, and two given end first, reaching past the
        // page end.
        String[] spans = {(last - 4) + "," + last, last + "," + (last + 4), (last + 4) + "," + (last - 4), (last + 5) + "," + (last - 3)};
        for (int n = 0; n < spans.length; n++) {
            String pos = spans[n];
            Map<String, Object> row = new HashMap<>();
            // Types alternate 9 and 10 (highlight and underline) by n % 2; PageNum is the first
            // number of the span.
            row.put("context", "<Comments><Comment PageNum=\"" + pos.split(",")[0] + "\" Type=\"" + (9 + n % 2) + "\" Color=\"130,255,0,0\" LineWidth=\"5.0\" LineStyle=\"0\" SelTextPos=\""
                    + pos + "\" NoteID=\"" + n + "\" SelText=\"x\"><![CDATA[<Point><X>1</X><Y>1</Y></Point><Point><X>2</X><Y>2</Y></Point>]]></Comment></Comments>");
            row.put("bookId", "7");
            row.put("pageNum", "-1");
            row.put("serverId", "-1");
            row.put("annotationIndex", "1");
            dao.add(row);
        }
        Bitmap plain = page();
        ((ScanView) scan()).refreshPage();
        assertFalse(page().sameAs(plain));
        tap(160, 200);
        // A centre tap still opens the menu with these notes on the page.
        assertNotNull(shown(R.id.lly_bookreadmenucatalog));
    }

    @Test
    public void aGb18030BookOpensWithItsChapters() throws Exception {
        String chinese = "第一章 开端\n天色渐晚，路上行人稀少。\n第二章 远行\n他收拾行李，准备出发。\n";
        open(write("gb.txt", chinese.getBytes("GB18030")), "0");
        // The buffer length equals the character count, so the GB18030 bytes were decoded as text
        // rather than taken byte for byte.
        assertEquals(chinese.length(), cache().GetBufLen());
        assertEquals("天", cache().GetCurPageTextArry(0).get(chinese.indexOf('天')).GetStrText());
        assertEquals("第二章 远行", cache().mTextChapterDatalist.get(1).get("title"));
        // A chapter's pagenum is the character offset of its title line.
        assertEquals(chinese.indexOf("第二章"), cache().mTextChapterDatalist.get(1).get("pagenum"));
    }
}
