package ycan.com.dravonix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.util.MessageUtil;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import java.io.File;
import java.util.HashMap;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import android.support.v4.app.Fragment;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.filecity.FileCityMain;
import dravonix.com.ycanreaderfilemanage.fileclassify.FileClassifyMain;
import dravonix.com.ycanreaderfilemanage.filesearchmain.FileSearchMain;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;
import dravonix.com.ycanreaderfilemanage.fileshlef.Shelf;
import dravonix.com.ycanreaderfilemanage.mine.MineMain;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Shelf.fresh();
    }

    private static Fragment showing(FileMangerMain main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertNull("two tabs shown", shown);
                shown = f;
            }
        }
        return shown;
    }

    /** Job 1: the version check answers state 0 for this build, so the shell opens on search and every tab switches. */
    @Test
    public void startReachesTheFiveTabs() throws Exception {
        MainActivity start = Shelf.start(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        Shelf.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        FileMangerMain main = Shelf.follow(start, FileMangerMain.class);
        assertEquals("", main.getIntent().getStringExtra("otherpath"));
        assertTrue(showing(main) instanceof FileSearchMain);
        int[] tabs = {R.id.rly_filecitymain, R.id.rly_fileshelfmain, R.id.rly_fileclassifymain, R.id.rly_minemain, R.id.rly_filesearchmain};
        Class<?>[] pages = {FileCityMain.class, FileShelfMainFragment.class, FileClassifyMain.class, MineMain.class, FileSearchMain.class};
        for (int i = 0; i < tabs.length; i++) {
            Shelf.click(main, tabs[i]);
            assertTrue(pages[i].isInstance(showing(main)));
        }
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) Shelf.shown(a, id)).getText().toString();
    }

    /** The version check's popups. State 1 (this build under the server's minimum): update opens the store's page, close
     *  ends the app. State 2 (the server's answer fed in, as the stand-in's versions give only 0 and 1): later goes on. */
    @Test
    public void versionCheckPopups() throws Exception {
        shadowOf(Shelf.app().getPackageManager()).getInternalMutablePackageInfo(Shelf.app().getPackageName()).versionCode = 0;
        MainActivity start = Shelf.start(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        Shelf.waitFor(() -> Shelf.shown(start, R.id.tv_updatecancel) != null);
        assertEquals("Update", text(start, R.id.tv_updateok));
        assertEquals("Close app", text(start, R.id.tv_updatecancel));
        Shelf.click(start, R.id.lly_updateok);
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=ycan.com.dravonix", shadowOf(start).getNextStartedActivity().getDataString());
        Shelf.click(start, R.id.lly_updatecancel);
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());

        MainActivity later = Shelf.start(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        Shelf.waitFor(() -> Shelf.shown(later, R.id.tv_updatecancel) != null);
        MessageUtil.sendMsg(ReflectionHelpers.getField(later, "handler"), "result", "2");
        ShadowLooper.idleMainLooper();
        assertEquals("Later", text(later, R.id.tv_updatecancel));
        Shelf.click(later, R.id.lly_updatecancel);
        assertEquals(FileMangerMain.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /** MainActivity handed a file by another app, as the platform starts it for the VIEW filter; the shell it starts. */
    private FileMangerMain handIn(File f) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)).setClass(Shelf.app(), MainActivity.class);
        shadowOf(Shelf.app()).clearNextStartedActivities();
        MainActivity start = Shelf.start(MainActivity.class, view).get();
        Shelf.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(f.getPath(), shadowOf(start).peekNextStartedActivity().getStringExtra("otherpath"));
        return Shelf.follow(start, FileMangerMain.class);
    }

    /** Job 2: a TXT handed in lands on the shelf with a cover, opens in the TXT reader, its progress comes back to the
     *  shelf; handed in again it opens the same book, not a second copy. */
    @Test
    public void txtHandedInIsShelvedReadAndKeptOnce() throws Exception {
        StringBuilder text = new StringBuilder("Chapter 1\n");
        for (int i = 0; i < 300; i++) text.append("A line of the book handed in from outside. ");
        File txt = Shelf.write(tmp.getRoot(), "Outside.txt", text.toString());
        FileMangerMain main = handIn(txt);
        assertTrue(showing(main) instanceof FileShelfMainFragment);
        assertEquals(1, FileShelfMainFragment.itemlist.size());
        HashMap<String, Object> book = FileShelfMainFragment.itemlist.get(0);
        assertEquals("Outside", book.get("itemname"));
        assertTrue(new File(book.get("itemcover").toString()).length() > 0);

        BookReadViewShow reader = Shelf.follow(main, BookReadViewShow.class);
        assertEquals(txt.getPath(), reader.getIntent().getStringExtra("path"));
        Object cache = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "adapter"), "mTextReadCache");
        Shelf.waitFor(() -> ReflectionHelpers.<Boolean>getField(cache, "bChapterData"));
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shelf.result(main, reader);
        assertEquals(text.length(), Integer.parseInt(book.get("itemmaxpage").toString()));
        assertNotEquals("00.00", book.get("itemreadtime"));
        assertEquals(String.valueOf(text.length()), new BookShelfDao(Shelf.app()).getDataList(null, null).get(0).get("itemmaxpage"));
        Shelf.leave(main);

        FileMangerMain again = handIn(txt);
        Shelf.leave(again);
        assertEquals(1, FileShelfMainFragment.itemlist.size());
        assertEquals(1, new BookShelfDao(Shelf.app()).getDataList(null, null).size());
        assertEquals(txt.getPath(), Shelf.follow(again, BookReadViewShow.class).getIntent().getStringExtra("path"));
    }

    /** Job 2: a PDF handed in is shelved with a cover and handed to the PDF reader with the shelf's extras. */
    @Test
    public void pdfHandedInStartsThePdfReader() throws Exception {
        File pdf = Shelf.write(tmp.getRoot(), "Paper.pdf", "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n");
        FileMangerMain main = handIn(pdf);
        HashMap<String, Object> book = FileShelfMainFragment.itemlist.get(0);
        assertEquals("0", book.get("itemType").toString());
        assertTrue(new File(book.get("itemcover").toString()).length() > 0);
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(PDFViewShowActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(pdf.getPath(), read.getStringExtra("path"));
        assertEquals("0", read.getStringExtra("filetype"));
        assertEquals(book.get("id").toString(), read.getStringExtra("bookId"));
        assertEquals("Paper", read.getStringExtra("bookName"));
    }
}
