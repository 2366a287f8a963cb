package dravonix.com.ycanreaderfilemanage.fileshlef.importfile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.GridView;
import com.selvirex.database.dao.BookShelfDao;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;
import dravonix.com.ycanreaderfilemanage.fileshlef.Shelf;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.readium.sdk.android.launcher.ContainerList;
import org.videolan.vlc.gui.MediaPlayActivity;

/** Import from the shelf's "more" menu: the browse page and the storage scan, over the storage volume the device shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File sd;

    @Before
    public void setUp() throws Exception {
        Shelf.fresh();
        sd = tmp.newFolder("sdcard");
        shadowOf(Shelf.app().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sd", sd, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
    }

    /** The names in a list of shelf or file entries, sorted. */
    private static TreeSet<String> names(List<? extends HashMap<?, ?>> items) {
        TreeSet<String> names = new TreeSet<>();
        for (HashMap<?, ?> item : items) names.add(item.get("itemname").toString());
        return names;
    }

    /** ImportFile opened from the shelf's "more" menu, once its reader data is ready. */
    private static ImportFile open(FileMangerMain main) throws Exception {
        Shelf.click(main, R.id.tv_fileshelfmore);
        Shelf.click(main, R.id.lly_fileshelfimport);
        ImportFile in = Shelf.follow(main, ImportFile.class);
        Shelf.waitFor(() -> {
            ProgressDialog preparing = ReflectionHelpers.getField(in, "mDialog");
            return preparing == null || !preparing.isShowing();
        });
        return in;
    }

    /** The browse page: everything listed checked and imported, the shelf given the result. */
    private static void importAll(FileMangerMain main, ImportFile in) throws Exception {
        Shelf.click(in, R.id.lly_manualway);
        Shelf.click(in, R.id.tv_importfiletoolbarselall);
        Shelf.click(in, R.id.btn_filescan);
        Shelf.click(in, R.id.lly_bookimportisokok);
        Shelf.waitFor(in::isFinishing);
        Shelf.result(main, in);
    }

    /** The browse page lists one folder level (pdf, txt, epub, video, audio, folders; no empty files) and imports
     *  the checked files onto the empty shelf with covers, each opening in its reader; the scan walks the whole storage, marks the imported files
     *  and puts the new one on the shelf too. */
    @Test
    public void browseAndScanImportOntoTheShelf() throws Exception {
        for (String name : new String[] {"Paper.pdf", "Notes.txt", "Tale.epub", "Clip.mp4", "Song.mp3", "Other.doc"}) {
            Shelf.write(sd, name, "", 2000);
        }
        Shelf.write(sd, "Empty.txt", "", 0);
        Shelf.write(new File(sd, "More"), "Deep.txt", "", 1500);
        Shelf.write(new File(sd, "More"), "Small.txt", "", 100);
        FileMangerMain main = Shelf.shelfTab();
        assertNotNull(Shelf.shown(main, R.id.rly_bookshelfimpty));

        ImportFile in = open(main);
        Shelf.click(in, R.id.lly_manualway);
        GridView list = ((View) ReflectionHelpers.getField(in, "viewmanualfile")).findViewById(R.id.gridview_importfile);
        List<HashMap<?, ?>> listed = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) listed.add((HashMap<?, ?>) list.getItemAtPosition(i));
        assertEquals("[Clip, More, Notes, Paper, Song, Tale]", names(listed).toString());
        importAll(main, in);
        assertEquals("[Clip, Notes, Paper, Song, Tale]", names(FileShelfMainFragment.itemlist).toString());
        assertNull(Shelf.shown(main, R.id.rly_bookshelfimpty));
        for (HashMap<String, Object> item : FileShelfMainFragment.itemlist) {
            assertTrue(new File(item.get("itemcover").toString()).length() > 0);
            assertEquals(List.of("Paper", "Notes", "Tale", "Clip", "Song").indexOf(item.get("itemname")), item.get("itemType"));
        }
        String epub = ContainerList.class.getName(), media = MediaPlayActivity.class.getName();
        for (String[] book : new String[][] {{"Tale", epub, "2"}, {"Clip", media, "3"}, {"Song", media, "4"}}) {
            Shelf.tap(main, R.id.dragGridView, Shelf.names(main, R.id.dragGridView).indexOf(book[0]));
            Intent read = shadowOf(main).getNextStartedActivity();
            assertEquals(book[1], read.getComponent().getClassName());
            assertEquals(book[2], read.getStringExtra("filetype"));
        }

        in = open(main);
        Shelf.click(in, R.id.btn_filescan);
        CapactivityScan scan = Shelf.follow(in, CapactivityScan.class);
        Shelf.waitFor(() -> Shelf.shown(scan, R.id.tv_capacityscanstop) == null);
        assertEquals("Scan results(4)", Shelf.text(scan, R.id.tv_capacityscantoolbartip));
        Shelf.click(scan, R.id.tv_capacityscantoolbarcheckall);
        assertEquals("Import(1)", Shelf.text(scan, R.id.btn_capacityscanimport));
        Shelf.click(scan, R.id.btn_capacityscanimport);
        Shelf.click(scan, R.id.lly_bookimportisokok);
        Shelf.waitFor(scan::isFinishing);
        Shelf.result(in, scan);
        Shelf.result(main, in);
        assertTrue(names(FileShelfMainFragment.itemlist).contains("Deep"));
        assertEquals(6, new BookShelfDao(Shelf.app()).getDataList(null, null).size());
    }

    /** A video past 2 GiB is listed with its size, imported, and kept when the shelf saves itself. */
    @Test
    public void videoPastTwoGigabytesIsImportedAndSaved() throws Exception {
        try (RandomAccessFile film = new RandomAccessFile(new File(sd, "Film.mkv"), "rw")) {
            film.setLength(3L << 30);
        }
        FileMangerMain main = Shelf.shelfTab();
        importAll(main, open(main));
        Shelf.leave(main);
        List<HashMap<String, Object>> rows = new BookShelfDao(Shelf.app()).getDataList(null, null);
        assertEquals(String.valueOf(3L << 30), rows.get(0).get("itemlen"));
        assertEquals("3", rows.get(0).get("itemType"));
    }

    /** Without a readable and writable storage volume, import says so and closes. */
    @Test
    public void noStorageClosesImport() throws Exception {
        shadowOf(Shelf.app().getSystemService(StorageManager.class)).resetStorageVolumeList();
        assertTrue(open(Shelf.shelfTab()).isFinishing());
        assertEquals("No readable and writable storage was found", ShadowToast.getTextOfLatestToast());
    }
}
