/*
 * Writes small EPUB zips into a temporary folder and opens each one through ContainerList with the
 * extras the shelf sends. The test then follows the screens ContainerList starts:
 * EpubViewShowActivity, which starts WebViewActivity for reading, and BookDataActivity with its
 * list screens. getNextStartedActivity hands back the most recently started intent not yet taken,
 * so ContainerList's two intents come out reader first and data lists second. A page is read back
 * as chapter title, paragraph text and base URL from the last load into the WebView. Pausing,
 * stopping and restarting ContainerList closes the book, and it then finishes with result code 4
 * and a bundle of reading progress.
 */
package org.readium.sdk.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.readium.sdk.android.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {
    /**
     * Each test gets a fresh folder; newFile throws if the name already exists, so epub() can be
     * called only once per test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Declares the epub namespace so that the nav elements' epub:type attributes are namespaced.
     */
    private static final String XHTML = "<html xmlns='http://www.w3.org/1999/xhtml' xmlns:epub='http://www.idpf.org/2007/ops'>";

    private static String chapter(String text) {
        // Each chapter holds one <p>, which page() cuts back out.
        return XHTML + "<body><p>" + text + "</p></body></html>";
    }

    private static String nav(String type, String links) {
        return "<nav epub:type='" + type + "'><ol>" + links + "</ol></nav>";
    }

    /**
     * manifest goes before the three fixed chapter items, and spine is raw attribute text placed
     * after "<spine", such as " toc='ncx'". The spine always lists c1, c2 and c3 in that order.
     */
    private static String opf(String version, String manifest, String spine) {
        return "<package xmlns='http://www.idpf.org/2007/opf' version='" + version + "' unique-identifier='id'>"
                + "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:title>Book</dc:title>"
                + "<dc:identifier id='id'>b1</dc:identifier></metadata><manifest>" + manifest
                + "<item id='c1' href='text/one.xhtml' media-type='application/xhtml+xml'/>"
                + "<item id='c2' href='text/two.xhtml' media-type='application/xhtml+xml'/>"
                + "<item id='c3' href='text/three.xhtml' media-type='application/xhtml+xml'/>"
                + "</manifest><spine" + spine + "><itemref idref='c1'/><itemref idref='c2'/><itemref idref='c3'/></spine></package>";
    }

    /** An .epub whose package is OPS/book.opf, with three chapters in OPS/text/ and the given entries. */
    private File epub(String opf, String... entries) throws Exception {
        File file = tmp.newFile("book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Names and contents alternate: even indexes are entry paths and odd ones their UTF-8
            // text, and container.xml points to OPS/book.opf.
            List<String> all = new ArrayList<>(List.of("mimetype", "application/epub+zip", "META-INF/container.xml",
                    "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container' version='1.0'><rootfiles>"
                    + "<rootfile full-path='OPS/book.opf' media-type='application/oebps-package+xml'/></rootfiles></container>",
                    "OPS/book.opf", opf, "OPS/text/one.xhtml", chapter("Chapter one text"),
                    "OPS/text/two.xhtml", chapter("Chapter two text"), "OPS/text/three.xhtml", chapter("Chapter three text")));
            all.addAll(List.of(entries));
            // An odd number of extra entries throws IndexOutOfBoundsException on the last name.
            for (int i = 0; i < all.size(); i += 2) {
                zip.putNextEntry(new ZipEntry(all.get(i)));
                zip.write(all.get(i + 1).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** EPUB 3 with a nav document (toc, lists, page list) and an NCX that must be ignored. */
    private File epub3() throws Exception {
        // The NCX is in the manifest and named by the spine's toc attribute, yet the tests expect
        // the nav document's titles ("One"), not "NCX one". "Part" is a heading with no link over
        // Two and Three.
        return epub(opf("3.0", "<item id='nav' href='nav.xhtml' properties='nav' media-type='application/xhtml+xml'/>"
                + "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/>", " toc='ncx'"),
                "OPS/nav.xhtml", XHTML + "<body>"
                + nav("toc", "<li><a href='text/one.xhtml'>One</a></li><li><span>Part</span><ol>"
                        + "<li><a href='text/two.xhtml'>Two</a></li><li><a href='text/three.xhtml'>Three</a></li></ol></li>")
                + nav("lof", "<li><a href='text/two.xhtml#fig1'>Figure 1</a></li>")
                + nav("loi", "<li><a href='text/three.xhtml#map'>Map</a></li>")
                + nav("lot", "<li><a href='text/one.xhtml#tab1'>Table 1</a></li>")
                + nav("page-list", "<li><a href='text/one.xhtml#p1'>1</a></li><li><a href='text/three.xhtml#p2'>2</a></li>")
                + "</body></html>",
                "OPS/toc.ncx", "<ncx xmlns='http://www.daisy.org/z3986/2005/ncx/'><navMap><navPoint id='n'>"
                + "<navLabel><text>NCX one</text></navLabel><content src='text/one.xhtml'/></navPoint></navMap></ncx>");
    }

    private ActivityController<ContainerList> openFromShelf(File book) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerList.class);
        // Every extra is a String except topbarstate; bookId 7 is what comes back as "bookid", and
        // path points at the built file.
        String[] extras = {"filetype", "2", "bookId", "7", "bookName", "book", "author", "unknown", "pageNum", "0",
                "path", book.getPath(), "key", "", "username", "user", "coverpath", "/covers/7.png",
                "portraitpath", "/covers/", "lockpage", "0", "appkey", "key", "appsecret", "secret"};
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        intent.putExtra("topbarstate", false);
        // setup() runs create, start and resume, and by its end ContainerList has opened the file
        // and started its screens, or finished.
        return Robolectric.buildActivity(ContainerList.class, intent).setup();
    }

    /** Builds the activity started last and not yet taken, which must be of this class. */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Comparing class names first fails with a clear message before a wrong activity is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.metaData);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The cast means every list screen's metaData adapter must hold Strings.
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    private static void click(Activity activity, int row) {
        ((ListView) activity.findViewById(R.id.metaData)).performItemClick(null, row, row);
    }

    /** The chapter title shown, and the text of the page loaded into the WebView. */
    private static String page(WebViewActivity reader) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((android.webkit.WebView) reader.findViewById(R.id.epub_web_view))
                .getLastLoadDataWithBaseURL();
        String text = page.data.replaceAll(".*<p>|</p>.*", "");
        return ((TextView) reader.findViewById(R.id.epub_chapter_title)).getText() + ": " + text + " @" + page.baseUrl;
    }

    private static Bundle closeBook(ActivityController<ContainerList> list) {
        // Returning to ContainerList is what ends reading: after the restart it has finished with
        // result code 4.
        list.pause().stop().restart();
        assertEquals(4, shadowOf(list.get()).getResultCode());
        assertTrue(list.get().isFinishing());
        return shadowOf(list.get()).getResultIntent().getExtras();
    }

    @Test
    public void shelfOpensBookReadsChaptersInOrderAndGetsProgressBack() throws Exception {
        ActivityController<ContainerList> list = openFromShelf(epub3());
        next(EpubViewShowActivity.class);
        WebViewActivity reader = next(WebViewActivity.class);
        assertEquals("One: Chapter one text @file:///epub/text/one.xhtml", page(reader));
        // Previous on the first chapter and next on the last both leave the page where it is, so
        // the pages go one, then three, then two.
        reader.findViewById(R.id.epub_previous).performClick();
        reader.findViewById(R.id.epub_next).performClick();
        reader.findViewById(R.id.epub_next).performClick();
        assertEquals("Three: Chapter three text @file:///epub/text/three.xhtml", page(reader));
        reader.findViewById(R.id.epub_next).performClick();
        reader.findViewById(R.id.epub_previous).performClick();
        assertEquals("Two: Chapter two text @file:///epub/text/two.xhtml", page(reader));
        // The data lists' intent is still waiting underneath, and its container_id is used to
        // check that closing drops the container from ContainerHolder.
        Intent data = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BookDataActivity.class.getName(), data.getComponent().getClassName());
        long id = data.getLongExtra("container_id", 0);

        Bundle result = closeBook(list);
        assertEquals("7", result.getString("bookid"));
        assertEquals(1, result.getInt("openresult"));
        // The last chapter shown was two, so pageNum counts chapters from 1, out of maxPage 3
        // spine items.
        assertEquals(2, result.getInt("pageNum"));
        assertEquals(3, result.getInt("maxPage"));
        assertEquals(0, result.getInt("notecount"));
        assertTrue(result.getString("readertime").matches("\\d\\d\\.\\d\\d"));
        assertEquals("", result.getString("adddrmfile"));
        assertNull(ContainerHolder.getInstance().get(id));
    }

    @Test
    public void dataListsShowEntriesAndOpenTheirTargets() throws Exception {
        ActivityController<ContainerList> list = openFromShelf(epub3());
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the reader, over the data lists
        BookDataActivity data = next(BookDataActivity.class);
        // There is one row for each list the EPUB 3 nav offers, in nav order, plus Bookmarks with
        // its count; the toc is not among them.
        assertEquals(List.of("List of figures", "List of illustrations", "List of tables", "Page list", "Bookmarks(0)"), rows(data));
        String[][] expected = {{"Figure 1"}, {"Map"}, {"Table 1"}, {"1", "2"}};
        String[] targets = {"Two: Chapter two text @file:///epub/text/two.xhtml", "Three: Chapter three text @file:///epub/text/three.xhtml",
                "One: Chapter one text @file:///epub/text/one.xhtml", "Three: Chapter three text @file:///epub/text/three.xhtml"};
        Class<?>[] screens = {ListOfFiguresActivity.class, ListOfIllustrationsActivity.class, ListOfTablesActivity.class, PageListActivity.class};
        for (int i = 0; i < 4; i++) {
            click(data, i);
            Activity screen = next(screens[i].asSubclass(Activity.class));
            assertEquals(List.of(expected[i]), rows(screen));
            // This clicks the last entry, so for the page list it opens "2", which points into
            // chapter three; the fragment does not show in the base URL.
            click(screen, expected[i].length - 1);
            assertEquals(targets[i], page(next(WebViewActivity.class)));
        }
        // Leaving the data lists does not change the open result.
        data.onBackPressed();
        assertEquals(1, closeBook(list).getInt("openresult"));
    }

    @Test
    public void bookmarkIsCountedListedAndOpened() throws Exception {
        ActivityController<ContainerList> list = openFromShelf(epub3());
        next(EpubViewShowActivity.class);
        WebViewActivity reader = next(WebViewActivity.class);
        reader.findViewById(R.id.epub_next).performClick();
        // This bookmarks chapter two and then moves on, so the bookmark has to bring the reader
        // back.
        reader.findViewById(R.id.epub_add_bookmark).performClick();
        reader.findViewById(R.id.epub_next).performClick();

        BookDataActivity data = next(BookDataActivity.class);
        assertEquals("Bookmarks(1)", rows(data).get(4));
        click(data, 4);
        BookmarksActivity bookmarks = next(BookmarksActivity.class);
        // A bookmark is listed under its chapter's title.
        assertEquals(List.of("Two"), rows(bookmarks));
        click(bookmarks, 0);
        assertEquals("Two: Chapter two text @file:///epub/text/two.xhtml", page(next(WebViewActivity.class)));
        assertEquals(1, closeBook(list).getInt("notecount"));
    }

    @Test
    public void fileThatIsNoEpubKeepsTheStoredProgress() throws Exception {
        File broken = tmp.newFile("broken.epub");
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        ContainerList list = openFromShelf(broken).get();
        // A non-zip file fails during setup: ContainerList finishes at once with openresult -1 and
        // starts no screen.
        assertTrue(list.isFinishing());
        assertEquals(4, shadowOf(list).getResultCode());
        Bundle result = shadowOf(list).getResultIntent().getExtras();
        assertEquals("7", result.getString("bookid"));
        assertEquals(-1, result.getInt("openresult"));
        assertEquals("", result.getString("adddrmfile"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** EPUB 2: the NCX, named by the spine and here in its own folder, gives the toc, pages and lists. */
    @Test
    public void ncxGivesTheTablesOfAnEpub2() throws Exception {
        // %1$s is the element name, %2$s its label and %3$s the target; "../text/" is relative to
        // the NCX in OPS/nav/, so links must resolve against the NCX's own folder.
        String point = "<%1$s><navLabel><text>%2$s</text></navLabel><content src='../text/%3$s'/></%1$s>";
        File book = epub(opf("2.0", "<item id='ncx' href='nav/toc.ncx' media-type='application/x-dtbncx+xml'/>", " toc='ncx'"),
                "OPS/nav/toc.ncx", "<!DOCTYPE ncx PUBLIC '-//NISO//DTD ncx 2005-1//EN' 'http://www.daisy.org/z3986/2005/ncx-2005-1.dtd'>"
                + "<ncx xmlns='http://www.daisy.org/z3986/2005/ncx/'><navMap>"
                + String.format(point, "navPoint", "Opening", "one.xhtml") + String.format(point, "navPoint", "Middle", "two.xhtml")
                + "</navMap><pageList>" + String.format(point, "pageTarget", "5", "three.xhtml#p5") + "</pageList>"
                + "<navList><navLabel><text>Illustrations</text></navLabel>" + String.format(point, "navTarget", "Sketch", "two.xhtml#s")
                + "</navList></ncx>");
        openFromShelf(book);
        next(EpubViewShowActivity.class);
        assertEquals("Opening: Chapter one text @file:///epub/text/one.xhtml", page(next(WebViewActivity.class)));
        BookDataActivity data = next(BookDataActivity.class);
        // Row 3 is the page list. The NCX has no navPoint for chapter three, so the title shown
        // there is its href, "text/three.xhtml".
        click(data, 3);
        PageListActivity pages = next(PageListActivity.class);
        assertEquals(List.of("5"), rows(pages));
        click(pages, 0);
        assertEquals("text/three.xhtml: Chapter three text @file:///epub/text/three.xhtml", page(next(WebViewActivity.class)));
        // The navList labelled Illustrations fills row 1, while the list of figures in row 0 stays
        // empty.
        click(data, 1);
        assertEquals(List.of("Sketch"), rows(next(ListOfIllustrationsActivity.class)));
        click(data, 0);
        assertEquals(List.of(), rows(next(ListOfFiguresActivity.class)));
    }

    /** The book's screens take the book whatever other launch flags come with the new-task one, and close without a book. */
    @Test
    public void bookScreensTakeOtherFlagsAndCloseWithoutABook() throws Exception {
        openFromShelf(epub3());
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent data = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The reader and data intents are rebuilt with FLAG_ACTIVITY_CLEAR_TOP added, and they
        // still open the book.
        Robolectric.buildActivity(EpubViewShowActivity.class, reader.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
        assertEquals("One: Chapter one text @file:///epub/text/one.xhtml", page(next(WebViewActivity.class)));
        BookDataActivity lists = Robolectric.buildActivity(BookDataActivity.class, data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        assertEquals("Bookmarks(0)", rows(lists).get(4));
        for (Class<? extends Activity> screen : List.of(EpubViewShowActivity.class, BookDataActivity.class)) {
            // Without the book's extras, both screens finish straight away.
            assertTrue(Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get().isFinishing());
        }
    }

    /** A book whose spine is empty closes the reader, leaving the book's data lists. */
    @Test
    public void bookWithoutChaptersClosesTheReader() throws Exception {
        // Removing every itemref leaves an empty spine: the reader screen finishes, while the data
        // lists are still started.
        openFromShelf(epub(opf("3.0", "", "").replaceAll("<itemref[^>]*/>", "")));
        assertTrue(next(EpubViewShowActivity.class).isFinishing());
        next(BookDataActivity.class);
    }
}
