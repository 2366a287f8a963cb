/*
 * Launch screen that checks for a newer version before opening the file manager shell. onCreate
 * sets up the layout, the update popup and the version helper, and then versionUpdate either
 * starts a background request or, without a network, goes straight to gotoread. The request thread
 * posts the server's state string to handler on the main thread, which shows the popup for states
 * "1" and "2" and otherwise calls gotoread. gotoread starts FileMangerMain for result with request
 * code 99, and that result finishes this activity.
 */
package ycan.com.dravonix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.selvirex.func.SelviRex;
import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;
import com.selvirex.util.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.FileMangerMain;

/**
 *
 *应用的主界面  检查版本更新后跳转至文件阅读界面
 */
public class MainActivity extends Activity
{
    /**
     * Created once in onCreate with the application context; the background request reads the
     * installed version from it.
     */
    private SelviRex mycanfunc=null;
    /**
     * Written and read only on the request thread; the handler receives just the state string.
     */
    private Map<String,Object> mapNewVersion=null;

    private PopupWindow popUpdate=null;
    private View mainview=null;
    private TextView tvupdateok=null;
    private TextView tvupdatecancel=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        StatService.start(this);

        // A separate inflation of the same layout, used only as the anchor view for
        // showAtLocation.
        mainview=getLayoutInflater().inflate(R.layout.activity_main,null);
        if(mycanfunc==null)
        {
            mycanfunc=new SelviRex(getApplication());
        }

        initPopisUpDateLayout();

        versionUpdate();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 99 is the request code gotoread uses, so when the file manager returns, whatever its
        // result, this launcher closes too and back does not land on it.
        if(requestCode==99)
        {
           finish();
        }
    }
    /**
     * Builds the popup once, full width and content height. Both rows share one listener, and the
     * label views are kept because the handler sets their text and the cancel click reads it back.
     */
    private void initPopisUpDateLayout()
    {
        View popview=getLayoutInflater().inflate(R.layout.isupdate, null, false);

        LinearLayout llyupdateok=popview.findViewById(R.id.lly_updateok);
        llyupdateok.setOnClickListener(listener);
        tvupdateok=popview.findViewById(R.id.tv_updateok);

        LinearLayout llyupdatecancel=popview.findViewById(R.id.lly_updatecancel);
        llyupdatecancel.setOnClickListener(listener);
        tvupdatecancel=popview.findViewById(R.id.tv_updatecancel);

        popUpdate=new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * 版本更新
     */
    public void versionUpdate()
    {
        // Without a network no check is made and the reader opens at once.
        if(PhoneUtil.isNetworkAvailable(getApplication()))
        {
            // The network request runs on a new thread, and its result comes back through handler.
            new Thread(getVersionUpDate).start();
        }
        else
        {
            gotoread();
        }
    }
    private Runnable getVersionUpDate=new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Map<String,Object> mapParams=new HashMap<String, Object>();
                mapParams.put("version",mycanfunc.getVersion());
                // Sends the installed version as the "version" parameter; the reply map's "state"
                // value decides what the handler does.
                mapNewVersion = HttpUtil.getMapData(getApplication(), "/mobile/appInfo/androidInfo.do",mapParams);
                // Any exception here, including one from a reply without "state", is printed and
                // sends an empty state, which opens the reader.
                MessageUtil.sendMsg(handler, "result", mapNewVersion.get("state").toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                MessageUtil.sendMsg(handler, "result", "");
            }
        }
    };
    /**
     * Created on the main thread during construction, so handleMessage runs there and may touch
     * views.
     */
    private   Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String result=msg.getData().getString("result");
            // State "1" offers update or close app, state "2" offers update or update later, and
            // anything else, including the empty string from a failed request, opens the reader.
            // Example: "2" labels the cancel row with laterupdate, so tapping that row calls
            // gotoread.
            if(result.equals("1"))
            {
                tvupdateok.setText(getApplication().getResources().getString(R.string.update));
                tvupdatecancel.setText(getApplication().getResources().getString(R.string.closeapp));
                popUpdate.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
            }
            else if(result.equals("2"))
            {
                tvupdateok.setText(getApplication().getResources().getString(R.string.update));
                tvupdatecancel.setText(getApplication().getResources().getString(R.string.laterupdate));
                popUpdate.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
            }
            else
            {
                gotoread();
            }
        }
    };
    private void gotoread()
    {
        // The path of any data URI this activity was launched with, or the empty string when there
        // is none, is passed on as "otherpath".
        Intent intentother=getIntent();
        Uri uri=intentother.getData();
        String otherpath= "";
        if(uri!=null)
        {
            otherpath=uri.getPath();
        }
        Intent intent=new Intent();
        intent.setClass(this, FileMangerMain.class);
        intent.putExtra("otherpath",otherpath);
        // A file handed in opens from the shelf, so the shell starts on the shelf page, where the
        // reader's result reaches it.
        if(otherpath.length()>0)
        {
            intent.putExtra("curPageindex","2");
        }
        startActivityForResult(intent,99);
    }
    private View.OnClickListener listener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.lly_updateok:
                    goToMarket(getApplication(), "ycan.com.dravonix", "com.tencent.android.qqdownloader");
                    break;
                case R.id.lly_updatecancel:
                    String cancleText=tvupdatecancel.getText().toString();
                    // The action is chosen by comparing the cancel row's current label, ignoring
                    // case, with the two string resources the handler may have set.
                    if(cancleText.equalsIgnoreCase(getApplication().getResources().getString(R.string.closeapp)))
                    {
                        if(popUpdate!=null&&popUpdate.isShowing())
                        {
                            popUpdate.dismiss();
                        }
                        finish();
                    }
                    else if(cancleText.equalsIgnoreCase(getApplication().getResources().getString(R.string.laterupdate)))
                    {
                       gotoread();
                    }
                    break;
            }
        }
    };
    /**
     * 跳转到应用宝更新
     */
    public  void goToMarket(Context context, String packageName, String marketPkg)
    {
       // With the store app installed, a market details URI restricted to marketPkg is started in
       // a new task, and an ActivityNotFoundException is only printed; otherwise the store's web
       // page for the package opens in whatever app handles the URL.
       if(isMarketAvilible(this, "com.tencent.android.qqdownloader"))
       {
           Uri uri = Uri.parse("market://details?id="+packageName);
           Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
           goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           try
           {
               goToMarket.setPackage(marketPkg);
               context.startActivity(goToMarket);
           }
           catch (ActivityNotFoundException e)
           {
              e.printStackTrace();
           }
       }
       else
       {
           String url = "http://a.app.qq.com/o/simple.jsp?pkgname=" + packageName;
           Uri uri = Uri.parse(url);
           Intent it = new Intent(Intent.ACTION_VIEW, uri);
           startActivity(it);
       }
    }
    /**
     * 判断手机上是否安装了指定包名的应用
     */
    public boolean isMarketAvilible(Context context, String packageName)
    {
        // Collects every installed package name and checks whether the given one is among them; a
        // null package list gives false.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if(pinfo != null)
        {
            for(int i = 0; i < pinfo.size(); i++)
            {
                pName.add(pinfo.get(i).packageName);
            }
        }
        return pName.contains(packageName);
    }
}
