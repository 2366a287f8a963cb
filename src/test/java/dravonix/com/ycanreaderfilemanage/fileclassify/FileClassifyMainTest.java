/*
 * Exercises FileClassifyMain in the categories tab of FileMangerMain. A ListView holds the top
 * categories, and a GridView shows the sub-categories of the selected one. The tests use the
 * OnlineJobs helpers: tab opens the tab, follow builds the next started activity, started checks
 * the next intent, and scrollToEnd pages a list. The first test walks from a category to its book
 * list and across both of its pages to a book's details. The second detaches and re-attaches the
 * fragment to check that a rebuilt view does not repeat categories.
 */
package dravonix.com.ycanreaderfilemanage.fileclassify;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.FileDetails;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The categories tab: the category tree and the book lists it opens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileClassifyMainTest {
    @Before
    public void setUp() throws Exception { reset(); }

    /**
     * Builds row `row` afresh, with no convertView, and reads its background colour. The cast
     * holds only while rows use plain colour backgrounds: 0xffffffff marks the selected row,
     * 0xffeeeeee the others.
     */
    private static int background(ListView tree, int row) {
        return ((ColorDrawable) tree.getAdapter().getView(row, null, tree).getBackground()).getColor();
    }

    /** Opens Literature › Fiction from the tab and reads both pages of its books, then opens one. */
    @Test
    public void treePicksACategoryAndItsListPagesToTheEnd() {
        FileMangerMain main = tab(R.id.rly_fileclassifymain);
        final ListView tree = (ListView) main.findViewById(R.id.lw_fileclassifymain);
        final GridView grid = (GridView) main.findViewById(R.id.gv_fileclassifymain);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(4, tree.getAdapter().getCount());
        assertEquals(Arrays.asList("Fiction", "Essays"), titles(grid));
        assertEquals(0xffffffff, background(tree, 0));
        assertEquals(0xffeeeeee, background(tree, 1));

        // Asserted straight after the click with no waitFor, so switching categories must refill
        // the grid and swap the row colours at once.
        tree.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Programming", "Networks"), titles(grid));
        assertEquals(0xffeeeeee, background(tree, 0));
        assertEquals(0xffffffff, background(tree, 1));

        tree.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        FileClassifyDataList list = follow(FileClassifyDataList.class);
        assertEquals("Fiction", ((TextView) list.findViewById(R.id.activity_title)).getText().toString());
        final GridView data = (GridView) list.findViewById(R.id.gv_data);
        waitFor(() -> data.getAdapter() != null);
        assertEquals(15, data.getAdapter().getCount());
        // The first page has 15 books. Scrolling to the end must load the remaining 5, making 20,
        // and 20 distinct titles shows page 2 repeats none of page 1.
        scrollToEnd(data);
        waitFor(() -> data.getAdapter().getCount() == 20);
        assertEquals(20, new HashSet<>(titles(data)).size());

        data.performItemClick(null, 19, 19);
        Intent details = started(FileDetails.class);
        assertEquals(titles(data).get(19), details.getStringExtra("name"));
        // The details intent carries the title of row 19 as "name" and a numeric itemid above
        // 100000.
        assertTrue(Integer.parseInt(details.getStringExtra("itemid")) > 100000);
    }

    /** The tab's view made again (the fragment detached and attached) lists each category once. */
    @Test
    public void treeMadeAgainListsEachCategoryOnce() {
        FileMangerMain main = tab(R.id.rly_fileclassifymain);
        waitFor(() -> ((GridView) main.findViewById(R.id.gv_fileclassifymain)).getAdapter() != null);
        Fragment tree = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FileClassifyMain) tree = f;
        // commitNow runs each transaction at once, so the detach destroys the fragment's view and
        // the attach creates it again before the next line. The tree must then still hold 4 rows,
        // not 8.
        main.getSupportFragmentManager().beginTransaction().detach(tree).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tree).commitNow();
        final GridView grid = (GridView) tree.getView().findViewById(R.id.gv_fileclassifymain);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(4, ((ListView) tree.getView().findViewById(R.id.lw_fileclassifymain)).getAdapter().getCount());
        assertEquals(Arrays.asList("Fiction", "Essays"), titles(grid));
    }
}
