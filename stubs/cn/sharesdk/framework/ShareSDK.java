// Stand-in for the ShareSDK framework (cn.sharesdk.framework), which can't be had. Sharing goes through
// Android's own share chooser (see OnekeyShare), which needs no set-up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
