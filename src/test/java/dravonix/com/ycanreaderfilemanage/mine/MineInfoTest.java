/*
 * Opens MineInfo, taps the portrait and expects only its toast. It then clicks list rows 0 to 4 in
 * turn; each must start the activity at the same index of the opens array. Row i is clicked with
 * position and id both i. follow() from OnlineJobs builds each started activity, which must not be
 * finishing.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;
import dravonix.com.ycanreaderfilemanage.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The user-info screen as written: the portrait only toasts, and each row opens the screen it names in code. */
@RunWith(RobolectricTestRunner.class)
public class MineInfoTest {
    @Before
    public void setUp() throws Exception { reset(); }

    @Test
    public void rowsOpenTheirScreens() {
        MineInfo info = Robolectric.buildActivity(MineInfo.class).setup().get();
        info.findViewById(R.id.iv_mineinfoportrait).performClick();
        assertEquals("修改头像", ShadowToast.getTextOfLatestToast());
        ListView rows = (ListView) info.findViewById(R.id.list_mineinfo);
        // The order of this array matches the list's rows: index i is the screen row i is expected
        // to open.
        Class<?>[] opens = {MineWallet.class, MineRecentlyRead.class, MineSubscriptions.class, MineDownLoad.class, MineCollect.class};
        for (int i = 0; i < opens.length; i++) {
            rows.performItemClick(null, i, i);
            assertFalse(follow(opens[i].asSubclass(Activity.class)).isFinishing());
        }
    }
}
