package ycan.com.dravonix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.util.MessageUtil;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.filecity.FileCityMain;
import dravonix.com.ycanreaderfilemanage.fileclassify.FileClassifyMain;
import dravonix.com.ycanreaderfilemanage.filesearchmain.FileSearchMain;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;
import dravonix.com.ycanreaderfilemanage.fileshlef.Shelf;
import dravonix.com.ycanreaderfilemanage.mine.MineMain;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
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

/** The app's start: the version check, the shell's tabs, and files handed in by other apps. */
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

    /** MainActivity started with this intent once its version check has answered. */
    private static MainActivity start(Intent intent) throws Exception {
        MainActivity start = Shelf.start(MainActivity.class, intent.setClass(Shelf.app(), MainActivity.class)).get();
        Shelf.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null || Shelf.shown(start, R.id.tv_updatecancel) != null);
        return start;
    }

    /** The version check answers state 0 for this build, so the shell opens on search and every tab switches. */
    @Test
    public void startReachesTheFiveTabs() throws Exception {
        FileMangerMain main = Shelf.follow(start(new Intent(Intent.ACTION_MAIN)), FileMangerMain.class);
        assertTrue(showing(main) instanceof FileSearchMain);
        int[] tabs = {R.id.rly_filecitymain, R.id.rly_fileshelfmain, R.id.rly_fileclassifymain, R.id.rly_minemain, R.id.rly_filesearchmain};
        Class<?>[] pages = {FileCityMain.class, FileShelfMainFragment.class, FileClassifyMain.class, MineMain.class, FileSearchMain.class};
        for (int i = 0; i < tabs.length; i++) {
            Shelf.click(main, tabs[i]);
            assertTrue(pages[i].isInstance(showing(main)));
        }
    }

    /** The version check's popups. State 1 (this build under the server's minimum): update opens the store's page, close
     *  ends the app. State 2 (the answer fed in, as the stand-in's versions give only 0 and 1): later goes on. */
    @Test
    public void versionCheckPopups() throws Exception {
        shadowOf(Shelf.app().getPackageManager()).getInternalMutablePackageInfo(Shelf.app().getPackageName()).versionCode = 0;
        MainActivity start = start(new Intent(Intent.ACTION_MAIN));
        assertEquals("Update", Shelf.text(start, R.id.tv_updateok));
        assertEquals("Close app", Shelf.text(start, R.id.tv_updatecancel));
        Shelf.click(start, R.id.lly_updateok);
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=ycan.com.dravonix", shadowOf(start).getNextStartedActivity().getDataString());
        Shelf.click(start, R.id.lly_updatecancel);
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());

        MainActivity later = start(new Intent(Intent.ACTION_MAIN));
        MessageUtil.sendMsg(ReflectionHelpers.getField(later, "handler"), "result", "2");
        ShadowLooper.idleMainLooper();
        assertEquals("Later", Shelf.text(later, R.id.tv_updatecancel));
        Shelf.click(later, R.id.lly_updatecancel);
        Shelf.follow(later, FileMangerMain.class);
    }

    /** A version check that gets no answer (its server out of reach) opens the shell all the same. */
    @Test
    public void unansweredVersionCheckOpensTheShell() throws Exception {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getByName("reader.example"), 9)));
        MainActivity start;
        try {
            start = start(new Intent(Intent.ACTION_MAIN));
        } finally {
            ProxySelector.setDefault(direct);
        }
        Shelf.follow(start, FileMangerMain.class);
    }

    private static Intent view(File f, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), type);
    }

    /** The shell that MainActivity starts for a file another app hands in, MainActivity's VIEW filter taking it. */
    private static FileMangerMain handIn(File f, String type) throws Exception {
        shadowOf(Shelf.app()).clearNextStartedActivities();
        Intent view = view(f, type);
        assertEquals(MainActivity.class.getName(), Shelf.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        MainActivity start = start(view);
        assertEquals(f.getPath(), shadowOf(start).peekNextStartedActivity().getStringExtra("otherpath"));
        return Shelf.follow(start, FileMangerMain.class);
    }

    /** A TXT handed in lands on the shown shelf with a cover, opens in the TXT reader, its progress comes back to
     *  the shelf; handed in again it opens the same book, not a second copy. Other text files are not offered to the app;
     *  another type handed to it by name is refused with a notice. */
    @Test
    public void txtHandedInIsShelvedReadAndKeptOnce() throws Exception {
        assertNull(Shelf.app().getPackageManager().resolveActivity(view(Shelf.write(tmp.getRoot(), "server.log", "", 10), "text/plain"), 0));
        FileMangerMain refused = Shelf.follow(start(view(Shelf.write(tmp.getRoot(), "Tale.epub", "", 10), "application/epub+zip")),
                FileMangerMain.class);
        assertEquals("This file type cannot be opened", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), Shelf.names(refused, R.id.dragGridView));
        File txt = Shelf.write(tmp.newFolder("a.b"), "Outside.txt", "Chapter 1\n", 8000);
        FileMangerMain main = handIn(txt, "text/plain");
        assertTrue(showing(main) instanceof FileShelfMainFragment);
        assertEquals(List.of("Outside"), Shelf.names(main, R.id.dragGridView));
        HashMap<String, Object> book = FileShelfMainFragment.itemlist.get(0);
        assertTrue(new File(book.get("itemcover").toString()).length() > 0);
        assertEquals(txt.getPath(), Shelf.read(main).getIntent().getStringExtra("path"));
        assertEquals("8000", book.get("itemmaxpage").toString());
        assertNotEquals("00.00", book.get("itemreadtime"));
        assertEquals("8000", new BookShelfDao(Shelf.app()).getDataList(null, null).get(0).get("itemmaxpage"));
        Shelf.leave(main);

        FileMangerMain again = handIn(txt, "text/plain");
        Shelf.leave(again);
        assertEquals(1, FileShelfMainFragment.itemlist.size());
        assertEquals(1, new BookShelfDao(Shelf.app()).getDataList(null, null).size());
        Shelf.read(again);
    }

    /** A PDF handed in is shelved with a cover and handed to the PDF reader with the shelf's extras. */
    @Test
    public void pdfHandedInStartsThePdfReader() throws Exception {
        File pdf = Shelf.write(tmp.getRoot(), "Paper.pdf", "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n", 0);
        FileMangerMain main = handIn(pdf, "application/pdf");
        HashMap<String, Object> book = FileShelfMainFragment.itemlist.get(0);
        assertEquals(0, book.get("itemType"));
        assertTrue(new File(book.get("itemcover").toString()).length() > 0);
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(PDFViewShowActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(pdf.getPath(), read.getStringExtra("path"));
        assertEquals("0", read.getStringExtra("filetype"));
        assertEquals(book.get("id").toString(), read.getStringExtra("bookId"));
        assertEquals("Paper", read.getStringExtra("bookName"));
    }
}
