/*
 * Drives the Mine tab of FileMangerMain under Robolectric, reading the header text as the login
 * state and clicking list rows by position. Screens the tab starts are built from their started
 * intents. Their results are handed back to the host by hand, since separately built activities
 * pass none to each other. One test goes from logged out through refused and accepted passwords to
 * logging out; the other starts with a stored user whose local name is stale and walks every row
 * of the list.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.selvirex.database.dao.UserDao;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab: logging in and out from its header, the login kept by token, and its list. */
@RunWith(RobolectricTestRunner.class)
public class MineMainTest {
    @Before
    public void setUp() throws Exception { reset(); }

    private static String name(FileMangerMain main) {
        return ((TextView) main.findViewById(R.id.tv_minelogintip)).getText().toString();
    }

    /** The child closes; its result goes back to the tab host, as the host hands it. */
    private static void closeAndReturn(FileMangerMain main, Intent request, Activity child) {
        // The child sets its result and finishes by itself; this check makes sure that has
        // happened before the result is read.
        assertTrue(child.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void logInWithMistakesThenLogOut() {
        FileMangerMain main = tab(R.id.rly_minemain);
        assertEquals("请登录", name(main));
        ListView items = (ListView) main.findViewById(R.id.list_mineitem);
        // Row 2 starts the login screen while logged out; once logged in, the same row opens the
        // collection list.
        items.performItemClick(null, 2, 2);
        Intent request = started(MineLogin.class);
        final MineLogin login = org.robolectric.Robolectric.buildActivity(MineLogin.class, request).setup().get();

        logIn(login, "reader", "");
        // The empty password is caught without a request: its toast is there at once, while the
        // later answers need waitFor.
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        logIn(login, "reader", "open");
        waitFor(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        logIn(login, "reader", "open sesame");
        // Only the correct password finishes the login screen.
        waitFor(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        closeAndReturn(main, request, login);
        assertEquals("Ann Reader", name(main));
        assertEquals("Reads a book a week.", ((TextView) main.findViewById(R.id.iv_minelogingrade)).getText().toString());

        // Once logged in, the header opens the info screen rather than the login one.
        main.findViewById(R.id.rly_minelogin).performClick();
        request = started(MineInfo.class);
        MineInfo info = org.robolectric.Robolectric.buildActivity(MineInfo.class, request).setup().get();
        info.findViewById(R.id.tv_loginout).performClick();
        closeAndReturn(main, request, info);
        assertEquals("请登录", name(main));
        // Logging out also deletes the stored user row.
        assertNull(new UserDao(app()).findOne());
    }

    /** A stored token logs in again when the tab starts; then each row of the list. */
    @Test
    public void tokenLoginAtStartThenTheList() {
        // The stored name is overwritten, so "Ann Reader" can only come back through a fresh token
        // login when the tab starts.
        loggedIn("reader", "open sesame");
        ContentValues stale = new ContentValues();
        stale.put("name", "Old name");
        new UserDao(app()).update(stale);
        final FileMangerMain main = tab(R.id.rly_minemain);
        waitFor(() -> "Ann Reader".equals(name(main)));

        ListView items = (ListView) main.findViewById(R.id.list_mineitem);
        // Rows 0 to 2 open these list screens in this order; each must load at least three items
        // into gv_data, which fills asynchronously.
        Class<?>[] lists = {MineRecentlyRead.class, MineDownLoad.class, MineCollect.class};
        for (int i = 0; i < lists.length; i++) {
            items.performItemClick(null, i, i);
            Activity list = follow(lists[i].asSubclass(Activity.class));
            final GridView rows = (GridView) list.findViewById(R.id.gv_data);
            waitFor(() -> rows.getAdapter() != null);
            assertTrue(lists[i].getSimpleName(), rows.getAdapter().getCount() >= 3);
        }
        items.performItemClick(null, 3, 3);
        started(MineLikeSet.class);
        items.performItemClick(null, 4, 4);
        waitFor(() -> "当前版本为最新版本".equals(ShadowToast.getTextOfLatestToast()));
        items.performItemClick(null, 5, 5);
        // Row 5 starts the dialer rather than an app screen, so its intent is read from the
        // application directly.
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01012345678", dial.getDataString());
        items.performItemClick(null, 6, 6);
        started(AbousUs.class);

        // Version check and contact open nothing to go to: their rows show no arrow.
        for (int i = 0; i < 7; i++) {
            View arrow = items.getAdapter().getView(i, null, items).findViewById(R.id.iv_mineitemgo);
            assertEquals("row " + i, i == 4 || i == 5 ? View.INVISIBLE : View.VISIBLE, arrow.getVisibility());
        }
    }
}
