/*
 * Opens the ShareSDK one-key share dialog for a rendered view, a local image file, or a book link
 * with title, text, image and URL. Each method initialises the SDK, builds a fresh OnekeyShare,
 * disables SSO during authorisation, sets the content, turns on silent mode and shows the dialog.
 * addCustomerShare adds an extra button that hands a local image to Android's system share chooser
 * instead.
 */
package com.selvirex.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.selvirex.R;

/**
 * 分享图片或者链接的Utils
 */
public class ShareUtil {

    public static void shareView(Context context, View view){
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        oks.setViewToShare(view);

        oks.setSilent(true);
        oks.show(context);
    }

    public static void shareImageFile(Context context, String filePath){
       // Only the image-file share checks connectivity first; with no network it shows a short
       // toast and returns.
       if(!PhoneUtil.isNetworkAvailable(context)) {
            Toast.makeText(context,context.getResources().getString(R.string.nonetwork),Toast.LENGTH_SHORT).show();
            return;
        }
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setImagePath(filePath);
        oks.setSilent(true);
        oks.show(context);
    }

    public static void shareBook(Context context,String title,String text, String imageUrl, String url){
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // text是分享文本
        oks.setText(text);
        // imageUrl是图片的网络地址
        oks.setImageUrl(imageUrl);
        // url是分享链接
        oks.setUrl(url);
        // The same link also serves as the title link.
        oks.setTitleUrl(url);
        oks.setSilent(true);
        // 启动分享GUI
        oks.show(context);
    }

    private static void addCustomerShare(final Context context, OnekeyShare oks, final String filePath) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ssdk_oks_classic_qq);
        String label = "\u66f4\u591a";
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath));
                shareIntent.setType("image/jpeg");
                // Starting an activity from a context that is not an Activity requires this
                // new-task flag.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(shareIntent, "\u5206\u4eab"));
            }
        };
        oks.setCustomerLogo(logo, label, listener);
    }
}
