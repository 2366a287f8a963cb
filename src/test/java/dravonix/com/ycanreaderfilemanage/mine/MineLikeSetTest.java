/*
 * Logs in as a known user, opens MineLikeSet as the Mine tab does, and reads each row's check
 * state from its drawable. Clearing every row and saving must be refused with a toast while the
 * screen stays open. Saving rows 1 and 3 must finish the screen, and reopening it must show
 * exactly those two checked.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import dravonix.com.ycanreaderfilemanage.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reading preferences from the Mine tab: toggled, saved, and read back when the screen opens again. */
@RunWith(RobolectricTestRunner.class)
public class MineLikeSetTest {
    @Before
    public void setUp() throws Exception { reset(); }

    private static GridView open() {
        // Started with FLAG_ACTIVITY_NEW_TASK, as a start from outside an activity needs.
        Intent fromMine = new Intent(app(), MineLikeSet.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final GridView grid = (GridView) Robolectric.buildActivity(MineLikeSet.class, fromMine).setup().get()
                .findViewById(R.id.gv_minelikeset);
        // The preference rows arrive asynchronously; the grid has no adapter until they do.
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    private static boolean checked(GridView grid, int row) {
        // Builds a fresh row view from the adapter with no view to reuse, so the check reflects
        // the adapter's current state.
        ImageView check = (ImageView) grid.getAdapter().getView(row, null, grid).findViewById(R.id.iv_minelikesetcheck);
        // A row counts as checked when its check image was created from R.mipmap.bookdelcheckd.
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.mipmap.bookdelcheckd;
    }

    @Test
    public void savedPreferencesAreReadBack() {
        loggedIn("lily", "lily2024");
        GridView grid = open();
        assertEquals(4, grid.getAdapter().getCount());
        TextView name = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_minelikesetname);
        assertEquals("Literature", name.getText().toString());
        // None left checked: the screen says so and stays.
        for (int i = 0; i < 4; i++) {
            // Clicking toggles a row; only checked rows are clicked, so all four end unchecked.
            if (checked(grid, i)) grid.performItemClick(null, i, i);
        }
        final MineLikeSet set = (MineLikeSet) grid.getContext();
        set.findViewById(R.id.tv_likesetok).performClick();
        waitFor(() -> "喜好设置必须至少存在一项".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(set.isFinishing());

        // Checks rows 1 and 3, which are all unchecked at this point.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 3, 3);
        set.findViewById(R.id.tv_likesetok).performClick();
        waitFor(set::isFinishing);
        assertEquals("Preferences saved", ShadowToast.getTextOfLatestToast());

        grid = open();
        for (int i = 0; i < 4; i++) assertEquals("row " + i, i == 1 || i == 3, checked(grid, i));
    }
}
