/*
 * Static about screen: YCanActivity shows the aboutus layout under the title "关于我们". It binds no
 * views, returns null for the request path and parameters, and renders nothing.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanActivity;

public class AbousUs extends YCanActivity
{
    @Override
    protected String getName()
    {
	    return "关于我们";
    }
	
	@Override
	protected int getContentViewID()
    {
	    return R.layout.aboutus;
    }

    @Override
    protected void initViews()
    {
        
    }
    
    @Override
    protected String getRequestPath()
    {
        return null;
    }

    @Override
    protected Map<String, Object> getRequestParams()
    {
        return null;
    }

    @Override
    protected void render(Map<String, Object> data)
    {
        
    }
}
