/*
 * Runs a search screen with a text box, an upload link, six hot-word labels and a two-column
 * suggestion grid, and opens the search-result, file-detail or upload screen from them.
 * onCreateView must run first: it reads the screen width, which inituploadfile needs, and
 * inituploadfile creates the lists and edit box that initautosearch gives to the grid. Network
 * calls run on plain threads, one for hot words at start and one for each non-empty text change.
 * Each thread stores the raw reply in fields and posts a fixed string through MessageUtil to the
 * Handler, which turns the reply into label text or grid rows. autosearchitem is the single row
 * list shared by the adapter, the handler, the text watcher and the click paths.
 */
package dravonix.com.ycanreaderfilemanage.filesearchmain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirex.database.dao.UserDao;
import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileSearchAdp;
import dravonix.com.ycanreaderfilemanage.global.FileDetails;
import dravonix.com.ycanreaderfilemanage.global.FileSearchDataList;

/**
* fileSearchMain类是主查询主界面
*/
public class FileSearchMain extends Fragment {
    /**
     * Root of the inflated layout; every findViewById here searches it, so it is set before any
     * init method runs.
     */
    private View mainView = null;
    private EditText editsearchmain = null;
    /**
     * screenW is assigned the display width in pixels in onCreateView, and inituploadfile uses a
     * third of it as a top margin.
     */
    private int screenW = 0;
    /**
     * Grid adapter; each change to autosearchitem is followed by setsearchitemlist and
     * notifyDataSetChanged on it so the grid redraws.
     */
    private FileSearchAdp fileautosearchadp = null;
    /**
     * Raw suggestion reply, written by the lookup thread and read by the handler: autodatalist
     * holds the "books" entries, each a list of id then name, and autokeywordslist holds the
     * "keywords" values.
     */
    private List<Object> autodatalist = null ,autokeywordslist = null;
    /**
     * Grid rows, each a map with "itemname" and "id"; an id of "-1" marks a keyword row and any
     * other id marks a file.
     */
    List<HashMap<String , Object>> autosearchitem = null;
    /**
     * Hot words from the server; the handler pads this same list to six before filling the labels.
     */
    private List<Object> hotdatalist = null;
    /**
     * Six hot labels in rows of three, two and one; the text a label currently shows is what a
     * click on it searches for.
     */
    private TextView tvhotfirstone = null ,tvhotfirsttwo = null, tvhotfirstthree = null;
    private TextView tvhotsecondone = null ,tvhotsecondtwo = null;
    private TextView tvhotthirdone = null;


    /**
    *<p>
    *获取热门搜索词
    *</p>
    */
    protected Runnable getHotData = new Runnable(){
        // Started once per onCreateView; on any exception it only prints the trace and posts
        // nothing, so the labels keep the text they had.
        public void run(){
            try{
                // An empty parameter map is sent; the message text posted afterwards must match
                // the string handleMessage compares.
                Map<String,Object> params=new HashMap<String,Object>();
                // 请求网络
                Map<String,Object> maphotdata= HttpUtil.getMapData(getContext(),"/mobile/search/hot.do", params);
                // 保存热门数据
                hotdatalist = (List<Object>)maphotdata.get("keywords");
                // 发送信息给UI更新数据
                MessageUtil.sendMsg(handler, "result", "热门数据获取完成");
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
    *<p>
    *媒体输入框输入文件变化事件
    *</p>
    */
    private TextWatcher textWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Fires on every edit: the grid is emptied at once so old suggestions never sit under new
        // text, and one lookup thread starts per edit while the box is non-empty; deleting all
        // text only empties the grid.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            autosearchitem.clear();
            // 更新数据列表，空数据
            fileautosearchadp.setsearchitemlist(autosearchitem);
            fileautosearchadp.notifyDataSetChanged();

            if(s.length() > 0){
                // 启动自动补全线程
                new Thread(getAutoData).start();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
    *<p>
    *自动补全线程
    *</p>
    */
    protected Runnable getAutoData = new Runnable(){
        public void run(){
            try{
                // Reads the box when the thread runs, not the text of the edit that started it, so
                // threads started by quick typing may all query the same latest text.
                String keyword = editsearchmain.getText().toString();
                if(keyword.length() == 0){
                    // No branch of handleMessage matches this text, so an emptied box leaves the
                    // grid as the text watcher left it, empty.
                    MessageUtil.sendMsg(handler, "result", "关键字为null");
                }else{
                    Map<String,Object> params=new HashMap<String,Object>();
                    // HttpUtil URL-encodes the value
                    params.put("key", keyword);
                    // 请求网络
                    Map<String,Object> mapautodata = HttpUtil.getMapData(getContext(),"/mobile/search/complete.do", params);
                    // A reply for text typed over since is stale: the lookup for the newer text shows.
                    if(!keyword.equals(editsearchmain.getText().toString())){
                        return;
                    }
                    // Each "books" element is read in the handler as a list holding the id at
                    // index 0 and the name at index 1.
                    autodatalist = (List<Object>)mapautodata.get("books");
                    autokeywordslist = (List<Object>)mapautodata.get("keywords");

                    // 发送信息给UI更新数据
                    MessageUtil.sendMsg(handler, "result", "自动补全数据获取完成");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
    *<p>
    *UI线程
    *</p>
    */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Dispatches on the text MessageUtil stored under "result"; any other text is ignored.
            String result=msg.getData().getString("result");
            // Each reply replaces the list, so replies to quickly typed letters don't pile up.
            if(result.equals("自动补全数据获取完成")){
                autosearchitem.clear();
                // Books come first, then keywords: with books [[12, "A"]] and keywords ["a"] the
                // grid gets {itemname A, id 12} followed by {itemname a, id -1}.
                int autodatasize = autodatalist.size();
                for(int i = 0;i<autodatasize;i++){
                    HashMap<String , Object> mapdataitem = new HashMap<String , Object>();
                    List<Object> dataitem = (List<Object>)autodatalist.get(i);
                    // String.valueOf keeps the id as a string so the item click can compare it
                    // with "-1".
                    String strfileid = String.valueOf(dataitem.get(0));
                    String strfilename = String.valueOf(dataitem.get(1));
                    mapdataitem.put("itemname" , strfilename);
                    mapdataitem.put("id" , strfileid);
                    autosearchitem.add(mapdataitem);
                }

                // 关键字加到搜索列表
                int autokeywordssize = autokeywordslist.size();
                for(int i = 0;i<autokeywordssize;i++){
                    HashMap<String , Object> mapdataitem = new HashMap<String , Object>();
                    String strkeyword = String.valueOf(autokeywordslist.get(i));
                    mapdataitem.put("itemname" , strkeyword);
                    // id = -1 标示搜索关键字项
                    mapdataitem.put("id" , "-1");
                    autosearchitem.add(mapdataitem);
                }

                // 更新ui
                fileautosearchadp.setsearchitemlist(autosearchitem);
                fileautosearchadp.notifyDataSetChanged();
            }else if(result.equals("热门数据获取完成")){
                // Padding example: with two server words, indextmp runs from 0 to 3 and appends
                // 名著, Java, 小学 and 美容, giving six; with six or more nothing is added and only the
                // first six are shown.
                int hotdatasize = hotdatalist.size();
                // 默认热门文件名
                String[]  defaultHotWords = {"名著" , "Java" , "小学", "美容" , "奥数" , "ppt"};
                int indextmp = 0;
                // Defaults are always taken from the start of the array, and the array holds six,
                // so even an empty reply fills all six labels without running past its end.
                while(hotdatasize < 6){
                    hotdatalist.add(defaultHotWords[indextmp++]);
                    hotdatasize = hotdatalist.size();
                }

                // Labels are filled in list order: the first row takes items 0 to 2, the second 3
                // and 4, the third item 5.
                tvhotfirstone.setText(hotdatalist.get(0).toString());
                tvhotfirsttwo.setText(hotdatalist.get(1).toString());
                tvhotfirstthree.setText(hotdatalist.get(2).toString());

                tvhotsecondone.setText(hotdatalist.get(3).toString());
                tvhotsecondtwo.setText(hotdatalist.get(4).toString());

                tvhotthirdone.setText(hotdatalist.get(5).toString());
            }
        }
    };

    /**
    *<p>
    *事件监听
    *</p>
    */
    private View.OnClickListener listener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // One listener serves the upload link, the search icon and the six hot labels, told
            // apart by view id.
            int viewid = v.getId();
            // 文件上传点击事件
            if (viewid == R.id.tv_uploadfile) {
                // 判断是否已登录
                UserDao userDao = new UserDao(getContext());
                // A null token means not logged in; the early return also skips the grid clearing
                // at the end.
                Object objtoken = userDao.getToken();
                if (objtoken == null) {// 未登录
                    Toast.makeText(getContext(), "请您在'我的'界面登录帐号", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent subintent = new Intent(getActivity(), Fileupload.class);
                subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(subintent);
            }
            // 记录搜索信息，查询列表数据
            else if (viewid == R.id.iv_filesearchmainmore) {
                String keyword = editsearchmain.getText().toString();
                // An empty box only shows the putkeyword toast; the grid is still cleared below.
                if(keyword.length() == 0){
                    String confirm = getContext().getResources().getString(R.string.putkeyword);
                    Toast.makeText(getContext(), confirm, Toast.LENGTH_SHORT).show();
                }else{
                    Intent subintent = new Intent(getActivity(),FileSearchDataList.class);
                    subintent.putExtra("key" , keyword);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                }
            }
            // 查询第一热点话题
            else if (viewid == R.id.tv_hotfirstone) {
                // The label's current text, a server word or a default, becomes the search key
                // under "key", the same extra every search launch here uses.
                String strText = tvhotfirstone.getText().toString();
                Intent subintent = new Intent(getActivity(),FileSearchDataList.class);
                subintent.putExtra("key" , strText);
                subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(subintent);
            }
            // 查询第二个热点话题
            else if (viewid == R.id.tv_hotfirsttwo) {
                String strText = tvhotfirsttwo.getText().toString();
                Intent subintent = new Intent(getActivity(),FileSearchDataList.class);
                subintent.putExtra("key" , strText);
                subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(subintent);
            }
            // 查询第三个热点话题
            else if (viewid == R.id.tv_hotfirstthree) {
                String strText = tvhotfirstthree.getText().toString();
                Intent subintent = new Intent(getActivity(),FileSearchDataList.class);
                subintent.putExtra("key" , strText);
                subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(subintent);
            }
            // 查询第四个热点话题
            else if (viewid == R.id.tv_hotsecondone) {
                String strText = tvhotsecondone.getText().toString();
                Intent subintent = new Intent(getActivity(),FileSearchDataList.class);
                subintent.putExtra("key" , strText);
                subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(subintent);
            }
            // 查询第五个热点话题
            else if (viewid == R.id.tv_hotsecondtwo) {
                String strText = tvhotsecondtwo.getText().toString();
                Intent subintent = new Intent(getActivity(),FileSearchDataList.class);
                subintent.putExtra("key" , strText);
                subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(subintent);
            }
            // 查询第六个热点话题
            else if (viewid == R.id.tv_hotthirdone) {
                String strText = tvhotthirdone.getText().toString();
                Intent subintent = new Intent(getActivity(),FileSearchDataList.class);
                subintent.putExtra("key" , strText);
                subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(subintent);
            }

            // 更新搜索文件列表适配器数据
            autosearchitem.clear();
            // Reached after every branch except the not-logged-in return.
            fileautosearchadp.setsearchitemlist(autosearchitem);
            fileautosearchadp.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mainView = inflater.inflate(R.layout.filesearchmain,container,false);
        // 没有焦点的时候不自动弹出输入键盘
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // 获取屏幕高宽
        DisplayMetrics dm = new DisplayMetrics();
        // The width sets the search box's top margin in inituploadfile, so it is read before that
        // call.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Call order matters: screenW must be set before inituploadfile, and inituploadfile must
        // precede initautosearch, which hands autosearchitem to the adapter and reads
        // editsearchmain.
        screenW = dm.widthPixels; // 屏幕宽（像素）

        // 初始化上传和搜索框
        inituploadfile();
        // 初始化热门控件
        inithot();
        // 初始化自动补全列表
        initautosearch();

        return mainView;
    }

    /**
    *<p>
    *初始化上传和搜索框
    *</p>
    */
    private void inituploadfile(){
        // Lists are created only when null, so if onCreateView runs again for the same fragment,
        // the existing lists and their data are kept.
        if(autodatalist == null)
            autodatalist = new ArrayList<Object>();
        if(autokeywordslist == null)
            autokeywordslist = new ArrayList<Object>();

        if(autosearchitem == null)
            autosearchitem = new ArrayList<HashMap<String , Object>>();

        // 初始化上传文件TV
        TextView tvuploadfile = mainView.findViewById(R.id.tv_uploadfile);
        // 添加事件监听
        tvuploadfile.setOnClickListener(listener);

        // 初始化搜索编辑框
        editsearchmain = mainView.findViewById(R.id.edit_searchmain);

        // 添加输入框输入变化监听
        editsearchmain.addTextChangedListener(textWatcher);

        // 编辑框添加键盘监听
        editsearchmain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 处理键盘搜索动作
                searchWordAction(actionId);
                // Returns true for every action, so the default handling is consumed even for
                // actions searchWordAction ignores.
                return true;
            }
        });

        // 修改相对布局离屏幕高度距离
        RelativeLayout rlysearchmain = mainView.findViewById(R.id.rly_searchmain);
        // Built from the current params, which carries over only width and height; the top margin
        // is then a third of the screen width, e.g. 360 px on a 1080 px wide screen.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rlysearchmain.getLayoutParams());
        lp.setMargins(0 , screenW/3 , 0 , 0);

        rlysearchmain.setLayoutParams(lp);

        // 查询图标
        ImageView ivfilesearchmainmore = mainView.findViewById(R.id.iv_filesearchmainmore);
        ivfilesearchmainmore.setOnClickListener(listener);
    }

    /**
    *<p>
    *初始化热门话题
    *</p>
    */
    private void inithot(){
        // Created once; the handler appends defaults to and reads from this same list.
        if(hotdatalist == null)
            hotdatalist = new ArrayList<Object>();

        // 获取热门TV控件
        tvhotfirstone = mainView.findViewById(R.id.tv_hotfirstone);
        tvhotfirstone.setOnClickListener(listener);
        tvhotfirsttwo = mainView.findViewById(R.id.tv_hotfirsttwo);
        tvhotfirsttwo.setOnClickListener(listener);
        tvhotfirstthree = mainView.findViewById(R.id.tv_hotfirstthree);
        tvhotfirstthree.setOnClickListener(listener);

        tvhotsecondone = mainView.findViewById(R.id.tv_hotsecondone);
        tvhotsecondone.setOnClickListener(listener);
        tvhotsecondtwo = mainView.findViewById(R.id.tv_hotsecondtwo);
        tvhotsecondtwo.setOnClickListener(listener);

        tvhotthirdone = mainView.findViewById(R.id.tv_hotthirdone);
        // All six labels are assigned before the hot-word thread starts, because the handler
        // writes to them when the reply arrives.
        tvhotthirdone.setOnClickListener(listener);

        // 开启HTTP请求获取热门数据
        new Thread(getHotData).start();
    }

    /**
    *<p>
    *初始化自动自动补全列表
    *</p>
    */
    private void initautosearch(){
        GridView gvautosearchfile = mainView.findViewById(R.id.gv_autosearchfile);
        //设置适配器两列显示,自动收提示列表
        fileautosearchadp = new FileSearchAdp(getContext(),autosearchitem,2);
        // The adapter receives the same autosearchitem list that the handler and click paths
        // change.
        gvautosearchfile.setAdapter(fileautosearchadp);
        gvautosearchfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 关閉输入框
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before either screen is launched.
                imm.hideSoftInputFromWindow(editsearchmain.getWindowToken(), 0); //强制隐藏键盘

                // position indexes autosearchitem directly, which matches the grid because every
                // change to the list is followed by setsearchitemlist.
                HashMap<String , Object> item = autosearchitem.get(position);
                String stritemid = item.get("id").toString();
                String stritemname = item.get("itemname").toString();
                // Rows with id "-1" came from the keywords reply and start a keyword search; other
                // rows open the file's details with its id and name.
                if(stritemid.equals("-1")){//用户输入关键字补全
                    Intent subintent = new Intent(getActivity(),FileSearchDataList.class);
                    subintent.putExtra("key" , stritemname);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                }else{
                    Intent subintent = new Intent(getContext(), FileDetails.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    subintent.putExtra("itemid",stritemid);
                    subintent.putExtra("name",stritemname);
                    startActivity(subintent);
                }
                // 更新搜索文件列表适配器数据
                autosearchitem.clear();
                // Clearing after the launch leaves the grid empty when the user comes back to this
                // screen.
                fileautosearchadp.setsearchitemlist(autosearchitem);
                fileautosearchadp.notifyDataSetChanged();
            }
        });
    }

    /**
    *<p>
    *键盘按键响应方法
    *</p>
    *@param actionId 键盘动作
    */
    private void searchWordAction(int actionId){
        String confirm ;

        // IME_NULL, which the Enter key reports, shares the search path; every other action does
        // nothing.
        switch(actionId){
            // 点击搜索按钮
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_SEARCH:
                String keyword = editsearchmain.getText().toString();
                // Same empty check and toast as the search icon.
                if(keyword.length() == 0){
                    confirm = getContext().getResources().getString(R.string.putkeyword);
                    Toast.makeText(getContext(), confirm, Toast.LENGTH_SHORT).show();
                }else{
                    Intent subintent = new Intent(getActivity(), FileSearchDataList.class);
                    subintent.putExtra("key", keyword);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                    // 更新搜索文件列表适配器数据
                    autosearchitem.clear();
                    // Unlike the icon path, the grid is cleared and the keyboard hidden only when
                    // a search actually starts.
                    fileautosearchadp.setsearchitemlist(autosearchitem);
                    fileautosearchadp.notifyDataSetChanged();

                    // 关閉輸入框
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editsearchmain.getWindowToken(), 0); //强制隐藏键盘
                }
                break;
        }
    }

}
