/*
 * Walks one upload from the search tab to a search hit, using the OnlineJobs helpers. The test
 * puts a text file on shadow external storage and logs in. It then opens Fileupload, picks a
 * category pair from the two spinners and checks the toast for a missing file. Next it drives
 * ImportFile by hand: it builds the activity from the intent the picker starts, selects the file,
 * confirms, and passes ImportFile's result back to Fileupload. Last, it uploads with keywords and
 * searches for one of them, which must list only the new book.
 */
package dravonix.com.ycanreaderfilemanage.filesearchmain;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.importfile.ImportFile;
import dravonix.com.ycanreaderfilemanage.global.FileSearchDataList;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Uploading a book from the search tab: its category from the server, the file picked in the import screen. */
@RunWith(RobolectricTestRunner.class)
public class FileuploadTest {
    @Before
    public void setUp() throws Exception { reset(); }

    @Test
    public void uploadedBookShowsInSearch() throws Exception {
        // The device's storage, with the book on it.
        File sd = Environment.getExternalStorageDirectory();
        // Registers the external storage directory as a mounted volume with the StorageManager
        // shadow so the import screen can list it. The book file is then written there.
        shadowOf((StorageManager) app().getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        Files.write(new File(sd, "Router Notes.txt").toPath(), "Routers\nA page about routers.\n".getBytes("UTF-8"));

        // After logging in, the upload tap opens Fileupload instead of showing the login toast.
        loggedIn("lily", "lily2024");
        FileMangerMain main = tab(R.id.rly_filesearchmain);
        main.findViewById(R.id.tv_uploadfile).performClick();
        final Fileupload upload = follow(Fileupload.class);
        final Spinner first = (Spinner) upload.findViewById(R.id.spinner_first);
        final Spinner second = (Spinner) upload.findViewById(R.id.spinner_second);
        waitFor(() -> first.getAdapter() != null);
        // Shows four top categories. Selecting index 1 reloads the second spinner, so the test
        // waits until its first entry is "Programming" before picking "Networks".
        assertEquals(4, first.getAdapter().getCount());
        first.setSelection(1);
        waitFor(() -> second.getAdapter() != null && "Programming".equals(String.valueOf(second.getAdapter().getItem(0))));
        second.setSelection(1);
        waitFor(() -> "Networks".equals(String.valueOf(second.getSelectedItem())));

        upload.findViewById(R.id.tv_uploadok).performClick();
        // Confirming with no file only shows a toast.
        assertEquals("未选择上传文件", ShadowToast.getTextOfLatestToast());

        upload.findViewById(R.id.tv_uploadfilepathselect).performClick();
        // The picker is started for a result and its intent is read back. The test builds
        // ImportFile from that intent itself, as Robolectric does not launch it.
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        final ImportFile importFile = Robolectric.buildActivity(ImportFile.class, pick).setup().get();
        importFile.findViewById(R.id.lly_manualway).performClick();
        // Page 1 of the import pager is the manual browser. Its rows list the name without ".txt",
        // so the row is matched on "Router Notes".
        GridView files = (GridView) ((android.support.v4.view.ViewPager) importFile.findViewById(R.id.vp_importfileway))
                .getChildAt(1).findViewById(R.id.gridview_importfile);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("Router Notes".equals(((Map<?, ?>) files.getAdapter().getItem(i)).get("itemname"))) files.performItemClick(null, i, i);
        }
        importFile.findViewById(R.id.btn_filescan).performClick();
        // The confirm popup is held in the private field popimportisok. Its OK row finishes
        // ImportFile, after which the result code and intent are handed to Fileupload.
        PopupWindow confirm = ReflectionHelpers.getField(importFile, "popimportisok");
        confirm.getContentView().findViewById(R.id.lly_bookimportisokok).performClick();
        waitFor(importFile::isFinishing);
        shadowOf(upload).receiveResult(pick, shadowOf(importFile).getResultCode(), shadowOf(importFile).getResultIntent());
        // The returned result fills the path box with the file's full path.
        assertEquals(new File(sd, "Router Notes.txt").getPath(),
                ((EditText) upload.findViewById(R.id.edit_uploadfilepath)).getText().toString());

        ((EditText) upload.findViewById(R.id.edit_uploadfilekeyword)).setText("wifi, lan");
        // Uploads with keywords "wifi, lan". The success toast arrives only after the server has
        // replied, so it is awaited.
        upload.findViewById(R.id.tv_uploadok).performClick();
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) main.findViewById(R.id.edit_searchmain)).setText("wifi");
        // Searching "wifi" must list exactly the new book, so the keywords sent with the upload
        // must be searchable.
        main.findViewById(R.id.iv_filesearchmainmore).performClick();
        final GridView found = (GridView) follow(FileSearchDataList.class).findViewById(R.id.gv_data);
        waitFor(() -> found.getAdapter() != null);
        assertEquals(java.util.Arrays.asList("Router Notes"), titles(found));
    }
}
