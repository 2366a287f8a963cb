/*
 * Drives the PDF reader the way the shelf starts it, on three-page PDFs built here with PDFBox. It
 * covers paging, zoom, outline jumps, bookmarks, search, selection, notes, drawing tools, night
 * mode, covers and refused files. open builds a PDF and the activity, then waits until the first
 * shown page has its bitmap and text. touch, tap, drag and select send MotionEvents to the reader
 * view and advance the main looper so queued work runs. find searches every window root because
 * the bars open in their own windows. Notes are read back from BookNoteDao by the per-test book id
 * and parsed with ParseNoteXml.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookMarkDao;
import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.fileinfo.FileInfoActivity;
import com.selvirex.func.BookReadHttpOperate;
import com.selvirex.func.LibHttpOperate;
import com.zalratec.booknotes.BookNoteEdit;
import com.zalratec.booknotes.BookNoteSet;
import com.zalratec.ycanbookreader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The PDF reader's jobs, started as the shelf starts it, on PDFs made here (3 pages of text, an outline). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFViewShowActivityTest {
    /**
     * Holds the generated PDFs and is emptied after each test; drmCopyIsRefused counts its
     * entries, so only the files a test makes may be there.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final BookNoteDao notes = new BookNoteDao(app);
    /** The notes database outlives a test, so each test reads its own book. */
    private final String book = String.valueOf(1000 + new java.util.Random().nextInt(1000000));
    /**
     * The activity under test; set by open, or directly in the test of refused files.
     */
    private PDFViewShowActivity a;
    /**
     * Wall-clock time of the last ACTION_DOWN sent by touch, used to keep two separate taps from
     * counting as a double tap.
     */
    private long lastDown;

    @Before
    public void setUp() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs before every activity starts, so each test begins with the first note colour
        // whatever an earlier test chose.
        new BookNoteSet(app).setBookNotePaintCol(BookNoteSet.NotePaintColor[0]);
    }

    /**
     * Each page is 300 by 400 points and carries two lines, "Page p apple" at (20, 350) and
     * "second line" 30 points lower, plus an outline item "Chapter p" that points at it. A null
     * password saves an unencrypted file; otherwise the same password is used as owner and user
     * password.
     */
    static File makePdf(File dir, String name, String password) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int p = 1; p <= 3; p++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                    cs.newLineAtOffset(20, 350);
                    cs.showText("Page " + p + " apple");
                    cs.newLineAtOffset(0, -30);
                    cs.showText("second line");
                    cs.endText();
                }
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Chapter " + p);
                item.setDestination(page);
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            if (password != null)
                doc.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
            File f = new File(dir, name);
            doc.save(f);
            return f;
        }
    }

    /**
     * The static LibHttpOperate is set again on each launch because noteColourShareAndDelete swaps
     * in its own.
     */
    private Intent shelfIntent(File pdf, String pageNum) {
        PDFViewShowActivity.SetLibHttpOperate(new LibHttpOperate(app));
        Intent i = new Intent(app, PDFViewShowActivity.class);
        String[] extras = {"filetype", "0", "bookId", book, "bookName", "a", "author", "Unknown", "pageNum", pageNum,
                "path", pdf.getPath(), "key", "", "username", "Reader", "coverpath", "", "portraitpath", "",
                "lockpage", "0", "appkey", "YOUR_APP_KEY", "appsecret", "YOUR_APP_SECRET"};
        // The array holds key/value pairs, read two at a time: k = 0 puts filetype = "0", k = 2
        // puts bookId = book, and so on.
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        // topbarstate is put separately because it is a boolean, not one of the String pairs.
        return i.putExtra("topbarstate", false);
    }

    private void open(String pageNum) throws Exception {
        a = Robolectric.buildActivity(PDFViewShowActivity.class, shelfIntent(makePdf(tmp.getRoot(), "a.pdf", null), pageNum)).setup().get();
        // Page text is loaded apart from the bitmap, so both the ImageView's drawable and getText
        // must be ready before glyph positions can be used.
        waitFor(() -> page() != null && ((android.widget.ImageView) page().getChildAt(0)).getDrawable() != null && page().getText() != null);
    }

    private YcanPDFReaderView reader() {
        // The reader view is the first child of the content view; page() asks it for the page
        // currently shown.
        return (YcanPDFReaderView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private YcanPDFPageView page() {
        return (YcanPDFPageView) reader().getDisplayedView();
    }

    /**
     * Up to 400 rounds, each moving the looper clock on by 20 ms and sleeping 5 ms of real time so
     * background threads can post their results. That allows 8 s of simulated time; the last
     * assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long ms) {
        // Advances only the simulated clock, running every message due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A view in the activity or one of its open bars. */
    private static View find(int id) {
        // Returns the first match across all window roots, or null when no open window has the id;
        // assertNull(find(...)) relies on that to check that a bar has closed.
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name).findViewById(id);
            if (v != null)
                return v;
        }
        return null;
    }

    private static void click(int id) {
        // performClick returns true only when a listener took the click, so a dead button fails
        // here.
        assertTrue(find(id).performClick());
        idle(50);
    }

    private void touch(int action, float x, float y) throws InterruptedException {
        if (action == MotionEvent.ACTION_DOWN) {
            // the reader counts two downs within 300 ms (wall clock) as a double tap
            Thread.sleep(Math.max(0, lastDown + 350 - System.currentTimeMillis()));
            lastDown = System.currentTimeMillis();
        }
        // Event times come from uptimeMillis, the clock Robolectric advances in idle.
        long t = SystemClock.uptimeMillis();
        reader().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle(20);
    }

    private void tap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    private void drag(float x0, float y0, float x1, float y1) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Five moves at fifths of the way; for drag(300, 200, 20, 200) x runs 244, 188, 132, 76,
        // 20.
        for (int s = 1; s <= 5; s++)
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * s / 5, y0 + (y1 - y0) * s / 5);
        touch(MotionEvent.ACTION_UP, x1, y1);
        // A full second lets any page flip or scroll started by the release finish.
        idle(1000);
    }

    /** Client point at the middle of glyph i of the current page. */
    private float[] glyph(int i) {
        RectF r = page().getTextIndexRect(i);
        // getTextIndexRect is relative to the page view, so the page's offset turns it into reader
        // coordinates. Glyphs count from 0 on the first line, so "Page 1 apple" puts "apple" at 7
        // to 11.
        return new float[] {r.centerX() + page().getLeft(), r.centerY() + page().getTop()};
    }

    /** Long press on glyph a, drag to glyph b: the selection bar opens. */
    private void select(int from, int to) throws InterruptedException {
        float[] p = glyph(from), q = glyph(to);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // Holding for a second before moving makes the reader take the touch as a long press,
        // which starts a selection.
        idle(1000);
        touch(MotionEvent.ACTION_MOVE, q[0], q[1]);
        touch(MotionEvent.ACTION_UP, q[0], q[1]);
        assertNotNull(find(R.id.tv_pdfviewselcopy));
    }

    private void showBars() throws InterruptedException {
        // A tap near the bottom middle, away from the text, toggles the bars; the catalog item
        // shows that they opened.
        tap(200, 380);
        assertNotNull(find(R.id.tv_pdfviewcatalog));
    }

    private Bitmap snapshot() {
        // With native graphics mode the decor view really draws, so its pixels can be checked.
        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        return bmp;
    }

    private ParseNoteXml note(int i) {
        ParseNoteXml xml = new ParseNoteXml(app);
        // Index i in the list the DAO returns for this book, parsed so attributes and the point
        // data can be read.
        xml.ParseNoteXmlData(notes.findList(book).get(i).get("context").toString());
        return xml;
    }

    @Test
    public void opensAtTheShelfPagePagesZoomsAndReturnsTheProgress() throws Exception {
        open("2");
        // The test expects registration to be refused with the keys sent, yet the book still
        // opens.
        assertEquals("Registration refused: the PDF engine's licence server did not accept this key", ShadowToast.getTextOfLatestToast());
        // Opened at shelf page "2", so view index 1; a 280 px swipe to the left moves to view
        // index 2, which is page 3.
        drag(300, 200, 20, 200);
        assertEquals(2, reader().getDisplayedViewIndex());
        waitFor(() -> page().getPage() == 3 && page().getLeft() == 0);
        int width = page().getWidth();
        // A double tap doubles the page width and centres it, so the page then reaches past the
        // 320 px screen on both sides.
        doubleTap(160, 200);
        waitFor(() -> page().getChildAt(1).getWidth() > 0);
        assertEquals(2 * width, page().getWidth());
        assertTrue(page().getLeft() < 0 && page().getRight() > 320);
        doubleTap(160, 200);
        waitFor(() -> page().getWidth() == width && page().getLeft() == 0);
        showBars();
        assertEquals("3 / 3", ((TextView) find(R.id.tv_pdfviewpage)).getText().toString());
        // The first back only closes the bars; the second finishes the activity.
        back();
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
        // Result code 4 carries the reading progress: page 3 of 3, no notes, a successful open and
        // today's date as MM.dd.
        assertEquals(4, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(book, result.getStringExtra("bookid"));
        assertEquals(3, result.getIntExtra("pageNum", 0));
        assertEquals(3, result.getIntExtra("maxPage", 0));
        assertEquals(0, result.getIntExtra("notecount", -1));
        assertEquals(1, result.getIntExtra("openresult", 0));
        assertEquals("", result.getStringExtra("adddrmfile"));
        assertEquals(new SimpleDateFormat("MM.dd").format(new Date()), result.getStringExtra("readertime"));
    }

    private void doubleTap(float x, float y) throws InterruptedException {
        // The second down and up skip touch's 350 ms spacing, so the reader sees two downs within
        // its 300 ms window.
        tap(x, y);
        long t = SystemClock.uptimeMillis();
        reader().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        reader().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    private void back() {
        // onKeyDown is called directly with a back key down, which is the event the reader acts
        // on.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(50);
    }

    @Test
    public void catalogJumpsToThePageFileInfoActivityReturns() throws Exception {
        open("1");
        showBars();
        click(R.id.tv_pdfviewcatalog);
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FileInfoActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(0, sent.getIntExtra("filetype", -1));
        // The outline is passed as a serializable list, one entry per chapter.
        assertEquals(3, ((List<?>) sent.getSerializableExtra("outlineitem")).size());
        Activity info = Robolectric.buildActivity(FileInfoActivity.class, sent).setup().get();
        waitFor(() -> info.findViewById(R.id.gv_bookinfolist) != null);
        GridView outline = info.findViewById(R.id.gv_bookinfolist);
        // Position 2 is "Chapter 3"; FileInfoActivity then sets result 1.
        outline.performItemClick(null, 2, 2);
        assertEquals(1, shadowOf(info).getResultCode());
        // The result is handed back by hand because no real activity stack runs between the two
        // activities.
        shadowOf(a).receiveResult(sent, 1, shadowOf(info).getResultIntent());
        idle(100);
        assertEquals(2, reader().getDisplayedViewIndex());
        waitFor(() -> page().getPage() == 3);
    }

    @Test
    public void bookmarkToggles() throws Exception {
        open("2");
        BookMarkDao marks = new BookMarkDao(app);
        showBars();
        // atTwoPm, from the TXT reader's tests, runs the click at a fixed time so the stored
        // createTime can be matched.
        com.zalratec.bookreadtxt.bookslidview.BookReadViewShowTest.atTwoPm(() -> click(R.id.tv_pdfviewbookmark));
        Map<String, Object> mark = marks.findOne(book, "2");
        // The bookmark keeps the page's text, its two lines joined by a space, starting with "Page
        // 2 apple second".
        assertTrue(mark.get("content").toString().startsWith("Page 2 apple second"));
        assertTrue(mark.get("createTime").toString().matches("\\d{4}-\\d\\d-\\d\\d 1[45]:\\d\\d:\\d\\d"));
        assertEquals(a.getString(R.string.pdfviewdelbookmark), ((TextView) find(R.id.tv_pdfviewbookmark)).getText().toString());
        click(R.id.tv_pdfviewbookmark);
        assertNull(marks.findOne(book, "2"));
    }

    @Test
    public void searchFindsTheWordThenTheNextHit() throws Exception {
        open("1");
        showBars();
        click(R.id.tv_pdfviewsearch);
        EditText word = (EditText) find(R.id.editPdfviewSearWord);
        // The word is typed in capitals while the page holds it in lower case, so the search must
        // ignore case.
        word.setText("APPLE");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // onGetSearchPage is a 0-based page index; "next" moves to the hit on index 1 and shows
        // that page.
        waitFor(() -> reader().onGetSearchPage() == 0);
        assertEquals(5, reader().onGetSearchRectData().size());
        click(R.id.iv_pdfviewsearnext);
        waitFor(() -> reader().onGetSearchPage() == 1);
        assertEquals(1, reader().getDisplayedViewIndex());
        click(R.id.iv_pdfviewsearback);
        click(R.id.BtnPdfviewSearCancel);
        // Cancelling the search clears its rectangles to null.
        assertNull(reader().onGetSearchRectData());
    }

    @Test
    public void selectedTextIsCopied() throws Exception {
        open("1");
        select(7, 11);
        click(R.id.tv_pdfviewselcopy);
        assertEquals("apple", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // Copying closes the selection bar, so its item is no longer in any window.
        assertNull(find(R.id.tv_pdfviewselcopy));
    }

    @Test
    public void highlightAndUnderlineBecomeNotes() throws Exception {
        open("1");
        select(7, 11);
        click(R.id.tv_pdfviewselhighlight);
        assertEquals("9", note(0).GetAttributeValue("Type"));
        assertEquals("apple", note(0).GetAttributeValue("SelText"));
        // SelTextPos holds both ends of the selection, inclusive.
        assertEquals("7,11", note(0).GetAttributeValue("SelTextPos"));
        assertNotNull(find(R.id.tv_pdfviewnotedelete));
        float[] p = glyph(9);
        // One pixel inside the top of glyph 9 is expected to carry the highlight colour rather
        // than white.
        assertNotEquals(snapshot().getPixel((int) p[0], (int) page().getTextIndexRect(9).top + page().getTop() + 1), Color.WHITE);
        // A tap away from the text before the second selection.
        tap(200, 380);
        // "second" sits at glyphs 14 to 19, two positions after the first line's last glyph at 11.
        select(14, 19);
        click(R.id.tv_pdfviewselunderline);
        assertEquals("10", note(0).GetAttributeValue("Type"));
        assertEquals("second", note(0).GetAttributeValue("SelText"));
    }

    @Test
    public void noteColourShareAndDelete() throws Exception {
        open("1");
        select(7, 11);
        click(R.id.tv_pdfviewselhighlight);
        click(R.id.tv_pdfviewnotecolortwo);
        // The second colour button stores palette entry 1 in the note's Color attribute.
        assertEquals(BookNoteSet.NotePaintColor[1], note(0).GetAttributeValue("Color"));
        float[] p = glyph(9);
        // the share image goes to the shelf's LibHttpOperate (ShareNoteTest follows it to the chooser)
        final String[] shared = new String[1];
        // Captures the shared picture's path in place of the shelf's sharing.
        PDFViewShowActivity.SetLibHttpOperate(new BookReadHttpOperate() {
            public void ShareNote(String path) {
                shared[0] = path;
            }

            public void SynchronizeReadInfo(Map<String, Object> params) {
            }
        });
        // Tapping the highlighted glyph reopens the note bar for that note.
        tap(p[0], p[1]);
        click(R.id.tv_pdfviewnoteshare);
        assertTrue(new File(shared[0]).length() > 0);
        tap(p[0], p[1]);
        click(R.id.tv_pdfviewnotedelete);
        // With no rows left for the book, findList gives null rather than an empty list.
        assertNull(notes.findList(book));
    }

    @Test
    public void noteTextIsEditedInBookNoteEditAndShownByItsTip() throws Exception {
        open("1");
        select(7, 11);
        click(R.id.tv_pdfviewselnote);
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BookNoteEdit.class.getName(), sent.getComponent().getClassName());
        assertEquals("0", sent.getStringExtra("filetype"));
        // The editor gets the reader's filetype "0" and the 1-based page number as strings.
        assertEquals("1", sent.getStringExtra("pageNum"));
        Activity edit = Robolectric.buildActivity(BookNoteEdit.class, sent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_noteedittipnotes)).setText("ripe");
        edit.findViewById(R.id.btn_noteeditok).performClick();
        shadowOf(a).receiveResult(sent, 1, shadowOf(edit).getResultIntent());
        idle(100);
        assertTrue(note(0).GetXmlData().endsWith("<Notes>ripe</Notes>"));
        RectF e = page().getTextIndexRect(11);
        // A tap 4 px right of the highlight's last glyph still hits the note and shows its tip
        // with the saved text.
        tap(e.right + page().getLeft() + 4, e.centerY() + page().getTop());
        assertEquals("ripe", ((TextView) find(R.id.tv_pdfviewnotetip)).getText().toString());
    }

    private void drawTool(int id) throws InterruptedException {
        // Opens the bars, then the draw bar, then picks the tool by its id.
        showBars();
        click(R.id.tv_pdfviewdraw);
        click(id);
    }

    @Test
    public void shapesAndPencilAreSavedAsNotes() throws Exception {
        open("1");
        drawTool(R.id.tv_pdfviewdrawrect);
        // Drawn from (160, 300) to (60, 200); the pixel at (110, 300) lies on the rectangle's
        // bottom edge.
        drag(160, 300, 60, 200);
        ParseNoteXml rect = note(0);
        assertEquals("4", rect.GetAttributeValue("Type"));
        float z = page().GetZoom();
        // Points are stored in page units, screen coordinates divided by the zoom: at a zoom of
        // 0.5 the first X would be 320.0.
        assertTrue(rect.GetXmlData().startsWith("<Point><X>" + 160 / z + "</X>"));
        assertNotNull(find(R.id.tv_pdfviewnotedelete));
        assertNotEquals(Color.WHITE, snapshot().getPixel(110, 300));
        // a note's tip sits at its lowest point, here the first one
        rect.EditBookNotes(book, rect.GetAttributeValue("NoteID"), notes.findList(book).get(0).get("id").toString(), "1", "see", 0, 0);
        Bitmap tip = android.graphics.BitmapFactory.decodeResource(a.getResources(), R.mipmap.notetip);
        // The tip image is drawn with its left edge at x 161, so its centre pixel must match the
        // tip bitmap's own centre.
        assertEquals(tip.getPixel(tip.getWidth() / 2, tip.getHeight() / 2), snapshot().getPixel(161 + tip.getWidth() / 2, 300));
        tap(161 + tip.getWidth() / 2, 300);
        assertEquals("see", ((TextView) find(R.id.tv_pdfviewnotetip)).getText().toString());
        click(R.id.tv_pdfviewdrawpencil);
        drag(50, 350, 250, 380);
        click(R.id.tv_pdfviewdrawdone);
        assertEquals("13", note(0).GetAttributeValue("Type"));
        // A pencil stroke's point list ends with the marker point (-1, -1).
        assertTrue(note(0).GetXmlData().endsWith("<Point><X>-1</X><Y>-1</Y></Point>"));
    }

    /** Each of these bar items shows its whole word on one line. */
    private static void assertWhole(int... ids) {
        for (int id : ids)
            assertEquals(1, ((TextView) find(id)).getLineCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void textBoxIsSavedAsANote() throws Exception {
        open("1");
        drawTool(R.id.tv_pdfviewdrawtext);
        // on the start's 360dp screen, the draw bar and a text box's note bar
        assertWhole(R.id.tv_pdfviewdrawline, R.id.tv_pdfviewdrawarrow, R.id.tv_pdfviewdrawellipse, R.id.tv_pdfviewdrawrect,
                R.id.tv_pdfviewdrawpencil, R.id.tv_pdfviewdrawstamp, R.id.tv_pdfviewdrawtext, R.id.tv_pdfviewdrawdone,
                R.id.tv_pdfviewdrawcancel);
        // The tap adds an EditText as the page's fourth child, after the three it already has.
        tap(60, 300);
        EditText box = (EditText) page().getChildAt(3);
        box.setText("hello");
        click(R.id.tv_pdfviewdrawdone);
        assertEquals("16", note(0).GetAttributeValue("Type"));
        assertEquals("hello", note(0).GetAttributeValue("PutText"));
        // After "done" the box is gone and the text is drawn from the saved note.
        assertEquals(3, page().getChildCount());
        // Tapping inside the saved box opens its note bar.
        tap(70, 305);
        assertWhole(R.id.tv_pdfviewnotetext, R.id.tv_pdfviewnoteputtext, R.id.tv_pdfviewnotelock, R.id.tv_pdfviewnoteshare,
                R.id.tv_pdfviewnotedelete);
        // emptied in its editor, the box keeps its text, as a new empty one saves nothing
        click(R.id.tv_pdfviewnoteputtext);
        ((EditText) page().getChildAt(3)).setText("");
        // A tap elsewhere ends the edit; the empty text is not saved over "hello".
        tap(200, 100);
        assertEquals("hello", note(0).GetAttributeValue("PutText"));
        snapshot();
    }

    @Test
    public void stampIsPlacedMovedAndLocked() throws Exception {
        open("1");
        drawTool(R.id.tv_pdfviewdrawstamp);
        tap(100, 300);
        ParseNoteXml stamp = note(0);
        assertEquals("15", stamp.GetAttributeValue("Type"));
        // The stamp's picture is written to a file whose path the note keeps.
        assertTrue(new File(stamp.GetAttributeValue("PicPath")).exists());
        String before = stamp.GetXmlData();
        snapshot();
        // The drag starts on the placed stamp and moves it, so its stored points change.
        drag(140, 300, 180, 250);
        assertNotEquals(before, note(0).GetXmlData());
        tap(180, 250);
        click(R.id.tv_pdfviewnotelock);
        // Locking stores canMove as "0".
        assertEquals("0", note(0).GetAttributeValue("canMove"));
    }

    @Test
    public void nightModeDarkensThePage() throws Exception {
        open("1");
        // The page is white in day mode and turns black after the day/night switch.
        assertEquals(Color.WHITE, snapshot().getPixel(300, 300));
        showBars();
        click(R.id.tv_pdfviewdaymode);
        assertEquals(Color.BLACK, snapshot().getPixel(300, 300));
    }

    @Test
    public void coverIsTheFirstPageOrTheKindOfProtection() throws Exception {
        String use = tmp.newFolder("use").getPath();
        // getpdfcover returns one entry whose key tells the outcome: "0" with the first page's
        // bitmap for a readable file.
        Map<String, Bitmap> cover = PDFViewShowActivity.getpdfcover(makePdf(tmp.getRoot(), "a.pdf", null).getPath(), use, app, "k", "s");
        Bitmap bmp = cover.get("0");
        // The bitmap is one pixel per point, 300 by 400.
        assertEquals(300, bmp.getWidth());
        assertEquals(400, bmp.getHeight());
        boolean ink = false;
        // The first line's baseline is 350 points up a 400-point page, 50 px from the top, so row
        // 44 crosses its first glyphs; a red value under 100 marks a dark pixel.
        for (int x = 20; x < 34; x++)
            ink |= Color.red(bmp.getPixel(x, 44)) < 100;
        assertTrue(ink && cover.size() == 1);
        cover = PDFViewShowActivity.getpdfcover(makePdf(tmp.getRoot(), "e.pdf", "pw").getPath(), use, app, "k", "s");
        // A password-protected file gives key "-2" with no bitmap, and a file holding only the
        // container text gives key "1".
        assertTrue(cover.containsKey("-2") && cover.get("-2") == null);
        File drm = tmp.newFile("d.pdf");
        try (FileOutputStream out = new FileOutputStream(drm)) {
            out.write("YCAN-DRM container".getBytes());
        }
        cover = PDFViewShowActivity.getpdfcover(drm.getPath(), use, app, "k", "s");
        assertTrue(cover.containsKey("1") && cover.get("1") == null);
    }

    @Test
    public void passwordAndDrmFilesFailToOpenWithTheIncomingValues() throws Exception {
        File drm = tmp.newFile("d.pdf");
        try (FileOutputStream out = new FileOutputStream(drm)) {
            out.write("YCAN-DRM container".getBytes());
        }
        File[] files = {makePdf(tmp.getRoot(), "e.pdf", "pw"), drm};
        int[] messages = {R.string.pdfviewopenpassword, R.string.pdfviewopendrm};
        for (int k = 0; k < 2; k++) {
            // Both files are refused during setup: the activity finishes with code 4, openresult
            // -1, its toast, and the incoming book id and page passed back.
            a = Robolectric.buildActivity(PDFViewShowActivity.class, shelfIntent(files[k], "2")).setup().get();
            assertTrue(a.isFinishing());
            assertEquals(a.getString(messages[k]), ShadowToast.getTextOfLatestToast());
            Intent result = shadowOf(a).getResultIntent();
            assertEquals(4, shadowOf(a).getResultCode());
            assertEquals(-1, result.getIntExtra("openresult", 0));
            assertEquals(book, result.getStringExtra("bookid"));
            assertEquals(2, result.getIntExtra("pageNum", 0));
            assertEquals("", result.getStringExtra("adddrmfile"));
        }
    }

    @Test
    public void drmCopyIsRefused() throws Exception {
        open("1");
        showBars();
        click(R.id.tv_pdfviewdrm);
        assertEquals(a.getString(R.string.pdfviewdrmcopyfailed), ShadowToast.getTextOfLatestToast());
        // The temporary folder still holds only a.pdf, so no copy was written next to the book.
        assertEquals(1, tmp.getRoot().list().length);
        click(R.id.tv_pdfviewback);
        assertEquals("", shadowOf(a).getResultIntent().getStringExtra("adddrmfile"));
    }

    /** A text box put at the page's right edge, where not one glyph fits the line, is laid out and hit-tested. */
    @Test
    public void textBoxAtThePageEdgeIsLaidOut() throws Exception {
        open("1");
        drawTool(R.id.tv_pdfviewdrawtext);
        tap(60, 300);
        ((EditText) page().getChildAt(3)).setText("hello");
        click(R.id.tv_pdfviewdrawdone);
        Map<String, Object> row = notes.findList(book).get(0);
        // Moves the box's first X to 299.0, one point inside the 300-point page's right edge,
        // where no glyph fits.
        notes.updata(row.get("id").toString(), row.get("context").toString().replaceFirst("<X>[^<]*</X>", "<X>299.0</X>"));
        // The hit test runs on a daemon thread joined for up to 10 s, so a call that never returns
        // fails the assert and cannot hold up the JVM.
        Thread t = new Thread(() -> page().GetCommentByPoint(70, 305, book));
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse(t.isAlive());
    }

    /** A stamp whose picture cannot be saved (a file holds the picture folder's name) adds no note without a picture. */
    @Test
    public void stampThatCannotBeSavedAddsNoNote() throws Exception {
        open("1");
        File folder = new File(new com.selvirex.func.SelviRex(app).getRootPath(), "signature");
        // A plain file named "signature" under the root path keeps the picture folder from being
        // made there.
        assertTrue(folder.createNewFile());
        drawTool(R.id.tv_pdfviewdrawstamp);
        tap(100, 300);
        // No picture means no note, so the book still has no rows.
        assertNull(notes.findList(book));
    }
}
