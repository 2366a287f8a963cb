/*
 * Configures the shared paged list screen for recent reading: its title, its layout, the server
 * path it requests, the response key "collection" holding the items, a page size of 0 and no
 * map-book rendering.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanPageActivity;

public class MineRecentlyRead extends YCanPageActivity {

    @Override
    protected String getName() {
        return "最近阅读";
    }

    @Override
    protected int getContentViewID() {
        return R.layout.minerecentlyread;
    }

    @Override
    protected String getRequestPath() {
        return "/mobile/personal/read.do";
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected String getDataKey() {
        return "collection";
    }

    @Override
    protected boolean renderMapBook() {
        return false;
    }
}
