/*
 * Shows one tab of a file-city screen: a banner slider with dots and auto-scroll, four fixed
 * category links, a notice list, and server-defined modules of book grids. Loading is lazy: work
 * starts only once the view exists and the page is visible, and the home data is fetched on a
 * background thread. Background threads report back through Handler messages keyed by a "result"
 * string, so all view building happens on the handler's thread. The slider is built first, then
 * notices, then the modules and banner downloads; a fragment-wide bitmap map shared with the grid
 * adapters lets covers scrolled out of view be recycled.
 */
package dravonix.com.ycanreaderfilemanage.filecity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.CacheUtil;
import dravonix.com.ycanreaderfilemanage.global.FileDetails;
import dravonix.com.ycanreaderfilemanage.global.FileItemhAdp;
import dravonix.com.ycanreaderfilemanage.global.FileItemvAdp;
import dravonix.com.ycanreaderfilemanage.global.MyGridView;
import dravonix.com.ycanreaderfilemanage.globalinterface.GridViewBmpCache;

/**
 * Implements GridViewBmpCache so that the module grid adapters, which receive this fragment as
 * their cache, store and look up cover bitmaps in gridviewBitmapCaches.
 */
public class FileCityChildPage extends Fragment implements GridViewBmpCache {
    private View mainView = null;
    /**
     * When non-blank, getHomeData asks the sort endpoint with this id instead of the plain home
     * endpoint, and the category links get "?id=" plus this value appended.
     */
    private String sortId = null;

    private int screenW = 0;
    private int screenH = 0;

    //关用函数
    private SelviRex mycanfunc = null;

    private ViewPager pagerfilecitychoiceness = null;

    private List<ImageView> bannerimages = null;

    private int bannerbmpw = 0;
    private int bannerbmph = 0;

    /**
     * Fraction of the screen height used for the slider, for example 0.27 × 1920 px gives a 518 px
     * slider.
     */
    private float bannerbmphrate = 0.27f;

    /**
     * curPagePos is the page the auto-scroll moves to next. oldPagePos is the page whose dot is
     * currently highlighted, so that its dot can be reset on the next selection.
     */
    private int curPagePos = 0;
    private int oldPagePos = 0;
    private List<View> bannerdots = null;
    private String[] bannertitles = null;

    //优化内存
    public Map<String,Bitmap> gridviewBitmapCaches =new HashMap<String,Bitmap>();		//记录正在使用的图片缓存
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Assigned only after a response whose "result" is "1". The main-thread handler reads it for
     * banners, notices and modules.
     */
    private Map<String,Object> homeData = null;
    private List<Object> listbannerdata = null;
    private List<Object> listmodulesdata = null;
    private int modulessize = 0;

    private FileItemvAdp mFileItemvAdp = null;
    private FileItemhAdp mFileItemhAdp = null;
    /**
     * Holds one list of item maps per module, at the module's position; click and recycle code
     * index it by the grid view's id.
     */
    private List<Object> filemodulesdatalist = null;

    /**
     * moduleUrls and moduleNames are indexed by module position; the "more" listener reads them
     * back through the clicked view's id.
     */
    String moduleUrls[] = null;
    String moduleNames[] = null;

    /**
     * True when the slider was already built on an earlier load, which makes the home handler skip
     * notices, module building and banner downloads.
     */
    private boolean loaded = false;

    private List<Object> listnotice = null;
    /**
     * Id of the last clicked notice row, read by getNoticeData as the request parameter.
     */
    private int noticeid = 0;
    private Map<String,Object> noticeData = null;

    private List<Map<String,Object>> filecityclassitemlist = null;
    private FileCityClassAdp mFileCityClassAdp = null;

    /**
     * filecityclassItemtitle, filecityclassItemimg and homeItemUrl are parallel arrays read by the
     * same index, so all three must keep the same length and order.
     */
    private String filecityclassItemtitle[] = new String[]{"排行","免费","推荐","新书"};
    private int[] filecityclassItemimg = new int[]{R.mipmap.bookcityrank,R.mipmap.bookcityfree ,
            R.mipmap.bookcityrecommend ,R.mipmap.bookcitynew };

    private String[] homeItemUrl = new String[]{"/mobile/rank/rank.do","/mobile/home/free.do","/mobile/home/commend.do","/mobile/home/news.do"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.filecitychildpage,container,false);
        isPrepared = true;
        inithandle();
        return mainView;
    }

    private void inithandle(){
        // Runs only when the view exists and the page is visible. Whichever of onCreateView and
        // setUserVisibleHint comes second triggers the load, and each later visible hint runs it
        // again.
        if (isPrepared && isVisible){
            if (PhoneUtil.isNetworkAvailable(getContext())){
                // The network request runs off the main thread; its result comes back through
                // handler.
                new Thread(getHomeData).start();

                initfilecityclass();
            }else{
                Toast.makeText(getContext(),"当前无网络状态",Toast.LENGTH_SHORT).show();
            }

            if (mycanfunc == null){
                mycanfunc = new SelviRex(getContext());
            }

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenW = dm.widthPixels;
            screenH = dm.heightPixels;

            FrameLayout framentslider = mainView.findViewById(R.id.frament_slider);
            // The slider height follows the screen height, not the width, so banners keep the same
            // share of the screen in both orientations.
            framentslider.getLayoutParams().height= (int)(bannerbmphrate*screenH);

            // Banners are scaled and saved at the slider's size in pixels.
            bannerbmpw = screenW;
            bannerbmph = (int)(bannerbmphrate*screenH);
        }
    }

    private void initfilecitysliderimg(){
        if (listbannerdata==null){
            listbannerdata = new ArrayList<Object>();
        }

        // Replaces any earlier list with the "banner" list from the latest home data. The
        // auto-scroll task and banner download thread read this field.
        listbannerdata = (ArrayList<Object>)homeData.get("banner");

        pagerfilecitychoiceness = mainView.findViewById(R.id.pager_filecitychoiceness);
        final ViewGroup viewGroupdots = mainView.findViewById(R.id.lly_dots);

        // A pager that already has an adapter means the slider was built on an earlier load. The
        // flag then stops notices, modules and banner downloads from being built again (modules
        // that were dropped unshown excepted).
        if (pagerfilecitychoiceness.getAdapter()!=null){
            loaded = true;
        }else{
            loaded = false;
            bannerdots = new ArrayList<View>();
            bannerimages = new ArrayList<ImageView>();
            bannertitles = new String[listbannerdata.size()];

            // Each banner entry is a list: index 0 is its id, 1 its title, and 2 an image path
            // relative to the base URL.
            for (int i=0;i<listbannerdata.size();i++){
                List<Object> listbannerdatatmp = (ArrayList<Object>) listbannerdata.get(i);
                bannertitles[i] = listbannerdatatmp.get(1).toString();

                ImageView imageView =new ImageView(getContext());

                bannerimages.add(imageView);

                View dotview = new View(getContext());
                // Dots are 7 × 7 px with 5 px side margins. The first dot starts focused to match
                // page 0.
                LinearLayout.LayoutParams lpdotview =new LinearLayout.LayoutParams(7,7);
                lpdotview.setMargins(5,0,5,0);
                dotview.setLayoutParams(lpdotview);
                bannerdots.add(dotview);
                if (i==0){
                    dotview.setBackgroundResource(R.drawable.dotfocused);
                }else{
                    dotview.setBackgroundResource(R.drawable.dotnormal);
                }
                viewGroupdots.addView(dotview,lpdotview);
            }

            pagerfilecitychoiceness.setAdapter(new SliderImgAdp(bannerimages));

            pagerfilecitychoiceness.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The new dot is highlighted before the old one is reset. When the same page
                    // is selected again, both calls hit one dot and it ends up normal.
                    bannerdots.get(position).setBackgroundResource(R.drawable.dotfocused);
                    bannerdots.get(oldPagePos).setBackgroundResource(R.drawable.dotnormal);
                    oldPagePos = position;
                    // Keeping curPagePos in step with manual swipes makes the auto-scroll continue
                    // from the page the user left.
                    curPagePos = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            pagerfilecitychoiceness.setCurrentItem(0);
        }
    }

    private void initfilecityclass(){
        GridView gvfilecityclass = mainView.findViewById(R.id.gv_filecityclass);
        filecityclassitemlist = new ArrayList<Map<String, Object>>();
        // Builds one map per category with keys itemtitle, url and itemimg, which FileCityClassAdp
        // reads.
        for (int i = 0; i < filecityclassItemtitle.length; i++) {
            Map<String,Object> filecityitemmap = new HashMap<String,Object>();
            filecityitemmap.put("itemtitle",filecityclassItemtitle[i]);
            filecityitemmap.put("url", homeItemUrl[i]);
            filecityitemmap.put("itemimg",filecityclassItemimg[i]);

            filecityclassitemlist.add(filecityitemmap);
        }


        // One column per category, so all four sit in a single row stretched to the grid width.
        gvfilecityclass.setNumColumns(filecityclassitemlist.size());
        gvfilecityclass.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mFileCityClassAdp = new FileCityClassAdp(getContext(),
                filecityclassitemlist, R.layout.gvfilecityclassitem);

        gvfilecityclass.setAdapter(mFileCityClassAdp);
        gvfilecityclass.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvfilecityclass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,Object> gvclassifyitemdata = filecityclassitemlist.get(position);
                String strTitle = gvclassifyitemdata.get("itemtitle").toString();
                String url = gvclassifyitemdata.get("url").toString();

                // Position 0 (the rank entry) opens the rank screen; every other category opens
                // the generic module list. Both pass the url and the title.
                if (position == 0){
                    Intent subintent = new Intent(getActivity(), FileCityRankMain.class);

                    // With sortId "3", position 0 sends "/mobile/rank/rank.do?id=3".
                    if (StringUtils.isNotBlank(sortId)){
                        url += "?id="+sortId;
                    }

                    subintent.putExtra("url",url);
                    subintent.putExtra("name",strTitle);

                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                }else{
                    Intent subintent = new Intent(getActivity(), FileCityModuleMore.class);

                    if (StringUtils.isNotBlank(sortId)){
                        url += "?id="+sortId;
                    }

                    subintent.putExtra("url",url);
                    subintent.putExtra("name",strTitle);

                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(subintent);
                }
            }
        });
    }

    /**
     * Builds the header row and item grid for every entry of homeData "modules" and hands the
     * accumulated views to viewHandler. It runs on createCityDataHandler's thread.
     */
    private void createcitydata(){
        if (listmodulesdata==null) {
            listmodulesdata = new ArrayList<Object>();
        }

        listmodulesdata = (ArrayList<Object>) homeData.get("modules");
        modulessize = listmodulesdata.size();

        // The name and url arrays are reallocated only when the module count changes; otherwise
        // their slots are overwritten in place.
        if (moduleUrls==null ||modulessize!=moduleUrls.length) {
            moduleUrls=new String[modulessize];
            moduleNames=new String[modulessize];
        }

        final List<View> views = new ArrayList<View>();

        for (int moduleindex=0;moduleindex<modulessize;moduleindex++){
            List<Map<String,Object>> filemodulesdata = new ArrayList<Map<String,Object>>();

            // Each module is a map with "name", "url" and "data", the last being a list of item
            // lists.
            final Map<String,Object> gvdata = (HashMap<String,Object>)listmodulesdata.get(moduleindex);

            if(filemodulesdatalist==null){
                filemodulesdatalist = new ArrayList<Object>();
            }

            //分隔条
            View viewsplit = new View(getContext());
            viewsplit.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,12));
            viewsplit.setBackgroundColor(getContext().getResources().getColor(R.color.colorsplitbig));
            views.add(viewsplit);

            //模块标题
            RelativeLayout rlylayoutmodule =new RelativeLayout(getContext());
            // The module position doubles as the view id. The "more" click handler and the grid
            // item click handler read it back as an index into moduleUrls, moduleNames and
            // filemodulesdatalist, so these arrays and lists must stay in module order.
            rlylayoutmodule.setId(moduleindex);

            TextView tvtip = new TextView(getContext());
            tvtip.setTextSize(16);
            tvtip.setTextColor(getContext().getResources().getColor(R.color.colortitle));
            tvtip.setPadding(20, 12, 0, 12);
            final String  strmodulename = gvdata.get("name").toString();
            tvtip.setText(strmodulename);
            tvtip.setTextSize(14);
            rlylayoutmodule.addView(tvtip);
            RelativeLayout.LayoutParams  tvtiplp = (RelativeLayout.LayoutParams ) tvtip.getLayoutParams();
            tvtiplp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tvtiplp.addRule(RelativeLayout.START_OF);
            tvtiplp.addRule(RelativeLayout.CENTER_VERTICAL);
            tvtip.setLayoutParams(tvtiplp);

            TextView tvmore = new TextView(getContext());
            tvmore.setId(moduleindex);
            tvmore.setOnClickListener(modulesmorelistener);
            tvmore.setTextSize(13);
            tvmore.setTextColor(getContext().getResources().getColor(R.color.colortitletint));
            tvmore.setPadding(0, 12, 25, 12);
            tvmore.setText("查看更多");
            rlylayoutmodule.addView(tvmore);
            RelativeLayout.LayoutParams  tvmorelp = (RelativeLayout.LayoutParams ) tvmore.getLayoutParams();
            tvmorelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tvmorelp.addRule(RelativeLayout.START_OF);
            tvmorelp.addRule(RelativeLayout.CENTER_VERTICAL);
            tvmore.setLayoutParams(tvmorelp);

            views.add(rlylayoutmodule);

            //Gridview item列表
            RelativeLayout rlylayoutgv =new RelativeLayout(getContext());
            MyGridView gridView = new MyGridView(getContext());
            gridView.setId(moduleindex);
            rlylayoutgv.addView(gridView);
            RelativeLayout.LayoutParams  gridViewlp = (RelativeLayout.LayoutParams ) gridView.getLayoutParams();
            // The grid is placed below the view with id moduleindex. Both the header row and the
            // grid itself carry that id.
            gridViewlp.addRule(RelativeLayout.BELOW,moduleindex);
            gridView.setLayoutParams(gridViewlp);

            views.add(rlylayoutgv);

            moduleUrls[moduleindex] =gvdata.get("url").toString();
            moduleNames[moduleindex] = gvdata.get("name").toString();

            //初始化Gridview数据
            List<Object> gvdataitems = (ArrayList<Object>)gvdata.get("data");
            int gvdataitemssize = gvdataitems.size();

            // Cover paths in the data are relative, so the base URL is prefixed to each one. An
            // item with an empty path ends up with exactly the base URL, which recycleBitmapCaches
            // skips.
            String baseUrl = HttpUtil.getBaseUrl(getContext());

            for (int i=0;i<gvdataitemssize;i++){
                List<Object> gvdataitemdata = (ArrayList<Object>)gvdataitems.get(i);

                Map<String,Object> mineitemmap = new HashMap<String,Object>();

                // Item lists are read by position: 0 id, 1 title, 2 cover path, 4 intro, 6 author.
                mineitemmap.put("itemid",gvdataitemdata.get(0).toString());
                mineitemmap.put("itemtitle",gvdataitemdata.get(1).toString());
                mineitemmap.put("itemimg",baseUrl+gvdataitemdata.get(2).toString());
                mineitemmap.put("itemintro",gvdataitemdata.get(4).toString());
                mineitemmap.put("itemauthor",gvdataitemdata.get(6).toString());

                filemodulesdata.add(mineitemmap);
            }

            filemodulesdatalist.add(filemodulesdata);

            //添加数据
            if (moduleindex%2==0){
                mFileItemvAdp = new FileItemvAdp(getContext(),(List<Map<String,Object>>)filemodulesdatalist.get(moduleindex), R.layout.fileitemv,this);
                gridView.setNumColumns(1);
            }else{
                mFileItemhAdp = new FileItemhAdp(getContext(),(List<Map<String,Object>>)filemodulesdatalist.get(moduleindex), R.layout.fileitemh,this);
                gridView.setNumColumns(3);
            }

            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            if (moduleindex%2==0){
                gridView.setAdapter(mFileItemvAdp);
            }else{
                gridView.setAdapter(mFileItemhAdp);
            }

            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The grid's id is its module position, which selects the item list for
                    // recycling.
                    int viewid = view.getId();

                    // Frees covers above and below the visible range. With firstVisibleItem 5,
                    // visibleItemCount 3 and totalItemCount 12, positions 0–4 and 8–11 are
                    // recycled.
                    recycleBitmapCaches(0,firstVisibleItem,viewid);
                    recycleBitmapCaches(firstVisibleItem+visibleItemCount,totalItemCount,viewid);
                }
            });

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The parent's id is the module position, so the item map is found at
                    // filemodulesdatalist[module][position].
                    int viewid = parent.getId();
                    List<Object> gvdataitemdata = (ArrayList<Object>)filemodulesdatalist.get(viewid);
                    Map<String,Object> mapdata = (Map<String,Object>)gvdataitemdata.get(position);
                    String strItemId = mapdata.get("itemid").toString();
                    String name = mapdata.get("itemtitle").toString();

                    Intent subintent = new Intent(getContext(), FileDetails.class);
                    subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    subintent.putExtra("itemid",strItemId);

                    subintent.putExtra("name",name);
                    startActivity(subintent);
                }
            });

            Map<String,Object> data = new HashMap<String, Object>();
            data.put("views",views);
            // Sends the whole views list built so far; viewHandler replaces lly_data's children
            // with it.
            MessageUtil.sendMsg(viewHandler, getContext(), data);
        }
    }

    //回收不可见项的图片缓存
    private synchronized void recycleBitmapCaches(int fromPosition,int toPosition,int viewid){
        List<Object> gvdataitemdata = (ArrayList<Object>)filemodulesdatalist.get(viewid);

        Bitmap delBitmap=null;
        for(int del=fromPosition; del<toPosition; del++){
            String url =((Map<String,Object>)gvdataitemdata.get(del)).get("itemimg").toString();

            delBitmap = gridviewBitmapCaches.get(url);
            // A key equal to the bare base URL belongs to an item with no cover path, and that
            // bitmap is left in place.
            if (delBitmap!=null && !url.equals(HttpUtil.getBaseUrl(getContext()))){
                gridviewBitmapCaches.remove(url);
                delBitmap.recycle();
            }
        }
    }

    private void initnotice(){
        final ViewGroup llynotice = mainView.findViewById(R.id.lly_notice);
        final int noticesize = listnotice.size();

        // The notice area only becomes invisible, not gone, so it still takes up its space.
        if (noticesize==0){
            llynotice.setVisibility(View.INVISIBLE);
        }

        for (int i=0;i<noticesize;i++){
            List<Object> noticeitem = (List<Object>)listnotice.get(i);
            String strnoticeid = noticeitem.get(0).toString();

            //模块标题
            RelativeLayout rlylayoutmodule =new RelativeLayout(getContext());
            // The notice id is stored as the row's view id so the click handler can read it back.
            // The id must be a numeric string, or Integer.valueOf throws.
            rlylayoutmodule.setId(Integer.valueOf(strnoticeid));

            rlylayoutmodule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id goes into a field that getNoticeData reads on its own thread. A
                    // second quick click replaces it before the first request may have read it.
                    noticeid = v.getId();
                    new Thread(getNoticeData).start();
                }
            });

            ImageView ivnotice = new ImageView(getContext());
            ivnotice.setBackgroundResource(R.mipmap.remind);
            rlylayoutmodule.addView(ivnotice);
            RelativeLayout.LayoutParams  ivtiplp = (RelativeLayout.LayoutParams ) ivnotice.getLayoutParams();
            ivtiplp.setMargins(0,15,0,15);
            ivtiplp.addRule(RelativeLayout.START_OF);
            ivtiplp.addRule(RelativeLayout.CENTER_VERTICAL);
            ivnotice.setLayoutParams(ivtiplp);

            TextView tvtip = new TextView(getContext());
            tvtip.setTextColor(getContext().getResources().getColor(R.color.colorselect));
            final  String  strmodulename = noticeitem.get(1).toString();
            tvtip.setText(strmodulename);
            tvtip.setTextSize(14);
            rlylayoutmodule.addView(tvtip);
            RelativeLayout.LayoutParams  tvtiplp = (RelativeLayout.LayoutParams ) tvtip.getLayoutParams();
            tvtiplp.setMargins(mycanfunc.dip2px(getContext(),30.0f),15,0,15);
            tvtiplp.addRule(RelativeLayout.START_OF);
            tvtiplp.addRule(RelativeLayout.CENTER_VERTICAL);
            tvtip.setLayoutParams(tvtiplp);

            llynotice.addView(rlylayoutmodule);
        }
    }

    /**
     * Runs on the scheduler thread. It only advances the index and posts a message, because the
     * pager must be changed on the handler's thread.
     */
    private class ViewPageTask implements Runnable{

        @Override
        public void run() {
            // Wraps around the banner count: with 4 banners, page 3 is followed by 0.
            curPagePos = (curPagePos + 1) % listbannerdata.size();
            MessageUtil.sendMsg(handler, "result", "启动轮播图片滚动");
        }
    }

    //防止崩溃问题，谨慎添加
    private Runnable getHomeData = new Runnable() {
        @Override
        public void run() {
            try{
                // The map starts empty so that a failed request leaves no result entry. Reading it
                // then throws, the outer catch absorbs this, and no completion message is sent.
                // Loaded into its own map, so that a load started later (a page shown again) does not
                // empty the map that an earlier load's message is about to read.
                Map<String,Object> data = new HashMap<String,Object>();

                Map<String,Object> params = new HashMap<String,Object>();

                String path = "/mobile/home/data.do";

                if (StringUtils.isNotBlank(sortId)){
                    params.put("id",sortId);
                    path = "/mobile/home/sort.do";
                }

                try{
                    data = HttpUtil.getMapData(getContext(), path, params);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Only a "result" of "1" publishes the data and triggers building. Any other value
                // leaves homeData as it was.
                if (data.get("result").toString().equalsIgnoreCase("1")) {
                    homeData = data;
                    MessageUtil.sendMsg(handler, "result", "home数据获取完成");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    //防止崩溃问题，谨慎添加
    private Runnable getNoticeData = new Runnable() {
        @Override
        public void run() {
            try{
                noticeData = new HashMap<String,Object>();

                Map<String,Object> params = new HashMap<String,Object>();
                // Sends the notice id captured from the last clicked row.
                params.put("id",noticeid);

                try{
                    noticeData = HttpUtil.getMapData(getContext(), "/mobile/home/notice.do", params);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // A failed request leaves noticeData empty, so reading "result" throws into the
                // outer catch and no message is sent.
                if (noticeData.get("result").toString().equalsIgnoreCase("1")) {
                    MessageUtil.sendMsg(handler, "result", "notice数据获取完成");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    //防止崩溃问题，谨慎添加
    private Runnable getBannerImgData = new Runnable() {
        @Override
        public void run() {
            try{
                // Downloads each banner that is not yet on disk and saves it scaled to the slider
                // size, so a later load reuses the files.
                for (int i=0;i<listbannerdata.size();i++){
                    List<Object> listbannerdatatmp = (ArrayList<Object>) listbannerdata.get(i);
                    int iid = Integer.valueOf(listbannerdatatmp.get(0).toString());

                    String strurl = HttpUtil.getBaseUrl(getContext()) + listbannerdatatmp.get(2).toString();
                    // The file name is derived from the full image URL, so the display code in
                    // handler can rebuild the same path from the same URL.
                    String strPath = mycanfunc.getbannerpath() + mycanfunc.makeUrlpath(strurl) + ".png";

                    File file = new File(strPath);
                    if (!file.exists()){
                        Bitmap oribmp = mycanfunc.urltobmp(strurl);
                        // A failed download ends the whole run, so no completion message is sent
                        // and no banner is shown from this run; files saved earlier remain.
                        if (oribmp == null){
                            return;
                        }

                        // Scales to the slider size computed in inithandle, so inithandle must
                        // have run before this thread starts.
                        Bitmap bmp = mycanfunc.getLocalBitmap(oribmp, bannerbmpw,bannerbmph);
                        mycanfunc.bmptopath(strPath, bmp);
                    }
                }

                MessageUtil.sendMsg(handler, "result", "轮播图片加载完成");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    //Memuchild更多按钮点击事件
    private View.OnClickListener modulesmorelistener =new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The clicked view's id is its module position, which indexes moduleUrls and
            // moduleNames.
            int viewid = v.getId();
            String strUrl = moduleUrls[viewid];

            Intent subintent = new Intent(getActivity(),FileCityModuleMore.class);
            subintent.putExtra("url", strUrl);
            subintent.putExtra("name",moduleNames[viewid]);

            subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(subintent);
        }
    };

    /**
     * Dispatches on the "result" string each background task sends. A Handler built without a
     * looper argument runs on the looper of the thread that creates the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String result = msg.getData().getString("result");

            // Home data arrived: start the auto-scroll, build the slider, and on a first build
            // also the notices, modules and banner downloads.
            if (result.equals("home数据获取完成")){
//                异步自游时，数据在这里处理
                // One auto-scroll task per page, however often its data is loaded again.
                if (scheduledExecutorService == null) {
                    scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                    scheduledExecutorService.scheduleWithFixedDelay(new ViewPageTask(),3, 5, TimeUnit.SECONDS);
                }

                // Must run before the loaded check, because it is what sets loaded for this pass.
                initfilecitysliderimg();
                if (!loaded){
                    if (listnotice==null){
                        listnotice = new ArrayList<Object>();
                    }

                    listnotice = (ArrayList<Object>) homeData.get("notice");

                    initnotice();

                    //异步生成，后续交互逻辑绑定，防止死的读取数据
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MessageUtil.sendMsg(createCityDataHandler, "");
                        }
                    }).start();
                    // Banner files are fetched only after the slider's ImageViews exist, because
                    // the completion message fills them by position.
                    new Thread(getBannerImgData).start();
                }else if (((ViewGroup) mainView.findViewById(R.id.lly_data)).getChildCount() == 0){
                    // The modules were built while another page was shown and were dropped, so
                    // they are built again now that this page is shown.
                    MessageUtil.sendMsg(createCityDataHandler, "");
                }
            }else if (result.equals("轮播图片加载完成")){
                // Builds the same URL-derived names as getBannerImgData, then tries the in-memory
                // banner cache first and the saved file second, caching what it loads from disk.
                List<Object> listbanner = (ArrayList<Object>) homeData.get("banner");
                int bannersize =listbanner.size();

                for(int i=0;i<bannersize;i++){
                    List<Object> listbannerdata =(ArrayList<Object>) listbanner.get(i);
                    int iid = Integer.valueOf(listbannerdata.get(0).toString());
                    String strurl = HttpUtil.getBaseUrl(getContext())+listbannerdata.get(2).toString();
                    String name = mycanfunc.makeUrlpath(strurl);
                    Bitmap bmp =CacheUtil.getBanner(name);

                    if (bmp==null){
                        String strPath = mycanfunc.getbannerpath() + name + ".png";
                        bmp = mycanfunc.getBmpFromPath(strPath);
                        if (bmp != null) {
                            CacheUtil.addBannerCache(name, bmp);
                        }
                    }

                    if (bmp != null){
                        // Banners are matched to ImageViews by position, so the banner list must
                        // have the same order and count as when the slider was built.
                        bannerimages.get(i).setImageBitmap(bmp);
                    }
                }
            }else if (result.equals("启动轮播图片滚动")){
                // Moves to the index the scheduler computed; the page listener then updates the
                // dots.
                if (pagerfilecitychoiceness!=null){
                    pagerfilecitychoiceness.setCurrentItem(curPagePos);
                }
            }else if (result.equals("notice数据获取完成")){
                final Intent subintent = new Intent(getActivity(),NoticeDetails.class);

                // The response carries a "notice" map with name, content and time, all passed to
                // the details screen.
                Map<String,Object> data = (Map<String,Object>)noticeData.get("notice");

                final String strname = data.get("name").toString();
                final String strcontent =data.get("content").toString();
                final String strtime =data.get("time").toString();

                subintent.putExtra("name",strname);
                subintent.putExtra("content",strcontent);
                subintent.putExtra("time",strtime);

                subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(subintent);
            }
        }
    };

    /**
     * Runs createcitydata on the thread that owns this handler, even when the message is sent from
     * a worker thread.
     */
    private Handler createCityDataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            createcitydata();
        }
    };

    //控制onCreateView加载速度
    private boolean isVisible = false;
    private boolean isPrepared = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(getUserVisibleHint()) {
            isVisible = true;
            inithandle();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    protected void onInvisible() {
    }

    @Override
    public void onDestroy() {
        // The banner auto-scroll ends with the page.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public synchronized void setbmpCache(String url, Bitmap bitmap) {
        // Adapters store the bitmaps they load here (on their worker thread), keyed by full image
        // URL, so that recycleBitmapCaches can free the ones scrolled out of view. A cover taken
        // from the cache and recycled meanwhile is not put back.
        if (bitmap == null || !bitmap.isRecycled()) {
            gridviewBitmapCaches.put(url, bitmap);
        }
    }

    @Override
    public synchronized Bitmap getbmpCache(String url) {
        return gridviewBitmapCaches.get(url);
    }

    /**
     * Must be set before the page loads to take effect, since getHomeData and the category clicks
     * read it at that time.
     */
    public void setSortId(String sortId) {
        this.sortId = sortId;
    }

    @SuppressLint("HandlerLeak")
    private YCanHandle viewHandler = new YCanHandle() {
        @Override
        public void handleMessage(Message msg) {
            process();
        }

        @Override
        public void process() {
            // Searches the activity's fragments for FileCityMain; if there are several, the last
            // one found is used.
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            FileCityMain main = null;
            for (Fragment fragment : fragments) {
                if (fragment instanceof FileCityMain) {
                    main = (FileCityMain) fragment;
                }
            }
            // index is this page's position in that pager, set through setIndex.
            if (main.getMpagerfilecitypage().getCurrentItem() == index) {
                LinearLayout llydata = mainView.findViewById(R.id.lly_data);
                if (llydata != null) {
                    // Clearing first means each message replaces earlier module views instead of
                    // adding duplicates.
                    llydata.removeAllViews();
                    List<View> views = (List<View>) data.get("views");
                    for (View view : views) {
                        llydata.addView(view);
                    }
                }
            }

        }
    };
    /**
     * Position of this page in FileCityMain's pager, compared in viewHandler to decide whether
     * module views are attached.
     */
    private int index;

    public void setIndex(int index) {
        this.index = index;
    }
}
