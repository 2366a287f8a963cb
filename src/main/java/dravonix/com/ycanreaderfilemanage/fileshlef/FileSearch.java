/*
 * Searches the file shelf's item list by name and opens the chosen book in a reader. Each
 * keystroke filters the static item list of either FileShelfMainFragment or FileShelfMain, picked
 * by the "fileimporttype" extra, into listitemsearch, which FileSearchAdp shows as suggestions in
 * mode 0. Tapping a suggestion or pressing the keyboard search action switches the adapter to
 * result mode 1, and tapping a result launches the reader for its file type with request code 4.
 * When the reader reports back, onActivityResult writes the new reading progress to the database
 * and to the same shelf entry. Leaving the screen returns result code 5 to the caller.
 */
package dravonix.com.ycanreaderfilemanage.fileshlef;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.func.LibHttpOperate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.readium.sdk.android.launcher.ContainerList;

import dravonix.com.ycanreaderfilemanage.R;

public class FileSearch extends Activity {

    /**
     * Preferences and their editor, opened in openFile to record the id of the last opened file.
     */
    private Editor editor = null;
    private SharedPreferences share = null;
    /**
     * Preference key under which that file id is stored.
     */
    private String historyreadtip = "historyread";

    private ImageView ivtitlebarleft;
    private EditText editsearchword;
    private RelativeLayout rlysearchnodata;
    private GridView gridviewsearchfile;
    private FileSearchAdp filesearchadp;

    /**
     * The list is created once and handed to the adapter. The watcher and the click handlers clear
     * and refill it in place, so it stays the same object the adapter holds. Its entries are the
     * shelf's own map objects, not copies.
     */
    private List<HashMap<String, Object>> listitemsearch;
    private String keyword;

    /**
     * Received from the caller and passed on to the reader as "portraitpath", not as the book
     * cover.
     */
    private String coverpath;

    private String strAppkey = "";  // 应用Key
    private String strAppSecret = ""; // 应用私钥

    /**
     * "Fragment" or "Activity" chooses which static shelf list is searched and updated. Any other
     * value leaves the search results empty, and onActivityResult then updates only the database.
     */
    private String strFileImporttype = "";  // 文件导入方式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置屏幕无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filesearch);

        // These extras are kept in fields because openFile passes them on to the reader.
        Intent intent = getIntent();
        coverpath = intent.getStringExtra("coverpath");
        strAppkey = intent.getStringExtra("appkey");
        strAppSecret = intent.getStringExtra("appsecret");
        strFileImporttype = intent.getStringExtra("fileimporttype");

        initLayout();
    }

    /**
     * Created in initLayout and used only in onActivityResult, to write the reader's progress back
     * to the shelf table.
     */
    private BookShelfDao bookshelfdao;

    @SuppressLint({ "ResourceType", "CutPasteId" })
    private void initLayout() {

        if (listitemsearch == null) {
            listitemsearch = new ArrayList<HashMap<String, Object>>();
        }

        if (bookshelfdao == null) {
            bookshelfdao = new BookShelfDao(getApplicationContext());
        }

        ivtitlebarleft = findViewById(R.id.iv_titlebarleft);
        ivtitlebarleft.setOnClickListener(listener);

        rlysearchnodata = findViewById(R.id.rly_searchnodata);

        editsearchword = findViewById(R.id.edit_searchword);
        editsearchword.addTextChangedListener(textWatcher);
        // Every editor action goes to searchWordAction, which ignores all but search and
        // unspecified. Because true is returned, the action is consumed in every case.
        editsearchword
                .setOnEditorActionListener(new OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        searchWordAction(actionId);
                        return true;
                    }
                });

        gridviewsearchfile = findViewById(R.id.gridview_searchfile);
        // The adapter starts in suggestion mode 0 over the shared list.
        filesearchadp = new FileSearchAdp(this, listitemsearch, 0);
        gridviewsearchfile.setAdapter(filesearchadp);
        gridviewsearchfile.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editsearchword.getWindowToken(),
                        0);

                // Taking an item in mode 0 narrows the list to that one item and switches to
                // result mode. A second tap on it then falls into mode 1 and opens the file.
                int type = filesearchadp.getsearchitemlisttype();
                // The item is read before the list is cleared, because clearing empties the list
                // that position refers to.
                HashMap<String, Object> item = listitemsearch.get(position);
                if (type == 0) {
                    listitemsearch.clear();
                    listitemsearch.add(item);
                    filesearchadp.setsearchitemlisttype(1);
                    filesearchadp.setsearchitemlist(listitemsearch);
                    filesearchadp.notifyDataSetChanged();
                } else if (type == 1) {
                    openFile(item);
                }
            }
        });
    }

    /**
     * Filtering happens in onTextChanged, on every change to the text. Matching is a
     * case-sensitive substring test, and items whose itemparentid is "-1" are never offered. For
     * example, typing "ab" with items "abc" (parent 3) and "xab" (parent -1) leaves only "abc".
     * Each change also puts the adapter back in suggestion mode 0.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (s.length() > 0) {
                listitemsearch.clear();
                if (strFileImporttype.equals("Fragment")) {
                    for (int i = 0; i < FileShelfMainFragment.itemlist.size(); i++) {
                        HashMap<String, Object> item = FileShelfMainFragment.itemlist
                                .get(i);
                        // Each shelf item must hold "itemname" and "itemparentid". A missing key
                        // makes toString throw.
                        String searchitemname = item.get("itemname")
                                .toString();
                        String parentid = item.get("itemparentid").toString();
                        if (searchitemname.contains(s)) {
                            if (!parentid.equalsIgnoreCase("-1")) {
                                listitemsearch.add(item);
                            }
                        }
                    }
                } else if (strFileImporttype.equals("Activity")) {
                    for (int i = 0; i < FileShelfMain.itemlist.size(); i++) {
                        HashMap<String, Object> item = FileShelfMain.itemlist
                                .get(i);
                        String searchitemname = item.get("itemname")
                                .toString();
                        String parentid = item.get("itemparentid").toString();
                        if (searchitemname.contains(s)) {
                            if (!parentid.equalsIgnoreCase("-1")) {
                                listitemsearch.add(item);
                            }
                        }
                    }
                }

                // The no-data panel appears only when the text is non-empty and nothing matched.
                if (listitemsearch.size() == 0) {
                    rlysearchnodata.setVisibility(View.VISIBLE);
                } else {
                    rlysearchnodata.setVisibility(View.GONE);
                }
                filesearchadp.setsearchitemlisttype(0);
                filesearchadp.setsearchitemlist(listitemsearch);
                filesearchadp.notifyDataSetChanged();

            } else {
                // Clearing the box empties the results and hides the no-data panel instead of
                // showing it.
                rlysearchnodata.setVisibility(View.GONE);
                listitemsearch.clear();
                filesearchadp.setsearchitemlisttype(0);
                filesearchadp.setsearchitemlist(listitemsearch);
                filesearchadp.notifyDataSetChanged();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Only the title-bar back icon is handled. It returns result code 5 with the intent this
     * screen was started with.
     */
    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewid = v.getId();

            if (viewid == R.id.iv_titlebarleft) {

                Intent intent = getIntent();
                setResult(5, intent);
                finish();
            }
        }
    };

    @SuppressLint({ "NewApi", "ResourceAsColor" })
    private void searchWordAction(int actionId) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_UNSPECIFIED:

                keyword = editsearchword.getText().toString();
                if (keyword.length() == 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplication().getResources().getString(
                                    R.string.putkeyword), Toast.LENGTH_SHORT)
                            .show();
                    rlysearchnodata.setVisibility(View.GONE);
                } else {

                    if (listitemsearch.size() == 0) {
                        rlysearchnodata.setVisibility(View.VISIBLE);
                    } else {
                        rlysearchnodata.setVisibility(View.GONE);
                    }

                    // 显示搜索结果
                    filesearchadp.setsearchitemlisttype(1);
                    filesearchadp.setsearchitemlist(listitemsearch);
                    filesearchadp.notifyDataSetChanged();

                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editsearchword.getWindowToken(), 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the file by its itemType. "0" goes to the PDF reader, "1" to the text reader and "2"
     * to ContainerList. "3" and "4" return without launching anything or recording history, and
     * any other value shows a file type error. A path that no longer exists only shows a toast.
     * The author is always the "unknown" string, the key is empty and lockpage is "0".
     */
    private void openFile(HashMap<String, Object> item) {
        LibHttpOperate libHttpOperate = new LibHttpOperate(getApplication());
        String strUserName = getApplication().getResources().getString(R.string.user);

        // Each of these keys must be present in the item, or toString throws a
        // NullPointerException.
        String filetype = item.get("itemType").toString();
        String filename = item.get("itemname").toString();
        String fileauthor = getApplication().getResources().getString(R.string.unknown);
        String filepagenum = item.get("itemcurpage").toString();
        String fileid = item.get("id").toString();
        String filepath = item.get("itempath").toString();

        File fpath = new File(filepath);
        if (!fpath.exists()) {
            Toast.makeText(getApplicationContext(),
                    getApplication().getResources().getString(R.string.nofile),
                    Toast.LENGTH_LONG).show();
        } else {
            String filekey = "";
            String filecover = item.get("itemcover").toString();
            Intent intent = new Intent();
            if (filetype.equalsIgnoreCase("0")) {
                // The HTTP helper is handed to the reader class through a static setter before its
                // activity starts, because it cannot travel in the intent.
                PDFViewShowActivity.SetLibHttpOperate(libHttpOperate);
                intent.setClass(this, PDFViewShowActivity.class);
            } else if (filetype.equalsIgnoreCase("1")) {
                BookReadViewShow.SetLibHttpOperate(libHttpOperate);
                intent.setClass(this, BookReadViewShow.class);
            } else if (filetype.equalsIgnoreCase("2")) {
                intent.setClass(this, ContainerList.class);
            } else if (filetype.equalsIgnoreCase("3") || filetype.equalsIgnoreCase("4")) {
                return;
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getApplication().getResources().getString(
                                R.string.filetypeerror), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            intent.putExtra("bookId", fileid);
            intent.putExtra("bookName", filename);
            intent.putExtra("author", fileauthor);
            intent.putExtra("pageNum", filepagenum);
            intent.putExtra("path", filepath);
            intent.putExtra("key", filekey);
            intent.putExtra("username", strUserName);
            intent.putExtra("coverpath", filecover);
            intent.putExtra("portraitpath", coverpath);
            intent.putExtra("lockpage", "0");
            intent.putExtra("appkey", strAppkey);
            intent.putExtra("appsecret", strAppSecret);
            intent.putExtra("topbarstate", false);
            // Request code 4 is the value onActivityResult checks for before it reads the reader's
            // reply.
            this.startActivityForResult(intent, 4);

            // 保存访问历史
            share = getSharedPreferences("dravonix", Context.MODE_PRIVATE);
            editor = share.edit();
            editor.putString(historyreadtip, String.valueOf(fileid));
            editor.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Expects the reader to return "bookid" as a decimal string and the page and note counts
        // as int extras. The database row is updated first, then the matching entry in the static
        // shelf list, so the shelf shows the new progress without reloading. A book that did not
        // open (openresult -1) keeps its stored progress.
        if (requestCode == 4 && data.getExtras().getInt("openresult") == 1) {
            int bookid = Integer.valueOf(data.getExtras().getString("bookid"));
            int pageNum = data.getExtras().getInt("pageNum");
            int maxPage = data.getExtras().getInt("maxPage");
            int notecount = data.getExtras().getInt("notecount");
            String readertime = data.getExtras().getString("readertime");

            ContentValues conitemDaoData = new ContentValues();
            conitemDaoData.put("itemmaxpage", maxPage);
            conitemDaoData.put("itemcurpage", pageNum);
            conitemDaoData.put("itemnotecount", notecount);
            conitemDaoData.put("itemreadtime", readertime);
            // The row is matched by its id through a bound argument, so the parsed bookid is
            // passed back as a string.
            String selection="id= ?";
            String[] selectionArgs={String.valueOf(bookid)};
            bookshelfdao.updateData(conitemDaoData,selection,selectionArgs);

            // The shelf list is chosen by the same import type as the search. The loop stops at
            // the first entry with the returned id. That entry is the same map object shown in
            // listitemsearch, so the search results change as well.
            if (strFileImporttype.equals("Fragment")) {
                for (int i = 0; i < FileShelfMainFragment.itemlist.size(); i++) {
                    HashMap<String, Object> item = FileShelfMainFragment.itemlist
                            .get(i);
                    int fileid = Integer.valueOf(item.get("id").toString());
                    if (fileid == bookid) {
                        item.put("itemmaxpage", maxPage);
                        item.put("itemcurpage", pageNum);
                        item.put("itemnotecount", notecount);
                        item.put("itemreadtime", readertime);
                        break;
                    }
                }
            } else if (strFileImporttype.equals("Activity")) {
                for (int i = 0; i < FileShelfMain.itemlist.size(); i++) {
                    HashMap<String, Object> item = FileShelfMain.itemlist
                            .get(i);
                    int fileid = Integer.valueOf(item.get("id").toString());
                    if (fileid == bookid) {
                        item.put("itemmaxpage", maxPage);
                        item.put("itemcurpage", pageNum);
                        item.put("itemnotecount", notecount);
                        item.put("itemreadtime", readertime);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The back key returns result code 5 and finishes the screen. Every key, back included, is
     * still passed on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = getIntent();
                setResult(5, intent);
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
