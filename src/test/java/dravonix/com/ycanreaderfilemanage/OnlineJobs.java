package dravonix.com.ycanreaderfilemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.selvirex.database.dao.DBOpenHelper;
import example.reader.server.ReaderServer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import dravonix.com.ycanreaderfilemanage.mine.MineLogin;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the tests of the online tabs: server, fresh database, the tab host, waiting, started screens. */
public final class OnlineJobs {
    private OnlineJobs() {}

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Server up; the previous test's database (a static in DBOpenHelper) dropped. */
    public static void reset() throws Exception {
        ReaderServer.startOnce();
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
    }

    /** FileMangerMain as MainActivity starts it, switched to a tab by clicking it. */
    public static FileMangerMain tab(int tabId) {
        Intent i = new Intent(app(), FileMangerMain.class).putExtra("otherpath", "");
        FileMangerMain main = Robolectric.buildActivity(FileMangerMain.class, i).setup().get();
        main.findViewById(tabId).performClick();
        ShadowLooper.idleMainLooper();
        // Drops what the shelf asked for at start (storage permission).
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        return main;
    }

    /** Idles the main looper until the condition holds, failing after 15 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next intent the app started, checked to be for this screen. */
    public static Intent started(Class<? extends Activity> cls) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The titles a list shows. */
    public static List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("itemtitle")));
        }
        return titles;
    }

    /** The user scrolls a list to its last row and lets go. */
    public static void scrollToEnd(AbsListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        // In touch mode the selection takes effect in the window's own layout pass.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Types an account and a password and taps "log in". */
    public static void logIn(MineLogin login, String account, String password) {
        ((EditText) login.findViewById(R.id.edit_username)).setText(account);
        ((EditText) login.findViewById(R.id.edit_userpwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
    }

    /** Logs in through the login screen (it stores the user and token) and waits for it to close. */
    public static void loggedIn(String account, String password) {
        final MineLogin login = Robolectric.buildActivity(MineLogin.class).setup().get();
        logIn(login, account, password);
        waitFor(login::isFinishing);
    }

    /** The texts of the buttons in a row of category buttons. */
    public static List<String> texts(View rows) {
        List<String> texts = new ArrayList<>();
        for (View v : rows.getTouchables()) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** Taps the button with this text. */
    public static void tap(View rows, String text) {
        rows.getTouchables().get(texts(rows).indexOf(text)).performClick();
    }

    /** Starts the screen the app asked for with the intent it sent, as the host does. */
    public static <T extends Activity> T follow(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }
}
