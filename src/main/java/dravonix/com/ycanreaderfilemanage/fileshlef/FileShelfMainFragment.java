/*
 * Shows a file shelf as a draggable grid in one of three modes read from the hosting activity's
 * intent: the main shelf (pageId 0), the contents of one group (pageId 1), or a picker for moving
 * checked files into a group (pageId 2). A static list of item maps holds every shelf entry. Each
 * mode filters it into itemlistpage, which the grid adapter shows. Both lists hold the same map
 * objects, so writing "itemcheck" or "itemparentid" through one is seen through the other. Nested
 * pages are separate activities that hand state back through activity results. The lower-case
 * lifecycle-named methods are not framework overrides, so they run only when the host calls them.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriria.Func;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.LibHttpOperate;
import com.selvirex.func.SelviRex;
import com.selvirex.util.MessageUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.readium.sdk.android.launcher.ContainerList;
import org.videolan.vlc.gui.MediaPlayActivity;

import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.importfile.ImportFile;
import dravonix.com.ycanreaderfilemanage.global.KeyUtil;
import dravonix.com.ycanreaderfilemanage.globalinterface.ICallBack;

public class FileShelfMainFragment extends Fragment {
    private RelativeLayout rlymaintoolbar = null;
    private ImageView ivmaintoolbarsearch = null;
    private TextView tvtitlebarleft = null;
    private TextView tvcheckitemmid = null;
    private TextView tvcheckitemright = null;
    private LinearLayout llybookmerge = null;
    private TextView tvmerge = null;
    private LinearLayout llybookdel = null;
    private TextView tvdel = null;
    private TextView tvfileshelfmore = null;
    private LinearLayout llyfileshelfimport = null;
    private LinearLayout llybookshelfwifi = null;
    private LinearLayout llybookshelfstyle = null;
    private LinearLayout llybookshelfstyleone = null;
    private LinearLayout llybookshelfstyletwo = null;
    private TextView tvbookshelfstyleonetip = null;
    private TextView tvbookshelfstyletwotip = null;
    private EditText editgroupname = null;
    private RelativeLayout rlybookshelfimpty = null;
    private LinearLayout llybookdelcancel = null;
    private LinearLayout llybookdelok = null;
    private CheckBox checkboxdelsrc = null;
    private RelativeLayout rlyhistoryempty = null;
    private RelativeLayout rlyhistoryinfo = null;
    private ImageView ivhistorycover = null;
    private ImageView ivhistorydetails = null;
    private RelativeLayout rlyhistorybottom = null;

    /**
     * Static, so every instance of this fragment in the process, including the nested group and
     * picker pages, works on one list; initdata loads it from the database only while it is null.
     * Each map holds an entry's "id", "itemparentid" (-1 for a group, 0 for a top-level file, a
     * group's id for a member), "itemcheck" ("-1" outside selection mode, "0" unchecked, "1"
     * checked) and file details.
     */
    public static List<HashMap<String,Object>> itemlist = null;
    /**
     * Entries shown by the current mode, in display order. The adapter holds this same list, so it
     * is cleared and refilled in place rather than replaced.
     */
    private List<HashMap<String,Object>> itemlistpage = null;
    /**
     * Filled by getcheckitemList: checked entries that are not groups, gathered from the whole of
     * itemlist rather than just this page.
     */
    private List<HashMap<String,Object>> checkitemlist = null;
    /**
     * Distinct parent ids of checkitemlist in first-seen order. After entries are moved or
     * deleted, delInvalidItem uses them to drop groups left empty and rebuild the covers of the
     * rest.
     */
    private List<Integer> checkitemlistparentid = null;
    private FileShelfAdapter fileShelfAdapter = null;
    private PopupWindow PopBookShelfTopTitleBar = null;
    private PopupWindow PopBookShelfBottomTitleBar = null;
    private PopupWindow Popbookdel = null;
    private PopupWindow Popbookdelhistory = null;
    private PopupWindow Popfileshelfmore = null;
    private PopupWindow Popfileshelfmoreitem = null;
    private EditText editaddnewgroupname = null;
    private LinearLayout llyaddnewgroupcancel = null;
    private LinearLayout llyaddnewgroupok = null;
    private PopupWindow Popaddnewgroup = null;
    private PopupWindow popbookshelfstyle = null;
    private int statusBarHeight = 0;
    private int screenW = 0;
    private int screenH = 0;
    private BookShelfDao bookshelfdao = null;
    private SelviRex selvirex = null;
    private View mainview = null;
    /**
     * 0 main shelf, 1 one group's page, 2 move picker; it picks the filter in initdata and the
     * branch in nearly every handler.
     */
    private int pageId = 0;
    /**
     * Id of the group a pageId 1 page shows. The intent default of 0 on the main shelf also
     * matches top-level files when compared as a parent id.
     */
    private int parentid = 0;
    private String groupName = null;
    private String coverpath = null;
    private HashMap<String,Object> itembookshelf = null;
    private SharedPreferences.Editor editor = null;
    private SharedPreferences share = null;
    /**
     * Preference key for the id of the last opened entry, stored as a string; "-1" means there is
     * no history.
     */
    private String historyreadtip = "historyread";
    /**
     * Preference key for the history panel style: -1, also the default, hides the panel; 1 shows
     * it.
     */
    private String historyreadstyle = "historyreadstyle";
    int nhistoryreadstyle = -1;
    private Func funcrc = null;
    private String strUsePath = null;
    private ProgressDialog mDialog = null;
    /**
     * Selection state handed down from the parent page: 0 when this group page was opened during
     * selection mode, -1 otherwise. onkeycodeback returns it to the caller.
     */
    private int itemCheckState = -1;

    /**
     * Asks for strPermission only when it is not held yet, with request code 1, which
     * onRequestPermissionsResult checks. The request follows whether or not a rationale should be
     * shown.
     */
    private void initPermission(String strPermission)
    {
        int permission = ContextCompat.checkSelfPermission(getContext(), strPermission);
        if(permission != PackageManager.PERMISSION_GRANTED) {// 说明当前没有授权
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), strPermission)) {
            }
            // 弹出授权框
            ActivityCompat.requestPermissions(getActivity(), new String[]{strPermission}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request arrives with an empty grantResults; that case and any other request
        // code land in the else branch, which shows the failure toast. A denial of code 1 shows
        // the rejection toast instead.
        if(requestCode == 1 && grantResults.length > 0) {
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {// 授予失败
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.rejectrequest),
                        Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.requestfailure),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Each page is its own activity, and this fragment reads its mode from that activity's
        // intent; missing extras give pageId 0, parent 0 and selection state 0.
        mainview = inflater.inflate(R.layout.activity_filereadermain, container, false);
        initPermission(Manifest.permission.READ_EXTERNAL_STORAGE);// 动态申请SD卡权限
        pageId = this.getActivity().getIntent().getIntExtra("pageId",0);
        parentid = this.getActivity().getIntent().getIntExtra("itemparentid",0);
        groupName = this.getActivity().getIntent().getStringExtra("itemname");
        // The main shelf sets this to 0 when a group is tapped in selection mode, so initdata
        // marks this group's unmarked entries "0" and onwindowfocuschanged opens the selection
        // bars.
        itemCheckState = this.getActivity().getIntent().getIntExtra("itemcheck",0);
        share = getActivity().getSharedPreferences("dravonix",Context.MODE_PRIVATE);
        editor = share.edit();
        // Loaded before inithandle, since the history layout that inithandle finishes with reads
        // this style.
        if(share.contains(historyreadstyle)) {
            nhistoryreadstyle = share.getInt(historyreadstyle,-1);
        }
        inithandle();

        return mainview;
    }

    /**
     * One listener serves every clickable view in the layout and its popups, branching on the view
     * id.
     */
    private View.OnClickListener listener = new View.OnClickListener(){
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // On the main and group pages this leaves selection mode by resetting "itemcheck" on
            // all of itemlist, so marks made on other pages are dropped too; the picker page
            // closes itself instead.
            if(id == R.id.tv_titlebarleft) {// 批量操作左侧按钮(取消)
                if(pageId == 0) {
                    itemCheckState = -1;
                    hideContextMenu();// 隐藏菜单
                    for(int i = 0; i < itemlist.size(); ++i) {// 更新选择状态为初始化状态
                        HashMap<String, Object> itemcheck = itemlist.get(i);
                        itemcheck.put("itemcheck", "-1");
                    }
                    fileShelfAdapter.notifyDataSetChanged();
                }
                else if(pageId == 1) {
                    itemCheckState = -1;
                    hideContextMenu();// 隐藏菜单
                    for(int i = 0; i < itemlist.size(); ++i) {// 更新选择状态为初始化状态
                        HashMap<String, Object> itemcheck = itemlist.get(i);
                        itemcheck.put("itemcheck", "-1");
                    }
                    fileShelfAdapter.notifyDataSetChanged();
                }
                else if(pageId == 2) {
                    selvirex.darkenBackground(1.0f,getActivity().getWindow());
                    // 返回前一页面
                    Intent intent = getActivity().getIntent();
                    // The picker returns resultCode 2 with its own launch intent. That intent
                    // carries no "itemcheck" or "back" extra, so the caller reads 0 for both and
                    // keeps its selection.
                    getActivity().setResult(2,intent);
                    getActivity().finish();
                }
            }
            else if(id == R.id.tv_checkitemright) {// 批量操作右侧按钮(全选/全不选或新建书组)
                // The right button's label, set by setTopMenuData, decides the new state: the
                // "check none" label means every page entry is checked, so all become "0"; the
                // "check all" label sets "1". A label matching neither writes "-1".
                String strcheckState = "-1";
                String strrighttextcheck = getContext().getResources().getString(R.string.checkall);
                String strrighttextnocheck = getContext().getResources().getString(R.string.checknone);
                if(pageId == 0) {
                    // 是否全选
                    if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextnocheck)) {
                        strcheckState = "0";
                    }
                    else if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextcheck)) {
                        strcheckState = "1";
                    }
                    // 遍历非书组的当前所有项，各项状态改为全选
                    for (int i = 0; i < itemlistpage.size(); ++i) {
                        HashMap<String, Object> itemcheck = itemlistpage.get(i);
                        // Only top-level files (parent "0") change; groups keep their state.
                        // toString() lets both Integer and String parent values compare, since
                        // in-memory moves store Integers.
                        if(itemcheck.get("itemparentid").toString().equalsIgnoreCase("0")) {
                            itemcheck.put("itemcheck", strcheckState);
                        }
                    }
                    fileShelfAdapter.notifyDataSetChanged();
                    setTopMenuData();// 更新顶部提示框数据
                    setBottomMenuData();// 更新底部提示框数据
                }
                else if(pageId == 1) {
                    // 是否全选
                    if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextnocheck)) {
                        strcheckState = "0";
                    }
                    else if(tvcheckitemright.getText().toString().equalsIgnoreCase(strrighttextcheck)) {
                        strcheckState = "1";
                    }
                    // 遍历当前页面的当前所有项，各项状态改为全选
                    for (int i = 0; i < itemlistpage.size(); ++i) {
                        HashMap<String, Object> itemcheck = itemlistpage.get(i);
                        // On a group page every shown entry has this parent id, so the filter
                        // matches the whole page.
                        if(itemcheck.get("itemparentid").toString().equalsIgnoreCase(String.valueOf(parentid))) {
                            itemcheck.put("itemcheck", strcheckState);
                        }
                    }
                    fileShelfAdapter.notifyDataSetChanged();
                    setTopMenuData();// 更新顶部提示框数据
                    setBottomMenuData();// 更新底部提示框数据
                }
                else if(pageId == 2) {
                    // 点击“新建”，显示新建分组的泡泡框
                    selvirex.darkenBackground(0.5f, getActivity().getWindow());
                    // Popaddnewgroup is built in initdata only for the picker page, the only page
                    // that reaches this branch.
                    Popaddnewgroup.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
                }
            }
            else if(id == R.id.edit_groupname) {
                // The name field is made non-focusable after each edit or back press, so a click
                // restores focus to start editing again.
                editgroupname.setFocusable(true);
                editgroupname.setFocusableInTouchMode(true);
                editgroupname.requestFocus();
                editgroupname.requestFocusFromTouch();
            }
            else if(id == R.id.lly_bookmerge) {// “合并”按钮
                // 选择新的组
                Intent intent = new Intent();
                // Opens the picker as a nested activity with request code 2; its resultCode 2 is
                // handled in onactivityresult.
                intent.setClass(getActivity(), FileMangerMain.class);
                intent.putExtra("pageId",2);
                intent.putExtra("curPageindex","2");
                FileShelfMainFragment.this.startActivityForResult(intent,2);
            }
            else if(id == R.id.lly_bookdel) {// “删除”按钮
                // 删除选中项
                selvirex.darkenBackground(0.5f, getActivity().getWindow());
                // The box is cleared each time, so deleting the source files must be opted into
                // for every deletion.
                checkboxdelsrc.setChecked(false);
                Popbookdel.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
            }
            else if(id == R.id.lly_bookdelcancel) {
                selvirex.darkenBackground(1.0f, getActivity().getWindow());
                Popbookdel.dismiss();
            }
            else if(id == R.id.lly_bookdelok) {
                selvirex.darkenBackground(1.0f, getActivity().getWindow());
                Popbookdel.dismiss();
                hideContextMenu();// 隐藏菜单框

                // Must run before the reset loop below, because it collects the entries marked
                // "1". Checked entries inside other groups are deleted too, since it scans all of
                // itemlist.
                getcheckitemList();
                for (int i = 0; i < checkitemlist.size(); ++i) {
                    HashMap<String, Object> itemcheck = checkitemlist.get(i);
                    // If the deleted entry is the one in the history pointer, the pointer becomes
                    // "-1" and the history panel switches to its empty state.
                    if(share.contains(historyreadtip)) {
                        String strhistory = share.getString(historyreadtip, "");
                        if(!strhistory.equalsIgnoreCase("-1")) {
                            String stritemid = itemcheck.get("id").toString();
                            if(stritemid.equalsIgnoreCase(strhistory)) {
                                editor.putString(historyreadtip, "-1");
                                editor.commit();
                                updatahistorylayout(0);
                            }
                        }
                    }
                    // List.remove with a HashMap matches by equals, which compares map contents
                    // rather than identity.
                    itemlist.remove(itemcheck);
                    itemlistpage.remove(itemcheck);
                    // The file on disk is removed only when the checkbox was ticked; otherwise the
                    // entry leaves the shelf but the file stays.
                    if(checkboxdelsrc.isChecked()) {
                        String strFilepath = itemcheck.get("itempath").toString();
                        File file = new File(strFilepath);
                        if(file.exists()) {
                            file.delete();
                        }
                    }
                }

                // Leaves selection mode everywhere, including entries on other pages.
                for (int i = 0; i < itemlist.size(); ++i) {
                    HashMap<String, Object> item = itemlist.get(i);
                    item.put("itemcheck", "-1");
                }

                // Example: deleting both members of group 7 leaves no entry with parent 7, so
                // group 7 is removed from both lists; a group that keeps members gets its cover
                // rebuilt.
                delInvalidItem(checkitemlistparentid);// 删除包含无效的组

                // An emptied group page closes with RESULT_FIRST_USER and "itemcheck" -1, which
                // the caller's onactivityresult handles by rebuilding its page. The main shelf
                // stays open and shows the empty view instead.
                if(itemlistpage.size() == 0 && pageId != 0) {// 如果全部都为无效组
                    // 返回上一页面
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("itemcheck",-1);// 传递值
                    getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
                    getActivity().finish();// 结束当前页面
                }
                else {
                    itemCheckState = -1;
                    setTopMenuData();// 更新顶部提示框数据
                    setBottomMenuData();// 更新底部提示框数据
                    fileShelfAdapter.notifyDataSetChanged();
                }
                // 更新空界面
                bbookshelfempty();
            }
            else if(id == R.id.lly_bookdelhistoryok) {
                // The pointer is only overwritten when the key exists; either way
                // updatahistorydata then finds no history and shows the empty panel.
                if(share.contains(historyreadtip)) {
                    editor.putString(historyreadtip,"-1");
                    editor.commit();
                }
                updatahistorydata();// 更新历史阅读数据
                Popbookdelhistory.dismiss();
            }
            else if(id == R.id.lly_bookdelhistorycancel) {
                Popbookdelhistory.dismiss();
            }
            else if(id == R.id.lly_addnewgroupcancel) {
                selvirex.darkenBackground(1.0f, getActivity().getWindow());
                Popaddnewgroup.dismiss();
            }
            else if(id == R.id.lly_addnewgroupok) {
                String strgroupname = editaddnewgroupname.getText().toString();
                // An empty name shows a toast and leaves the popup open; nothing else changes.
                if(strgroupname.equalsIgnoreCase("")) {
                    Toast.makeText(getContext(),getContext().getResources().getString(R.string.groupnamenull),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    selvirex.darkenBackground(1.0f, getActivity().getWindow());
                    getcheckitemList();
                    // New ids are the largest existing id plus one: with ids up to 12 the group
                    // becomes 13 and its cover file "13.png".
                    int maxitemId = getmaxid();
                    Map<String, Object> mapitemCoverPath = new HashMap<>();
                    // One pass moves the checked entries into the new group and collects the
                    // covers of its first four members in list order.
                    for (int i = 0; i < itemlist.size(); ++i) {
                        HashMap<String, Object> itemtmp = itemlist.get(i);
                        // indexOf uses map equality, so checked entries are matched by content.
                        if (checkitemlist.indexOf(itemtmp) != -1) {// 如果当前项已选择
                            itemtmp.put("itemparentid", maxitemId + 1);
                        }
                        // Integer.valueOf(toString()) reads both the Integer just stored and
                        // string forms.
                        if ((maxitemId + 1) == Integer.valueOf(itemtmp.get("itemparentid").toString()) && (mapitemCoverPath.size() < 4)) {
                            mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
                        }
                    }
                    // The returned path becomes the new group's cover.
                    String filemcover = selvirex.CreateBmpFromOther(mapitemCoverPath, String.valueOf(maxitemId + 1) + ".png", R.mipmap.defaultcover);
                    HashMap<String, Object> itemHashMap = selvirex.newitemdata(maxitemId + 1,
                            strgroupname, getContext().getResources().getString(R.string.file) + Integer.toString(maxitemId + 1), filemcover, "-1", -1, -1, 0, 0, 0L, 0,"00.00");
                    // The group entry is appended at the end of itemlist, so it appears last on
                    // the main shelf once that page is rebuilt.
                    itemlist.add(itemHashMap);// 新建分组
                    // Groups the moved entries came from may now be empty; those are removed and
                    // the others get new covers.
                    delInvalidItem(checkitemlistparentid);// 清理无效的项

                    // 返回主页面
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("itemcheck", -1);// 传递值
                    // resultCode 2 with "itemcheck" -1 tells the caller to leave selection mode
                    // and rebuild its page.
                    getActivity().setResult(2, intent);

                    Popaddnewgroup.dismiss();
                    getActivity().finish();
                }
            }
            else if(id == R.id.tv_fileshelfmore) {// “更多”按钮
                // The small "more" button is hidden while the full panel is up; the panel's
                // outside-touch handler and onkeycodeback bring it back.
                Popfileshelfmore.dismiss();
                Popfileshelfmoreitem.showAtLocation(mainview, Gravity.BOTTOM, 0, 10);
                selvirex.darkenBackground(0.5f, getActivity().getWindow());
            }
            else if(id == R.id.lly_fileshelfimport) {// 导入
                Intent intent=new Intent();
                intent.setClass(getActivity(),ImportFile.class);
                intent.putExtra("appkey", KeyUtil.strAppkey);
                intent.putExtra("appsecret", KeyUtil.strAppSecret);
                // Request code 3; a resultCode of 3 makes onactivityresult rebuild the main-shelf
                // list and the empty view.
                intent.putExtra("getfiletype","0");// PDF
                intent.putExtra("fileimporttype","Fragment");
                Popfileshelfmoreitem.dismiss();
                selvirex.darkenBackground(1.0f, getActivity().getWindow());
                FileShelfMainFragment.this.startActivityForResult(intent,3);
            }
            else if(id == R.id.lly_bookshelfwifi) {// WIFI
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.notsupport), Toast.LENGTH_LONG)
                        .show();
            }
            else if(id == R.id.lly_bookshelfstyle) {// 样式设置
                // The style popup's dismiss listener restores the background and reshows the
                // "more" button.
                popbookshelfstyle.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
                Popfileshelfmoreitem.dismiss();
            }
            else if(id == R.id.lly_bookshelfstyleone) {// 书架样式一
                // -1 is saved so later launches start with the history panel hidden; type 2 hides
                // it now.
                nhistoryreadstyle = -1;
                editor.putInt(historyreadstyle,nhistoryreadstyle);
                editor.commit();
                updatahistorylayout(2);
            }
            else if(id == R.id.lly_bookshelfstyletwo) {// 书架样式二
                // Style 1 shows the history panel: the info panel (type 1) when a stored id other
                // than "-1" exists, otherwise the empty panel (type 0).
                nhistoryreadstyle = 1;
                editor.putInt(historyreadstyle,nhistoryreadstyle);
                editor.commit();
                if(share.contains(historyreadtip)) {
                    String strhistory = share.getString(historyreadtip,"");
                    if(!strhistory.equalsIgnoreCase("-1")) {
                        updatahistorylayout(1);
                    }
                    else {
                        updatahistorylayout(0);
                    }
                }
                else {
                    updatahistorylayout(0);
                }
            }
            else if(id == R.id.iv_historycover) {// 打开历史阅览
                // The entry is read from the database by id rather than from itemlist, and nothing
                // happens when no row matches.
                if(share.contains(historyreadtip)) {
                    String strhistory = share.getString(historyreadtip,"");
                    if(!strhistory.equalsIgnoreCase("-1")) {
                        if(itemlistpage.size()>0) {
                            String selection = "id= ?";// 条件
                            String[] selectionArgs = new String[1];// 条件值
                            selectionArgs[0] = strhistory;
                            // This local list shadows the static itemlist inside this branch only.
                            List<HashMap<String, Object>> itemlist = bookshelfdao.getDataList(selection,selectionArgs);
                            if(itemlist.size()<=0) {
                                return;
                            }
                            HashMap<String, Object> item = itemlist.get(0);
                            openFile(item);
                        }
                    }
                }
            }
            else if(id == R.id.iv_maintoolbarsearch) {// 文件检索
                // The search screen gets the cover folder and the keys; its return with resultCode
                // 5 refreshes the history panel.
                Intent intent = new Intent();
                intent.setClass(getActivity(), FileSearch.class);
                intent.putExtra("coverpath", coverpath);
                intent.putExtra("appkey", KeyUtil.strAppkey);
                intent.putExtra("appsecret", KeyUtil.strAppSecret);
                intent.putExtra("fileimporttype","Fragment");
                FileShelfMainFragment.this.startActivityForResult(intent, 5);
            }
        }
    };

    private TextView.OnEditorActionListener EditorActionlistener = new TextView.OnEditorActionListener(){
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any editor action on the group-name field renames the entry in itemlist whose id
            // equals parentid, then closes the keyboard.
            if(v.getId() == R.id.edit_groupname) {
                editgroupname.setFocusable(true);
                editgroupname.setFocusableInTouchMode(true);
                editgroupname.requestFocus();
                editgroupname.requestFocusFromTouch();
                // 修改书组名称
                for(int i=0;i<itemlist.size();++i) {
                    HashMap<String, Object> item = itemlist.get(i);
                    String strparentid = item.get("id").toString();
                    if(strparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                        item.put("itemname",editgroupname.getText().toString());
                        itemlist.set(i,item);
                        break;
                    }
                }
                // 关闭键盘
                hideSoftInput(editgroupname);
                // Dropping focus ends the edit, which also tells onkeycodeback that no rename is
                // in progress.
                editgroupname.setFocusable(false);
                return true;
            }
            return false;
        }
    };

    /**
     * Created with no Looper argument, so it uses the Looper of the thread that constructs the
     * fragment; the worker in setInitPDFOpenData posts its result here. Both outcomes dismiss the
     * dialog that initopenpdfrc opened.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // The message carries the text of a resource string under "result", and the branch is
            // chosen by comparing against the same resources.
            if (msg.getData().get("result").equals(getContext().getResources().getString(R.string.filercinitsucceed)))
            {
                mDialog.dismiss();
            }
            else if (msg.getData().get("result").equals(getContext().getResources().getString(R.string.filercinitfailure)))
            {
                mDialog.dismiss();
                Toast.makeText(getContext(),getContext().getResources().getString(R.string.filercinitfailure), Toast
                        .LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs on a worker thread started by initopenpdfrc and prepares the reader's resources under
     * strUsePath.
     */
    private Runnable setInitPDFOpenData = new Runnable() {
        public void run() {
            // Stays "" if CreateFilesRcDir throws, which is then reported as failure.
            String strUseRcPath = "";
            try {
                strUseRcPath = funcrc.CreateFilesRcDir(strUsePath);
            }catch (Exception exception)
            {
                exception.printStackTrace();
            }
            if(!strUseRcPath.equals(""))
            {
                MessageUtil.sendMsg(handler,"result",getContext().getResources().getString(R.string.filercinitsucceed));
            }
            else
            {
                MessageUtil.sendMsg(handler,"result",getContext().getResources().getString(R.string.filercinitfailure));
            }
        }
    };

    // 初始化全部组件
    private void inithandle()
    {
        // Each helper is created once and kept across calls.
        if(bookshelfdao == null) {
            bookshelfdao = new BookShelfDao(getContext());
        }
        if(selvirex == null) {
            selvirex = new SelviRex(getContext());
        }
        if(itemlistpage == null) {
            itemlistpage = new ArrayList<HashMap<String,Object>>();
        }
        // Folder in which cover images live; the picker's shelf entry uses "0.png" under it.
        this.coverpath = selvirex.getfilecoverpath();

        // The order matters: initdata builds the item lists first and openFileWithOther adds to
        // them; getDeviceInfo measures the screen before initPopmoreItemLayout sizes its panel;
        // initGridView creates fileShelfAdapter before initBookShelfLayout refreshes it; and the
        // style views exist before the history layout colours them.
        initdata();
        openFileWithOther();
        getDeviceInfo();
        initMainToolBar();// MainToolBar
        initPopTopTitleBarLayout();// 批量选择项目顶部提示框
        initPopBottomTitleBarLayout();// 批量选择项目底部提示框
        initEditGroupName();// EditGroupName
        initPopDelFileLayout();// 删除文件窗口
        initPopDelHistoryFileLayout();// 删除历史阅览文件窗口
        initGridView();// BookShelfGrid
        initPopmoreLayout();// 文件库更多
        initPopmoreItemLayout();// 文件库更多子项
        initBookShelfStyle();// 样式选择
        initBookShelfLayout();// 历史阅览界面
    }

    // 初始化数据
    private void initdata()
    {
        // Cover paths for the picker's shelf entry, at most four.
        Map<String, Object> mapitemCoverPath = new HashMap<>();
        // Only the first page to run loads from the database; later pages filter the list already
        // in memory.
        if(this.itemlist == null) {
            this.itemlist = bookshelfdao.getDataList("",null);
        }
        int itemlistsize = this.itemlist.size();
        for (int i=0;i<itemlistsize;++i) {
            HashMap<String, Object> item = this.itemlist.get(i);
            int nparentid = Integer.valueOf(item.get("itemparentid").toString());
            // Main shelf: every entry with a parent of 0 or below, that is top-level files and
            // groups.
            if (pageId == 0) {
                if (nparentid > 0) {

                } else {
                    this.itemlistpage.add(item);
                }
            } else if (pageId == 1) {
                if (nparentid == parentid) {
                    // When the parent page was in selection mode, this group's entries still at
                    // "-1" become "0" so they show as unchecked.
                    if(itemCheckState == 0) {
                        if(item.get("itemcheck").toString().equalsIgnoreCase("-1")) {
                            item.put("itemcheck","0");
                        }
                    }
                    this.itemlistpage.add(item);
                }
            } else if (pageId == 2) {
                // Picker: only groups are offered as targets, and the first four covers of all
                // other entries go into the shelf entry's cover.
                if (nparentid == -1) {
                    this.itemlistpage.add(item);
                } else {
                    if (mapitemCoverPath.size() < 4) {
                        mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), item.get("itemcover"));
                    }
                }

                // Done on the last entry, so an empty itemlist builds neither the shelf entry nor
                // the new-group popup.
                if((i+1)==itemlistsize) {
                    itembookshelf = selvirex.newitemdata(0,
                            getContext().getResources().getString(R.string.bookshelf),
                            getContext().getResources().getString(R.string.bookshelf),
                            coverpath+"0.png","-1",-1,-1,0,0,0L,0,"00.00");
                    selvirex.CreateBmpFromOther(mapitemCoverPath, "0.png", R.mipmap.defaultcover);
                    // Decides whether to offer the shelf itself: checked files spread over several
                    // parents give MIN_VALUE and the shelf entry goes first; all from one group,
                    // say 7, removes group 7 from the targets and adds the shelf entry; all
                    // top-level (0), or none checked (-1), adds no shelf entry.
                    int parentid = curcheckiteminGroup();
                    if(parentid == Integer.MIN_VALUE) {// 选中项已包含多组
                        this.itemlistpage.add(0,itembookshelf);// 添加书架
                    }
                    else if(parentid > 0){
                        for(int n=0;n<itemlistpage.size();++n) {
                            HashMap<String, Object> itempage = itemlistpage.get(n);
                            int itempageid = Integer.valueOf(itempage.get("id").toString());
                            if(itempageid == parentid) {
                                itemlistpage.remove(itempage);
                                break;
                            }
                        }
                        this.itemlistpage.add(0,itembookshelf);// 添加书架
                    }
                    // The popup behind the "+group" button exists only on the picker page.
                    initPopAddnewGroupLayout();// 新建分组的泡泡框
                }
            }
        }

        bbookshelfempty();
    }

    private void initGridView()
    {
        // The grid is told the mode as well.
        DragGridView mDragGridView = mainview.findViewById(R.id.dragGridView);
        mDragGridView.setpageId(pageId);

        mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // position indexes itemlistpage, the list the adapter shows.
                HashMap<String, Object> item = itemlistpage.get(position);
                int itemparentid = Integer.valueOf(item.get("itemparentid").toString());
                // Tapping a group on the main shelf opens it as a nested page (pageId 1) with
                // request code 1; in selection mode "itemcheck" 0 makes that page open with its
                // bars showing.
                if(itemparentid == -1 && pageId == 0) {// 首页点击某个书组
                    Intent intent =new Intent();
                    intent.setClass(getActivity(), FileMangerMain.class);
                    intent.putExtra("curPageindex","2");
                    intent.putExtra("itemparentid",Integer.valueOf(item.get("id").toString()));
                    intent.putExtra("itemname",item.get("itemname").toString());
                    intent.putExtra("editgroupname",0);
                    intent.putExtra("pageId",1);
                    if(isContextMenushow() == true) {// 如果菜单显示
                        intent.putExtra("itemcheck",0);// 状态为初始化
                    }
                    else {
                        intent.putExtra("itemcheck",-1);
                    }
                    FileShelfMainFragment.this.startActivityForResult(intent,1);
                }
                else if(itemparentid == -1 && pageId == 2) {// 将选中项移至该分组
                    // Tapping a group in the picker moves every checked non-group entry into it. A
                    // target id of 0 would put them back at the top level, since 0 is the parent
                    // of top-level files.
                    int toitemid = Integer.valueOf(item.get("id").toString());
                    getcheckitemList();

                    Map<String, Object> mapitemCoverPath = new HashMap<>();
                    for (int i = 0; i < itemlist.size(); ++i) {
                        HashMap<String, Object> itemtmp = itemlist.get(i);
                        if (checkitemlist.indexOf(itemtmp) != -1) {// 如果当前项已选择
                            itemtmp.put("itemparentid", toitemid);
                        }
                        if ((toitemid == Integer.valueOf(itemtmp.get("itemparentid").toString())) && (mapitemCoverPath.size() < 4)) {
                            mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
                        }
                    }
                    selvirex.CreateBmpFromOther(mapitemCoverPath, String.valueOf(toitemid) + ".png", R.mipmap.defaultcover);

                    // Groups left empty by the move are removed; the rest get new covers.
                    delInvalidItem(checkitemlistparentid);// 清理无效的项

                    // 返回主页面
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("itemcheck", -1);// 传递值
                    // resultCode 2 with "itemcheck" -1 makes the caller clear selection and
                    // rebuild its page.
                    getActivity().setResult(2, intent);

                    Popaddnewgroup.dismiss();
                    getActivity().finish();
                }
                else {
                    // In selection mode a tap flips "0" and "1"; an entry at "-1" stays as it is.
                    if(isContextMenushow() == true) {// 如果菜单显示，则改变当前项的选择状态
                        String stritemcheck = item.get("itemcheck").toString();
                        if (stritemcheck.equalsIgnoreCase("0")) {
                            stritemcheck = "1";
                        }
                        else if (stritemcheck.equalsIgnoreCase("1")) {
                            stritemcheck = "0";
                        }
                        item.put("itemcheck", stritemcheck);
                        setTopMenuData();// 更新顶部提示框数据
                        setBottomMenuData();// 更新底部提示框数据
                        fileShelfAdapter.notifyDataSetChanged();
                    }
                    else {
                        // Outside selection mode a tap opens the file, which also records it as
                        // history.
                        openFile(item);// 打开文件
                    }
                }
            }
        });

        // The adapter keeps a reference to itemlistpage, so in-place edits show after
        // notifyDataSetChanged.
        this.fileShelfAdapter = new FileShelfAdapter(getContext(),this.pageId,this.itemlistpage);
        mDragGridView.setAdapter(this.fileShelfAdapter);

        // Drag callbacks from DragGridView: reordering, release after a long press, and dropping
        // one entry onto another.
        mDragGridView.setCallBack(new ICallBack() {
            @Override
            public void onItemChange(int from, int to) {
                // Both maps are captured before the swaps so their positions in itemlist can be
                // found afterwards.
                HashMap<String, Object> tempfrom = itemlistpage.get(from);
                HashMap<String, Object> tempto = itemlistpage.get(to);

                // Adjacent swaps shift the dragged entry into its new slot: moving from 1 to 3 in
                // [A,B,C,D] gives [A,C,D,B].
                if(from < to){
                    for(int i = from; i < to; i++){
                        Collections.swap(itemlistpage, i, i+1);
                    }
                }else if(from > to){
                    for(int i = from; i > to; i--){
                        Collections.swap(itemlistpage, i, i-1);
                    }
                }
                itemlistpage.set(to,tempfrom);

                // The same move is replayed on itemlist using the two entries' own positions
                // there, which differ from page positions because itemlist also holds other pages'
                // entries; onpause later stores this order.
                int allfrom = itemlist.indexOf(tempfrom);
                int allto = itemlist.indexOf(tempto);
                if(allfrom < allto){
                    for(int i = allfrom; i < allto; i++){
                        Collections.swap(itemlist, i, i+1);
                    }
                }else if(allfrom > allto){
                    for(int i = allfrom; i > allto; i--){
                        Collections.swap(itemlist, i, i-1);
                    }
                }
                itemlist.set(allto,tempfrom);

                fileShelfAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemLongClickUp() {
                // Entering selection mode sets every entry on this page to "0"; entries elsewhere
                // stay at "-1".
                showContextMenu();// 显示菜单框
                for(int i = 0; i < itemlistpage.size(); ++i) {// 更新全部项选择状态为未选择
                    HashMap<String, Object> itemcheck = itemlistpage.get(i);
                    itemcheck.put("itemcheck", "0");
                }
                fileShelfAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemMerge(int from, int to) {
                // Three cases: a dragged group does nothing; a file dropped on a group joins it; a
                // file dropped on a file makes a new group of the two.
                HashMap<String, Object> itemfrom = itemlistpage.get(from);
                String parentidfrom = itemfrom.get("itemparentid").toString();
                HashMap<String, Object> itemto = itemlistpage.get(to);

                if(parentidfrom.equalsIgnoreCase("-1")) {// 如果拖动项为组
                    return;
                }
                else {// 拖动项不是组
                    String toparentid = itemto.get("itemparentid").toString();
                    if(toparentid.equalsIgnoreCase("-1")) {// 如果被拖动项为组，组内添加该项
                        itemlistpage.remove(itemfrom);

                        int itemtoid = Integer.valueOf(itemto.get("id").toString());
                        Map<String, Object> mapitemCoverPath = new HashMap<>();
                        for (int i = 0; i < itemlist.size(); ++i) {
                            HashMap<String, Object> itemtmp = itemlist.get(i);
                            // equals compares map contents, finding the dragged entry in itemlist.
                            if (itemtmp.equals(itemfrom)) {// 如果当前项为拖动项
                                itemtmp.put("itemparentid", itemtoid);
                            }

                            int itemparentid = Integer.valueOf(itemtmp.get("itemparentid").toString());
                            // The group's cover is rebuilt from its first four members in itemlist
                            // order, the newly added one included.
                            if ((mapitemCoverPath.size() < 4) && (itemparentid == itemtoid)) {// 封面数量未满也未取到4个
                                mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
                            }
                        }
                        selvirex.CreateBmpFromOther(mapitemCoverPath, String.valueOf(itemtoid) + ".png", R.mipmap.defaultcover);

                        fileShelfAdapter.notifyDataSetChanged();

                        return;
                    }
                }

                // The target's indexes are read before it is removed (on the page, once the dragged
                // item is out), so the new group is inserted where the target was.
                int poslistitem = itemlist.indexOf(itemto);// 被拖动项在项数据表的位置

                itemlistpage.remove(itemfrom);// 拖动项移出页面
                int poslistitempage = itemlistpage.indexOf(itemto);// 被拖动项在显示表的位置
                itemlistpage.remove(itemto);// 被拖动项移出页面

                // Example: with ids up to 20 the new group is 21, both entries get parent 21, and
                // its cover file is "21.png".
                int maxitemId = getmaxid();
                Map<String, Object> mapitemCoverPath = new HashMap<>();
                for (int i = 0; i < itemlist.size(); ++i) {
                    HashMap<String, Object> itemtmp = itemlist.get(i);
                    if (itemtmp.equals(itemfrom) || itemtmp.equals(itemto)) {// 如果当前项为拖动项或被拖动项
                        itemtmp.put("itemparentid", maxitemId + 1);
                        mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), itemtmp.get("itemcover"));
                    }
                    // Once both entries have been found the scan stops, so the cover holds just
                    // their two covers in itemlist order.
                    if(mapitemCoverPath.size() == 2) {
                        break;
                    }
                }

                String filemcover = selvirex.CreateBmpFromOther(mapitemCoverPath, String.valueOf(maxitemId+1)+".png", R.mipmap.defaultcover);
                String stritemcheckstate = "-1";
                // In selection mode the new group gets "0" so it shows like the other unchecked
                // entries.
                if(isContextMenushow() == true) {
                    stritemcheckstate = "0";
                }
                HashMap<String, Object> itemHashMap = selvirex.newitemdata(maxitemId+1,
                        getContext().getResources().getString(R.string.group),
                        getContext().getResources().getString(R.string.file)+Integer.toString(maxitemId+1),filemcover,stritemcheckstate,-1,-1,0,0,0L,0,"00.00");
                // The two entries stay in itemlist, now as members of the new group; only the page
                // loses them.
                itemlist.add(poslistitem,itemHashMap);// 将组添加至数据项表
                itemlistpage.add(poslistitempage,itemHashMap);// 将组添加至当前显示表

                fileShelfAdapter.notifyDataSetChanged();// 更新当前项的状态
            }
        });
    }

    private void openFile(HashMap<String, Object> item)
    {
        // The HTTP helper is handed to the PDF and TXT viewers through their static setters before
        // they are started.
        LibHttpOperate libHttpOperate=new LibHttpOperate(getContext());// 设置HTTP请求接口
        String strUserName=getContext().getResources().getString(R.string.user);// 设置用户名
        String filetype = item.get("itemType").toString();// 0表示PDF，1表示TXT，2表示EPUB，3表示Audio，4表示Video
        String filename = item.get("itemname").toString();
        String fileauthor=getContext().getResources().getString(R.string.unknown);
        String filepagenum = item.get("itemcurpage").toString();
        String fileid = item.get("id").toString();
        String filepath = item.get("itempath").toString();
        File fpath = new File(filepath);
        // A missing file gets a toast and is dropped from both lists, and the history pointer is
        // cleared if it pointed at this entry.
        if(!fpath.exists()) {
            Toast.makeText(getContext(),getContext().getResources().getString(R.string.delinvalidfile),Toast.LENGTH_LONG).show();
            if(share.contains(historyreadtip)) {
                String strhistory = share.getString(historyreadtip, "");
                if(!strhistory.equalsIgnoreCase("-1")) {
                    String stritemid = item.get("id").toString();
                    if(stritemid.equalsIgnoreCase(strhistory)) {
                        editor.putString(historyreadtip, "-1");
                        editor.commit();
                        updatahistorylayout(0);
                    }
                }
            }
            itemlistpage.remove(item);
            itemlist.remove(item);
            fileShelfAdapter.notifyDataSetChanged();
        }
        else {
            // The key sent to every viewer is the empty string set here.
            String filekey = "";// 文档加密Key
            String filecover = item.get("itemcover").toString();

            Intent intent = new Intent();
            // The viewer class is chosen by itemType; audio and video share one player.
            if (filetype.equalsIgnoreCase("0")) {// PDF
                PDFViewShowActivity.SetLibHttpOperate(libHttpOperate);
                intent.setClass(getActivity(), PDFViewShowActivity.class);
            } else if (filetype.equalsIgnoreCase("1")) {// TXT
                BookReadViewShow.SetLibHttpOperate(libHttpOperate);
                intent.setClass(getActivity(), BookReadViewShow.class);
            } else if (filetype.equalsIgnoreCase("2")) {// EPUB
                intent.setClass(getActivity(), ContainerList.class);
            } else if (filetype.equalsIgnoreCase("3")) {// 音频文件
                intent.setClass(getActivity(), MediaPlayActivity.class);
            } else if (filetype.equalsIgnoreCase("4")) {// 视频文件
                intent.setClass(getActivity(), MediaPlayActivity.class);
            } else {
                // An unknown type stops here, before any viewer starts or the history pointer
                // changes.
                Toast.makeText(getContext(),getContext().getResources().getString(R.string.filetypeerror),Toast.LENGTH_LONG).show();
                return;
            }

            // 文件属性信息
            intent.putExtra("filetype", filetype);
            intent.putExtra("bookId", fileid);
            intent.putExtra("bookName", filename);
            intent.putExtra("author", fileauthor);
            intent.putExtra("pageNum", filepagenum);
            intent.putExtra("path", filepath);
            intent.putExtra("key", filekey);
            intent.putExtra("username", strUserName);
            intent.putExtra("coverpath", filecover);
            intent.putExtra("portraitpath",this.coverpath);
            intent.putExtra("lockpage","0");
            intent.putExtra("appkey",KeyUtil.strAppkey);
            intent.putExtra("appsecret",KeyUtil.strAppSecret);
            intent.putExtra("topbarstate",false);// TOPBAR显示状态默认为隐藏
            // 打开文件
            this.startActivityForResult(intent,4);
            // The history pointer is written as soon as the viewer is launched, not when it
            // returns.
            editor.putString(historyreadtip,String.valueOf(fileid));
            editor.commit();
            // Unless history style 1 is active, the opened entry moves to the front of both lists,
            // and onpause later stores that order.
            if(nhistoryreadstyle != 1) {
                itemlistpage.remove(item);
                itemlistpage.add(0, item);// 将当前项移至最前
                itemlist.remove(item);
                itemlist.add(0, item);// 将当前项移至最前
            }
        }
    }

    /**
     * Opens a file passed in the "otherpath" extra: a shelf entry with that path is reused;
     * otherwise a PDF or TXT file gets a new entry that is stored, shown and opened.
     */
    private void  openFileWithOther()
    {
        String otherpath = this.getActivity().getIntent().getStringExtra("otherpath");
        if(otherpath != null && otherpath.length()>0) {
            File fileother = new File(otherpath);
            if(fileother.exists()) {
                String sql = "select * from t_book_bookshelf where itempath = ?";// 条件
                // Looked up in the database by itempath; a non-empty row means the file is already
                // on the shelf.
                Map<String,Object> bookitem = bookshelfdao.getDataone(sql,otherpath);
                if(bookitem != null && bookitem.size()>0) {
                    // The shelf's own entry is opened, so openFile moves it rather than adding a
                    // copy of the database row.
                    for(int i = 0; i < itemlist.size(); ++i) {
                        // If several in-memory entries share the path, the last one wins.
                        if(itemlist.get(i).get("itempath").toString().equals(otherpath)) {
                            bookitem = itemlist.get(i);
                        }
                    }
                    openFile((HashMap<String,Object>)bookitem);
                }
                else {
                    String fileName = fileother.getName();
                    // Text after the last dot is the extension and text before it the title:
                    // "notes.v2.pdf" gives "pdf" and "notes.v2". A name with no dot is ignored
                    // without a message.
                    int nindex = fileName.lastIndexOf(".");
                    if(nindex != -1) {
                        String prefix = fileName.substring(nindex+1);
                        String filetype = "";
                        if(prefix.equalsIgnoreCase("pdf")) {
                            filetype = "0";
                        }
                        else if(prefix.equalsIgnoreCase("txt")){
                            filetype = "1";
                        }
                        else {
                            // Any other extension is refused with a toast.
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.filetypeerror), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String coverpathtmp = "";
                        // New id: largest existing id plus one.
                        int maxid = getmaxid()+1;
                        if(filetype.equalsIgnoreCase("0")) {// PDF
                            // Prepares the reader's resource folder in strUsePath before the cover
                            // is rendered.
                            initopenpdfrc();
                            Map<String,Bitmap> mapcover = PDFViewShowActivity.getpdfcover(otherpath,strUsePath,
                                    getContext(), KeyUtil.strAppkey,KeyUtil.strAppSecret);

                            String strcovertype = "";
                            Bitmap bmpcover = null;
                            // The loop keeps the last entry of the map, both its key and its
                            // bitmap.
                            for (Map.Entry<String,Bitmap> m : mapcover.entrySet())
                            {
                                strcovertype = m.getKey();
                                bmpcover = m.getValue();
                            }

                            // A rendered first page is saved as "<id>.png" in the cover folder;
                            // otherwise a cover is drawn from the file name, with the map's key
                            // passed along.
                            if(bmpcover != null) {
                                coverpathtmp = selvirex.getfilecoverpath()+String.valueOf(maxid)+".png";
                                selvirex.saveBitmapToFile(coverpathtmp,bmpcover, R.mipmap.defaultcover);
                            }
                            else {
                                coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName,filetype,String.valueOf(maxid),strcovertype, R
                                        .mipmap.filedrm,R.mipmap.filecommand, R.mipmap.defaultcover);
                            }
                        }
                        else if(filetype.equalsIgnoreCase("1")) {
                            coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName,filetype,String.valueOf(maxid),"", R.mipmap
                                    .filedrm,R.mipmap.filecommand, R.mipmap.defaultcover);
                        }
                        else if(filetype.equalsIgnoreCase("2")) {
                            coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName,filetype,String.valueOf(maxid),"", R.mipmap
                                    .filedrm,R.mipmap.filecommand, R.mipmap.defaultcover);
                        }
                        else if(filetype.equalsIgnoreCase("3")) {
                            coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName,filetype,String.valueOf(maxid),"", R.mipmap
                                    .filedrm,R.mipmap.filecommand, R.mipmap.defaultcover);
                        }
                        else if(filetype.equalsIgnoreCase("4")) {
                            coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName,filetype,String.valueOf(maxid),"", R.mipmap
                                    .filedrm,R.mipmap.filecommand, R.mipmap.defaultcover);
                        }
                        String strfilename = fileName.substring(0,nindex);
                        HashMap<String, Object> newitem = selvirex.newitemdata(maxid,strfilename,otherpath,coverpathtmp,"-1",0,Integer
                                .valueOf(filetype),0,0,fileother.length(),0,"00.00");

                        // The new entry goes into the database right away and into both lists,
                        // then opens like any other.
                        bookshelfdao.addData(newitem);
                        itemlist.add(newitem);
                        itemlistpage.add(newitem);

                        openFile(newitem);
                    }
                }
            }
        }
    }

    private void initMainToolBar()
    {
        rlymaintoolbar = mainview.findViewById(R.id.rly_maintoolbar);
        // The toolbar with the search button shows only on the main shelf.
        if(pageId==0) {
            rlymaintoolbar.setVisibility(View.VISIBLE);
        }
        else if(pageId==1) {
            rlymaintoolbar.setVisibility(View.GONE);
        }
        else if(pageId==2) {
            rlymaintoolbar.setVisibility(View.GONE);
        }

        ivmaintoolbarsearch = mainview.findViewById(R.id.iv_maintoolbarsearch);
        ivmaintoolbarsearch.setOnClickListener(listener);
    }

    // 初始化批量选择项目顶部提示框
    private void initPopTopTitleBarLayout()
    {
        // Top selection bar with cancel, a count and the check-all or "+group" button;
        // showContextMenu places it under the status bar.
        View popview = this.getActivity().getLayoutInflater().inflate(R.layout.bookshelftoptitlebar, null, false);
        tvtitlebarleft = popview.findViewById(R.id.tv_titlebarleft);
        tvtitlebarleft.setOnClickListener(listener);
        tvcheckitemmid = popview.findViewById(R.id.tv_checkitemmid);
        tvcheckitemright = popview.findViewById(R.id.tv_checkitemright);
        tvcheckitemright.setOnClickListener(listener);
        PopBookShelfTopTitleBar = new PopupWindow(popview,WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // 初始化批量选择项目底部提示框
    private void initPopBottomTitleBarLayout()
    {
        // Bottom selection bar with merge and delete, which setBottomMenuData enables or greys
        // out.
        View popview = this.getActivity().getLayoutInflater().inflate(R.layout.bookshelfbottomtitlebar, null, false);
        llybookmerge = popview.findViewById(R.id.lly_bookmerge);
        llybookmerge.setOnClickListener(listener);
        tvmerge = popview.findViewById(R.id.tv_merge);
        llybookdel = popview.findViewById(R.id.lly_bookdel);
        llybookdel.setOnClickListener(listener);
        tvdel = popview.findViewById(R.id.tv_del);
        PopBookShelfBottomTitleBar = new PopupWindow(popview,WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void initPopAddnewGroupLayout()
    {
        View popview = this.getActivity().getLayoutInflater().inflate(R.layout.addnewgroup, null, false);
        editaddnewgroupname = popview.findViewById(R.id.edit_addnewgroupname);
        llyaddnewgroupcancel= popview.findViewById(R.id.lly_addnewgroupcancel);
        llyaddnewgroupcancel.setOnClickListener(listener);
        llyaddnewgroupok = popview.findViewById(R.id.lly_addnewgroupok);
        llyaddnewgroupok.setOnClickListener(listener);
        Popaddnewgroup = new PopupWindow(popview,WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Popaddnewgroup.setBackgroundDrawable(new BitmapDrawable());//设置一个空的BitmapDrawable，否则点击外部无法隐藏PopupWindow
        Popaddnewgroup.setOutsideTouchable(true);// 外部点击后泡泡框消失
        // Focusable so the name field inside can take the keyboard.
        Popaddnewgroup.setFocusable(true);
        Popaddnewgroup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// 软键盘弹出时调整窗口大小

        // 取消黑色背景
        Popaddnewgroup.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                // Restoring the background in the dismiss listener covers every way the popup
                // closes, outside touches included.
                selvirex.darkenBackground(1.0f,getActivity().getWindow());
            }
        });
    }

    // 初始化历史阅览
    private void initBookShelfLayout()
    {
        rlyhistoryempty = mainview.findViewById(R.id.rly_historyempty);
        rlyhistoryinfo = mainview.findViewById(R.id.rly_historyinfo);
        ivhistorycover = mainview.findViewById(R.id.iv_historycover);
        ivhistorycover.setOnClickListener(listener);
        // A long press on the history cover offers to clear the history; returning true consumes
        // it, so the plain click that opens the file does not also fire.
        ivhistorycover.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selvirex.darkenBackground(0.5f, getActivity().getWindow());
                Popbookdelhistory.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
                return true;
            }
        });

        ivhistorydetails = mainview.findViewById(R.id.iv_historydetails);
        rlyhistorybottom = mainview.findViewById(R.id.rly_historybottom);
        // Only the main shelf shows the history panel; the other pages hide it with type 2.
        if(pageId==0) {// 首页才显示
            updatahistorydata();
        }
        else if(pageId==1 || pageId==2) {// 书组或新建分组，隐藏历史阅览
            updatahistorylayout(2);
        }
    }

    private void initBookShelfStyle()
    {
        View popview = this.getActivity().getLayoutInflater().inflate(R.layout.bookshelfstylepop, null, false);
        llybookshelfstyleone = popview.findViewById(R.id.lly_bookshelfstyleone);
        llybookshelfstyleone.setOnClickListener(listener);
        llybookshelfstyletwo = popview.findViewById(R.id.lly_bookshelfstyletwo);
        llybookshelfstyletwo.setOnClickListener(listener);
        tvbookshelfstyleonetip = popview.findViewById(R.id.tv_bookshelfstyleonetip);
        tvbookshelfstyletwotip = popview.findViewById(R.id.tv_bookshelfstyletwotip);
        popbookshelfstyle = new PopupWindow(popview,WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        popbookshelfstyle.setBackgroundDrawable(new BitmapDrawable());//设置一个空的BitmapDrawable，否则点击外部无法隐藏PopupWindow
        popbookshelfstyle.setOutsideTouchable(true);// 外部点击后泡泡框消失

        // 取消黑色背景
        popbookshelfstyle.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                // Closing the chooser restores the background and reshows the "more" button 40 and
                // 80 pixels in from the bottom-right corner.
                selvirex.darkenBackground(1.0f,getActivity().getWindow());
                Popfileshelfmore.showAtLocation(mainview,Gravity.BOTTOM|Gravity.RIGHT, 40, 80);
            }
        });
    }

    /**
     * Fills the history panel from the database row of the stored id. The panel appears only when
     * the key exists, its value is not "-1" and this page has entries; otherwise the empty panel
     * is shown.
     */
    private void updatahistorydata()
    {
        boolean bhistoryexist = false;
        if(share.contains(historyreadtip)) {
            String strhistory = share.getString(historyreadtip,"");
            if(!strhistory.equalsIgnoreCase("-1")) {
                if(itemlistpage.size()>0) {
                    updatahistorylayout(1);// 更新为显示历史阅览界面
                    bhistoryexist = true;
                    String selection = "id= ?";// 条件
                    String[] selectionArgs = new String[1];// 条件值
                    selectionArgs[0] = strhistory;
                    // Read from the database, so the values written by onactivityresult after
                    // reading are the ones shown.
                    List<HashMap<String, Object>> itemlist = bookshelfdao.getDataList(selection,selectionArgs);
                    // With no matching row the method returns early: the panel stays switched to
                    // type 1 and the adapter is not refreshed.
                    if(itemlist.size()<=0) {
                        return;
                    }
                    HashMap<String, Object> item = itemlist.get(0);
                    Bitmap bmpcover = selvirex.getBmpFromPath(item.get("itemcover").toString());// 读取封面
                    ivhistorycover.setImageBitmap(bmpcover);
                    // 读取历史阅读相关信息
                    int pageNum = Integer.valueOf(item.get("itemcurpage").toString());
                    int maxPage = Integer.valueOf(item.get("itemmaxpage").toString());
                    int notecount = Integer.valueOf(item.get("itemnotecount").toString());
                    String readertime = item.get("itemreadtime").toString();
                    // Progress as a fraction: page 25 of 200 gives 0.125, shown as "12.5".
                    float readrate = (float)pageNum/maxPage;

                    DecimalFormat percentFormat = new DecimalFormat();
                    // At most two decimals: one third of the pages gives 33.333…, formatted as
                    // "33.33".
                    percentFormat.setMaximumFractionDigits(2);
                    String strreadrate = percentFormat.format(readrate*100);

                    // The progress, note count and last read time are drawn into one bitmap for
                    // the details view.
                    Bitmap bmpinfo = selvirex.CreateTransparentBmp(getContext().getResources().getString(R.string.hasread)+strreadrate+"%",getContext().getResources().getString(R.string.booknote)+":"+notecount+"("+getContext().getResources().getString(R.string.count)+")",getContext().getResources().getString(R.string.lastread)+readertime,R.mipmap.historyinfovalid, R.mipmap.defaultcover);
                    ivhistorydetails.setImageBitmap(bmpinfo);
                }
            }
        }

        if(!bhistoryexist) {
            updatahistorylayout(0);// 更新为显示无历史阅览界面
        }

        fileShelfAdapter.notifyDataSetChanged(); // 刷新数据
    }

    private void updatahistorylayout(long type)
    {
        // type 2, or style -1, hides all three history views and highlights the first style;
        // otherwise type 0 shows the empty panel and type 1 the info panel, with the bottom strip
        // visible in both.
        if(nhistoryreadstyle == -1 || type == 2) {// 显示普通界面
            rlyhistoryinfo.setVisibility(View.GONE);
            rlyhistorybottom.setVisibility(View.GONE);
            rlyhistoryempty.setVisibility(View.GONE);
            llybookshelfstyleone.setBackgroundResource(R.drawable.bookshelfstyleone);
            llybookshelfstyletwo.setBackgroundResource(R.drawable.bookshelfstyletwo);
            // Grey marks the style that is not selected.
            tvbookshelfstyletwotip.setBackgroundColor(0xffc6c6c6);
            // Resources.getColor with a Theme exists from API 23; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                tvbookshelfstyleonetip.setBackgroundColor(getResources().getColor(R.color.colorblue,getContext().getTheme()));
            }
            else {
                tvbookshelfstyleonetip.setBackgroundColor(getResources().getColor(R.color.colorblue));
            }
        }
        else {
            if(type == 0) {// 显示空界面
                rlyhistoryempty.setVisibility(View.VISIBLE);
                rlyhistoryinfo.setVisibility(View.GONE);
                rlyhistorybottom.setVisibility(View.VISIBLE);
            }
            else if(type == 1) {// 显示历史阅览界面
                rlyhistoryempty.setVisibility(View.GONE);
                rlyhistoryinfo.setVisibility(View.VISIBLE);
                rlyhistorybottom.setVisibility(View.VISIBLE);
            }
            // In style 1 the two style tiles swap backgrounds and the second tip is highlighted.
            if(nhistoryreadstyle==1) {
                llybookshelfstyleone.setBackgroundResource(R.drawable.bookshelfstyletwo);
                llybookshelfstyletwo.setBackgroundResource(R.drawable.bookshelfstyleone);
                tvbookshelfstyleonetip.setBackgroundColor(0xffc6c6c6);
                if (Build.VERSION.SDK_INT >= 23) {
                    tvbookshelfstyletwotip.setBackgroundColor(getResources().getColor(R.color.colorblue, getContext().getTheme()));
                }
                else {
                    tvbookshelfstyletwotip.setBackgroundColor(getResources().getColor(R.color.colorblue));
                }
            }
        }
    }

    private void initEditGroupName()
    {
        editgroupname = mainview.findViewById(R.id.edit_groupname);
        RelativeLayout rlyroupname = mainview.findViewById(R.id.rly_roupname);
        // The group-name row is hidden on the main shelf, editable on a group page and visible on
        // the picker.
        if(pageId==0) {
            rlyroupname.setVisibility(View.GONE);
            editgroupname.setGravity(Gravity.CENTER_HORIZONTAL);
            rlyroupname.setPadding(0,20,0,10);
            editgroupname.setText(getContext().getResources().getString(R.string.bookshelf));
        }
        else if(pageId==1) {
            editgroupname.setGravity(Gravity.CENTER_HORIZONTAL);
            // "editgroupname" 1 opens the page with the name focused and the caret at its end; the
            // main shelf passes 0.
            int iseditgroupname = this.getActivity().getIntent().getIntExtra("editgroupname",0);
            editgroupname.setEnabled(true);
            editgroupname.setText(groupName);
            if(iseditgroupname == 1) {
                editgroupname.setFocusable(true);
                editgroupname.setFocusableInTouchMode(true);
                editgroupname.requestFocus();
                editgroupname.requestFocusFromTouch();
                editgroupname.setSelection(editgroupname.getText().length());
            }
            editgroupname.setOnClickListener(listener);
            editgroupname.setOnEditorActionListener(this.EditorActionlistener);
        }
        else if(pageId==2) {
            rlyroupname.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the empty-shelf view only on the main shelf when its page list is empty; the other
     * pages always hide it.
     */
    private void bbookshelfempty()
    {
        if(rlybookshelfimpty == null) {
            rlybookshelfimpty = mainview.findViewById(R.id.rly_bookshelfimpty);
        }

        ImageView ivbookshelfempty = mainview.findViewById(R.id.iv_bookshelfempty);
        TextView tvbookshelfempty = mainview.findViewById(R.id.tv_bookshelfempty);
        if(pageId==0) {
            if(itemlistpage.size()>0) {
                rlybookshelfimpty.setVisibility(View.GONE);
            }
            else {
                rlybookshelfimpty.setVisibility(View.VISIBLE);
                ivbookshelfempty.setBackgroundResource(R.mipmap.bookshelfempty);
                tvbookshelfempty.setText(getContext().getResources().getString(R.string.nofiledata));
            }
        }
        else {
            rlybookshelfimpty.setVisibility(View.GONE);
        }
    }

    // 初始化删除文件窗口
    private void initPopDelFileLayout()
    {
        View popview = this.getActivity().getLayoutInflater().inflate(R.layout.bookdelete, null, false);
        // Ticking this box makes the delete handler also remove the files on disk.
        checkboxdelsrc = popview.findViewById(R.id.checkbox_delsrc);
        llybookdelcancel = popview.findViewById(R.id.lly_bookdelcancel);
        llybookdelcancel.setOnClickListener(listener);
        llybookdelok = popview.findViewById(R.id.lly_bookdelok);
        llybookdelok.setOnClickListener(listener);

        Popbookdel = new PopupWindow(popview,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams
                .WRAP_CONTENT);
        Popbookdel.setBackgroundDrawable(new BitmapDrawable());//设置一个空的BitmapDrawable，否则点击外部无法隐藏PopupWindow
        // Focusable and outside-touchable, so a touch outside closes the popup and the dismiss
        // listener then restores the background.
        Popbookdel.setFocusable(true);
        Popbookdel.setOutsideTouchable(true);// 外部点击后泡泡框消失

        // 取消黑色背景
        Popbookdel.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                selvirex.darkenBackground(1.0f,getActivity().getWindow());
            }
        });
    }

    // 初始化删除历史阅览窗口
    private void initPopDelHistoryFileLayout()
    {
        // Confirms clearing the history pointer; the entry itself stays on the shelf.
        View popview = this.getActivity().getLayoutInflater().inflate(R.layout.historybookdelete, null, false);
        LinearLayout llybookdelhistorycancel = popview.findViewById(R.id.lly_bookdelhistorycancel);
        llybookdelhistorycancel.setOnClickListener(listener);
        LinearLayout llybookdelhistoryok = popview.findViewById(R.id.lly_bookdelhistoryok);
        llybookdelhistoryok.setOnClickListener(listener);

        Popbookdelhistory = new PopupWindow(popview,WindowManager.LayoutParams.MATCH_PARENT,WindowManager
                .LayoutParams.WRAP_CONTENT);
        Popbookdelhistory.setBackgroundDrawable(new BitmapDrawable());//设置一个空的BitmapDrawable，否则点击外部无法隐藏PopupWindow
        Popbookdelhistory.setFocusable(true);
        Popbookdelhistory.setOutsideTouchable(true);// 外部点击后泡泡框消失

        // 取消黑色背景
        Popbookdelhistory.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                selvirex.darkenBackground(1.0f,getActivity().getWindow());
            }
        });
    }

    /**
     * Small "more" button shown at the bottom-right of the main shelf. It is not
     * outside-touchable, so it stays up until code dismisses it.
     */
    private void initPopmoreLayout()
    {
        View popview = this.getActivity().getLayoutInflater().inflate(R.layout.fileshelfmore, null, false);
        tvfileshelfmore = popview.findViewById(R.id.tv_fileshelfmore);
        tvfileshelfmore.setOnClickListener(listener);

        Popfileshelfmore = new PopupWindow(popview,WindowManager.LayoutParams.WRAP_CONTENT, WindowManager
                .LayoutParams.WRAP_CONTENT);
        tvfileshelfmore.setOnClickListener(listener);
    }

    private void initPopmoreItemLayout()
    {
        View popview = this.getActivity().getLayoutInflater().inflate(R.layout.fileshelfmoreitem, null, false);
        llyfileshelfimport = popview.findViewById(R.id.lly_fileshelfimport);
        llyfileshelfimport.setOnClickListener(listener);
        llybookshelfwifi = popview.findViewById(R.id.lly_bookshelfwifi);
        llybookshelfwifi.setOnClickListener(listener);
        llybookshelfstyle = popview.findViewById(R.id.lly_bookshelfstyle);
        llybookshelfstyle.setOnClickListener(listener);

        // Width is the screen minus 20 pixels, so getDeviceInfo must have run: a 1080-pixel screen
        // gives 1060.
        Popfileshelfmoreitem = new PopupWindow(popview,(screenW-20), WindowManager.LayoutParams.WRAP_CONTENT);
        Popfileshelfmoreitem.setBackgroundDrawable(new BitmapDrawable());//设置一个空的BitmapDrawable，否则点击外部无法隐藏PopupWindow
        Popfileshelfmoreitem.setOutsideTouchable(true);// 外部点击后泡泡框消失
        // With outside touches enabled, ACTION_OUTSIDE arrives here: the panel closes, the
        // background is restored and, on the main shelf, the "more" button returns. Returning true
        // consumes the event.
        Popfileshelfmoreitem.setTouchInterceptor(new View.OnTouchListener() {
                    // 如果不设置popwindow的背景，无论是点击popwindow之外还是menu按钮都无法关闭popwindow
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            selvirex.darkenBackground(1.0f,getActivity().getWindow());// 恢复背景
                            Popfileshelfmoreitem.dismiss();
                            if(pageId==0) {
                                Popfileshelfmore.showAtLocation(mainview,Gravity.BOTTOM|Gravity.RIGHT, 40, 80);
                            }
                            return true;

                        }
                        return false;
                    }
                }
        );
    }

    private void hideSoftInput(EditText edittext)
    {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
        im.hideSoftInputFromWindow(edittext.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // 判断当前所选项是否属于同一组
    private int curcheckiteminGroup()
    {
        // Returns the one parent id shared by all checked entries, MIN_VALUE when they span more
        // than one, or -1 when nothing is checked.
        int nparentid = -1;
        int parentcount = 0;
        HashMap<String,Object> mapitemcheck = new HashMap<>();
        getcheckitemList();
        int itemlistallchecksize = checkitemlist.size();
        if(itemlistallchecksize==1) {// 选中项为一个
            mapitemcheck = checkitemlist.get(0);
            nparentid = Integer.valueOf(mapitemcheck.get("itemparentid").toString());
        }
        else {
            mapitemcheck = new HashMap<>();
            for (int i = 0; i < itemlistallchecksize; ++i) {
                mapitemcheck = checkitemlist.get(i);
                int parentid = Integer.valueOf(mapitemcheck.get("itemparentid").toString());
                // Starting from -1, which no checked entry has, the first entry always counts
                // once, and any later change of parent makes a second count: parents 5, 5, 0
                // return MIN_VALUE at the third entry.
                if (nparentid != parentid) {
                    nparentid = parentid;
                    ++parentcount;// 出现不同书组时进行计数
                    if (parentcount >= 2) {
                        return Integer.MIN_VALUE;
                    }
                }
            }
        }

        return nparentid;
    }

    private void getcheckitemList()
    {
        // Both lists are rebuilt from scratch on every call, so callers read them right after
        // calling it.
        checkitemlistparentid = new ArrayList<>();
        checkitemlist = new ArrayList<>();
        for(int i = 0; i < itemlist.size(); ++i) {
            HashMap<String, Object> mapitemcheck = itemlist.get(i);
            // Integer.valueOf(toString()) accepts both the "1" strings and the Integer -1 written
            // in onactivityresult.
            int itemcheck = Integer.valueOf(mapitemcheck.get("itemcheck").toString());
            int itemparentid = Integer.valueOf(mapitemcheck.get("itemparentid").toString());
            // Groups (parent -1) are excluded, so only files are moved, deleted or counted.
            if(itemcheck==1 && itemparentid>=0) {
                checkitemlist.add(mapitemcheck);
                if(checkitemlistparentid.indexOf(itemparentid) == -1) {
                    checkitemlistparentid.add(itemparentid);
                }
            }
        }
    }

    private int getmaxid()
    {
        // Starts at 0, so an empty list gives 0 and the first new id is 1.
        int maxitemId = 0;
        for(int i = 0; i < itemlist.size(); ++i) {
            int itemid = Integer.valueOf(itemlist.get(i).get("id").toString());
            if (maxitemId < itemid) {
                maxitemId = itemid;
            }
        }

        return maxitemId;
    }

    /**
     * For each parent id, scans itemlist for the group with that id and for its members: with no
     * member the group is removed from both lists, otherwise its cover is rebuilt from up to four
     * member covers.
     */
    private void delInvalidItem(List<Integer> listparentid)
    {
        for(int m=0;m<listparentid.size();++m) {
            Map<String, Object> mapitemCoverPath = new HashMap<>();
            int chekparentid = listparentid.get(m).intValue();
            boolean bhaschilditem = false;
            HashMap<String,Object> itemparent = new HashMap<>();
            for (int n=0;n<itemlist.size();++n) {
                HashMap<String, Object> item = itemlist.get(n);
                int itemparentid = Integer.valueOf(item.get("itemparentid").toString());
                int itemid = Integer.valueOf(item.get("id").toString());

                if(chekparentid == itemid) {// 找到当前分组项
                    itemparent = item;
                }

                if(chekparentid == itemparentid) {// 当前分组项内是否包含子项
                    bhaschilditem = true;
                    if (mapitemCoverPath.size() < 4) {
                        mapitemCoverPath.put(String.valueOf(mapitemCoverPath.size()), item.get("itemcover"));
                    }
                    else {
                        // A fifth member ends the scan for this group.
                        break;
                    }
                }
            }

            // An empty group is dropped only if its own entry was found.
            if(!bhaschilditem) {
                if(itemparent.size()>0) {
                    itemlist.remove(itemparent);
                    itemlistpage.remove(itemparent);
                }
            }
            else {
                if(itemparent.size()>0) {
                    String itemid = itemparent.get("id").toString();
                    selvirex.CreateBmpFromOther(mapitemCoverPath, itemid+".png", R.mipmap.defaultcover);
                }
            }
        }
    }

    private boolean isContextMenushow()
    {
        // Selection mode means both bars are showing; the picker shows only the top bar, so this
        // is false there.
        if(this.PopBookShelfTopTitleBar.isShowing() && this.PopBookShelfBottomTitleBar.isShowing()) {
            return true;
        }
        return false;
    }

    private void hideContextMenu()
    {
        this.PopBookShelfTopTitleBar.dismiss();
        this.PopBookShelfBottomTitleBar.dismiss();
        // Also brings back the "more" button, placed 80 dp above the bottom after dip2px converts
        // it.
        this.Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM|Gravity.RIGHT, 40, selvirex.dip2px(getContext(), 80));
    }

    private void showContextMenu()
    {
        setTopMenuData();// 更新顶部提示框数据
        setBottomMenuData();// 更新底部提示框数据
        // Texts are refreshed before the bars appear; the top bar sits just under the status bar.
        this.PopBookShelfTopTitleBar.showAtLocation(mainview, Gravity.TOP, 0, statusBarHeight);
        this.PopBookShelfBottomTitleBar.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
        if(this.Popfileshelfmore!=null)
        {
            this.Popfileshelfmore.dismiss();
        }
    }

    // 设置批量选择项目顶部提示框数据
    private void setTopMenuData()
    {
        // Counts checked non-group entries in all of itemlist, plus this page's entries and how
        // many of them are checked.
        List<HashMap<String,Object>> itemlistallcheck = new ArrayList<>();
        List<HashMap<String,Object>> itemlistcurpage = new ArrayList<>();
        List<HashMap<String,Object>> itemlistcurpagecheck = new ArrayList<>();
        for(int i = 0; i < itemlist.size(); ++i) {
            boolean bitemlistcurpagecheck = false;

            HashMap<String, Object> item = itemlist.get(i);
            String stritemcheck = item.get("itemcheck").toString();
            String strcheckitemparentid = item.get("itemparentid").toString();
            if(stritemcheck.equalsIgnoreCase("1") && !strcheckitemparentid.equalsIgnoreCase("-1")) {
                itemlistallcheck.add(item);
                bitemlistcurpagecheck = true;
            }

            // On the main shelf only top-level files count as page entries, so unchecked groups
            // never stop the label from reading "check none".
            if (pageId == 0) {
                String stritemparentid = item.get("itemparentid").toString();
                if (stritemparentid.equalsIgnoreCase("0")) {
                    itemlistcurpage.add(item);
                    if(bitemlistcurpagecheck)
                    {
                        itemlistcurpagecheck.add(item);
                    }
                }
            } else if (pageId == 1) {
                String stritemparentid = item.get("itemparentid").toString();
                if (stritemparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                    itemlistcurpage.add(item);
                    if(bitemlistcurpagecheck)
                    {
                        itemlistcurpagecheck.add(item);
                    }
                }
            }
        }

        int itemlistallchecksize = itemlistallcheck.size();// 全部数据已选中项的数量
        int itemlistcurpagesize = itemlistcurpage.size();// 当前数据的总数量
        int itemlistcurpagechecksize = itemlistcurpagecheck.size();// 当前数据已选中数量
        String strmlefttext = "";
        String strmidtext = "";
        String strrighttext = "";
        if(pageId == 0) {
            strmlefttext = getContext().getResources().getString(R.string.cancel);
            if(itemlistallchecksize==0) {
                strmidtext = "请选择图书";
            }
            else if(itemlistallchecksize>0) {
                strmidtext = "已选择"+String.valueOf(itemlistallchecksize)+"本图书";
            }

            // "Check none" shows only when the page has entries and all are checked; the
            // right-button handler reads this label back. Example: three top-level files all
            // checked plus two checked inside a group give a count of 5 and "check none".
            if((itemlistcurpagesize != 0) && (itemlistcurpagesize == itemlistcurpagechecksize)) {
                strrighttext = getContext().getResources().getString(R.string.checknone);
            }
            else {
                strrighttext = getContext().getResources().getString(R.string.checkall);
            }

        }
        else if(pageId == 1) {
            strmlefttext = getContext().getResources().getString(R.string.cancel);
            if(itemlistallchecksize==0) {
                strmidtext = getContext().getResources().getString(R.string.checkfile);
            }
            else if(itemlistallchecksize>0) {
                strmidtext = getContext().getResources().getString(R.string.checked)+String.valueOf(itemlistallchecksize)+getContext().getResources().getString(R.string.curfile);
            }

            if((itemlistcurpagesize != 0) && (itemlistcurpagesize == itemlistcurpagechecksize)) {
                strrighttext = getContext().getResources().getString(R.string.checknone);
            }
            else {
                strrighttext = getContext().getResources().getString(R.string.checkall);
            }

        }
        else if(pageId == 2) {
            strmlefttext = getContext().getResources().getString(R.string.cancel);
            // On the picker the middle text shows how many entries will move, and the right button
            // creates a new group.
            strmidtext =getContext().getResources().getString(R.string.move)+"("+String.valueOf(itemlistallchecksize)+")"+getContext().getResources().getString(R.string.filetoother);
            strrighttext = "+"+getContext().getResources().getString(R.string.group);
        }
        tvtitlebarleft.setText(strmlefttext);
        tvcheckitemmid.setText(strmidtext);
        tvcheckitemright.setText(strrighttext);
    }

    private void setBottomMenuData()
    {
        List<HashMap<String,Object>> itemlistallcheck = new ArrayList<>();// 全部数据当前项已选中的列表
        for(int i = 0; i < itemlist.size(); ++i) {
            HashMap<String, Object> itemcheck = itemlist.get(i);
            // Counts every entry at "1", groups included, unlike setTopMenuData.
            if(itemcheck.get("itemcheck").toString().equalsIgnoreCase("1")) {
                itemlistallcheck.add(itemcheck);
            }
        }

        int itemlistallchecksize = itemlistallcheck.size();// 全部数据已选中项的数量
        if(itemlistallchecksize>0) {
            llybookdel.setEnabled(true);
            tvdel.setTextColor(Color.WHITE);
            llybookmerge.setEnabled(true);
            tvmerge.setTextColor(Color.WHITE);
        }
        else if(itemlistallchecksize==0) {
            llybookdel.setEnabled(false);
            // 0x99ffffff is white with alpha 0x99 of 0xff, about 60%, for the disabled buttons.
            tvdel.setTextColor(0x99ffffff);
            llybookmerge.setEnabled(false);
            tvmerge.setTextColor(0x99ffffff);
        }
    }

    /**
     * The database table is replaced wholesale by itemlist: every row is deleted, then the list is
     * written back in its current order. Order, group membership, renames and in-memory removals
     * reach the database only here, an emptied list included.
     */
    public void onpause() {// 操作数据库
        // itemlist stays null until initdata first loads it, so a pause before then writes
        // nothing.
        if(itemlist!=null) {
            bookshelfdao.deleteAllData();
            bookshelfdao.addAllData(itemlist);
        }
    }

    private void getDeviceInfo() {
        // 获取状态栏高度
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent; statusBarHeight then stays 0 and
        // the top bar sits at the top edge.
        if(resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // The width sizes the "more" panel in initPopmoreItemLayout.
        final DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
    }

    /**
     * A popup needs an attached window to show, so the ones that must be visible on arrival are
     * opened when the window gains focus rather than in onCreateView.
     */
    public void onwindowfocuschanged(boolean hasFocus)
    {
        if(hasFocus) {
            // The main shelf shows its "more" button whenever it regains focus outside selection
            // mode.
            if(pageId==0 && !isContextMenushow()) {
                Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM|Gravity.RIGHT, 40, selvirex.dip2px(getContext(),
                        80));
            }

            // A group page opened during selection mode opens its bars on focus.
            if(pageId==1 && !isContextMenushow()) {
                if(itemCheckState == 0) {
                    showContextMenu();
                }
            }

            // On the picker the top bar is shown on focus if it is not already up, and its texts
            // are refreshed after.
            if(pageId == 2 && !PopBookShelfTopTitleBar.isShowing()) {
                this.PopBookShelfTopTitleBar.showAtLocation(mainview, Gravity.TOP, 0, statusBarHeight);
                setTopMenuData();
            }
        }
    }

    /**
     * resultCode selects the case. 1 is what group pages return, since RESULT_FIRST_USER is 1. 2 comes
     * from the target-group picker, 3 after import, 4 after reading a file and 5 after search.
     */
    public void onactivityresult(int requestCode,int resultCode,Intent data)
    {
        // A group page closed. "itemcheck" -1 means selection mode ended there, so the page is
        // rebuilt and the bars hidden; 0 means it continues, so counts and labels are refreshed.
        if(resultCode==1) {// 打开书组返回
            // Local copy that shadows the field; the field is not changed here.
            int itemCheckState = data.getExtras().getInt("itemcheck");
            if (itemCheckState == -1) {// 初始化
                this.itemlistpage.clear();
                for (int i = 0; i < itemlist.size(); ++i) {
                    HashMap<String, Object> item = itemlist.get(i);
                    String strparentid = item.get("itemparentid").toString();
                    // On the main shelf the field parentid is 0, so this keeps top-level files and
                    // groups.
                    if (pageId == 0) {
                        if (strparentid.equalsIgnoreCase(String.valueOf(parentid)) ||
                                strparentid.equalsIgnoreCase("-1")) {
                            itemlistpage.add(item);
                        }
                    }
                    else {
                        if(strparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                            itemlistpage.add(item);
                        }
                    }
                }
                hideContextMenu();
                fileShelfAdapter.notifyDataSetChanged();
            }
            else if(itemCheckState == 0) {
                setTopMenuData();// 更新顶部提示框数据
                setBottomMenuData();// 更新底部提示框数据
                fileShelfAdapter.notifyDataSetChanged();
            }
        }
        else if(resultCode == 2) {// 移动到选择组返回
            // 是否选择上层选择状态
            int checkState = data.getExtras().getInt("itemcheck");
            // 是否返回键
            int bback = data.getExtras().getInt("back");
            // -1 clears selection on every entry. It is stored as an Integer, unlike the "-1"
            // strings elsewhere; readers go through toString(), so both forms match.
            if(checkState == -1) {
                hideContextMenu();
                itemCheckState = -1;
                for(int i = 0; i < itemlist.size(); ++i) {// 更新选择状态为初始化状态
                    HashMap<String, Object> itemcheck = itemlist.get(i);
                    itemcheck.put("itemcheck", -1);
                }
            }

            // The main shelf is rebuilt with parents of 0 or below, so moved entries leave it and
            // new groups appear.
            if(pageId==0) {
                this.itemlistpage.clear();
                for(int i = 0;i < itemlist.size();++i ) {
                    HashMap<String, Object> item = itemlist.get(i);
                    int nparentid = Integer.valueOf(item.get("itemparentid").toString());
                    if(nparentid<=0) {
                        this.itemlistpage.add(item);
                    }
                }
                fileShelfAdapter.notifyDataSetChanged();
            }
            else if(pageId==1) {
                if(bback!=0) {// 是否返回键
                    hideContextMenu();
                    this.getActivity().getIntent().putExtra("itemcheck",-1);
                    this.getActivity().setResult(Activity.RESULT_FIRST_USER,this.getActivity().getIntent());
                    this.getActivity().finish();
                }
                else {
                    // A group page keeps only its remaining members; if none remain it closes, as
                    // an emptied page does after a delete.
                    this.itemlistpage.clear();
                    for (int i = 0; i < itemlist.size(); ++i) {
                        HashMap<String, Object> item = itemlist.get(i);
                        String strparentid = item.get("itemparentid").toString();
                        if (strparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                            itemlistpage.add(item);
                        }
                    }
                    if (itemlistpage.size() == 0) {
                        // 返回上一页面
                        Intent intent = getActivity().getIntent();
                        intent.putExtra("itemcheck", -1);// 传递值
                        getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
                        getActivity().finish();// 结束当前页面
                    }
                    else {
                        fileShelfAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if(resultCode == 3) {// “导入”返回
            // Rebuilds the main-shelf list so imported entries show, then updates the empty view.
            this.itemlistpage.clear();
            for(int i = 0;i < itemlist.size();++i ) {
                HashMap<String, Object> item = itemlist.get(i);
                int nparentid = Integer.valueOf(item.get("itemparentid").toString());
                if(nparentid<=0) {
                    this.itemlistpage.add(item);
                }
            }
            fileShelfAdapter.notifyDataSetChanged();

            bbookshelfempty();
        }
        else if(resultCode == 4) {// 打开书籍返回
            // With an openresult other than 1 or -1 these defaults are what gets written below,
            // bookid 0 included.
            int bookid = 0;
            int pageNum = 0;
            int maxPage = 0;
            int notecount = 0;
            String readertime = "";
            String adddrmfile = "";

            if(data!=null) {
                int openresult = data.getExtras().getInt("openresult");
                // 1: the reader sent its new position, note count and read time. -1: the values
                // come from the entry in itemlist, so the write below stores what was already
                // there.
                if(openresult == 1) {
                    bookid = Integer.valueOf(data.getExtras().getString("bookid"));
                    pageNum = data.getExtras().getInt("pageNum");
                    maxPage = data.getExtras().getInt("maxPage");
                    notecount = data.getExtras().getInt("notecount");
                    readertime = data.getExtras().getString("readertime");
                    adddrmfile = data.getExtras().getString("adddrmfile");
                }
                else if(openresult == -1) {
                    bookid = Integer.valueOf(data.getExtras().getString("bookid"));
                    for(int n=0;n<itemlist.size();++n) {
                        HashMap<String, Object> item = itemlist.get(n);
                        int itemid = Integer.valueOf(item.get("id").toString());
                        if(bookid == itemid) {
                            pageNum = Integer.valueOf(item.get("itemcurpage").toString());
                            maxPage = Integer.valueOf(item.get("itemmaxpage").toString());
                            notecount = Integer.valueOf(item.get("itemnotecount").toString());
                            readertime = item.get("itemreadtime").toString();
                            break;
                        }
                    }
                }

                    // 修改DB
                    ContentValues conitemDaoData = new ContentValues();
                    conitemDaoData.put("itemmaxpage", maxPage);
                    conitemDaoData.put("itemcurpage", pageNum);
                    conitemDaoData.put("itemnotecount", notecount);
                    conitemDaoData.put("itemreadtime", readertime);
                    String selection = "id= ?";// 条件
                    String[] selectionArgs = new String[1];// 条件值
                    selectionArgs[0] = String.valueOf(bookid);
                    // Written to the database at once and to the matching in-memory entry below,
                    // so the later rewrite in onpause keeps the same values.
                    bookshelfdao.updateData(conitemDaoData, selection, selectionArgs);

                    for (int i = 0; i < itemlist.size(); ++i) {
                        HashMap<String, Object> item = itemlist.get(i);
                        int fileid = Integer.valueOf(item.get("id").toString());
                        if (fileid == bookid) {
                            item.put("itemmaxpage", maxPage);
                            item.put("itemcurpage", pageNum);
                            item.put("itemnotecount", notecount);
                            item.put("itemreadtime", readertime);
                            break;
                        }
                    }

                    // Refreshes the history panel from the row just updated.
                    updatahistorydata();

                // A non-empty "adddrmfile" path is added as a new PDF entry and opened right away,
                // which launches a viewer again through openFile.
                if(adddrmfile.length()>0) {
                    int maxid = getmaxid()+1;
                    String filetype = "0";
                    File file = new File(adddrmfile);
                    String fileName = file.getName();
                    int nindex = fileName.lastIndexOf(".");
                    String coverpathtmp = selvirex.CreatBmpWithfileinfo(fileName,filetype,String.valueOf(maxid),"1", R.mipmap
                            .filedrm,R.mipmap.filecommand, R.mipmap.defaultcover);
                    String strfilename = fileName.substring(0,nindex);
                    HashMap<String, Object> newitem = selvirex.newitemdata(maxid,strfilename,adddrmfile,coverpathtmp,"-1",0,Integer
                            .valueOf(filetype),0,0,file.length(),0,"00.00");

                    bookshelfdao.addData(newitem);
                    itemlist.add(newitem);
                    itemlistpage.add(newitem);

                    fileShelfAdapter.notifyDataSetChanged(); // 刷新数据
                    openFile(newitem);
                }
            }
            else {
                // With no data only the history panel is refreshed.
                updatahistorydata();
            }
        }
        else if(resultCode == 5) {// 检索返回
            updatahistorydata();
        }
    }

    /**
     * Rebuilds the main shelf after items were added to itemlist elsewhere. A parent of 0 or below
     * keeps top-level files (0) and groups (-1). A group page and the move picker keep their own
     * items, as in onactivityresult.
     */
    public void onloaddownfile()
    {
        if(pageId != 0) {
            return;
        }
        this.itemlistpage.clear();
        for(int i = 0;i < itemlist.size();++i ) {
            HashMap<String, Object> item = itemlist.get(i);
            int nparentid = Integer.valueOf(item.get("itemparentid").toString());
            if(nparentid<=0) {
                this.itemlistpage.add(item);
            }
        }
        fileShelfAdapter.notifyDataSetChanged();

        // The empty view is re-evaluated, since added entries can clear it.
        bbookshelfempty();
    }

    /**
     * Handles the back key for each mode. Every handled case returns false; true comes back only
     * when pageId is none of 0, 1 or 2.
     */
    public boolean onkeycodeback()
    {
        // On the main shelf one press closes the innermost open layer in this order: delete popup,
        // style chooser, "more" panel, selection mode. With none open the page finishes.
        if (pageId == 0) {
            if(this.Popbookdel.isShowing()) {
                selvirex.darkenBackground(1.0f,getActivity().getWindow());
                this.Popbookdel.dismiss();
                return false;
            }
            else if(this.popbookshelfstyle.isShowing()) {
                this.popbookshelfstyle.dismiss();
                this.Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM|Gravity.RIGHT, 40, selvirex.dip2px(getContext(),
                        80));
                return false;
            }
            else if(this.Popfileshelfmoreitem.isShowing()) {
                selvirex.darkenBackground(1.0f,getActivity().getWindow());// 恢复背景
                this.Popfileshelfmoreitem.dismiss();
                this.Popfileshelfmore.showAtLocation(mainview, Gravity.BOTTOM|Gravity.RIGHT, 40, selvirex.dip2px(getContext(),
                        80));
                return false;
            }
            else if(isContextMenushow()) {
                hideContextMenu();
                for(int i = 0; i < itemlist.size(); ++i) {// 更新选择状态为初始化状态
                    HashMap<String, Object> itemcheck = itemlist.get(i);
                    itemcheck.put("itemcheck", "-1");
                }
                fileShelfAdapter.notifyDataSetChanged();// 更新当前项的状态
                return false;
            }
            else {
                // resultCode 9 goes to whatever started the main shelf.
                this.getActivity().setResult(9, this.getActivity()
                        .getIntent());
                this.getActivity().finish();
                return false;
            }
        }
        else if(pageId == 1) {
            // A focused group-name field means a rename is in progress: an empty name reverts to
            // the original, focus is dropped and the name is applied to the group's entry; the
            // page stays open.
            if(editgroupname.hasFocus()) {// 判断GroupName是否获得焦点
                if(editgroupname.getText().toString().equalsIgnoreCase("")) {
                    editgroupname.setText(groupName);
                }
                // 编辑状态按返回键取消编辑状态
                editgroupname.setFocusable(false);
                // 修改书组名称
                for(int i=0;i<itemlist.size();++i) {
                    HashMap<String, Object> item = itemlist.get(i);
                    String strparentid = item.get("id").toString();
                    if(strparentid.equalsIgnoreCase(String.valueOf(parentid))) {
                        item.put("itemname",editgroupname.getText().toString());
                        itemlist.set(i,item);
                        break;
                    }
                }
                return false;
            }
            else {// 选择书籍状态后退
                // Selection started on this page: back only leaves selection mode. With no bars
                // showing, the page closes below.
                if(itemCheckState == -1) {// 初始状态
                    if (isContextMenushow() == true) {
                        hideContextMenu();
                        for (int i = 0; i < itemlistpage.size(); ++i) {
                            HashMap<String, Object> itemcheck = itemlistpage.get(i);
                            itemcheck.put("itemcheck", "-1");
                        }
                        fileShelfAdapter.notifyDataSetChanged();
                        return false;
                    }
                }
                else if(itemCheckState == 0) {
                    // Selection carried from the main shelf: the group's own entry becomes "1" if
                    // any of its members is checked, else "0", so the main shelf shows the group
                    // as checked when it holds a checked file.
                    boolean bresult = false;
                    for (int i = 0; i < itemlistpage.size(); ++i) {
                        HashMap<String, Object> item = itemlistpage.get(i);
                        String strcheck = item.get("itemcheck").toString();
                        if(strcheck.equalsIgnoreCase("1")) {
                            bresult = true;
                            break;
                        }
                    }

                    for(int i=0;i<itemlist.size();++i) {
                        HashMap<String, Object> item = itemlist.get(i);
                        int itemid = Integer.valueOf(item.get("id").toString());
                        if(itemid == parentid) {
                            if(bresult) {
                                item.put("itemcheck","1");
                            }
                            else {
                                item.put("itemcheck","0");
                            }
                            itemlist.set(i,item);
                            break;
                        }
                    }
                }
                // Closes with RESULT_FIRST_USER and the selection state, which the caller's
                // onactivityresult reads under resultCode 1.
                Intent intent = getActivity().getIntent();
                intent.putExtra("itemcheck", itemCheckState);// 传递值
                getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
                getActivity().finish();// 结束当前页面
                return false;
            }
        }
        else if(pageId == 2) {
            // The picker first closes an open new-group popup; otherwise it returns resultCode 2
            // with "itemcheck" 0 and "back" 0, so the caller keeps its selection and rebuilds its
            // list.
            if(Popaddnewgroup.isShowing()) {
                selvirex.darkenBackground(1.0f,getActivity().getWindow());
                Popaddnewgroup.dismiss();

                return false;
            }
            else {
                selvirex.darkenBackground(1.0f,getActivity().getWindow());
                Intent intent = getActivity().getIntent();
                intent.putExtra("itemcheck",0);
                intent.putExtra("back",0);
                getActivity().setResult(2, intent);// 结束Activity设置返回值
                getActivity().finish();

                return false;
            }
        }

        return true;
    }

    /**
     * Fills strUsePath with the reader's resource folder from funcrc.initOpenFilerc: a path under
     * key "0" is prepared on a worker behind a progress dialog; otherwise the path under "1" is
     * used as it is.
     */
    private void initopenpdfrc()
    {
        if(funcrc == null) {
            funcrc = new Func(getContext());
        }
        Map<String,String> maprcpath = funcrc.initOpenFilerc();
        Object objrcpath = maprcpath.get("0");
        if(objrcpath==null) {
            objrcpath = maprcpath.get("1");
        }
        else {
            // The worker unpacks into strUsePath, so it is set before the worker starts.
            strUsePath = objrcpath.toString();
            // Indeterminate dialog that the handler dismisses when the worker reports.
            mDialog = ProgressDialog.show(getActivity(), "", "initializing... The Application data is ready...", true);
            new Thread(setInitPDFOpenData).start();
        }
        strUsePath = objrcpath.toString();
    }

    /**
     * Public, for the host; dismisses the "more" button only when it is showing.
     */
    public void hidepopmore() {
        if(Popfileshelfmore!=null) {
            if(Popfileshelfmore.isShowing()) {
                Popfileshelfmore.dismiss();
            }
        }
    }
}
