package dravonix.com.ycanreaderfilemanage.fileshlef;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.SelviRex;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import java.io.File;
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
import org.robolectric.util.ReflectionHelpers;

/** The shelf's search screen, opened from the shelf's toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileSearchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Shelf.fresh();
    }

    private static List<String> hits(FileSearch search) {
        GridView grid = (GridView) Shelf.shown(search, R.id.gridview_searchfile);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) names.add(((HashMap<?, ?>) grid.getItemAtPosition(i)).get("itemname").toString());
        return names;
    }

    private static void tap(FileSearch search, int position) {
        GridView grid = (GridView) Shelf.shown(search, R.id.gridview_searchfile);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Job 5: typing lists the books whose names hold the word (case counts; groups are left out, books inside groups
     *  are not); a tap narrows to the book, a second opens it, and its progress reaches the shelf. */
    @Test
    public void searchAndOpenAHit() throws Exception {
        StringBuilder text = new StringBuilder("Chapter 1\n");
        for (int i = 0; i < 100; i++) text.append("The tale goes on. ");
        Shelf.book(1, Shelf.write(tmp.getRoot(), "Long Tale.txt", text.toString()), 1, 0);
        Shelf.book(2, Shelf.write(tmp.getRoot(), "tale of two.txt", text.toString()), 1, 0);
        Shelf.book(3, Shelf.write(tmp.getRoot(), "Short Tale.txt", text.toString()), 1, 4);
        new BookShelfDao(Shelf.app()).addData(new SelviRex(Shelf.app()).newitemdata(4, "Tales", "Tales", "", "-1", -1, -1, 0, 0, 0L, 0, "00.00"));
        FileMangerMain main = Shelf.shelfTab().get();
        Shelf.click(main, R.id.iv_maintoolbarsearch);
        FileSearch search = Shelf.follow(main, FileSearch.class);

        EditText word = (EditText) Shelf.shown(search, R.id.edit_searchword);
        word.setText("Novel");
        assertEquals(List.of(), hits(search));
        assertNotNull(Shelf.shown(search, R.id.rly_searchnodata));
        word.setText("Tale");
        assertEquals(List.of("Long Tale", "Short Tale"), hits(search));
        assertNull(Shelf.shown(search, R.id.rly_searchnodata));

        tap(search, 1);
        assertEquals(List.of("Short Tale"), hits(search));
        tap(search, 0);
        BookReadViewShow reader = Shelf.follow(search, BookReadViewShow.class);
        assertEquals("3", reader.getIntent().getStringExtra("bookId"));
        Object cache = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "adapter"), "mTextReadCache");
        Shelf.waitFor(() -> ReflectionHelpers.<Boolean>getField(cache, "bChapterData"));
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shelf.result(search, reader);
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Shelf.result(main, search);
        for (HashMap<String, Object> item : FileShelfMainFragment.itemlist) {
            assertEquals(item.get("itemname").equals("Short Tale") ? text.length() : 0, Integer.parseInt(item.get("itemmaxpage").toString()));
        }
        assertEquals(String.valueOf(text.length()), new BookShelfDao(Shelf.app()).getDataList("id=?", new String[] {"3"}).get(0).get("itemmaxpage"));
    }
}
