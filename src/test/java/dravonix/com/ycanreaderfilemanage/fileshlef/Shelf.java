package dravonix.com.ycanreaderfilemanage.fileshlef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.database.dao.DBOpenHelper;
import com.selvirex.func.SelviRex;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import example.reader.server.ReaderServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The app driven as its user drives it, with Robolectric as the host: screens started and brought back, taps, popups. */
public final class Shelf {
    private static final Map<Activity, ActivityController<?>> running = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Server up; no database, shelf list or screen left over; storage readable; phone silent (the TXT reader's beep). */
    public static void fresh() throws Exception {
        running.clear();
        ReaderServer.startOnce();
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
        FileShelfMainFragment.itemlist = null;
        FileShelfMain.itemlist = null;
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    /** A file holding `text` filled up with words about it to `size` characters. */
    public static File write(File dir, String name, String text, int size) throws Exception {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < size) sb.append("Some words of ").append(name).append(". ");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(sb.substring(0, Math.max(size, text.length())).getBytes("UTF-8"));
        }
        return f;
    }

    /** A book on the shelf as an import leaves it: a row with a generated cover. */
    public static void book(int id, File f, int type, int parent) {
        SelviRex s = new SelviRex(app());
        String cover = s.CreatBmpWithfileinfo(f.getName(), String.valueOf(type), String.valueOf(id), "", R.mipmap.filedrm,
                R.mipmap.filecommand, R.mipmap.defaultcover);
        new BookShelfDao(app()).addData(s.newitemdata(id, f.getName().replaceAll("\\.[^.]*$", ""), f.getPath(), cover, "-1",
                parent, type, 0, 0, f.length(), 0, "00.00"));
    }

    /** Starts a screen as the host does, kept for the lifecycle calls below. */
    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        running.put(c.get(), c);
        return c;
    }

    /** The shell as MainActivity starts it, switched to the shelf tab. */
    public static FileMangerMain shelfTab() {
        FileMangerMain main = start(FileMangerMain.class, new Intent(app(), FileMangerMain.class).putExtra("otherpath", "")).get();
        click(main, R.id.rly_fileshelfmain);
        return main;
    }

    /** The shown view with this id, in the activity or in one of its popups. */
    public static View shown(Activity a, int id) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown() && v.getContext() == a) return v;
        }
        return null;
    }

    public static String text(Activity a, int id) {
        return ((TextView) shown(a, id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        View v = shown(a, id);
        assertNotNull("not shown: " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static List<String> names(Activity a, int id) {
        AdapterView<?> list = (AdapterView<?>) shown(a, id);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((Map<?, ?>) list.getItemAtPosition(i)).get("itemname").toString());
        return names;
    }

    public static void tap(Activity a, int id, int position) {
        AdapterView<?> list = (AdapterView<?>) shown(a, id);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The screen `from` started, checked to be `cls`, started over it. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<?> parent = running.get(from);
        if (parent != null) parent.pause();
        T child = start(cls, next).get();
        if (parent != null) parent.stop();
        return child;
    }

    /** The TXT reader `from` started, loaded, closed with the back key, its result handed back. */
    public static BookReadViewShow read(Activity from) throws Exception {
        BookReadViewShow reader = follow(from, BookReadViewShow.class);
        Object cache = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "adapter"), "mTextReadCache");
        waitFor(() -> ReflectionHelpers.<Boolean>getField(cache, "bChapterData"));
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        result(from, reader);
        return reader;
    }

    /** A finished child's result handed to its parent, which comes back to the front. */
    public static void result(Activity parent, Activity child) {
        close(parent, child, true);
    }

    /** A finished child started without a request code: its parent comes back to the front. */
    public static void back(Activity parent, Activity child) {
        close(parent, child, false);
    }

    private static void close(Activity parent, Activity child, boolean withResult) {
        assertTrue(child.isFinishing());
        ActivityController<?> c = running.remove(child), p = running.get(parent);
        if (c != null) c.pause();
        if (withResult) {
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        if (p != null) p.restart().resume().windowFocusChanged(true);
        if (c != null) c.stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The user leaves the screen (home key): it pauses and stops. */
    public static void leave(Activity a) {
        running.get(a).pause().stop();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private Shelf() {}
}
