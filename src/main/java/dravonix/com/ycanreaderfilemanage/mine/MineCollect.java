/*
 * Favourites list built on YCanPageActivity. It pages through /mobile/personal/collection.do and
 * reads the rows under the "collection" key.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanPageActivity;

public class MineCollect extends YCanPageActivity
{
    @Override
    protected String getName()
    {
	    return "我的收藏";
    }
	
	@Override
	protected int getContentViewID()
    {
	    return R.layout.minecollect;
    }

    @Override
    protected int getPageSize() 
    {
        // Zero makes YCanPageActivity.pageSize() fall back to 15 rows per request.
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
        return "/mobile/personal/collection.do";
    }

    @Override
    protected boolean renderMapBook()
    {
        return false;
    }
}
