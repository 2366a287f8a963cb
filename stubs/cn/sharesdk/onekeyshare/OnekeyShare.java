// Stand-in for ShareSDK's one-key share panel (cn.sharesdk.onekeyshare), which can't be had. show()
// hands the content on to Android's own share chooser (ACTION_SEND): an image file or a drawn view as a
// stream through the app's FileProvider, otherwise the text (title, text, links).
package cn.sharesdk.onekeyshare;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OnekeyShare {
    private String title;
    private String text;
    private String imagePath;
    private String imageUrl;
    private String url;
    private String titleUrl;
    private View viewToShare;

    // Sign-in and silent sharing are options of the vendor's platforms; the chooser has neither.
    public void disableSSOWhenAuthorize() {
    }

    public void setSilent(boolean silent) {
    }

    // The chooser has no extra entries of the app's own.
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setViewToShare(View view) {
        this.viewToShare = view;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        File image = imagePath != null ? new File(imagePath) : drawView(context);
        if (image != null) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image);
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.setClipData(ClipData.newRawUri("", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        StringBuilder body = new StringBuilder();
        for (String part : new String[] {text, url != null ? url : titleUrl, imageUrl}) {
            if (part != null && part.length() > 0) {
                body.append(body.length() > 0 ? "\n" : "").append(part);
            }
        }
        if (body.length() > 0) {
            send.putExtra(Intent.EXTRA_TEXT, body.toString());
        }
        Intent chooser = Intent.createChooser(send, title);
        // Callers may pass the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    // The view as it is on screen, saved as a PNG in the app's cache; null without a view.
    private File drawView(Context context) {
        if (viewToShare == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(viewToShare.getWidth(), viewToShare.getHeight(), Bitmap.Config.ARGB_8888);
        viewToShare.draw(new Canvas(bitmap));
        File file = new File(context.getCacheDir(), "shareview.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}
