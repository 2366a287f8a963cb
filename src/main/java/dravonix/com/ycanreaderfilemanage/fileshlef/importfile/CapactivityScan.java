/*
 * Scans every storage root for PDF, TXT and EPUB files of at least 1 KiB and lists them in a
 * selectable grid. The chosen files are then either imported onto the bookshelf or one path is
 * handed back to the caller. onCreate reads the mode extras and builds the views and three popups,
 * and the first window focus starts a background walk whose per-file and finished messages drive
 * the Handler that refreshes the counters and the grid. Selection lives in two shared lists,
 * scanitemlist for every found file and scanitemchecklist for the picked ones, kept in step
 * through each map's "itemcheck" flag. Confirming starts a second worker that writes each new
 * entry to BookShelfDao and the shelf's static list, after which the Handler returns the first
 * picked path through setResult and finishes.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef.importfile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriria.Func;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.SelviRex;
import com.selvirex.util.FileType;
import com.selvirex.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMain;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;

/**
 * Behaviour splits on the "getfiletype" extra. With "0", several files may be picked, files
 * already on the shelf are marked and the import writes to the shelf. With "1", picking a file
 * clears the others, the check-all controls are hidden and the import only returns that file's
 * path.
 */
public class CapactivityScan extends Activity {
    //扫描文件主界面
    private GridView            gridviewcapacityscan,gridscanfile;
    /**
     * Created on the first window focus over scanitemlist, so it is still null while onCreate
     * runs.
     */
    private ImportFileListAdapter scanfileAdapter;


    private ImageView           ivcapacityscantoolbarback,ivcheck;
    private TextView            tv_capacityscantoolbartip,tvcapacityscantoolbarcheckall;
    private Button              btncapacityscanimport;//导入按钮

    //弹出界面,扫描PDF文件弹出界面
    private PopupWindow         popcapacitypop;
    private TextView            tvcapacityscanallcount,tvcapacityscanfiletypecount,tvcapacityscanstop;//扫描文件计数

    //弹出界面，导入文件弹出界面
    private PopupWindow         popimporting;

    //弹出界面导入完成界面
    private PopupWindow popimportisok;
    private CheckBox    checkboximportisokgroup;
    private LinearLayout    llybookimportisokcancel, llybookimportisokok;

    private BookShelfDao bookshelfdao;
    /**
     * Storage roots from getSDCardPathEx; the scan thread reads the "path" key of each map.
     */
    private List<Map<String, Object>>      liststrsdcard;
    private SelviRex                       selvirex;
    /**
     * A second inflation of the screen layout, separate from the content view set in onCreate,
     * used only as the parent passed to the popups' showAtLocation.
     */
    private View mainview;
    private Func     funcrc;
    /**
     * Both threads stay non-null once started, so later focus changes or repeated confirms never
     * launch a second scan or import.
     */
    private Thread mThread = null;
    private Thread mThreadImport = null;
    /**
     * Set on the UI thread by the stop link, an outside touch or the back key, and read by the
     * scan thread each time it enters a directory.
     */
    private boolean bstopscan = false;

    private ProgressDialog		mDialog;

    /**
     * Each map holds "itemname", "itempath", "itemlen", "itemType", "itemimported" (0 or 1) and
     * "itemcheck" ("0" free, "1" picked, "-1" already on the shelf). The check list holds the same
     * map objects as the full list, so changing a flag in one is seen through the other.
     */
    private List<HashMap<String, Object>> scanitemlist,scanitemchecklist;

    /**
     * scanfilecount counts every plain file visited and scanfileextcount counts the listed
     * matches. scanfileextimportcount counts the matches not yet on the shelf, and the type
     * counters split the matches by extension.
     */
    private int                 scanfilecount,scanfileextcount,scantxtcount,scanpdfcount,scanepubcount,scanmediacount,scanfileextimportcount;

    /**
     * Work directory handed to the PDF cover reader; set in initopenpdfrc before any worker reads
     * it.
     */
    private String				strUsePath;
    /**
     * "fileimporttype" is either "Fragment" or "Activity" and selects which static shelf list is
     * searched for duplicates, used for new ids and appended to.
     */
    private String              strAppkey = "",strAppSecret="",strgetFileType = "",strFileImporttype = "";


    /**
     * Runs off the UI thread while mDialog is showing. If CreateFilesRcDir throws, strUseRcPath
     * stays empty, so the failure text is sent. Both outcomes reach the Handler as a "result"
     * string that dismisses the dialog.
     */
    private Runnable setInitPDFOpenData 	= new Runnable(){
        public void run() {
            String strUseRcPath	= "";
            try{
                //创建rc打开文件结构目录
                strUseRcPath	= funcrc.CreateFilesRcDir(strUsePath);
            }catch(Exception e){
                e.printStackTrace();
            }
            if (!strUseRcPath.equals("")) {
                MessageUtil.sendMsg(handler, "result",getApplication().getResources().getString(R.string.filercinitsucceed));
            } else {
                MessageUtil.sendMsg(handler, "result",getApplication().getResources().getString(R.string.filercinitfailure));
            }
        }
    };
    /**
     * Walks the roots one after another and posts code 2 only after every root has been searched
     * or the walk was stopped.
     */
    private Runnable ThreadChangeUI = new Runnable() {
        public void run() {
            try {
                for (int i = 0; i < liststrsdcard.size(); i++) {
                    String strfilepath = liststrsdcard.get(i).get("path").toString();
                    File sfpath = new File(strfilepath);
                    getAllFiles(sfpath);
                }
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Codes: 1 = one more file visited, 2 = scan finished, 3 = import started, 4 = import
     * finished. Any other message is matched by its "result" text from setInitPDFOpenData.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg){
            // Messages built with new Message() carry no data, so result is null for codes 1–4; it
            // is only read in the last two branches.
            String result = (String) msg.getData().get("result");
            if(msg.what == 1){
                // After 12 matches out of 300 visited files, with 5 TXT, 6 PDF and 1 EPUB, this
                // shows the result title with (12) and a count line of
                // TXT(5)PDF(6)EPUB(1)MEDIA(0).
                tv_capacityscantoolbartip.setText(getApplication().getResources().getString(R.string.scanresult)+"("+scanfileextcount+")");
                tvcapacityscanfiletypecount.setText(getApplication().getResources().getString(R.string.find)+":TXT("+scantxtcount+")PDF("+scanpdfcount+")EPUB("+scanepubcount+")MEDIA("+scanmediacount+")");
                tvcapacityscanallcount.setText(getApplication().getResources().getString(R.string.scanning)+scanfilecount+getApplication().getResources().getString(R.string.filecount));

                // The adapter receives the same list object the scan thread appends to, and
                // notifyDataSetChanged redraws the grid with the entries found so far.
                if(scanitemlist != null && scanitemlist.size()>0) {
                    scanfileAdapter.setItemlist(scanitemlist);
                    //实现GridView界面刷新
                    scanfileAdapter.notifyDataSetChanged();
                }
            }else if(msg.what == 2){
                // Runs even if the user already closed the popup with stop, so dismissing and
                // restoring brightness here must tolerate an already hidden popup.
                tv_capacityscantoolbartip.setText(getApplication().getResources().getString(R.string.scanresult)+"("+scanfileextcount+")");
                //恢复屏幕亮度
                selvirex.darkenBackground(1f, getWindow());
                popcapacitypop.dismiss();
                // Check-all is hidden when nothing is importable, and shown again only in mode
                // "0".
                if(scanfileextimportcount == 0) {
                    tvcapacityscantoolbarcheckall.setVisibility(View.GONE);
                }else if(strgetFileType.equals("0")){
                    tvcapacityscantoolbarcheckall.setVisibility(View.VISIBLE);
                }
            }else if(msg.what == 3){
                // The confirm popup dimmed the window to 0.5; this is where brightness returns to
                // full once importing begins.
                if(!popimporting.isShowing()) {
                    popimporting.showAtLocation(mainview, Gravity.CENTER, 0, 0);
                    selvirex.darkenBackground(1f, getWindow());
                }
            }else if(msg.what == 4){
                popimporting.dismiss();
                // Returns the first picked path with back=1; in mode "1" that is the single picked
                // file.
                Intent intent = getIntent();
                intent.putExtra("filepath", scanitemchecklist.get(0).get("itempath").toString());
                intent.putExtra("back", 1);
                setResult(1, intent);
                finish();
            }else if(result.equals(getApplication().getResources().getString(R.string.filercinitsucceed))){
                mDialog.dismiss();
            }else if(result.equals(getApplication().getResources().getString(R.string.filercinitfailure))){
                mDialog.dismiss();
                Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.filercinitfailure), Toast.LENGTH_SHORT).show();
            }
        }
    };

    //导入文件线程
    private Runnable ThreadImport = new Runnable() {
        // Mode "1" skips the loop entirely, so importing only posts codes 3 and 4 and the caller
        // gets the path back.
        public void run() {
            try{
                // The highest shelf id is looked up once, on the first loop pass, and then
                // incremented locally for each new entry.
                int maxid = -1;
                //显示正在导入
                Message msg1 = new Message();
                msg1.what = 3;
                handler.sendMessage(msg1);

                if(strgetFileType.equals("0")){
                    for(int i=0;i<scanitemchecklist.size();i++) {
                        if(maxid == -1){
                            maxid = getmaxid();
                        }

                        String coverpathtmp = "";
                        HashMap<String, Object> item = scanitemchecklist.get(i);
                        String strimported = item.get("itemimported").toString();
                        // The pick list only ever receives entries with itemimported 0, so this
                        // check passes for each of them.
                        if(strimported.equalsIgnoreCase("0")){
                            // With shelf ids 3 and 7, the first imported file gets id 8 and the
                            // next gets 9.
                            maxid = maxid+1;
                            String strcovertype = "";
                            String filetype = item.get("itemType").toString();
                            //获取pdf封面
                            if(filetype.equalsIgnoreCase("0")) {
                                Bitmap bmpcover = null;
                                // If the returned map has several entries, the loop leaves the
                                // last one's key and bitmap.
                                Map<String, Bitmap> mapcover = PDFViewShowActivity.getpdfcover(item.get("itempath").toString(), strUsePath,getApplicationContext(),strAppkey,strAppSecret);
                                Set<Map.Entry<String, Bitmap>> entrySet = mapcover.entrySet();
                                for (Map.Entry<String, Bitmap> entry : entrySet) {
                                    strcovertype = entry.getKey();
                                    bmpcover = entry.getValue();
                                }
                                if(bmpcover != null){
                                    // For id 8 the cover is written as "8.png" inside
                                    // getfilecoverpath().
                                    coverpathtmp = selvirex.getfilecoverpath() + String.valueOf(maxid) + ".png";
                                    selvirex.saveBitmapToFile(coverpathtmp, bmpcover,R.mipmap.defaultcover);//保存bitmap到文件
                                }else{
                                    // Without a bitmap, a generated cover is used, carrying the
                                    // cover-type key that getpdfcover returned.
                                    coverpathtmp = selvirex.CreatBmpWithfileinfo(item.get("itemname").toString(),filetype,String.valueOf(maxid),strcovertype,R.mipmap.filedrm,R.mipmap.filecommand, R.mipmap.defaultcover);//生产bitmap封面
                                }
                            }else if(filetype.equalsIgnoreCase("1")) {
                                coverpathtmp = selvirex.CreatBmpWithfileinfo(item.get("itemname").toString(), filetype, String.valueOf(maxid), "", R.mipmap.filedrm, R.mipmap.filecommand, R.mipmap.defaultcover);//生产bitmap封面
                            }else if(filetype.equalsIgnoreCase("2")) {
                                coverpathtmp = selvirex.CreatBmpWithfileinfo(item.get("itemname").toString(), filetype, String.valueOf(maxid), "", R.mipmap.filedrm, R.mipmap.filecommand, R.mipmap.defaultcover);//生产bitmap封面
                            }else if(filetype.equalsIgnoreCase("3")) {
                                coverpathtmp = selvirex.CreatBmpWithfileinfo(item.get("itemname").toString(), filetype, String.valueOf(maxid), "", R.mipmap.filedrm, R.mipmap.filecommand, R.mipmap.defaultcover);//生产bitmap封面
                            }else if(filetype.equalsIgnoreCase("4")) {
                                coverpathtmp = selvirex.CreatBmpWithfileinfo(item.get("itemname").toString(), filetype, String.valueOf(maxid), "", R.mipmap.filedrm, R.mipmap.filecommand, R.mipmap.defaultcover);//生产bitmap封面
                            }
                            //新创建一条数据
                            String strfilepath = item.get("itempath").toString();
                            File filematerial = new File(strfilepath);
                            // The entry combines the new id, name, path, cover path, item type and
                            // the file's current length with fixed starting values for the other
                            // fields.
                            HashMap<String, Object> newitem = selvirex.newitemdata(maxid,item.get("itemname").toString(),strfilepath,coverpathtmp,"-1",0,Integer.valueOf(item.get("itemType").toString()),0,0,filematerial.length(),0,"00.00");
                            // The row goes to the database before the in-memory shelf list, so
                            // both hold the same map.
                            bookshelfdao.addData(newitem);

                            //往书架上添加
                            if(strFileImporttype.equals("Fragment")) {
                                FileShelfMainFragment.itemlist.add(newitem);
                            }else if(strFileImporttype.equals("Activity")) {
                                FileShelfMain.itemlist.add(newitem);
                            }
                        }
                    }
                }
                //显示完成
                Message msg2 = new Message();
                msg2.what = 4;
                handler.sendMessage(msg2);
            }catch (Exception e){
                e.printStackTrace();
                // The popup closes and the files imported so far reach the shelf.
                handler.sendEmptyMessage(4);
            }
        }
    };

    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_capacityscantoolbarcheckall) {
                // The pick list is rebuilt from scratch. The current label decides the direction:
                // "check none" clears every free entry, and "check all" marks every free entry and
                // adds it to the list.
                scanitemchecklist.clear();
                String strtext = tvcapacityscantoolbarcheckall.getText().toString();
                for(int i=0;i<scanitemlist.size();i++){
                    HashMap<String, Object> item = scanitemlist.get(i);
                    String strimported = item.get("itemimported").toString();
                    if(strimported.equalsIgnoreCase("0")){
                        if(strtext.equalsIgnoreCase(getApplication().getResources().getString(R.string.checknone))){
                            item.put("itemcheck","0");

                        }else if(strtext.equalsIgnoreCase(getApplication().getResources().getString(R.string.checkall))){
                            item.put("itemcheck","1");
                            scanitemchecklist.add(item);
                        }
                    }
                }
                // The label flips to match the new state, for example to "check none" once every
                // importable file is picked.
                settvcapacityscantoolbarcheckalltext();
                setbtncapacityscantext();
                scanfileAdapter.notifyDataSetChanged();
            } else if(id == R.id.iv_capacityscantoolbarback){
                // back=0 tells the caller nothing was imported.
                Intent intent = getIntent();
                intent.putExtra("back", 0);
                setResult(1, intent);
                finish();
            } else if(id == R.id.tv_capacityscanstop){
                //恢复屏幕亮度
                selvirex.darkenBackground(1f, getWindow());
                //停止扫描
                popcapacitypop.dismiss();
                // The scan thread sees this flag on its next directory entry; any files left in
                // the directory being walked are still examined.
                bstopscan = true;
            } else if (id == R.id.lly_bookimportisokcancel) {
                //恢复屏幕亮度
                selvirex.darkenBackground(1f, getWindow());
                popimportisok.dismiss();
            } else if (id == R.id.lly_bookimportisokok) {
                // Confirming with nothing picked does nothing, and the confirm popup stays open.
                if(scanitemchecklist.size() == 0)
                    return;
                popimportisok.dismiss();
                // Brightness is not restored here because the code 3 handler does it when the
                // importing popup appears.
                if (mThreadImport == null) {
                    mThreadImport = new Thread(ThreadImport);
                    mThreadImport.start();
                }
            } else if (id == R.id.btn_capacityscanimport) {
                if(scanitemchecklist.size() == 0)
                    return;
                // The window is dimmed to half brightness while the confirm popup is up.
                selvirex.darkenBackground(0.5f, getWindow());
                popimportisok.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
            }
        }
    };

    /**
     * Grid setup and the scan start happen on focus rather than in onCreate. The null checks limit
     * both to the first time the window gains focus. Later focus changes only re-enter the adapter
     * and thread checks, which then do nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            if(scanfileAdapter == null) {
                gridscanfile = findViewById(R.id.gridview_capacityscan);
                scanfileAdapter = new ImportFileListAdapter(getApplicationContext(), scanitemlist);
                gridscanfile.setAdapter(scanfileAdapter);
                gridscanfile.setVerticalScrollBarEnabled(false);
                gridscanfile.setSelector(new ColorDrawable(Color.TRANSPARENT));
            }

            // The scan thread starts before the popup is shown; its first code 1 messages may
            // arrive while the popup is being shown.
            if(mThread == null){
                mThread = new Thread(ThreadChangeUI);
                mThread.start();
                if(popcapacitypop != null){
                    if(!popcapacitypop.isShowing()) {
                        popcapacitypop.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
                        //把背景变暗
                        selvirex.darkenBackground(0.5f, getWindow());
                    }
                }
            }
        }
    }

    /**
     * Extras are read before initLayout and initimportisOkPop because both test strgetFileType to
     * hide the check-all controls in mode "1".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.importfilecapactivityscan);
        Intent intent = getIntent();
        strAppkey = intent.getStringExtra("appkey");
        strAppSecret = intent.getStringExtra("appsecret");
        strgetFileType = intent.getStringExtra("getfiletype");
        strFileImporttype = intent.getStringExtra("fileimporttype");
        initopenpdfrc();
        initLayout();
        //添加PDF弹出界面
        initscanfilePop();
        //导入完成界面
        initimportisOkPop();
        //添加导入弹出界面
        initimportingPop();
    }

    /**
     * Creates the shared helpers and lists only when missing, fetches the storage roots and wires
     * every toolbar control to the shared click listener.
     */
    private void initLayout() {
        mainview = getLayoutInflater().inflate(R.layout.importfilecapactivityscan, null);
        if(selvirex == null){
            selvirex = new SelviRex(getApplicationContext());
        }

        if(scanitemlist == null){
            scanitemlist = new ArrayList<HashMap<String, Object>>();
        }

        if(scanitemchecklist == null){
            scanitemchecklist = new ArrayList<HashMap<String, Object>>();
        }

        if(bookshelfdao == null){
            bookshelfdao = new BookShelfDao(getApplicationContext());
        }

        liststrsdcard = selvirex.getSDCardPathEx(R.mipmap.folder);

        //返回按钮
        ivcapacityscantoolbarback 					= findViewById(R.id.iv_capacityscantoolbarback);
        ivcapacityscantoolbarback.setOnClickListener(listener);
        //工具栏标题
        tv_capacityscantoolbartip 						= findViewById(R.id.tv_capacityscantoolbartip);
        //扫描结果全选
        tvcapacityscantoolbarcheckall						= findViewById(R.id.tv_capacityscantoolbarcheckall);
        tvcapacityscantoolbarcheckall.setOnClickListener(listener);
        if(strgetFileType.equals("1")) {
            tvcapacityscantoolbarcheckall.setVisibility(View.INVISIBLE);
        }
        //导入
        btncapacityscanimport 			= findViewById(R.id.btn_capacityscanimport);
        btncapacityscanimport.setOnClickListener(listener);

        gridviewcapacityscan							= findViewById(R.id.gridview_capacityscan);
        // A tap picks a free entry or unpicks a picked one. Entries marked "-1" (already on the
        // shelf) ignore taps.
        gridviewcapacityscan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //做添加
                HashMap<String, Object> item = scanitemlist.get(position);
                String stritemcheck = item.get("itemcheck").toString();
                String stritemimported = item.get("itemimported").toString();
                if(stritemcheck.equalsIgnoreCase("0") && stritemimported.equalsIgnoreCase("0")){
                    // Single-pick mode resets every entry's flag and empties the pick list first,
                    // so at most one file is ever picked.
                    if(strgetFileType.equals("1")){
                        for(int i=0;i<scanitemlist.size();i++){
                            HashMap<String,Object> item1 = scanitemlist.get(i);
                            item1.put("itemcheck","0");
                        }
                        scanitemchecklist.clear();
                    }
                    scanitemchecklist.add(item);
                    item.put("itemcheck","1");
                }else if(stritemcheck.equalsIgnoreCase("1")){//移送去备选删除
                    item.put("itemcheck","0");
                    scanitemchecklist.remove(item);
                }
                //设置选择文本
                setbtncapacityscantext();
                settvcapacityscantoolbarcheckalltext();
                scanfileAdapter.notifyDataSetChanged();
            }
        });
        View importfilelistitemview = getLayoutInflater().inflate(R.layout.importfilelistitem, null);
        ivcheck 	= importfilelistitemview.findViewById(R.id.iv_check);
    }

    /**
     * The import button shows the pick count, for example the import text followed by (3).
     */
    private void setbtncapacityscantext(){
        String strtext =  getApplication().getResources().getString(R.string.importtip)+"("+scanitemchecklist.size()+")";
        btncapacityscanimport.setText(strtext);
    }

    /**
     * With 10 importable files and 10 picked, the label reads "check none"; with 9 picked it reads
     * "check all". The non-zero test keeps "check all" showing before anything has been found.
     */
    private void settvcapacityscantoolbarcheckalltext(){
        String strtext;
        if(scanitemchecklist.size() == scanfileextimportcount && scanfileextcount != 0) {
            strtext = getApplication().getResources().getString(R.string.checknone);
        }else{
            strtext = getApplication().getResources().getString(R.string.checkall);
        }
        tvcapacityscantoolbarcheckall.setText(strtext);
    }

    //初始化打开文件缓存目录
    private void initopenpdfrc(){
        if(funcrc == null) {
            funcrc = new Func(getApplicationContext());
        }
        Map<String,String> maprcpath = funcrc.initOpenFilerc();
        Object objrcpath = maprcpath.get("0");
        if(objrcpath == null){
            objrcpath = maprcpath.get("1");
        }else{
            // The worker unpacks into strUsePath, so it is set before the worker starts.
            strUsePath = objrcpath.toString();
            mDialog = ProgressDialog.show(this, "", "initializing... The Application data is ready...", true);
            new Thread(setInitPDFOpenData).start();
        }

        // Both branches end here, so strUsePath always takes the chosen entry's text.
        strUsePath = objrcpath.toString();
    }

    //添加PDF弹出界面
    private void initscanfilePop() {
        View popview = getLayoutInflater().inflate(R.layout.capacityscanpop, null);

        //扫描文件计数
        tvcapacityscanallcount 						= popview.findViewById(R.id.tv_capacityscanallcount);
        //扫描文件计数
        tvcapacityscanfiletypecount 						= popview.findViewById(R.id.tv_capacityscanfiletypecount);
        //取消
        tvcapacityscanstop 						= popview.findViewById(R.id.tv_capacityscanstop);
        tvcapacityscanstop.setOnClickListener(listener);
        popcapacitypop = new PopupWindow(popview,
                android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 点击popwindow外让其消失
        // 需要注意的是，如果要点击界面以外的区域关闭popwindow,需要设置背景色。
        popcapacitypop.setBackgroundDrawable(new BitmapDrawable());
        popcapacitypop.setOutsideTouchable(true);
        // An outside touch acts like the stop link: brightness is restored, the popup closes and
        // the scan is told to stop.
        popcapacitypop.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_OUTSIDE:
                    {
                        //恢复屏幕亮度
                        selvirex.darkenBackground(1f, getWindow());
                        popcapacitypop.dismiss();
                        bstopscan = true;
                        return true;
                    }
                }
                return false;
            }
        });
    }

    //导入完成界面
    private void initimportisOkPop() {
        View popview = getLayoutInflater().inflate(R.layout.importfileisokpop, null);
        //全文备选
        checkboximportisokgroup = popview.findViewById(R.id.checkbox_importisokgroup);
        if(strgetFileType.equals("1")) {
            checkboximportisokgroup.setVisibility(View.INVISIBLE);
        }
        llybookimportisokcancel = popview.findViewById(R.id.lly_bookimportisokcancel);
        llybookimportisokcancel.setOnClickListener(listener);
        llybookimportisokok = popview.findViewById(R.id.lly_bookimportisokok);
        llybookimportisokok.setOnClickListener(listener);
        popimportisok = new PopupWindow(popview, android.widget.RelativeLayout.LayoutParams.FILL_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        popimportisok.setBackgroundDrawable(new BitmapDrawable());
    }

    //添加导入弹出界面
    private void initimportingPop() {
        View popview = getLayoutInflater().inflate(R.layout.importingpop, null);
        popimporting = new PopupWindow(popview, android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        popimporting.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * 获取指定目录内所有文件
     * @param root
     */
    private void getAllFiles(File root) throws InterruptedException {
        File[] files = root.listFiles();
        // The stop flag is only tested here, on entering a directory, not between files.
        if(files == null || bstopscan)
            return;
        for (File f : files) {
            if(f.isDirectory()) {
                getAllFiles(f);
            }else{
                boolean bpdf = false,btxt = false,bepub = false,bvideo = false,baudio = false;
                bpdf = f.getName().toLowerCase().endsWith(".pdf");
                btxt = f.getName().toLowerCase().endsWith(".txt");
                bepub = f.getName().toLowerCase().endsWith(".epub");
                // The extension keeps its dot, for example ".mp4" for "clip.MP4", before the
                // lookup in the FileType sets.
                int dotIndex = f.getName().toLowerCase().lastIndexOf(".");
                if (dotIndex != -1) {
                    String fileExt = f.getName().toLowerCase().substring(dotIndex);
                    bvideo = FileType.VIDEO_EXTENSIONS.contains(fileExt);
                    baudio = FileType.AUDIO_EXTENSIONS.contains(fileExt);
                }
                long filelen = f.length();
                // Only PDF, TXT or EPUB files of at least 1024 bytes are listed; a 512-byte
                // "a.txt" is skipped but still counted as visited.
                if((bpdf || btxt || bepub) && filelen > 0 && filelen >= 1 * 1024){
                    HashMap<String, Object> mapfileitem = new HashMap<String, Object>();
                    String filename = f.getName();
                    // The name is shown without its extension, so "notes.txt" becomes "notes". The
                    // last dot always exists because the name matched an extension.
                    int index = filename.lastIndexOf(".");
                    filename = filename.substring(0,index);
                    mapfileitem.put("itemname",filename);
                    mapfileitem.put("itempath", f.getPath());
                    mapfileitem.put("itemlen", f.length());
                    // Type codes stored per item: 0 PDF, 1 TXT, 2 EPUB; the import thread uses
                    // them to choose how the cover is made.
                    int filetype = -1;
                    if(bpdf){
                        filetype = 0;
                        scanpdfcount ++;
                    }else if(btxt){
                        filetype = 1;
                        scantxtcount ++;
                    }else if(bepub){
                        filetype = 2;
                        scanepubcount ++;
                    }else if(bvideo){
                        filetype = 3;
                        scanmediacount ++;
                    }else if(baudio){
                        filetype = 4;
                        scanmediacount ++;
                    }
                    mapfileitem.put("itemType", filetype);//文件类型

                    boolean bhasimported = false;
                    //判断是否是已经导入完成的。
                    if(strgetFileType.equals("0")) {
                        if(strFileImporttype.equals("Fragment")) {
                            for (int i = 0; i < FileShelfMainFragment.itemlist.size(); i++) {
                                HashMap<String, Object> item = FileShelfMainFragment.itemlist.get(i);
                                String filepath = item.get("itempath").toString();
                                // Paths are compared ignoring case, so "/Books/A.pdf" and
                                // "/books/a.pdf" count as the same file.
                                if (filepath.equalsIgnoreCase(f.getPath())) {
                                    bhasimported = true;
                                    break;
                                }
                            }
                        }else if(strFileImporttype.equals("Activity")) {
                            for (int i = 0; i < FileShelfMain.itemlist.size(); i++) {
                                HashMap<String, Object> item = FileShelfMain.itemlist.get(i);
                                String filepath = item.get("itempath").toString();
                                if (filepath.equalsIgnoreCase(f.getPath())) {
                                    bhasimported = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Only free entries raise scanfileextimportcount, which the check-all label
                    // compares with the pick count.
                    if(!bhasimported) {
                        mapfileitem.put("itemimported", 0);//是否已经导入
                        mapfileitem.put("itemcheck", "0");
                        scanfileextimportcount ++;
                    }else{
                        mapfileitem.put("itemcheck", "-1");
                        mapfileitem.put("itemimported", 1);//是否已经导入
                    }
                    scanitemlist.add(mapfileitem);
                    scanfileextcount ++;
                }
                // Each plain file costs a 1 ms pause and a Handler message, matched or not.
                Thread.sleep(1);
                Message CountMsg = new Message();
                CountMsg.what = 1;
                scanfilecount++;
                handler.sendMessage(CountMsg);
            }
        }
    }

    //获取书架上最大的ID值
    private int getmaxid(){
        int maxitemId = 0;
        if(strFileImporttype.equals("Fragment")) {
            for (int i = 0; i < FileShelfMainFragment.itemlist.size(); i++) {
                int itemid = Integer.valueOf(FileShelfMainFragment.itemlist.get(i).get("id").toString());
                if (maxitemId < itemid) {
                    maxitemId = itemid;
                }
            }
        }else if(strFileImporttype.equals("Activity")){
            for (int i = 0; i < FileShelfMain.itemlist.size(); i++) {
                int itemid = Integer.valueOf(FileShelfMain.itemlist.get(i).get("id").toString());
                if (maxitemId < itemid) {
                    maxitemId = itemid;
                }
            }
        }
        return maxitemId;
    }

    /**
     * The back key closes the topmost popup first and only leaves the screen when none is open.
     * Leaving this way returns back=0. Other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean bdown = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                //正在导入时不响应返回键
                if(popimporting.isShowing()){
                    return bdown;
                }
                //弹出界面没有关闭则直接关闭
                if(popcapacitypop.isShowing()) {
                    selvirex.darkenBackground(1f, getWindow());
                    popcapacitypop.dismiss();
                    bstopscan = true;
                    return bdown;
                }
                if(popimportisok.isShowing()) {
                    selvirex.darkenBackground(1f, getWindow());
                    popimportisok.dismiss();
                    return bdown;
                }

                Intent intent = getIntent();
                intent.putExtra("back", 0);
                setResult(1, intent);
                finish();
                break;
            default:
                bdown =  super.onKeyDown(keyCode, event);
                break;
        }
        return bdown;
    }
}
