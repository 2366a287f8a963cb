/*
 * Drives the store tab of FileMangerMain under Robolectric against the local ReaderServer and
 * checks what its channel pages show and which screens their taps start. setUp makes sure the
 * server is running and clears two statics so that each test builds its activity from scratch.
 * Every test then goes through openStore, which builds the activity, clicks the store entry and
 * waits for page(0). The helpers channels, findPage and page locate the FileCityMain fragment, its
 * pager and the child page at a position. Loading runs off the main thread, so await idles the
 * main looper and polls until a condition holds, and nextStarted uses it to collect the next
 * started activity.
 */
package dravonix.com.ycanreaderfilemanage.filecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.selvirex.database.dao.DBOpenHelper;
import com.selvirex.func.SelviRex;
import dravonix.com.ycanreaderfilemanage.FileMangerMain;
import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;
import dravonix.com.ycanreaderfilemanage.global.CacheUtil;
import dravonix.com.ycanreaderfilemanage.global.FileDetails;
import example.reader.server.ReaderServer;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The store tab of FileMangerMain against the server stand-in: home page, channels, rankings, "more" lists, notices. */
@RunWith(RobolectricTestRunner.class)
public class FileCityMainTest {
    /**
     * Set only by openStore; channels, tabs and findPage read it, so they can only be called after
     * openStore has run.
     */
    private FileMangerMain main;

    @Before
    public void setUp() throws Exception {
        // The store pages load their data as soon as the tab is clicked, so the server has to be
        // running before openStore builds the activity.
        ReaderServer.startOnce();
        // Nulls the static singleton field "instance" so that the next use creates a fresh helper.
        // Static fields can outlive the application Robolectric creates for each test.
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
        // The shelf fragment keeps its item list in a static field, which is cleared here for the
        // same reason.
        FileShelfMainFragment.itemlist = null;
    }

    /** Polls (idling the main looper) until the supplier gives something other than null or false. */
    public static <T> T await(Supplier<T> s) throws InterruptedException {
        // Uses a 15 s deadline. Each round idles the main looper so that callbacks posted from
        // loader threads run, tests the supplier, then sleeps 50 ms so those threads can progress.
        // Boolean.FALSE counts as not done, so boolean conditions work as well as value lookups. A
        // timeout throws AssertionError, so the test fails instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The next activity the app starts (other intents, such as a permission request, are passed over). */
    public static Intent nextStarted() throws InterruptedException {
        return await(() -> {
            // getNextStartedActivity removes the intent from the queue. An intent without a
            // component is therefore dropped, and the next poll looks at the following intent.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next == null || next.getComponent() == null ? null : next;
        });
    }

    /**
     * Returns the pager of the first FileCityMain among the activity's fragments. Before the store
     * tab has been added it returns null.
     */
    private ViewPager channels() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileCityMain) return ((FileCityMain) f).getMpagerfilecitypage();
        }
        return null;
    }

    private ViewGroup tabs() {
        return (ViewGroup) main.findViewById(R.id.lly_filecitytabs);
    }

    /** The shown channel page once it is at `position` with its modules (split, title row, grid per module) laid in. */
    private View page(int position) throws InterruptedException {
        // Waits until three things hold: the pager shows `position`, the child fragment for it
        // exists with a view, and lly_data holds 9 children. Each module adds a split, a title row
        // and a grid, so 9 means three modules are laid in.
        return await(() -> {
            if (channels().getCurrentItem() != position) return null;
            Fragment f = findPage(position);
            View v = f == null ? null : f.getView();
            return v != null && ((ViewGroup) v.findViewById(R.id.lly_data)).getChildCount() == 9 ? v : null;
        });
    }

    private Fragment findPage(int position) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileCityMain) {
                // FragmentPagerAdapter tags each page it adds as "android:switcher:<pager
                // id>:<position>", so this finds the page without access to the adapter.
                return f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_filecitypage + ":" + position);
            }
        }
        return null;
    }

    private View openStore() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible. Clicking
        // rly_filecitymain then switches to the store tab, whose first page is awaited before
        // returning.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FileMangerMain.class).putExtra("otherpath", "");
        main = Robolectric.buildActivity(FileMangerMain.class, start).setup().get();
        main.findViewById(R.id.rly_filecitymain).performClick();
        return page(0);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Module k's title row sits at index 3k+1 of lly_data and its grid container at 3k+2, so
     * "Free" (k=0) is at 1 and 2, and "Recommended" (k=1) is at 4 and 5.
     */
    @Test
    public void storeHomeShowsBannersNoticesQuickEntriesAndModules() throws Exception {
        View home = openStore();
        assertEquals(5, tabs().getChildCount());
        assertEquals("Featured", text(tabs().getChildAt(0)));
        assertEquals("Literature", text(tabs().getChildAt(1)));

        ViewPager banners = (ViewPager) home.findViewById(R.id.pager_filecitychoiceness);
        assertEquals(3, banners.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.lly_dots)).getChildCount());
        // The banner adapter counts its pages at once, but the image arrives later, so the first
        // page's drawable is awaited rather than read.
        await(() -> ((ImageView) banners.getChildAt(0)).getDrawable());

        GridView quick = (GridView) home.findViewById(R.id.gv_filecityclass);
        assertEquals(4, quick.getCount());
        assertEquals("排行", ((Map<?, ?>) quick.getItemAtPosition(0)).get("itemtitle"));

        ViewGroup modules = (ViewGroup) home.findViewById(R.id.lly_data);
        assertEquals("Free", text(((ViewGroup) modules.getChildAt(1)).getChildAt(0)));
        assertEquals("Recommended", text(((ViewGroup) modules.getChildAt(4)).getChildAt(0)));
        GridView free = (GridView) ((ViewGroup) modules.getChildAt(2)).getChildAt(0);
        GridView recommended = (GridView) ((ViewGroup) modules.getChildAt(5)).getChildAt(0);
        assertEquals(3, free.getCount());
        assertEquals(6, recommended.getCount());
        assertEquals(3, recommended.getNumColumns());

        // A book of a module opens its details.
        Map<?, ?> book = (Map<?, ?>) recommended.getItemAtPosition(1);
        // Clicks position 1 with id 1. The started details intent must carry that book's "itemid"
        // and "itemtitle" as the extras "itemid" and "name".
        recommended.performItemClick(recommended.getChildAt(1), 1, 1);
        Intent details = nextStarted();
        assertEquals(FileDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(book.get("itemid"), details.getStringExtra("itemid"));
        assertEquals(book.get("itemtitle"), details.getStringExtra("name"));

        // A notice row (the newest first) opens its text.
        ViewGroup notices = (ViewGroup) home.findViewById(R.id.lly_notice);
        // Three rows are shown, and the one at index 2 carries the welcome notice. Its intent is
        // then used to build NoticeDetails, whose content is trimmed before comparing.
        assertEquals(3, notices.getChildCount());
        notices.getChildAt(2).performClick();
        Intent notice = nextStarted();
        assertEquals("Welcome to the book store", notice.getStringExtra("name"));
        NoticeDetails shown = Robolectric.buildActivity(NoticeDetails.class, notice).setup().get();
        assertEquals("公告详情", text(shown.findViewById(R.id.activity_title)));
        assertEquals("2024-03-01", text(shown.findViewById(R.id.tv_noticetime)));
        assertEquals("Browse, search and download books for your shelf.", text(shown.findViewById(R.id.tv_noticecontent)).trim());
    }

    /** A channel page that the pager drops and builds again shows its banner, notices and modules on every visit. */
    @Test
    public void channelsShowTheirPageOnEveryVisit() throws Exception {
        openStore();
        // On each of the three rounds, tab 3 is shown and left again, so the pager may destroy and
        // rebuild its page. page(3) must see 9 module children every time, along with 1 dot and 3
        // notices.
        for (int visit = 0; visit < 3; visit++) {
            tabs().getChildAt(3).performClick();
            View education = page(3);
            assertEquals(1, ((ViewGroup) education.findViewById(R.id.lly_dots)).getChildCount());
            assertEquals(3, ((ViewGroup) education.findViewById(R.id.lly_notice)).getChildCount());
            tabs().getChildAt(0).performClick();
            page(0);
        }
        // However often the page was shown, its banners turn once every 5 s.
        ViewPager banners = (ViewPager) page(0).findViewById(R.id.pager_filecitychoiceness);
        // The count is kept in a one-element array so that the anonymous listener can increment
        // it. With a 5 s period, a 4.5 s window can hold at most one turn; a higher count means
        // more than one timer is moving the pager.
        int[] moves = {0};
        banners.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                moves[0]++;
            }
        });
        long end = System.currentTimeMillis() + 4500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(moves[0] <= 1);
    }

    /** A channel left before its data came in shows its modules when it is shown again. */
    @Test
    public void channelLeftWhileLoadingShowsItsModulesOnReturn() throws Exception {
        // Tab 1 is left at once, before its data arrives, and its load is given 1.5 s to finish
        // while it is away. On return, page(1) must still reach its 9 module children within
        // await's 15 s.
        openStore();
        tabs().getChildAt(1).performClick();
        tabs().getChildAt(0).performClick();
        page(0);
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        tabs().getChildAt(1).performClick();
        page(1);
    }

    /** On a high-density screen banners are scaled and saved at the slider's width in pixels. */
    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannersAreScaledToTheScreenWidth() throws Exception {
        // Empties the in-memory banner cache and deletes the files in the banner folder. The
        // banner then has to be fetched and scaled again for this screen rather than reused from
        // an earlier test. xhdpi and native graphics give real bitmaps, so the bitmap's pixel
        // width can be compared with widthPixels.
        ReflectionHelpers.setStaticField(CacheUtil.class, "bannerCache", new HashMap<String, Bitmap>());
        for (File f : new File(new SelviRex(RuntimeEnvironment.getApplication()).getbannerpath()).listFiles()) f.delete();
        ViewPager banners = (ViewPager) openStore().findViewById(R.id.pager_filecitychoiceness);
        BitmapDrawable shown = (BitmapDrawable) await(() -> ((ImageView) banners.getChildAt(0)).getDrawable());
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, shown.getBitmap().getWidth());
    }

    @Test
    public void rankingsOpenWholeRankingsAndBooks() throws Exception {
        // Quick entry 0 starts a ranking screen with "url" "/mobile/rank/rank.do". That screen is
        // built from the same intent and awaited until lly_rank holds 3 rankings.
        GridView quick = (GridView) openStore().findViewById(R.id.gv_filecityclass);
        quick.performItemClick(quick.getChildAt(0), 0, 0);
        Intent rank = nextStarted();
        assertEquals("/mobile/rank/rank.do", rank.getStringExtra("url"));
        FileCityRankMain ranks = Robolectric.buildActivity(FileCityRankMain.class, rank).setup().get();
        ViewGroup list = (ViewGroup) ranks.findViewById(R.id.lly_rank);
        await(() -> list.getChildCount() == 3);
        assertEquals("排行", text(ranks.findViewById(R.id.activity_title)));
        assertEquals("Top rated", text(list.getChildAt(1).findViewById(R.id.tv_rankname)));
        assertEquals(6, ((GridView) list.getChildAt(1).findViewById(R.id.gv_rank)).getCount());

        list.getChildAt(0).findViewById(R.id.tv_rankmore).performClick();
        Intent more = nextStarted();
        // The "more" of ranking 0 passes its list path in the extra "totalrank" rather than "url".
        assertEquals("/mobile/rank/more.do?order=download", more.getStringExtra("totalrank"));
        FileCityRankMore whole = Robolectric.buildActivity(FileCityRankMore.class, more).setup().get();
        GridView rows = (GridView) whole.findViewById(R.id.gv_data);
        // 15 rows is one full page. The adapter is checked first, because getCount is 0 until the
        // list has been filled.
        await(() -> rows.getAdapter() != null && rows.getCount() == 15);
        assertEquals("Most downloaded", text(whole.findViewById(R.id.activity_title)));
        // The first rows are the ranking's first rows.
        GridView top = (GridView) list.getChildAt(0).findViewById(R.id.gv_rank);
        assertEquals(((Map<?, ?>) top.getItemAtPosition(0)).get("itemid"), ((Map<?, ?>) rows.getItemAtPosition(0)).get("itemid"));
        // Passing a null view is enough for the click listener, which reads the row through its
        // position. The started details intent must carry row 2's itemid.
        rows.performItemClick(null, 2, 2);
        assertEquals(((Map<?, ?>) rows.getItemAtPosition(2)).get("itemid"), nextStarted().getStringExtra("itemid"));
    }

    @Test
    public void moreListsOfAChannelPageThroughTheirBooks() throws Exception {
        openStore();
        tabs().getChildAt(2).performClick();
        View technology = page(2);
        GridView quick = (GridView) technology.findViewById(R.id.gv_filecityclass);
        quick.performItemClick(quick.getChildAt(1), 1, 1);
        Intent free = nextStarted();
        // On a channel page the free list's path carries the channel's id (id=2 on tab 2). The
        // home page's "New" list below has no id.
        assertEquals("/mobile/home/free.do?id=2", free.getStringExtra("url"));
        assertEquals("免费", free.getStringExtra("name"));

        FileCityModuleMore freeList = Robolectric.buildActivity(FileCityModuleMore.class, free).setup().get();
        GridView freeRows = (GridView) freeList.findViewById(R.id.gv_data);
        await(() -> freeRows.getAdapter() != null && freeRows.getCount() > 0);
        // Fewer than 15 rows means the free list of this channel fits on one page.
        assertTrue(freeRows.getCount() < 15);

        // The module "New" of the home page: its "查看更多" opens the whole list, 15 a page, the next page at the end.
        tabs().getChildAt(0).performClick();
        // "New" is module k=2, so its title row is child 7 (3·2+1), and that row's child 1 is its
        // "查看更多" label.
        View moreOfNew = ((ViewGroup) ((ViewGroup) page(0).findViewById(R.id.lly_data)).getChildAt(7)).getChildAt(1);
        assertEquals("查看更多", text(moreOfNew));
        moreOfNew.performClick();
        Intent news = nextStarted();
        assertEquals("/mobile/home/news.do", news.getStringExtra("url"));
        FileCityModuleMore list = Robolectric.buildActivity(FileCityModuleMore.class, news).setup().get();
        GridView rows = (GridView) list.findViewById(R.id.gv_data);
        await(() -> rows.getAdapter() != null && rows.getCount() == 15);
        assertEquals("New", text(list.findViewById(R.id.activity_title)));
        // Selecting row 14 and laying the grid out at 360×600 positions its rows so that the last
        // row is among those shown. The private scroll listener is then reported idle directly,
        // since no real scroll happens in the test, and it must request page 2.
        rows.setSelection(14);
        rows.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 360, 600);
        AbsListView.OnScrollListener paging = ReflectionHelpers.getField(rows, "mOnScrollListener");
        paging.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Page 2 adds rows, so the count passes 15. Since it adds at most one page, the count
        // stays at or below 30, and row 15 must have a title.
        await(() -> rows.getCount() > 15);
        assertNotNull(((Map<?, ?>) rows.getItemAtPosition(15)).get("itemtitle"));
        assertTrue(rows.getCount() <= 30);
    }
}
