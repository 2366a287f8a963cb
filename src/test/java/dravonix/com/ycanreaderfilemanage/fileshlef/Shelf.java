package dravonix.com.ycanreaderfilemanage.fileshlef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.database.dao.DBOpenHelper;
import com.selvirex.func.SelviRex;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import example.reader.server.ReaderServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The app driven as its user drives it under Robolectric: fresh state, the tabs, taps on screen and popups, started screens. */
public final class Shelf {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Server up, and no database, shelf list or DAO left over from another test. */
    public static void fresh() throws Exception {
        running.clear();
        ReaderServer.startOnce();
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
        FileShelfMainFragment.itemlist = null;
        // The user has let the app read storage, so the shelf asks nothing.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Func.initBeepSound (TXT reader) prepares its beep only in normal ringer mode.
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    public static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    /** A book on the shelf as an import leaves it: a row with a generated cover. */
    public static HashMap<String, Object> book(int id, File f, int type, int parent) {
        SelviRex s = new SelviRex(app());
        String name = f.getName().replaceAll("\\.[^.]*$", "");
        String cover = s.CreatBmpWithfileinfo(f.getName(), String.valueOf(type), String.valueOf(id), "", R.mipmap.filedrm,
                R.mipmap.filecommand, R.mipmap.defaultcover);
        HashMap<String, Object> item = s.newitemdata(id, name, f.getPath(), cover, "-1", parent, type, 0, 0, f.length(), 0, "00.00");
        new BookShelfDao(app()).addData(item);
        return item;
    }

    private static final Map<Activity, ActivityController<?>> running = new HashMap<>();

    /** Starts a screen as the host does and keeps it for the lifecycle calls of follow and result. */
    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        running.put(c.get(), c);
        return c;
    }

    /** The shell as MainActivity starts it, switched to the shelf tab. */
    public static ActivityController<FileMangerMain> shelfTab() {
        ActivityController<FileMangerMain> shell = start(FileMangerMain.class,
                new Intent(app(), FileMangerMain.class).putExtra("otherpath", ""));
        click(shell.get(), R.id.rly_fileshelfmain);
        return shell;
    }

    /** The shown view with this id, in the activity or in one of its popups. */
    public static View shown(Activity a, int id) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown() && v.getContext() == a) return v;
        }
        return null;
    }

    public static void click(Activity a, int id) {
        View v = shown(a, id);
        assertNotNull("not shown: " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen `from` started next, checked to be `cls`, started over `from` as the host does. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<?> parent = running.get(from);
        if (parent != null) parent.pause();
        T child = start(cls, next).get();
        if (parent != null) parent.stop();
        return child;
    }

    /** A finished child's result handed to the screen that started it, which comes back to the front, as the host does. */
    public static void result(Activity parent, Activity child) {
        close(parent, child, true);
    }

    /** A finished child started without asking a result: the screen below comes back to the front. */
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
