package com.selvirex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.selvirex.database.dao.BookShelfDao;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;
import dravonix.com.ycanreaderfilemanage.fileshlef.Shelf;
import dravonix.com.ycanreaderfilemanage.global.FileDetails;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** A store book's details screen, opened over the shell, downloading the book through DownloadService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadServiceTest {
    @Before
    public void setUp() throws Exception {
        Shelf.fresh();
    }

    /** The book the TXT reader was just started on. */
    private static String reading(Activity from) {
        Intent read = shadowOf(from).getNextStartedActivity();
        assertEquals(BookReadViewShow.class.getName(), read.getComponent().getClassName());
        return read.getStringExtra("path");
    }

    /** "Add to shelf" downloads the book with its cover and progress; back on the shelf the book is there, and it
     *  opens in its reader, from the details screen and from the shelf. */
    @Test
    public void downloadedBookShowsOnTheShelfAndOpens() throws Exception {
        FileMangerMain main = Shelf.shelfTab();
        // The store's book list opens the details with the book's id and name (YCanPageActivity, FileCityChildPage).
        main.startActivity(new Intent(main, FileDetails.class).putExtra("itemid", "100002").putExtra("name", "Details"));
        FileDetails details = Shelf.follow(main, FileDetails.class);
        // The layout's word stands until the book's reply has set the button.
        Shelf.waitFor(() -> Shelf.shown(details, R.id.tv_addfileshelf) != null
                && !details.getString(R.string.addfileshelf).equals(Shelf.text(details, R.id.tv_addfileshelf)));
        TextView add = (TextView) Shelf.shown(details, R.id.tv_addfileshelf);
        assertEquals("加入书架", add.getText().toString());

        add.performClick();
        Intent download = shadowOf(Shelf.app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals("阅读", add.getText().toString());
        HashMap<String, Object> book = FileShelfMainFragment.itemlist.get(0);
        File file = new File(book.get("itempath").toString());
        assertEquals("txt", file.getName().substring(file.getName().lastIndexOf('.') + 1));
        assertTrue(file.length() > 0 && new File(book.get("itemcover").toString()).length() > 0);
        assertEquals(1, book.get("itemType"));

        add.performClick();
        assertEquals(file.getPath(), reading(details));
        details.onBackPressed();
        Shelf.back(main, details);
        assertEquals(List.of(book.get("itemname")), Shelf.names(main, R.id.dragGridView));
        Shelf.tap(main, R.id.dragGridView, 0);
        assertEquals(file.getPath(), reading(main));
    }

    /** A book deleted from the shelf with its file kept goes back on the shelf when it is
     *  downloaded again. */
    @Test
    public void bookDeletedWithItsFileKeptIsShelvedAgain() throws Exception {
        Intent download = new Intent(Shelf.app(), DownloadService.class).putExtra("fileid", "100002").putExtra("filetype", "txt")
                .putExtra("filename", "Kept").putExtra("filecoverurl", "http://reader.example/img/cover/100002.png");
        BookShelfDao shelf = new BookShelfDao(Shelf.app());
        String row = "select * from t_book_bookshelf where id = ?";
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        File file = new File(shelf.getDataone(row, "100002").get("itempath").toString());
        shelf.deleteData("id=?", new String[] {"100002"});
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        assertEquals(file.getPath(), shelf.getDataone(row, "100002").get("itempath"));
        assertTrue(file.length() > 0);
    }

    /** A book whose cover the server does not have is still downloaded and shelved. */
    @Test
    public void bookWithoutACoverIsDownloaded() throws Exception {
        Robolectric.buildIntentService(DownloadService.class, new Intent(Shelf.app(), DownloadService.class).putExtra("fileid", "100003")
                .putExtra("filetype", "txt").putExtra("filename", "Bare").putExtra("filecoverurl", "http://reader.example/img/cover/none.png"))
                .create().handleIntent();
        Map<String, Object> row = new BookShelfDao(Shelf.app()).getDataone("select * from t_book_bookshelf where id = ?", "100003");
        assertTrue(new File(row.get("itempath").toString()).length() > 0);
    }
}
