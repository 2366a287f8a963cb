/*
 * Runs two share features under Robolectric. LibHttpOperate.ShareNote must start a chooser around
 * a send intent whose stream is a content URI naming the file. DrawShareBmp.CreateShareBmp must
 * render a note image at the given screen width from a wide cover and a portrait file that does
 * not decode.
 */
package com.selvirex.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import com.zalratec.ycanbookreader.R;

@RunWith(RobolectricTestRunner.class)
public class ShareNoteTest {

    /** The reader hands its note image to LibHttpOperate (built on the application context): it leaves through the share chooser. */
    @Test
    public void noteImageGoesToTheShareChooser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Four arbitrary bytes, since only the name and size the content URI reports are checked.
        File image = new File(new SelviRex(app).getRootPath(), "sharebmp.jpg");
        byte[] bytes = {1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(bytes);
        }

        new LibHttpOperate(app).ShareNote(image.getPath());

        // Robolectric records the activities started from the application, and the chooser is the
        // next one.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // chooser must carry it.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("sharebmp.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The provider must report the file's own name and its 4-byte length.
            assertEquals(bytes.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** The note's share image on a narrow screen, with a cover wider than the text column and a portrait file that is
     *  no picture (a broken download): the title wraps one char a line, the default portrait stands in. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareImageWithWideCoverAndBrokenPortrait() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cover = new File(app.getCacheDir(), "wide.png"), portrait = new File(app.getCacheDir(), "header_photo.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // A 400×100 PNG, wider than the 360-pixel screen passed below.
            Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(portrait)) {
            // Text bytes do not decode as an image, so the default portrait resource has to stand
            // in.
            out.write("not a picture".getBytes("UTF-8"));
        }
        String path = new DrawShareBmp(app).CreateShareBmp(360, 640, "Reader", "My note", "Some text", cover.getPath(),
                "Book", "Author", portrait.getPath(), false, R.mipmap.filedefaultcover, R.mipmap.bookmarkclick, R.mipmap.headportrait);
        // The rendered image is as wide as the first size argument, 360, despite the wider cover.
        assertEquals(360, BitmapFactory.decodeFile(path).getWidth());
    }
}
