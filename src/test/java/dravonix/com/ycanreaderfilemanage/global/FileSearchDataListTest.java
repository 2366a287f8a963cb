/*
 * Opens FileSearchDataList with a search key and checks its result grid, using the shared helpers
 * from OnlineJobs to wait, scroll, tap and read titles. Results come in pages of 15; a scroll to
 * the end asks for the next page. The category rows and the free/VIP buttons each reload the grid
 * from page one. Two further tests press on paging: a second stop at the end before page 2
 * arrives, and a page that fails with no network.
 */
package dravonix.com.ycanreaderfilemanage.global;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;
import dravonix.com.ycanreaderfilemanage.R;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Search results as the search tab opens them: paging, the category rows, the type filter, opening a book. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchDataListTest {
    @Before
    public void setUp() throws Exception { reset(); }

    @Test
    public void resultsPageAndNarrowByCategoryAndType() {
        Intent search = new Intent(app(), FileSearchDataList.class).putExtra("key", "Literature");
        FileSearchDataList list = Robolectric.buildActivity(FileSearchDataList.class, search).setup().get();
        assertEquals("搜索", ((TextView) list.findViewById(R.id.activity_title)).getText().toString());
        final GridView data = (GridView) list.findViewById(R.id.gv_data);
        final View third = list.findViewById(R.id.lly_fileclassifythird), four = list.findViewById(R.id.lly_fileclassifyfour);
        waitFor(() -> data.getAdapter() != null);
        // The "Literature" search has 24 results: 15 on page one, then 9 after scrolling. 24
        // distinct titles show no row repeated across pages.
        assertEquals(15, data.getAdapter().getCount());
        scrollToEnd(data);
        waitFor(() -> data.getAdapter().getCount() == 24);
        assertEquals(24, new HashSet<>(titles(data)).size());

        // The third row holds "全部" plus the search's categories. Picking one fills the fourth row
        // with its subcategories. "Essays" narrows the grid to 4 books, and "全部" on either row
        // brings back the first page of 15, emptying the fourth row when the third returns to
        // "全部".
        assertEquals(Arrays.asList("全部", "Literature"), texts(third));
        tap(third, "Literature");
        waitFor(() -> !texts(four).isEmpty());
        assertEquals(Arrays.asList("全部", "Fiction", "Essays"), texts(four));
        tap(four, "Essays");
        waitFor(() -> data.getAdapter().getCount() == 4);
        for (String title : titles(data)) assertTrue(title, title.startsWith("Essays "));
        tap(four, "全部");
        waitFor(() -> data.getAdapter().getCount() == 15);
        tap(third, "全部");
        waitFor(() -> data.getAdapter().getCount() == 15 && texts(four).isEmpty());

        list.findViewById(R.id.tv_freefile).performClick();
        waitFor(() -> data.getAdapter().getCount() > 0);
        List<String> free = titles(data);
        list.findViewById(R.id.tv_vipfile).performClick();
        waitFor(() -> data.getAdapter().getCount() > 0);
        // Free results are fewer than a page. removeAll returning false means no free title
        // appears among the VIP results.
        assertTrue(free.size() < 15);
        assertFalse(titles(data).removeAll(free));

        data.performItemClick(null, 0, 0);
        // A tapped row opens FileDetails with the row's title as the "name" extra.
        assertEquals(titles(data).get(0), started(FileDetails.class).getStringExtra("name"));
    }

    /**
     * Opens a search for the key and returns its grid once the first page of 15 rows is in.
     */
    private static GridView results(String key) {
        FileSearchDataList list = Robolectric.buildActivity(FileSearchDataList.class,
                new Intent(app(), FileSearchDataList.class).putExtra("key", key)).setup().get();
        final GridView data = (GridView) list.findViewById(R.id.gv_data);
        waitFor(() -> data.getAdapter() != null && data.getCount() == 15);
        return data;
    }

    /** Scrolling stops at the end twice before page 2 is in: page 2 follows page 1, as after one stop. */
    @Test
    public void endReachedTwiceBeforeTheNextPageLoadsItOnce() {
        // Two separate screens with the same key, so the one stopped once serves as the reference
        // for the one stopped twice.
        final GridView once = results("a"), twice = results("a");
        scrollToEnd(once);
        scrollToEnd(twice);
        // The grid's scroll listener is taken by reflection and told of a second idle stop while
        // page 2 is still loading. Both grids must end at 30 with the same titles, so page 2 is
        // neither skipped nor added twice.
        AbsListView.OnScrollListener paging = ReflectionHelpers.getField(twice, "mOnScrollListener");
        paging.onScrollStateChanged(twice, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> once.getCount() == 30 && twice.getCount() == 30);
        assertEquals(titles(once), titles(twice));
    }

    /** A page that fails (no network) hides its loading row; the next stop at the end asks for it again. */
    @Test
    public void failedPageIsAskedForAgain() {
        final GridView data = results("Literature");
        final View loading = data.getRootView().findViewById(R.id.rly_loadmore);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the page request fails; the loading row must then hide.
        shadowOf(cm).setActiveNetworkInfo(null);
        scrollToEnd(data);
        waitFor(() -> loading.getVisibility() == View.GONE);
        // The network is restored, and the next stop at the end must load the page, bringing the
        // count to 24.
        shadowOf(cm).setActiveNetworkInfo(network);
        scrollToEnd(data);
        waitFor(() -> data.getCount() == 24);
    }
}
