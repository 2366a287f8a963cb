/*
 * Downloads list built on YCanPageActivity. It pages through /mobile/personal/download.do and also
 * reads its rows under the "collection" key.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanPageActivity;

public class MineDownLoad extends YCanPageActivity
{
    @Override
    protected String getName()
    {
	    return "我的下载";
    }
	
	@Override
	protected int getContentViewID()
    {
	    return R.layout.minedownload;
    }

    @Override
    protected int getPageSize() 
    {
        return 0;
    }

    @Override
    protected String getDataKey()
    {
        return "collection";
    }

    @Override
    protected String getRequestPath()
    {
        return "/mobile/personal/download.do";
    }

    @Override
    protected boolean renderMapBook()
    {
        // False selects renderArrayBook, which takes the id, title and cover from indexes 0–2, and
        // the intro and author from 4 and 6 when present.
        return false;
    }
}
