/*
 * Robolectric tests of the shelf's search screen. Each test stores rows through Shelf.book and
 * BookShelfDao, opens FileSearch from the shelf toolbar and types into its field. It checks the
 * listed names, taps a hit to narrow the list and again to open it, then checks that the reading
 * progress reaches FileShelfMainFragment.itemlist and the database.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.EditText;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.SelviRex;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import java.util.HashMap;
import java.util.List;
import org.readium.sdk.android.launcher.ContainerList;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The shelf's search screen, opened from the shelf's toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileSearchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Clears the static shelf lists and the DBOpenHelper singleton so no rows carry over
        // between tests.
        Shelf.fresh();
    }

    /** Typing lists the books whose names hold the word (case counts; groups are left out, books inside groups
     *  are not); a tap narrows to the book, a second opens it, and its progress reaches the shelf. */
    @Test
    public void searchAndOpenAHit() throws Exception {
        // Arguments are id, file, type 1 and parent 0, which puts the book on the top shelf.
        Shelf.book(1, Shelf.write(tmp.getRoot(), "Long Tale.txt", "", 3000), 1, 0);
        Shelf.book(2, Shelf.write(tmp.getRoot(), "tale of two.txt", "", 3000), 1, 0);
        // Parent 4 places this book inside the group row added below.
        Shelf.book(3, Shelf.write(tmp.getRoot(), "Short Tale.txt", "", 3000), 1, 4);
        // A group row with id 4, whose name "Tales" would match the search word if groups were
        // listed.
        new BookShelfDao(Shelf.app()).addData(new SelviRex(Shelf.app()).newitemdata(4, "Tales", "Tales", "", "-1", -1, -1, 0, 0, 0L, 0, "00.00"));
        FileMangerMain main = Shelf.shelfTab();
        Shelf.click(main, R.id.iv_maintoolbarsearch);
        FileSearch search = Shelf.follow(main, FileSearch.class);
        EditText word = (EditText) Shelf.shown(search, R.id.edit_searchword);
        word.setText("Novel");
        assertEquals(List.of(), Shelf.names(search, R.id.gridview_searchfile));
        assertNotNull(Shelf.shown(search, R.id.rly_searchnodata));
        // "Tale" matches "Long Tale" and "Short Tale" (inside the group) but not "tale of two"
        // (wrong case) or the group itself.
        word.setText("Tale");
        assertEquals(List.of("Long Tale", "Short Tale"), Shelf.names(search, R.id.gridview_searchfile));
        assertNull(Shelf.shown(search, R.id.rly_searchnodata));

        // The first tap leaves only that hit; the second tap opens it in the TXT reader.
        // Shelf.read waits for the chapter data, presses back and returns the result.
        Shelf.tap(search, R.id.gridview_searchfile, 1);
        assertEquals(List.of("Short Tale"), Shelf.names(search, R.id.gridview_searchfile));
        Shelf.tap(search, R.id.gridview_searchfile, 0);
        // The reader receives the row id as a string extra.
        assertEquals("3", Shelf.read(search).getIntent().getStringExtra("bookId"));
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shelf.result(main, search);
        for (HashMap<String, Object> item : FileShelfMainFragment.itemlist) {
            // Only the book that was read gained the 3000 maximum page; every other entry stays at
            // 0.
            assertEquals(item.get("itemname").equals("Short Tale") ? "3000" : "0", item.get("itemmaxpage").toString());
        }
        assertEquals("3000", new BookShelfDao(Shelf.app()).getDataList("id=?", new String[] {"3"}).get(0).get("itemmaxpage"));
    }

    /** A book opened from the search that its reader cannot open keeps its progress. */
    @Test
    public void unopenedHitKeepsItsProgress() throws Exception {
        // Type 2 with 100 characters of filler, which is not a valid EPUB, so its reader cannot
        // open it.
        Shelf.book(1, Shelf.write(tmp.getRoot(), "Broken.epub", "", 100), 2, 0);
        FileMangerMain main = Shelf.shelfTab();
        Shelf.click(main, R.id.iv_maintoolbarsearch);
        FileSearch search = Shelf.follow(main, FileSearch.class);
        ((EditText) Shelf.shown(search, R.id.edit_searchword)).setText("Broken");
        Shelf.tap(search, R.id.gridview_searchfile, 0);
        Shelf.tap(search, R.id.gridview_searchfile, 0);
        Shelf.result(search, Shelf.follow(search, ContainerList.class));
        // The read time stays "00.00" both in memory and in the stored row.
        assertEquals("00.00", FileShelfMainFragment.itemlist.get(0).get("itemreadtime"));
        assertEquals("00.00", new BookShelfDao(Shelf.app()).getDataList(null, null).get(0).get("itemreadtime"));
    }
}
