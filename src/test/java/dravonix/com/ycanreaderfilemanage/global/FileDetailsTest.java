/*
 * Drives the book-details screen under Robolectric against the ReaderServer that setUp starts, and
 * checks what the page shows against the same server's replies fetched directly through HttpUtil.
 * Each test opens the page with open(), which waits for the title to fill. It then taps views and
 * follows the intents the page starts through nextStarted(). login() stores a user row with its
 * token; info() and reading() query the server for the values the assertions expect. Static state,
 * the DBOpenHelper singleton and FileShelfMainFragment.itemlist, is cleared before every test so
 * shelf and database counts start fresh.
 */
package dravonix.com.ycanreaderfilemanage.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static dravonix.com.ycanreaderfilemanage.filecity.FileCityMainTest.await;
import static dravonix.com.ycanreaderfilemanage.filecity.FileCityMainTest.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.database.dao.DBOpenHelper;
import com.selvirex.database.dao.UserDao;
import com.selvirex.service.DownloadService;
import com.selvirex.util.HttpUtil;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.zalratec.bookreadtxt.bookslidview.TextReadCache;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.OnlineJobs;
import dravonix.com.ycanreaderfilemanage.filecity.FileCommentsMore;
import dravonix.com.ycanreaderfilemanage.filecity.FileCommentwrite;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;
import dravonix.com.ycanreaderfilemanage.mine.MineRecentlyRead;
import example.reader.server.ReaderServer;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Book details as the store opens them (extras itemid, name), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileDetailsTest {
    /**
     * Robolectric's application, used as the context for intents, system services, HttpUtil calls
     * and the DAOs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the server must be answering before any activity or HttpUtil
        // call below is made.
        ReaderServer.startOnce();
        // The TXT reader prepares its beep only in normal ringer mode.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Nulls the static "instance" field by reflection, so a helper kept from an earlier test
        // is not reused with this test's application.
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
        // The shelf list is static and outlives a test; nulling it keeps books added earlier out
        // of the shelf counts asserted here.
        FileShelfMainFragment.itemlist = null;
    }


    /**
     * Builds FileDetails with extras itemid and name "Book <id>" and runs setup, so it is created,
     * started and resumed. It returns only once the title shows text, and returns the controller
     * so a test can drive the lifecycle further.
     */
    private ActivityController<FileDetails> open(String id) throws InterruptedException {
        Intent intent = new Intent(app, FileDetails.class).putExtra("itemid", id).putExtra("name", "Book " + id);
        ActivityController<FileDetails> details = Robolectric.buildActivity(FileDetails.class, intent).setup();
        // The book info arrives asynchronously; the title filling is the sign that it has, so
        // later reads of other fields see loaded data.
        await(() -> text(details.get(), R.id.tv_filedetailstitle).length() > 0);
        return details;
    }

    /**
     * Reads a TextView's current text as a String; the id must name a TextView in that activity.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> info(String id) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        return HttpUtil.getMapData(app, "/mobile/book/info.do", params);
    }

    /** Logs in as MineLogin does: the user row with its token, which HttpUtil then sends. */
    @SuppressWarnings("unchecked")
    private void login() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("account", "reader");
        params.put("password", "open sesame");
        // The login reply's "user" map; only the six keys copied below are stored, and a key the
        // reply lacks is stored as null.
        Map<String, String> user = (Map<String, String>) HttpUtil.getMapData(app, "/mobile/user/login.do", params).get("user");
        ContentValues values = new ContentValues();
        for (String key : new String[] {"name", "phone", "email", "photoPath", "descn", "token"}) {
            values.put(key, user.get(key));
        }
        // The stored user row, token included, is what lets the following HttpUtil calls act as
        // this user.
        new UserDao(app).add(values);
    }

    /**
     * Book 100002: the page must match info.do in title, author, the comment-count line and the
     * first comment. The shelf button must still offer to add the book. Then like is tapped twice,
     * collect once, and the first "guess you like" item is followed.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void detailsShowTheBookItsCommentsAndGuessYouLike() throws Exception {
        Map<String, Object> reply = info("100002");
        Map<String, Object> book = (Map<String, Object>) reply.get("book");
        List<List<Object>> comments = (List<List<Object>>) reply.get("comments");
        FileDetails d = open("100002").get();
        assertEquals(book.get("name"), text(d, R.id.tv_filedetailstitle));
        assertEquals(book.get("author"), text(d, R.id.tv_filedetailsauthor));
        assertEquals("查看全部" + comments.size() + "条评论", text(d, R.id.tv_filedetailscommentmore));
        assertEquals(View.GONE, d.findViewById(R.id.tv_nocomment).getVisibility());
        GridView said = (GridView) d.findViewById(R.id.gv_filedetailscomment);
        assertEquals(comments.get(0).get(2), ((Map<?, ?>) said.getItemAtPosition(0)).get("commentcontent"));
        assertEquals("加入书架", text(d, R.id.tv_addfileshelf));

        // Like and collect toggle as written: on the page only, and back again.
        int praise = (Integer) book.get("praise");
        // Expected count after one tap: if the user already praised it, the count drops by one,
        // otherwise it rises. For example, praise 5 with isPraise "1" gives 4 and shows "点赞4次"; a
        // result of 0 or less shows "暂无点赞" instead.
        int liked = praise + ("1".equals(book.get("isPraise").toString()) ? -1 : 1);
        d.findViewById(R.id.rly_filedetailslike).performClick();
        assertEquals(liked <= 0 ? "暂无点赞" : "点赞" + liked + "次", text(d, R.id.tv_filedetailslike));
        d.findViewById(R.id.rly_filedetailslike).performClick();
        // The second tap must restore the count read from the server, so the toggle is undone on
        // the page itself.
        assertEquals(praise == 0 ? "暂无点赞" : "点赞" + praise + "次", text(d, R.id.tv_filedetailslike));
        String collected = text(d, R.id.tv_filedetailscollect);
        d.findViewById(R.id.rly_filedetailscollect).performClick();
        // Only a change of the collect label is required, not a particular wording.
        assertNotEquals(collected, text(d, R.id.tv_filedetailscollect));

        // "Guess you like" opens another book's details.
        GridView likes = (GridView) d.findViewById(R.id.gv_filedetailslikerecommend);
        // Each "likes" entry is a list: index 0 the book id, index 1 its name.
        List<Object> first = ((List<List<Object>>) reply.get("likes")).get(0);
        // Clicks the grid's first laid-out child as position 0 with id 0.
        likes.performItemClick(likes.getChildAt(0), 0, 0);
        Intent other = nextStarted();
        assertEquals(FileDetails.class.getName(), other.getComponent().getClassName());
        // The id is compared as a String because the reply may hold it as a number.
        assertEquals(first.get(0).toString(), other.getStringExtra("itemid"));
        assertEquals(first.get(1), other.getStringExtra("name"));
    }

    /**
     * Native graphics and a fixed 360x640dp screen make the grid lay out a real visible window of
     * rows, and make draw() really render the covers.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void commentWrittenIsListedAndATapShowsIt() throws Exception {
        login();
        // Earlier comments on the same book fill rows inside and outside the list's visible window.
        for (int i = 0; i < 8; i++) {
            Map<String, Object> params = new HashMap<>();
            params.put("id", "100005");
            params.put("score", "3");
            params.put("comment", "Earlier word " + i);
            HttpUtil.getMapData(app, "/mobile/book/bookComment.do", params);
        }
        FileDetails d = open("100005").get();
        // Tapping "write" starts FileCommentwrite with extra fileid. Robolectric does not launch
        // it, so the test builds it from the started intent.
        d.findViewById(R.id.tv_filedetailscommentwrite).performClick();
        Intent write = nextStarted();
        assertEquals("100005", write.getStringExtra("fileid"));
        FileCommentwrite w = Robolectric.buildActivity(FileCommentwrite.class, write).setup().get();
        ((RatingBar) w.findViewById(R.id.ratingBar_filecommentwrite)).setRating(4);
        String said = "Tom and Jerry: 100% fun, 值得一读";
        ((EditText) w.findViewById(R.id.edit_commentwrite)).setText(said);
        // With rating 4 and text set, OK sends the comment; the screen finishes only after that,
        // hence the wait on isFinishing.
        w.findViewById(R.id.tv_commentok).performClick();
        await(w::isFinishing);
        assertEquals("Comment saved", ShadowToast.getTextOfLatestToast());

        // Opening again re-reads the comments from the server, and the new one must come first, so
        // the list is newest first.
        FileDetails again = open("100005").get();
        GridView comments = (GridView) again.findViewById(R.id.gv_filedetailscomment);
        assertEquals(said, ((Map<?, ?>) comments.getItemAtPosition(0)).get("commentcontent"));
        // Tapping a comment row toasts its full text.
        comments.performItemClick(comments.getChildAt(0), 0, 0);
        assertEquals(said, ShadowToast.getTextOfLatestToast());

        // "查看全部N条评论" lists the comments the server holds, newest first, the next page on scrolling.
        again.findViewById(R.id.tv_filedetailscommentmore).performClick();
        FileCommentsMore more = Robolectric.buildActivity(FileCommentsMore.class, nextStarted()).setup().get();
        GridView all = (GridView) more.findViewById(R.id.gv_data);
        await(() -> all.getAdapter() != null);
        assertEquals(said, ((Map<?, ?>) all.getItemAtPosition(0)).get("itemintro"));
        // The first page holds 15 comments; after one scroll to the end the count becomes 30, one
        // more page of 15.
        assertEquals(15, all.getCount());
        // Drawn as shown once the covers are in, and again after the next page: a cover that a visible row shows
        // is never recycled.
        await(() -> more.getbmpCache(((Map<?, ?>) all.getItemAtPosition(0)).get("itemimg").toString()) != null);
        // Runs the UI work posted to the main looper, such as adapter refreshes, so the draw sees
        // the current rows.
        ShadowLooper.idleMainLooper();
        // Canvas throws when asked to draw a recycled bitmap, so this draw fails the test if a
        // visible row's cover was recycled.
        all.draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
        OnlineJobs.scrollToEnd(all);
        await(() -> all.getCount() == 30);
        ShadowLooper.idleMainLooper();
        all.draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
    }

    /** The reading info the server holds for the logged-in user and this book, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> reading(String id) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("page", "1");
            params.put("size", "15");
            return (Map<String, Object>) ((Map<?, ?>) HttpUtil.getMapData(app, "/mobile/personal/read.do", params).get("reading")).get(id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Logged in, a downloaded book read for a while and closed leads Mine → 最近阅读, its reading time and page kept. */
    @Test
    public void bookReadAndClosedLeadsRecentlyRead() throws Exception {
        login();
        // The main activity is built first, so the shelf and the Mine tab exist while the book
        // downloads and when the Mine tab is opened later.
        Robolectric.buildActivity(FileMangerMain.class, new Intent().putExtra("otherpath", "")).setup();
        FileDetails d = open("100008").get();
        download(d);
        // After download() the same button reads "阅读" and now starts the TXT reader.
        d.findViewById(R.id.tv_addfileshelf).performClick();
        ActivityController<BookReadViewShow> reader = Robolectric.buildActivity(BookReadViewShow.class, nextStarted()).setup();
        // Reaches the reader's adapter and its TextReadCache by reflection; bChapterData is polled
        // as the sign that the chapter text is loaded.
        TextReadCache cache = ReflectionHelpers.getField(ReflectionHelpers.getField(reader.get(), "adapter"), "mTextReadCache");
        await(() -> cache.bChapterData);
        // Waits 2.5 s of wall time so the recorded reading time can reach the 2 s asserted below.
        long end = System.currentTimeMillis() + 2500;
        await(() -> System.currentTimeMillis() > end);
        // Back then pause close the reader; the reading info reaches the server afterwards, so
        // reading() is polled until it is no longer null.
        reader.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.pause();

        Map<String, Object> held = await(() -> reading("100008"));
        assertTrue(((Number) held.get("readTime")).intValue() >= 2);
        // currentPage is checked against the first word position of the current page, and
        // totalPage against the buffer length, so both hold character positions, not page counts.
        assertEquals(cache.GetCurPageFirstWordPos(), ((Number) held.get("currentPage")).intValue());
        assertEquals(cache.GetBufLen(), ((Number) held.get("totalPage")).intValue());
        // Switches to the Mine tab; its list's row 0 opens MineRecentlyRead, which follow()
        // builds.
        FileMangerMain main = OnlineJobs.tab(R.id.rly_minemain);
        ((ListView) main.findViewById(R.id.list_mineitem)).performItemClick(null, 0, 0);
        GridView recent = (GridView) OnlineJobs.follow(MineRecentlyRead.class).findViewById(R.id.gv_data);
        await(() -> recent.getAdapter() != null);
        // The most recently read entry must be this book, by the title the details page showed.
        assertEquals(text(d, R.id.tv_filedetailstitle), OnlineJobs.titles(recent).get(0));
    }

    /**
     * A rating of 0 with text gives "评分不能为0"; a rating of 3 with empty text gives "评论不能为空". The
     * screen stays open, and the server's comment count for the book is unchanged.
     */
    @Test
    public void commentNeedsARatingAndAText() throws Exception {
        login();
        // Counted before writing, to show at the end that neither attempt posted anything.
        int before = ((List<?>) info("100006").get("comments")).size();
        Intent write = new Intent(app, FileCommentwrite.class).putExtra("fileid", "100006");
        FileCommentwrite w = Robolectric.buildActivity(FileCommentwrite.class, write).setup().get();
        ((EditText) w.findViewById(R.id.edit_commentwrite)).setText("Fine.");
        w.findViewById(R.id.tv_commentok).performClick();
        assertEquals("评分不能为0", ShadowToast.getTextOfLatestToast());
        ((RatingBar) w.findViewById(R.id.ratingBar_filecommentwrite)).setRating(3);
        ((EditText) w.findViewById(R.id.edit_commentwrite)).setText("");
        w.findViewById(R.id.tv_commentok).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
        assertEquals(before, ((List<?>) info("100006").get("comments")).size());
    }

    /** Downloads through the service the page starts, as the host runs it; answers the page once it shows "阅读". */
    private void download(FileDetails d) throws InterruptedException {
        // The first tap on the shelf button starts DownloadService rather than opening a reader.
        d.findViewById(R.id.tv_addfileshelf).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services, so the IntentService is built here and
        // handleIntent runs its work on the test thread.
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        // The page shows "阅读" once the download it started has finished.
        await(() -> text(d, R.id.tv_addfileshelf).equals("阅读"));
    }

    @Test
    public void downloadedBookIsOnTheShelfOnceThenOpensInTheTxtReader() throws Exception {
        // setUp nulled FileShelfMainFragment.itemlist; building the main activity sets up the
        // shelf again before the loop over it below.
        Robolectric.buildActivity(FileMangerMain.class, new Intent().putExtra("otherpath", "")).setup();
        ActivityController<FileDetails> details = open("100002");
        FileDetails d = details.get();
        // Write a comment, then come back without one: the page is resumed a second time.
        d.findViewById(R.id.tv_filedetailscommentwrite).performClick();
        // Pause and stop mimic leaving for the write screen; restart and resume then return
        // without a comment, so the page is resumed a second time before the download.
        details.pause().stop();
        FileCommentwrite w = Robolectric.buildActivity(FileCommentwrite.class, nextStarted()).setup().get();
        w.findViewById(R.id.activity_back).performClick();
        assertTrue(w.isFinishing());
        details.restart().resume();

        download(d);
        // Counts shelf entries with this id; exactly one, and one database row, means the second
        // resume did not add the book twice.
        int onShelf = 0;
        for (Map<String, Object> item : FileShelfMainFragment.itemlist) {
            onShelf += item.get("id").toString().equals("100002") ? 1 : 0;
        }
        assertEquals(1, onShelf);
        assertEquals(1, new BookShelfDao(app).getDataList("id = ?", new String[] {"100002"}).size());

        // With the book on the shelf the button starts BookReadViewShow.
        d.findViewById(R.id.tv_addfileshelf).performClick();
        Intent read = nextStarted();
        assertEquals(BookReadViewShow.class.getName(), read.getComponent().getClassName());
        BookReadViewShow reader = Robolectric.buildActivity(BookReadViewShow.class, read).setup().get();
        TextReadCache cache = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "adapter"), "mTextReadCache");
        await(() -> cache.bChapterData);
        StringBuilder page = new StringBuilder();
        // Joins the glyph texts of the current page from its first word position; the page must
        // begin with the book's opening words.
        for (TextViewContent glyph : cache.GetCurPageTextArry(cache.GetCurPageFirstWordPos())) {
            page.append(glyph.GetStrText());
        }
        assertTrue(page.toString().startsWith("Classics Companion"));
    }

    /** Another book's download finishing leaves this page and the shelf alone; the page's receiver goes with the page. */
    @Test
    public void anotherBooksDownloadIsNotThisPages() throws Exception {
        Robolectric.buildActivity(FileMangerMain.class, new Intent().putExtra("otherpath", "")).setup();
        // A finished-download broadcast, rate 100, for a different book 100003, with paths that
        // point nowhere.
        Intent done = new Intent("com.pelviro.digitallibrary.book.download").putExtra("fileid", "100003")
                .putExtra("downloadRate", "100").putExtra("filepath", "/none.txt").putExtra("picpath", "/none.png");
        // Receivers for that action and the shelf size are taken before the page opens, to compare
        // after.
        int receivers = shadowOf(app).getReceiversForIntent(done).size(), shelf = FileShelfMainFragment.itemlist.size();
        ActivityController<FileDetails> details = open("100002");
        app.sendBroadcast(done);
        // Delivers the pending broadcast to the registered receivers.
        ShadowLooper.idleMainLooper();
        // The button keeps its first label, so the page ignores a download for another file id.
        assertEquals("加入书架", text(details.get(), R.id.tv_addfileshelf));
        assertEquals(shelf, FileShelfMainFragment.itemlist.size());
        details.pause().stop().destroy();
        // After destroy the receiver count is back to its earlier value, so whatever the page
        // registered it unregistered.
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(done).size());
    }

    @Test
    public void downloadedPdfOpensThePdfReaderWithItsWholeFile() throws Exception {
        Robolectric.buildActivity(FileMangerMain.class, new Intent().putExtra("otherpath", "")).setup();
        // Downloads through one page instance; a fresh instance is opened below to read the stored
        // state.
        download(open("100001").get());
        // Opened again, the page finds the book on the shelf.
        FileDetails d = open("100001").get();
        assertEquals("阅读", text(d, R.id.tv_addfileshelf));
        d.findViewById(R.id.tv_addfileshelf).performClick();
        Intent read = nextStarted();
        assertEquals(PDFViewShowActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("0", read.getStringExtra("filetype"));
        assertEquals("100001", read.getStringExtra("bookId"));
        // The shelf row's itemlen must equal the size of the file handed to the reader, so the
        // whole file was written.
        Map<String, Object> row = new BookShelfDao(app).getDataone("select * from t_book_bookshelf where id = ?", "100001");
        assertEquals(Long.parseLong(row.get("itemlen").toString()), new File(read.getStringExtra("path")).length());
        // The cover downloaded with the book must exist at the path handed to the reader.
        assertTrue(new File(read.getStringExtra("coverpath")).exists());
    }
}
