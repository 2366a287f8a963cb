/*
 * Lets the user pick documents or media files, either through a separate scan screen or by
 * browsing folders, and hands the result back to the caller. A ViewPager has two pages. Page 0
 * only launches CapactivityScan. Page 1 lists one storage folder at a time into scanitemlist, and
 * the checked entries collect in scanitemchecklist. Confirming the import popup starts the
 * ThreadImport worker, which for getfiletype "0" saves covers, writes shelf rows and appends them
 * to a static shelf list. The worker then messages the handler, which finishes with result code 3
 * and the first checked path. onCreate must set up the resource path, layout, catalog popup and
 * importing popup in that order.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef.importfile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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

public class ImportFile extends Activity {
    /**
     * Pages handed to the ViewPager, in the order added: index 0 is the scan page and index 1 is
     * the manual browse page.
     */
    private List<View> viewpaperlist;
    private ViewPager viewpager;
    private View viewcapacityfile, viewmanualfile;
    private ImageView ivimportfiletoolbar;
    private LinearLayout llycapacityway, llymanualway;
    /**
     * Confirmation popup that btn_filescan shows on page 1 when at least one file is checked; its
     * buttons share the activity click listener.
     */
    private PopupWindow popimportisok;
    private LinearLayout llybookimportisokcancel, llybookimportisokok;
    private CheckBox checkboximportisokgroup;
    private TextView tvimportfiletoolbarselall, tvcatalog, tvbackup;
    private RelativeLayout rlyscancatalog, rlyimportfiletoolbarselall;
    private View viewlinecapacity, viewlinemanual;
    private Button btnfilescan;
    private View mainview;
    private SelviRex selvirex;
    /**
     * Absolute directory shown on the manual page. tvcatalog displays it behind the strsdcard
     * label, and tv_backup strips that label off again to find the parent.
     */
    private String strrootpath;
    private int screenW, screenH;
    /**
     * Set by the catalog popup's touch interceptor when an outside touch dismissed the popup. The
     * tv_catalog click that comes from the same tap then sees the popup closed but skips reopening
     * it, so tapping the bar toggles the popup shut instead of flashing it open again.
     */
    private boolean boutTouch = false;
    /**
     * Entries for the current folder, using the keys itemname, itempath, itemlen, itemType (-1
     * folder, 0 pdf, 1 txt, 2 epub, 3 video, 4 audio), itemimported (0 or 1) and itemcheck ("0",
     * "1", or "-1" for already on the shelf). The grid adapter wraps this list directly.
     */
    private List<HashMap<String, Object>> scanitemlist;
    /**
     * Holds the same map objects as scanitemlist, in the order they were checked. Changing
     * itemcheck on one is therefore visible in the grid, and element 0 is the path returned to the
     * caller.
     */
    private List<HashMap<String, Object>> scanitemchecklist;
    /**
     * Count of listed files that are not yet on the shelf. It is compared with the checked count
     * to pick the select-all label, and must be reset before each relisting because getAllFiles
     * only increments it.
     */
    private int scanfileextcount;
    private boolean bstopscan = false;
    /**
     * Display label from resources, put in front of strrootpath in tvcatalog; tv_backup removes
     * exactly its length from the start of that text.
     */
    private String strsdcard = "";
    /**
     * Stays non-null after the first confirm, so later confirmations never start a second import
     * worker.
     */
    private Thread mThreadImport = null;
    private BookShelfDao bookshelfdao;
    private Func funcrc;
    private ProgressDialog mDialog;
    private List<Map<String, Object>> liststrsdcard;
    private SimpleAdapter simadapter;
    private GridView gridviewmanualcatalog;
    /**
     * App key and secret from the launching intent, forwarded to getpdfcover and to
     * CapactivityScan.
     */
    private String strAppkey = "";
    private String strAppSecret = "";
    /**
     * Resource directory picked in initopenpdfrc and passed to getpdfcover for each PDF cover.
     */
    private String strUsePath;
    /**
     * From the "getfiletype" extra. "0" allows multi-select and writes shelf rows. "1" hides
     * select-all and the group checkbox, keeps at most one checked file and only returns its path.
     */
    private String strgetFileType = "";
    private ImportFileListAdapter importFileListAdapter;
    private PopupWindow popmanualcatalog;
    /**
     * From the "fileimporttype" extra. "Fragment" or "Activity" chooses which static itemlist is
     * used for duplicate checks, for max id and for appending new rows; any other value touches
     * neither list.
     */
    private String strFileImporttype = "";
    /**
     * Progress popup shown during the import. While it is showing, the back key does nothing.
     */
    private PopupWindow popimporting;

    /**
     * Runs on the thread started by initopenpdfrc. CreateFilesRcDir on strUsePath must return a
     * non-empty path to count as success; an exception leaves the path "" and reports failure.
     * Either way a result string goes to the handler, which dismisses mDialog.
     */
    private Runnable setInitPDFOpenData = new Runnable() {
        public void run() {
            String strUseRcPath = "";
            try {
                strUseRcPath = funcrc.CreateFilesRcDir(strUsePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!strUseRcPath.equals("")) {
                MessageUtil.sendMsg(
                        handler,
                        "result",
                        getApplication().getResources().getString(
                                R.string.filercinitsucceed));
            } else {
                MessageUtil.sendMsg(
                        handler,
                        "result",
                        getApplication().getResources().getString(
                                R.string.filercinitfailure));
            }
        }
    };

    /**
     * Created during activity construction on the main thread, so it runs popup and dialog work
     * there for both background runnables.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages 3 and 4 carry no data, so result is null for them. msg.what is therefore
            // tested before any result.equals call.
            String result = (String) msg.getData().get("result");
            if (msg.what == 3) {
                // Guarded so that a repeated message 3 cannot show the popup twice. Restoring
                // alpha 1 also undoes the 0.5 dimming left over from the confirmation popup.
                if (!popimporting.isShowing()) {
                    popimporting.showAtLocation(mainview, Gravity.CENTER, 0, 0);
                    selvirex.darkenBackground(1f, getWindow());
                }
            } else if (msg.what == 4) {
                popimporting.dismiss();
                // Adds the first checked path to the launching intent and returns it with result
                // code 3. In single-select mode the click handler keeps the list at one item, so
                // this is the chosen file.
                Intent intent = getIntent();
                intent.putExtra(
                        "filepath",
                        scanitemchecklist.get(0).get("itempath").toString());
                ImportFile.this.setResult(3, intent);
                ImportFile.this.finish();
            } else if (result.equals(getApplication().getResources().getString(
                    R.string.filercinitsucceed))) {
                // The initialization finished, so only the blocking progress dialog needs to go
                // away.
                mDialog.dismiss();
            } else if (result.equals(getApplication().getResources().getString(
                    R.string.filercinitfailure))) {
                mDialog.dismiss();
                Toast.makeText(
                        getApplicationContext(),
                        getApplication().getResources().getString(
                                R.string.filercinitfailure), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    /**
     * Runs on a worker thread. It acts only on the manual page with at least one checked file.
     * Message 3 shows the importing popup, and message 4 closes it and finishes with the first
     * checked path. With getfiletype "1" no shelf rows are written, so the thread just returns the
     * single chosen file. An exception sends message 4 as well, closing the popup and the activity.
     */
    private Runnable ThreadImport = new Runnable() {
        public void run() {
            try {
                if (viewpager.getCurrentItem() == 1
                        && scanitemchecklist.size() != 0) {
                    // The value -1 means no id has been read yet. getmaxid runs once, on the first
                    // item, and each file that is not yet imported then gets maxid + 1. For
                    // example, shelf ids 2, 5 and 7 give new ids 8, 9 and so on. Skipped items
                    // consume no id.
                    int maxid = -1;
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                    if (strgetFileType.equals("0")) {
                        for (int i = 0; i < scanitemchecklist.size(); i++) {
                            if (maxid == -1) {
                                maxid = getmaxid();
                            }
                            String coverpathtmp = "";
                            HashMap<String, Object> item = scanitemchecklist
                                    .get(i);
                            String strimported = item.get("itemimported")
                                    .toString();
                            // Only unimported files can be checked through the grid. This test
                            // still keeps an already shelved entry from being written twice.
                            if (strimported.equalsIgnoreCase("0")) {
                                maxid++;
                                String filetype = item.get("itemType")
                                        .toString();
                                // For a PDF, getpdfcover returns a map from cover type to bitmap,
                                // and the loop keeps the last entry. A null bitmap falls back to a
                                // generated cover, which still receives that entry's key as the
                                // cover type.
                                if (filetype.equalsIgnoreCase("0")) {
                                    Map<String, Bitmap> mapcover = PDFViewShowActivity
                                            .getpdfcover(item.get("itempath")
                                                            .toString(), strUsePath,
                                                    getApplicationContext(),
                                                    strAppkey, strAppSecret);
                                    Set<Map.Entry<String, Bitmap>> mapset = mapcover
                                            .entrySet();
                                    String strcovertype = "";
                                    Bitmap bmpcover = null;
                                    for (Map.Entry<String, Bitmap> m : mapset) {
                                        strcovertype = m.getKey();
                                        bmpcover = m.getValue();
                                    }
                                    if (bmpcover != null) {
                                        // The cover file name is the new id, e.g. id 8 gives
                                        // getfilecoverpath() + "8.png", so ids must be unique to
                                        // avoid overwriting covers.
                                        coverpathtmp = selvirex
                                                .getfilecoverpath()
                                                + String.valueOf(maxid) + ".png";
                                        selvirex.saveBitmapToFile(coverpathtmp,
                                                bmpcover,
                                                R.mipmap.defaultcover);
                                    } else {
                                        coverpathtmp = selvirex
                                                .CreatBmpWithfileinfo(
                                                        item.get("itemname")
                                                                .toString(),
                                                        filetype,
                                                        String.valueOf(maxid),
                                                        strcovertype,
                                                        R.mipmap.filedrm,
                                                        R.mipmap.filecommand,
                                                        R.mipmap.defaultcover);
                                    }
                                } else if (filetype.equalsIgnoreCase("1")) {
                                    coverpathtmp = selvirex
                                            .CreatBmpWithfileinfo(
                                                    item.get("itemname")
                                                            .toString(),
                                                    filetype,
                                                    String.valueOf(maxid), "",
                                                    R.mipmap.filedrm,
                                                    R.mipmap.filecommand,
                                                    R.mipmap.defaultcover);
                                } else if (filetype.equalsIgnoreCase("2")) {
                                    coverpathtmp = selvirex
                                            .CreatBmpWithfileinfo(
                                                    item.get("itemname")
                                                            .toString(),
                                                    filetype,
                                                    String.valueOf(maxid), "",
                                                    R.mipmap.filedrm,
                                                    R.mipmap.filecommand,
                                                    R.mipmap.defaultcover);
                                } else if (filetype.equalsIgnoreCase("3")) {
                                    coverpathtmp = selvirex
                                            .CreatBmpWithfileinfo(
                                                    item.get("itemname")
                                                            .toString(),
                                                    filetype,
                                                    String.valueOf(maxid), "",
                                                    R.mipmap.filedrm,
                                                    R.mipmap.filecommand,
                                                    R.mipmap.defaultcover);
                                } else if(filetype.equalsIgnoreCase("4")) {
                                    coverpathtmp = selvirex
                                            .CreatBmpWithfileinfo(
                                                    item.get("itemname")
                                                            .toString(),
                                                    filetype,
                                                    String.valueOf(maxid),
                                                    "",
                                                    R.mipmap.filedrm,
                                                    R.mipmap.filecommand,
                                                    R.mipmap.defaultcover);
                                }
                                String strfilepath = item.get("itempath")
                                        .toString();
                                // file.length() supplies the stored size; a file removed since
                                // listing would give 0 here.
                                File file = new File(strfilepath);
                                HashMap<String, Object> newitem = selvirex
                                        .newitemdata(
                                                maxid,
                                                item.get("itemname").toString(),
                                                strfilepath,
                                                coverpathtmp,
                                                "-1",
                                                0,
                                                Integer.valueOf(item.get(
                                                        "itemType").toString()),
                                                        0, 0, file.length(), 0, "00.00");
                                // The row goes to the database first, then into the in-memory
                                // static list. That way a later getmaxid sees the new id and
                                // getAllFiles marks the file as imported.
                                bookshelfdao.addData(newitem);
                                // With any other import type the row is written to the database
                                // only.
                                if (strFileImporttype.equals("Fragment")) {
                                    FileShelfMainFragment.itemlist.add(newitem);
                                } else if (strFileImporttype.equals("Activity")) {
                                    FileShelfMain.itemlist.add(newitem);
                                }
                            }
                        }
                    }
                    // Message 4 is sent whether or not rows were written, so in mode "1" the
                    // worker simply returns the checked path.
                    Message msg1 = new Message();
                    msg1.what = 4;
                    handler.sendMessage(msg1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The popup closes and the files imported so far reach the shelf.
                handler.sendEmptyMessage(4);
            }
        }
    };

    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The toolbar icon finishes with result code 3 without adding a filepath extra.
            if (id == R.id.iv_importfiletoolbar) {
                Intent intent = getIntent();
                ImportFile.this.setResult(3, intent);
                ImportFile.this.finish();
            } else if (id == R.id.tv_importfiletoolbarselall) {
                // The current label decides the action. "check none" unchecks every importable
                // file. "check all" checks each one and rebuilds scanitemchecklist from scratch,
                // in list order. Folders (type -1) and already imported files are never touched.
                scanitemchecklist.clear();
                String strtext = tvimportfiletoolbarselall.getText().toString();
                for (int i = 0; i < scanitemlist.size(); i++) {
                    HashMap<String, Object> item = scanitemlist.get(i);
                    String stritemimported = item.get("itemimported")
                            .toString();
                    int itemtype = Integer.valueOf(item.get("itemType")
                            .toString());
                    if (stritemimported.equalsIgnoreCase("0") && itemtype != -1) {
                        if (strtext
                                .equalsIgnoreCase(getApplication()
                                        .getResources().getString(
                                                R.string.checknone))) {
                            item.put("itemcheck", "0");
                        } else if (strtext.equalsIgnoreCase(getApplication()
                                .getResources().getString(R.string.checkall))) {
                            item.put("itemcheck", "1");
                            scanitemchecklist.add(item);
                        }
                    }
                }
                // Refreshes the label and the button count afterwards. Checking all makes the
                // checked count equal scanfileextcount, which flips the label to "check none".
                settvimportfiletoolbarselalltext();
                setbtnfilescantext(1);
                importFileListAdapter.notifyDataSetChanged();
            } else if (id == R.id.lly_capacityway) {
                // setCurrentItem also fires onPageSelected when the page actually changes, and
                // that callback additionally hides or shows the catalog bar and select-all row.
                viewpager.setCurrentItem(0);
                int position = viewpager.getCurrentItem();
                viewlinecapacity.setVisibility(View.VISIBLE);
                viewlinemanual.setVisibility(View.INVISIBLE);
                setbtnfilescantext(position);
            } else if (id == R.id.lly_manualway) {
                viewpager.setCurrentItem(1);
                int position = viewpager.getCurrentItem();
                viewlinecapacity.setVisibility(View.INVISIBLE);
                viewlinemanual.setVisibility(View.VISIBLE);
                setbtnfilescantext(position);
            } else if (id == R.id.lly_bookimportisokcancel) {
                // Restores the alpha lowered to 0.5 when the confirmation popup was opened.
                selvirex.darkenBackground(1f, getWindow());
                popimportisok.dismiss();
            } else if (id == R.id.lly_bookimportisokok) {
                // Repeats the page and selection guard that ThreadImport uses. The background
                // stays dimmed here until message 3 restores it.
                if (viewpager.getCurrentItem() == 1
                        && scanitemchecklist.size() != 0) {
                    popimportisok.dismiss();
                    if (mThreadImport == null) {
                        mThreadImport = new Thread(ThreadImport);
                        mThreadImport.start();
                    }
                }
            } else if (id == R.id.btn_filescan) {
                // Page 0 hands all four intent extras on to CapactivityScan. Request code 1 is
                // what onActivityResult checks.
                if (viewpager.getCurrentItem() == 0) {
                    Intent intent = new Intent();
                    intent.setClass(ImportFile.this, CapactivityScan.class);
                    intent.putExtra("appkey", strAppkey);
                    intent.putExtra("appsecret", strAppSecret);
                    intent.putExtra("getfiletype", strgetFileType);
                    intent.putExtra("fileimporttype", strFileImporttype);
                    startActivityForResult(intent, 1);
                } else if (viewpager.getCurrentItem() == 1
                        && scanitemchecklist.size() != 0) {
                    selvirex.darkenBackground(0.5f, getWindow());
                    popimportisok.showAtLocation(mainview, Gravity.BOTTOM | Gravity.RIGHT,
                            0, 0);
                }
            } else if (id == R.id.tv_catalog) {
                // Toggles the storage-root popup. boutTouch is reset afterwards in every case, so
                // it only ever suppresses one click.
                if (popmanualcatalog.isShowing()) {
                    popmanualcatalog.dismiss();
                } else {
                    if (!boutTouch) {
                        int[] position = new int[2];
                        rlyscancatalog.getLocationInWindow(position);
                        int height = rlyscancatalog.getHeight();
                        // The popup's y offset is the catalog bar's top in the window plus its
                        // height plus 1. For example, top 120 and height 48 give y 169, just under
                        // the bar.
                        popmanualcatalog.showAtLocation(mainview,
                                Gravity.NO_GRAVITY, 0, position[1] + height + 1);
                    }
                }
                boutTouch = false;
            } else if (id == R.id.tv_backup) {
                // Goes up one folder using the displayed text minus the label. For example,
                // "/storage/emulated/0" has its last slash at index 17, giving
                // "/storage/emulated". For "/storage" the slash is at index 0, so a top-of-catalog
                // toast shows instead.
                String strcatalog = tvcatalog.getText().toString();
                int len = strsdcard.length();
                strcatalog = strcatalog.substring(len, strcatalog.length());
                int index = strcatalog.lastIndexOf("/");
                if (index == 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplication().getResources().getString(
                                    R.string.catalogtop), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    strrootpath = strcatalog.substring(0, index);
                    // Both lists and the counter are cleared first because getAllFiles only
                    // appends and increments. The button and label are updated before listing,
                    // while the selection is empty.
                    scanitemlist.clear();
                    scanitemchecklist.clear();
                    scanfileextcount = 0;
                    setbtnfilescantext(1);
                    settvimportfiletoolbarselalltext();
                    getAllFiles(new File(strrootpath));
                    tvcatalog.setText(strsdcard + strrootpath);
                    importFileListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.importfile);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        LayoutInflater lifpop = getLayoutInflater();
        // A separate inflation of the same layout, not the view set by setContentView. It is only
        // passed as the parent for showAtLocation.
        mainview = lifpop.inflate(R.layout.importfile, null);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
        strsdcard = getApplication().getResources().getString(R.string.sdcard);
        Intent intent = getIntent();
        // The extras are read before the init calls below, since initLayout and its popups branch
        // on strgetFileType.
        strAppkey = intent.getStringExtra("appkey");
        strAppSecret = intent.getStringExtra("appsecret");
        strgetFileType = intent.getStringExtra("getfiletype");
        strFileImporttype = intent.getStringExtra("fileimporttype");
        // Order matters: initLayout fills liststrsdcard, which initGridviewManualCatalog wraps.
        // The importing popup must exist before the handler or the back key use it.
        initopenpdfrc();
        initLayout();
        initGridviewManualCatalog();
        initimportingPop();
    }

    public void initLayout() {
        // Each collection and helper is created only if missing, so existing state is never
        // replaced.
        if (selvirex == null) {
            selvirex = new SelviRex(getApplicationContext());
        }
        if (scanitemlist == null) {
            scanitemlist = new ArrayList<>();
        }
        if (viewpaperlist == null) {
            viewpaperlist = new ArrayList<View>();
        }
        if (scanitemchecklist == null) {
            scanitemchecklist = new ArrayList<>();
        }
        if (bookshelfdao == null) {
            bookshelfdao = new BookShelfDao(getApplicationContext());
        }
        // Both pages use the same list layout. Only the manual page hides the two background
        // texts, and only it gets an adapter and click handling here.
        viewcapacityfile = getLayoutInflater().inflate(R.layout.importfilelist,
                null);
        viewpaperlist.add(viewcapacityfile);
        rlyimportfiletoolbarselall = findViewById(R.id.rly_importfiletoolbarselall);
        tvimportfiletoolbarselall = findViewById(R.id.tv_importfiletoolbarselall);
        tvimportfiletoolbarselall.setOnClickListener(listener);
        viewmanualfile = getLayoutInflater().inflate(R.layout.importfilelist,
                null);
        TextView tvcapacitybackgroundone = viewmanualfile
                .findViewById(R.id.tv_capacitybackgroundone);
        tvcapacitybackgroundone.setVisibility(View.GONE);
        TextView tvcapacitybackgroundtwo = viewmanualfile
                .findViewById(R.id.tv_capacitybackgroundtwo);
        tvcapacitybackgroundtwo.setVisibility(View.GONE);
        // Must run before the adapter is built, because it picks the first storage root and fills
        // scanitemlist. With no storage it finishes the activity.
        getmanualData();
        GridView gridviewimportfile = viewmanualfile
                .findViewById(R.id.gridview_importfile);
        // The adapter is bound to scanitemlist itself, so clearing, refilling and calling
        // notifyDataSetChanged is how every relisting reaches the grid.
        importFileListAdapter = new ImportFileListAdapter(viewmanualfile.getContext(), scanitemlist);
        gridviewimportfile.setAdapter(importFileListAdapter);
        gridviewimportfile.setVerticalScrollBarEnabled(false);
        gridviewimportfile.setSelector(new ColorDrawable(0));
        gridviewimportfile
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        HashMap<String, Object> item = scanitemlist
                                .get(position);
                        int itemtype = Integer.valueOf(item.get("itemType")
                                .toString());
                        // Tapping a folder makes it the listed directory, resetting the selection
                        // and counter exactly as tv_backup does.
                        if (itemtype == -1) {
                            strrootpath = item.get("itempath").toString();
                            scanitemlist.clear();
                            scanitemchecklist.clear();
                            scanfileextcount = 0;
                            setbtnfilescantext(1);
                            settvimportfiletoolbarselalltext();
                            getAllFiles(new File(strrootpath));
                            tvcatalog.setText(strsdcard + strrootpath);
                            importFileListAdapter.notifyDataSetChanged();
                        } else {

                            String stritemcheck = item.get("itemcheck")
                                    .toString();
                            String stritemimported = item.get("itemimported")
                                    .toString();
                            // An unchecked, unimported file becomes checked. In mode "1" every
                            // entry is first reset to "0" and the check list is cleared, so
                            // checking B after A leaves only B. A checked file becomes unchecked.
                            // Imported files carry itemcheck "-1" and are ignored.
                            if (stritemcheck.equalsIgnoreCase("0")
                                    && stritemimported.equalsIgnoreCase("0")) {
                                if (strgetFileType.equals("1")) {
                                    for (int i = 0; i < scanitemlist.size(); i++) {
                                        HashMap<String, Object> itemtmp = scanitemlist
                                                .get(i);
                                        itemtmp.put("itemcheck", "0");
                                    }
                                    scanitemchecklist.clear();
                                }
                                scanitemchecklist.add(item);
                                item.put("itemcheck", "1");
                            } else if (stritemcheck.equalsIgnoreCase("1")) {
                                item.put("itemcheck", "0");
                                scanitemchecklist.remove(item);
                            }
                            setbtnfilescantext(1);
                            settvimportfiletoolbarselalltext();
                            importFileListAdapter.notifyDataSetChanged();
                        }
                    }
                });
        viewpaperlist.add(viewmanualfile);
        viewpager = findViewById(R.id.vp_importfileway);
        ViewPagerAdapter viewpagerAdapter = new ViewPagerAdapter(viewpaperlist);
        // A limit of 1 keeps the other page alive, so the listed folder and checks survive
        // switching pages.
        viewpager.setOffscreenPageLimit(1);
        viewpager.setAdapter(viewpagerAdapter);
        viewpager.setCurrentItem(0);
        viewpager.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 0 hides the catalog bar and select-all row. Page 1 shows the bar, and shows
                // select-all only in mode "0".
                if (position == 0) {
                    viewlinecapacity.setVisibility(View.VISIBLE);
                    viewlinemanual.setVisibility(View.INVISIBLE);
                    rlyscancatalog.setVisibility(View.GONE);
                    rlyimportfiletoolbarselall.setVisibility(View.GONE);
                    setbtnfilescantext(position);
                } else if (position == 1) {
                    viewlinecapacity.setVisibility(View.INVISIBLE);
                    viewlinemanual.setVisibility(View.VISIBLE);
                    rlyscancatalog.setVisibility(View.VISIBLE);
                    if (strgetFileType.equals("0")) {
                        rlyimportfiletoolbarselall.setVisibility(View.VISIBLE);
                    }
                    setbtnfilescantext(position);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        ivimportfiletoolbar = findViewById(R.id.iv_importfiletoolbar);
        ivimportfiletoolbar.setOnClickListener(listener);
        llycapacityway = findViewById(R.id.lly_capacityway);
        llymanualway = findViewById(R.id.lly_manualway);
        llycapacityway.setOnClickListener(listener);
        llymanualway.setOnClickListener(listener);
        viewlinecapacity = findViewById(R.id.view_linecapacity);
        viewlinecapacity.setVisibility(View.VISIBLE);
        viewlinemanual = findViewById(R.id.view_linemanual);
        viewlinemanual.setVisibility(View.INVISIBLE);
        rlyscancatalog = findViewById(R.id.rly_scancatalog);
        rlyscancatalog.setVisibility(View.GONE);
        tvcatalog = findViewById(R.id.tv_catalog);
        // strrootpath was already set by getmanualData earlier in this method.
        tvcatalog.setText(strsdcard + strrootpath);
        tvcatalog.setOnClickListener(listener);
        tvbackup = findViewById(R.id.tv_backup);
        tvbackup.setOnClickListener(listener);
        btnfilescan = findViewById(R.id.btn_filescan);
        btnfilescan.setText(getApplication().getResources().getString(
                R.string.scannow));
        btnfilescan.setOnClickListener(listener);
        // Built last, after strgetFileType is known, because the popup hides its checkbox in mode
        // "1".
        initimportisOkPop();
    }

    private void initopenpdfrc() {
        if (funcrc == null) {
            funcrc = new Func(getApplicationContext());
        }
        // When key "0" is present, its path is kept, a blocking progress dialog opens and the
        // initialization thread starts. Otherwise the value under key "1" is used with no
        // initialization step.
        Map<String, String> maprcpath = funcrc.initOpenFilerc();
        Object objrcpath = maprcpath.get("0");
        if (objrcpath == null) {
            objrcpath = maprcpath.get("1");
        } else {
            // The worker unpacks into strUsePath, so it is set before the worker starts.
            strUsePath = objrcpath.toString();
            mDialog = ProgressDialog.show(ImportFile.this, "", "initializing... The Application data is ready...", true);
            new Thread(setInitPDFOpenData).start(); // 初始化PDF文件打开数据
        }
        // Runs in both branches, so strUsePath ends up as whichever value was found.
        strUsePath = objrcpath.toString();
    }

    private void initimportisOkPop() {
        View popview = getLayoutInflater()
                .inflate(R.layout.importfileisokpop, null);
        checkboximportisokgroup = popview
                .findViewById(R.id.checkbox_importisokgroup);
        // In single-select mode the group checkbox is hidden but keeps its space.
        if (strgetFileType.equals("1")) {
            checkboximportisokgroup.setVisibility(View.INVISIBLE);
        }
        llybookimportisokcancel = popview
                .findViewById(R.id.lly_bookimportisokcancel);
        llybookimportisokcancel.setOnClickListener(listener);
        llybookimportisokok = popview
                .findViewById(R.id.lly_bookimportisokok);
        llybookimportisokok.setOnClickListener(listener);
        popimportisok = new PopupWindow(popview,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popimportisok.setBackgroundDrawable(new BitmapDrawable());
    }

    private void initimportingPop() {
        View popview = getLayoutInflater().inflate(R.layout.importingpop, null);
        popimporting = new PopupWindow(popview,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popimporting.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Sets the main button: "scan now" on page 0, or the import text with the selection size on
     * page 1, e.g. "(3)".
     */
    private void setbtnfilescantext(int position) {
        // Any position other than 0 or 1 leaves the button blank.
        String strText = "";
        if (position == 0) {
            strText = getApplication().getResources().getString(
                    R.string.scannow);
        } else if (position == 1) {
            strText = getApplication().getResources().getString(
                    R.string.importtip)
                    + "(" + scanitemchecklist.size() + ")";
        }
        btnfilescan.setText(strText);
    }

    private void settvimportfiletoolbarselalltext() {
        String strtext = "";
        // The label reads "check none" only when every importable file is checked and there is at
        // least one. For example, 3 of 3 gives "check none", while 2 of 3 or 0 of 0 gives "check
        // all".
        if (scanitemchecklist.size() == scanfileextcount
                && scanfileextcount != 0) {
            strtext = getApplication().getResources().getString(
                    R.string.checknone);
        } else {
            strtext = getApplication().getResources().getString(
                    R.string.checkall);
        }
        tvimportfiletoolbarselall.setText(strtext);
    }

    private void getmanualData() {
        // Each storage entry is a map with at least a "path" key and a folder icon. The catalog
        // popup shows the same list.
        liststrsdcard = selvirex.getSDCardPathEx(R.mipmap.folder);
        // With no readable storage, a toast appears and the activity finishes with code 3;
        // otherwise the first root is listed.
        if (liststrsdcard.size() == 0) {
            Toast.makeText(
                    getApplication(),
                    getApplication().getResources().getString(
                            R.string.sdcardrightno), Toast.LENGTH_SHORT)
                    .show();
            Intent intent = getIntent();
            ImportFile.this.setResult(3, intent);
            ImportFile.this.finish();
        } else {
            strrootpath = liststrsdcard.get(0).get("path").toString();
            getAllFiles(new File(strrootpath));
        }
    }

    /**
     * Builds the popup that lists the storage roots. SimpleAdapter maps each entry's "cover" and
     * "path" keys to the icon and name views of the catalog item layout.
     */
    private void initGridviewManualCatalog() {
        View popview = getLayoutInflater().inflate(R.layout.importfilelist,
                null);
        TextView tvcapacitybackgroundone = popview
                .findViewById(R.id.tv_capacitybackgroundone);
        tvcapacitybackgroundone.setVisibility(View.GONE);
        TextView tvcapacitybackgroundtwo = popview
                .findViewById(R.id.tv_capacitybackgroundtwo);
        tvcapacitybackgroundtwo.setVisibility(View.GONE);
        gridviewmanualcatalog = popview
                .findViewById(R.id.gridview_importfile);
        String[] from = new String[] { "cover", "path" };
        int[] to = new int[] { R.id.iv_filecovercatalog,
                R.id.tv_filenamecatalog };
        simadapter = new SimpleAdapter(this, liststrsdcard,
                R.layout.mamualcatalogitem, from, to);
        gridviewmanualcatalog.setAdapter(simadapter);
        popmanualcatalog = new PopupWindow(popview,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popmanualcatalog.setBackgroundDrawable(new BitmapDrawable());
        popmanualcatalog.setOutsideTouchable(true);
        // An outside touch restores alpha, dismisses the popup, records boutTouch for the
        // tv_catalog click that follows, and consumes the event. Other touches clear the flag and
        // pass through.
        popmanualcatalog.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    selvirex.darkenBackground(1f, getWindow());
                    popmanualcatalog.dismiss();
                    boutTouch = true;
                    return true;
                } else {
                    boutTouch = false;
                }
                return false;
            }
        });
    }

    /**
     * Lists only the direct children of root, with no recursion, appending to scanitemlist.
     * Folders must be both readable and writable. Folders are appended at the end while files are
     * inserted at index 0, so files come first in reverse order. For example, [a.pdf, Docs, b.txt]
     * becomes [b.txt, a.pdf, Docs].
     */
    private void getAllFiles(File root) {
        File[] files = root.listFiles();
        if (files != null && !bstopscan) {
            for (File f : files) {
                HashMap<String, Object> mapfileitem = new HashMap<>();
                if (f.isDirectory() && f.canRead() && f.canWrite()) {
                    mapfileitem.put("itemname", f.getName());
                    mapfileitem.put("itempath", f.getPath());
                    mapfileitem.put("itemlen", 0);
                    mapfileitem.put("itemType", -1);
                    mapfileitem.put("itemimported", 0);
                    mapfileitem.put("itemcheck", "0");
                    scanitemlist.add(mapfileitem);
                } else {
                    boolean bpdf = f.getName().toLowerCase().endsWith(".pdf");
                    boolean btxt = f.getName().toLowerCase().endsWith(".txt");
                    boolean bepub = f.getName().toLowerCase().endsWith(".epub");
                    boolean bvideo = false;
                    boolean baudio = false;
                    // video and audio files are recognized by their extension
                    int dotIndex = f.getName().toLowerCase().lastIndexOf(".");
                    if(dotIndex != -1){
                        String fileExt = f.getName().toLowerCase().substring(dotIndex);
                        bvideo = FileType.VIDEO_EXTENSIONS.contains(fileExt);
                        baudio = FileType.AUDIO_EXTENSIONS.contains(fileExt);
                    }
                    long filelen = f.length();
                    if ((bpdf == true || btxt == true || bepub == true ||
                            bvideo == true || baudio == true) && filelen > 0) {
                        String filename = f.getName();
                        // Only the text after the last dot is removed, so "report.final.pdf" is
                        // shown as "report.final".
                        int index = filename.lastIndexOf(".");
                        filename = filename.substring(0, index);
                        mapfileitem.put("itemname", filename);
                        mapfileitem.put("itempath", f.getPath());
                        mapfileitem.put("itemlen", f.length());
                        int fileType = -1;
                        // When several flags are true, the first matching type in this order wins:
                        // pdf, txt, epub, video, audio.
                        if (bpdf == true) {
                            fileType = 0;
                        } else if(btxt == true) {
                            fileType = 1;
                        } else if(bepub == true) {
                            fileType = 2;
                        } else if(bvideo == true) {
                            fileType = 3;
                        } else if (baudio == true) {
                            fileType = 4;
                        }
                        mapfileitem.put("itemType", fileType);
                        boolean bhasimported = false;
                        if (strgetFileType.equals("0")) {
                            // 如果获取的是文档
                            if (strFileImporttype.equals("Fragment")) {
                                // 在@书架之书架 场合下
                                for (int i = 0; i < FileShelfMainFragment.itemlist
                                        .size(); i++) {
                                    HashMap<String, Object> item = FileShelfMainFragment.itemlist
                                            .get(i);
                                    String filepath = item.get("itempath")
                                            .toString();
                                    // The duplicate test compares full paths ignoring case, and
                                    // runs only in mode "0"; in mode "1" every file is treated as
                                    // new.
                                    if (filepath.equalsIgnoreCase(f.getPath())) {
                                        bhasimported = true;
                                        break;
                                    }
                                }
                            } else if (strFileImporttype.equals("Activity")) {
                                // 在@书架之全部书籍 场合下
                                for (int i = 0; i < FileShelfMain.itemlist.size(); i++) {
                                    HashMap<String, Object> item = FileShelfMain.itemlist
                                            .get(i);
                                    String filepath = item.get("itempath")
                                            .toString();
                                    if (filepath.equalsIgnoreCase(f.getPath())) {
                                        bhasimported = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!bhasimported) {
                            mapfileitem.put("itemimported", 0);
                            mapfileitem.put("itemcheck", "0");
                            scanfileextcount++;
                        } else {
                            // Already shelved files get itemcheck "-1", which no click or
                            // select-all handler accepts, and they are not counted in
                            // scanfileextcount.
                            mapfileitem.put("itemcheck", "-1");
                            mapfileitem.put("itemimported", 1);
                        }
                        scanitemlist.add(0, mapfileitem);
                    }
                }
            }
        }
        // The select-all row is hidden when no importable file has been counted; nothing in this
        // method shows it again.
        if (scanfileextcount == 0 && rlyimportfiletoolbarselall != null) {
            rlyimportfiletoolbarselall.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scan screen's request code 1 is handled. back == 1 forwards its filepath with
        // result code 3, and any other value keeps this screen open.
        if (requestCode == 1) {
            int back = data.getExtras().getInt("back");
            if (back == 1) {
                Intent intent = getIntent();
                String strfilepath = data.getExtras().get("filepath").toString();
                intent.putExtra("filepath", strfilepath);
                ImportFile.this.setResult(3, intent);
                ImportFile.this.finish();
            }
        }
    }

    /**
     * Scans the static list chosen by strFileImporttype for the largest "id". For example, ids [3,
     * 9, 4] give 9. An empty list or an unknown import type gives 0.
     */
    private int getmaxid() {
        int maxitemId = 0;
        if (strFileImporttype.equals("Fragment")) {
            for (int i = 0; i < FileShelfMainFragment.itemlist.size(); i++) {
                int itemid = Integer
                        .valueOf(FileShelfMainFragment.itemlist.get(i).get("id")
                                .toString());
                if (maxitemId < itemid) {
                    maxitemId = itemid;
                }
            }
        } else if (strFileImporttype.equals("Activity")) {
            for (int i = 0; i < FileShelfMain.itemlist.size(); i++) {
                int itemid = Integer.valueOf(FileShelfMain.itemlist.get(i)
                        .get("id").toString());
                if (maxitemId < itemid) {
                    maxitemId = itemid;
                }
            }
        }
        return maxitemId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean resultDown;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back does nothing while the importing popup shows. If the confirmation popup is
                // open, back closes it and restores alpha. Otherwise the activity finishes with
                // result code 1 and back = 0.
                if (!popimporting.isShowing()) {
                    if (popimportisok.isShowing()) {
                        selvirex.darkenBackground(1f, getWindow());
                        popimportisok.dismiss();
                    } else {
                        Intent intent = getIntent();
                        intent.putExtra("back", 0);
                        ImportFile.this.setResult(1, intent);
                        ImportFile.this.finish();
                    }
                }
                // False is returned for the back key whichever branch ran, and super.onKeyDown is
                // not called for it.
                resultDown = false;
                break;
            default:
                resultDown = super.onKeyDown(keyCode, event);
        }
        return resultDown;
    }
}
