/*
 * Builds the store tab from a list of channels fetched on a worker thread. That thread stores the
 * reply in sortData and then messages the handler; the handler runs initpager on the thread that
 * created it. initpager fills channelIds and channelNames in step, so index i is both the tab and
 * the page of one channel. It then adds one tab per name, and builds a pager whose pages are
 * created from channelIds. Tabs and pages share those indices: a tap on a tab selects its page,
 * and a page change recolours the tabs.
 */
package dravonix.com.ycanreaderfilemanage.filecity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;

/**
 * The store tab: a strip of channels over a pager with one FileCityChildPage per channel. The first
 * channel is the general home page (no sort id); the others are the top-level categories the server
 * gives in /mobile/data/sort.do's "tree" (rows [id, title, ...]).
 */
public class FileCityMain extends Fragment {
    private View mainView = null;
    private ViewPager mpagerfilecitypage = null;
    private LinearLayout llyfilecitytabs = null;

    /**
     * Written by the worker thread and read only in initpager, after the message shows the request
     * has finished; it stays null if the request throws.
     */
    private Map<String,Object> sortData = null;
    // 频道编号（null为首页）及名称，与页号一一对应
    private List<String> channelIds = new ArrayList<String>();
    private List<String> channelNames = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.filecitymain, container, false);

        mainView.findViewById(R.id.activity_back).setVisibility(View.GONE);
        ((TextView) mainView.findViewById(R.id.activity_title)).setText(R.string.filecitytitle);

        mpagerfilecitypage = mainView.findViewById(R.id.pager_filecitypage);
        llyfilecitytabs = mainView.findViewById(R.id.lly_filecitytabs);

        // A new fetch is started each time the fragment's view is created.
        new Thread(getSortData).start();
        return mainView;
    }

    public ViewPager getMpagerfilecitypage() {
        return mpagerfilecitypage;
    }

    //请求频道数据；失败时只显示首页
    private Runnable getSortData = new Runnable() {
        @Override
        public void run() {
            try {
                // No query parameters are sent; the reply's "result" and "tree" are read in
                // initpager.
                sortData = HttpUtil.getMapData(getContext(), "/mobile/data/sort.do", new HashMap<String,Object>());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message is sent on success and on failure, so initpager always runs and the home
            // channel always appears.
            MessageUtil.sendMsg(handler, "result", "sort数据获取完成");
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message's content is not read; its arrival alone starts the build.
            initpager();
        }
    };

    private void initpager() {
        channelIds.add(null);
        channelNames.add(getString(R.string.filecityhome));
        // The reply counts only if "result" reads as "1" in string form. Example: tree
        // [["12","Novels",...]] gives channelIds [null,"12"] and names [home,"Novels"], so the
        // pager has two pages.
        if (sortData != null && "1".equals(String.valueOf(sortData.get("result")))) {
            List<Object> tree = (List<Object>) sortData.get("tree");
            for (int i = 0; i < tree.size(); i++) {
                List<Object> top = (List<Object>) tree.get(i);
                // Each row's first element is the channel id and its second is the title; any
                // further elements are ignored.
                channelIds.add(top.get(0).toString());
                channelNames.add(top.get(1).toString());
            }
        }

        for (int i = 0; i < channelNames.size(); i++) {
            TextView tvchannel = new TextView(getContext());
            tvchannel.setText(channelNames.get(i));
            tvchannel.setTextSize(15);
            tvchannel.setGravity(Gravity.CENTER_VERTICAL);
            // The padding values are raw pixels, not dp.
            tvchannel.setPadding(24, 0, 24, 0);
            // The loop index is copied to a final so that each listener keeps its own page number.
            final int position = i;
            tvchannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpagerfilecitypage.setCurrentItem(position);
                }
            });
            llyfilecitytabs.addView(tvchannel, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // 每页在创建视图前设置频道编号及其页号；页面只在自己是当前页时显示模块
        mpagerfilecitypage.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                FileCityChildPage page = new FileCityChildPage();
                // Page 0 gets a null sort id, which marks the home page.
                page.setSortId(channelIds.get(position));
                page.setIndex(position);
                return page;
            }

            @Override
            public int getCount() {
                // The count comes from channelIds, which always has exactly one entry per tab
                // added above.
                return channelIds.size();
            }
        });
        mpagerfilecitypage.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                marktab(position);
            }
        });
        // The first tab is marked by hand, because the listener above is not called for the page
        // that is shown first.
        marktab(0);
    }

    /**
     * Every tab is recoloured, so only the tab at position keeps the selection colour; this
     * depends on the child order matching the page order.
     */
    private void marktab(int position) {
        for (int i = 0; i < llyfilecitytabs.getChildCount(); i++) {
            ((TextView) llyfilecitytabs.getChildAt(i)).setTextColor(getResources().getColor(
                    i == position ? R.color.colorselect : R.color.colortitle));
        }
    }
}
