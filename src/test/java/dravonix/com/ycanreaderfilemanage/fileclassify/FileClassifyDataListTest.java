/*
 * Checks the filter rows of FileClassifyDataList, using the shared helpers of OnlineJobs (reset,
 * app, waitFor, tap, texts, titles). The list is opened as the categories tab would open it, with
 * "second" "11" and title "Fiction". lly_fileclassifythird lists the sub-categories, and
 * lly_fileclassifyfour fills once one of them is picked. Each filter reloads from page 1, so every
 * check waits for the new row count.
 */
package dravonix.com.ycanreaderfilemanage.fileclassify;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import dravonix.com.ycanreaderfilemanage.R;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A category's book list as the categories tab opens it: sub-category rows, sort and type filters. */
@RunWith(RobolectricTestRunner.class)
public class FileClassifyDataListTest {
    @Before
    public void setUp() throws Exception { reset(); }

    /** The sort, type and sub-category buttons each reload the list from page 1 with their filter. */
    @Test
    public void filtersReloadTheList() {
        Intent open = new Intent(app(), FileClassifyDataList.class).putExtra("second", "11").putExtra("itemtitle", "Fiction");
        FileClassifyDataList list = Robolectric.buildActivity(FileClassifyDataList.class, open).setup().get();
        final GridView data = (GridView) list.findViewById(R.id.gv_data);
        final View third = list.findViewById(R.id.lly_fileclassifythird), four = list.findViewById(R.id.lly_fileclassifyfour);
        waitFor(() -> data.getAdapter() != null);
        assertEquals(Arrays.asList("全部", "Classics", "Mystery"), texts(third));
        tap(third, "Classics");
        // The rows and the fourth filter row arrive separately, so the test waits for both 15 rows
        // and a non-empty fourth row.
        waitFor(() -> data.getAdapter().getCount() == 15 && !texts(four).isEmpty());
        assertEquals(Arrays.asList("全部", "Poetry", "Drama"), texts(four));
        tap(four, "Poetry");
        waitFor(() -> data.getAdapter().getCount() == 5);
        // 5 rows remain, and every title starts with "Poetry ".
        for (String title : titles(data)) assertTrue(title, title.startsWith("Poetry "));
        // The fourth row's 全部 goes back to Classics as a whole.
        tap(four, "全部");
        waitFor(() -> data.getAdapter().getCount() == 15);
        List<String> popular = titles(data);
        list.findViewById(R.id.tv_newestfile).performClick();
        waitFor(() -> data.getAdapter().getCount() == 15);
        // The newest-first order shows the same 15 books in another order: the lists differ but
        // their sets match.
        assertNotEquals(popular, titles(data));
        assertEquals(new HashSet<>(popular), new HashSet<>(titles(data)));
        list.findViewById(R.id.tv_freefile).performClick();
        waitFor(() -> data.getAdapter().getCount() > 0);
        int free = data.getAdapter().getCount();
        list.findViewById(R.id.tv_vipfile).performClick();
        waitFor(() -> data.getAdapter().getCount() > 0);
        // The free count and the vip count add up to the 15 books of the unfiltered list, and free
        // alone is below 15.
        assertEquals(15, free + data.getAdapter().getCount());
        assertTrue(free < 15);
    }
}
