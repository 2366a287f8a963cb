/*
 * Builds the "我的" tab: a header showing the locally stored user or a login prompt, and a list of
 * seven entries that open screens, dial a phone number or check for a new app version.
 * onCreateView inflates the layout, then initlayout reads the stored user through setHeadPhoto,
 * which also sets token. If token is not blank, autoLogin refreshes the user from the server on a
 * background thread, and handler stores it and downloads the photo before finishHandle redraws the
 * header. Version checks and APK downloads run on worker threads and report back through
 * handlercheck, which shows a toast or the update popup.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirex.database.dao.UserDao;
import com.selvirex.func.SelviRex;
import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;
import com.selvirex.util.PhoneUtil;
import com.selvirex.util.StringUtils;
import com.selvirex.util.YCanHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;

public class MineMain extends Fragment {

    /**
     * Root view of the inflated layout; every view lookup, and the popup's anchor in handlercheck,
     * goes through it, so it must be set before initlayout runs.
     */
    private View mainView = null;
    private SelviRex mycanfunc = null;
    private List<Map<String, Object>> mineitemlist = null;
    private MineItemListAdp mMineItemListAdp = null;

    /**
     * Blank means not logged in; it is written only by setHeadPhoto, from the stored user row or
     * as "" when there is none.
     */
    private String token = null;

    /**
     * Titles pair with mineitemsimg by index, and initlayout walks both arrays with this array's
     * length, so the two arrays must stay the same length; ItemListener also matches these exact
     * strings, so renaming a title needs its branch changed too.
     */
    private String[] mineitemstitle = new String[]{"最近阅读", "我的下载", "我的收藏", "喜好设置", "检查版本",
            "联系客服(01012345678)", "关于我们"};
    private int[] mineitemsimg = new int[]{R.mipmap.readrecord, R.mipmap.readdownload,
            R.mipmap.readcollect, R.mipmap.readlove, R.mipmap.checkversion,
            R.mipmap.contactus, R.mipmap.aboutus};

    /**
     * Server response of the version check, written on a worker thread.
     */
    private   Map<String, Object>    mapNewVersion = null;

    private PopupWindow    popUpdate = null;
    /**
     * Downloaded APK, or null when downloadUpdateApp returned nothing.
     */
    private   File appFile = null;

    /**
     * Kept as fields so handlercheck can set the button texts just before showing the popup.
     */
    private TextView tvupdateok=null;
    private TextView tvupdatecancel=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.minemain, container, false);
        // Reuses the existing SelviRex when the fragment's view is recreated.
        if (mycanfunc == null) {
            mycanfunc = new SelviRex(getContext());
        }

        initlayout();
        initPopisUpDateLayout();

        return mainView;
    }

    /**
     * 描述：初始化布局
     */
    private void initlayout() {
        ImageView imgback = mainView.findViewById(R.id.activity_back);
        imgback.setVisibility(View.GONE);
        TextView tvtitle = mainView.findViewById(R.id.activity_title);
        tvtitle.setText("我的");
        // setHeadPhoto must run before autoLogin, because it loads token from the stored user and
        // autoLogin does nothing while token is blank.
        setHeadPhoto();
        autoLogin();
        /**我的登录信息**/
        RelativeLayout rlyminelogin = mainView.findViewById(R.id.rly_minelogin);
        rlyminelogin.setOnClickListener(listener);

        /**我的条目**/
        ListView listmine = mainView.findViewById(R.id.list_mineitem);
        // Each row is a map with the keys itemimg, itemtitle and itemgo, which MineItemListAdp
        // binds against the mineitem layout.
        mineitemlist = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < mineitemstitle.length; i++) {
            Map<String, Object> mineitemmap = new HashMap<String, Object>();
            mineitemmap.put("itemimg", mineitemsimg[i]);
            mineitemmap.put("itemtitle", mineitemstitle[i]);
            mineitemmap.put("itemgo", R.mipmap.enter);
            mineitemlist.add(mineitemmap);
        }
        mMineItemListAdp = new MineItemListAdp(getContext(), mineitemlist, R.layout.mineitem);
        listmine.setAdapter(mMineItemListAdp);
        // Transparent selector, so tapping a row shows no highlight.
        listmine.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listmine.setOnItemClickListener(ItemListener);
    }

    /**
     * 描述：初始化升级弹出显示
     */
    private void initPopisUpDateLayout() {
        // Inflated with a null parent because the view is hosted by a PopupWindow, not by the
        // fragment's hierarchy.
        View popview = getActivity().getLayoutInflater().inflate(R.layout.isupdate, null, false);
        LinearLayout llyupdateok = popview.findViewById(R.id.lly_updateok);
        llyupdateok.setOnClickListener(listener);
        tvupdateok = popview.findViewById(R.id.tv_updateok);
        LinearLayout llyupdatecancel = popview.findViewById(R.id.lly_updatecancel);
        llyupdatecancel.setOnClickListener(listener);
        tvupdatecancel = popview.findViewById(R.id.tv_updatecancel);
        // Full width and content height; handlercheck shows it anchored to the bottom of mainView.
        popUpdate = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 描述：APP下载线程
     */
    private Runnable DownLoadUpdateApp = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread started by the update-ok click, keeping the blocking download off
            // the UI thread.
            DownLoadUpdateAppInfo();
        }
    };

    /**
     * 描述：APP下载准备
     */
    private void DownLoadUpdateAppInfo() {
        try {
            appFile = mycanfunc.downLoadUpdateApp("http://");
            // Both outcomes go to handlercheck as a "result" string; neither equals "0" or "2", so
            // handlercheck shows the text as a toast.
            if (appFile != null) {
                MessageUtil.sendMsg(handlercheck, "result", "最新版本app下载成功");
            } else {
                MessageUtil.sendMsg(handlercheck, "result", "最新版本app下载失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述：MyItem条目跳转
     */
    private AdapterView.OnItemClickListener ItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every entry requires login: with a blank token any tap opens the login screen,
            // whatever item was tapped.
            if (StringUtils.isBlank(token)) {
                startLogin();
            } else {
                // Dispatch is by the row's title text, compared with equalsIgnoreCase, not by
                // position.
                String strItemTitle = mineitemlist.get(position).get("itemtitle").toString();
                if (strItemTitle.equalsIgnoreCase("我的钱包")) {
                    Intent subintent = new Intent(getActivity(), MineWallet.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                } else if (strItemTitle.equalsIgnoreCase("最近阅读")) {
                    Intent subintent = new Intent(getActivity(), MineRecentlyRead.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                } else if (strItemTitle
                        .equalsIgnoreCase("我的订阅")) {
                    Intent subintent = new Intent(getActivity(), MineSubscriptions.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                } else if (strItemTitle.equalsIgnoreCase("我的下载")) {
                    Intent subintent = new Intent(getActivity(), MineDownLoad.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                } else if (strItemTitle.equalsIgnoreCase("我的收藏")) {
                    Intent subintent = new Intent(getActivity(), MineCollect.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                } else if (strItemTitle.equalsIgnoreCase("我的消息")) {
                    Intent subintent = new Intent(getActivity(), MineMessage.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                } else if (strItemTitle.equalsIgnoreCase("喜好设置")) {
                    Intent subintent = new Intent(getActivity(), MineLikeSet.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                } else if (strItemTitle.equalsIgnoreCase("设置")) {
                    Intent subintent = new Intent(getActivity(), MineSet.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                } else if (strItemTitle.equalsIgnoreCase("检查版本")) {
                    versionUpdate();
                } else if (strItemTitle.equalsIgnoreCase("分享好友")) {
                    Intent subintent = new Intent(getActivity(), MineShareFriend.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                }else if(strItemTitle.equalsIgnoreCase("联系客服(01012345678)")){
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in without placing
                        // the call; ActivityNotFoundException is thrown when no app handles it, as
                        // on devices without telephony.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "01012345678"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        //为了安全起见 最好try_catch一下
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getContext(), "当前设备不支持电话功能", Toast.LENGTH_SHORT).show();
                        ex.getMessage();
                    }
                } else if (strItemTitle.equalsIgnoreCase("关于我们")) {
                    Intent subintent = new Intent(getActivity(), AbousUs.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                }
            }
        }
    };

    /**
     * 描述：按钮事件
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the header row and both popup buttons, told apart by view ID.
            int viewid = v.getId();
            if (viewid == R.id.rly_minelogin) {
                if (StringUtils.isBlank(token)) {
                    startLogin();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MineInfo.class);
                    // A logged-in user gets the profile screen; it uses request code 1, the same
                    // as the login screen.
                    startActivityForResult(intent, 1);
                }
            } else if(viewid==R.id.lly_updateok){
                // The download reports its result through handlercheck as a toast.
                new Thread(DownLoadUpdateApp).start();
            }else if(viewid == R.id.lly_updatecancel) {
                // Guards against the popup being gone or already hidden.
                if (popUpdate != null && popUpdate.isShowing()) {
                    popUpdate.dismiss();
                }
            }


        }
    };


    /**
     * 描述：启动登录
     */
    private void startLogin() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MineLogin.class);
        // Request code 1 is shared with the profile screen opened from the header row.
        startActivityForResult(intent, 1);
    }

    /**
     * 描述：登录
     */
    private void autoLogin() {
        // Runs only with a token from the stored user; the request sends an empty parameter map
        // and the result goes to handler.
        if (StringUtils.isNotBlank(token)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> params = new HashMap<String, Object>();
                        Map<String, Object> result = HttpUtil.getMapData(getContext(), "/mobile/user/loginByToken.do", params);
                        MessageUtil.sendMsg(handler, getContext(), result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * 回调方法，用户处理服务器返回结果
     */
    @SuppressLint("HandlerLeak")
    private YCanHandle handler = new YCanHandle() {
        @Override
        public void process() {
            // Expects the response's "user" entry as a string map; its fields, token included, are
            // saved as a row through UserDao.add.
            final Map<String, String> user = (Map<String, String>) data.get("user");
            UserDao userDao = new UserDao(context);
            ContentValues values = new ContentValues();
            values.put("name", user.get("name"));
            values.put("phone", user.get("phone"));
            values.put("email", user.get("email"));
            values.put("photoPath", user.get("photoPath"));
            values.put("descn", user.get("descn"));
            values.put("token", user.get("token"));
            userDao.add(values);

            // The photo is fetched on a worker thread, since process handles the response and the
            // download blocks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String photo = user.get("photoPath");
                    // The photo URL is the HttpUtil base URL followed by the stored photoPath.
                    mycanfunc.downloadHeadPhoto(context, HttpUtil.getBaseUrl(context) + photo, R.mipmap.headportrait);
                    // Signals finishHandle once the download call returns, so setHeadPhoto redraws
                    // the header on the main thread.
                    MessageUtil.sendMsg(finishHandle, "");
                }
            }).start();
        }
    };

    /**
     * 描述：设置头像
     */
    @SuppressLint("HandlerLeak")
    private Handler finishHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored; any message triggers a header refresh.
            setHeadPhoto();
        }
    };

    /**
     * 描述：判断是设置头像
     */
    public void setHeadPhoto() {
        // Public so the header can be redrawn from finishHandle after a login; it reads the first
        // stored user returned by findOne.
        UserDao userDao = new UserDao(getContext());
        Map<String, Object> user = userDao.findOne();
        if (user != null) {
            /** img头像 **/
            ImageView header = mainView.findViewById(R.id.iv_mineloginportrait);
            SelviRex selviRex = new SelviRex(getContext());
            // The photo is read from header_photo.png under the SelviRex root path.
            Bitmap bitmap = selviRex.getBmpFromPath(selviRex.getRootPath() + "header_photo.png");
            // When the file cannot be read, the bitmap is null and the current image stays.
            if (bitmap != null) {
                header.setImageBitmap(bitmap);
            }
            /** tv名称 **/
            TextView name = mainView.findViewById(R.id.tv_minelogintip);
            name.setText(user.get("name").toString());
            /** tv安全等级 **/
            TextView descn = mainView.findViewById(R.id.iv_minelogingrade);
            descn.setText(user.get("descn").toString());
            // This token is what ItemListener, the header click and autoLogin check for login.
            token = user.get("token").toString();
        } else {
            /** img头像 **/
            ImageView header = mainView.findViewById(R.id.iv_mineloginportrait);
            header.setImageResource(R.mipmap.headportraitdefault);
            /** tv名称 **/
            TextView name = mainView.findViewById(R.id.tv_minelogintip);
            name.setText("请登录");
            /** tv安全等级 **/
            TextView descn = mainView.findViewById(R.id.iv_minelogingrade);
            descn.setText("");

            // Set to "" rather than null; isBlank treats both as logged out.
            token = "";
        }
    }

    /**
     * 描述：判断是否升级
     */
    public void versionUpdate() {
        // Without a network nothing happens and no message is shown.
        if (PhoneUtil.isNetworkAvailable(getContext())) {
            new Thread(getVersionUpDate).start();
        }
    }

    /**
     * 描述：判断是否升级进行网络请求
     */
    private Runnable getVersionUpDate = new Runnable() {
        @Override
        public void run() {
            try {
                Map<String, Object> params = new HashMap<String, Object>();
                // Sends the current app version as "version"; the response's "state" value is
                // forwarded to handlercheck as the result string.
                params.put("version", mycanfunc.getVersion());
                mapNewVersion = HttpUtil.getMapData(getContext(),
                        "/mobile/appInfo/androidInfo.do", params);
                MessageUtil.sendMsg(handlercheck, "result", mapNewVersion.get("state").toString());
            } catch (Exception e) {
                // Only printed; no message reaches handlercheck, so the user sees nothing.
                e.printStackTrace();
            }
        }
    };

    /**
     * 描述：检查程序弹出显示Handler
     */
    private Handler handlercheck = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // "0" shows the latest-version toast, "2" fills the button texts and shows the update
            // popup, and any other string is shown verbatim as a toast; a state of "1", for
            // example, shows a toast reading "1".
            String result = msg.getData().getString("result");
            if (result.equals("0")) {
                Toast.makeText(getContext(), "当前版本为最新版本", Toast.LENGTH_SHORT).show();
            } else if (result.equals("2")) {
                tvupdateok.setText(getContext().getResources().getString(R.string.update));
                tvupdatecancel.setText(getContext().getResources().getString(R.string.laterupdate));
                popUpdate.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
            } else {
                Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
