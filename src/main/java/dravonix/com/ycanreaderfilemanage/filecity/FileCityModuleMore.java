package dravonix.com.ycanreaderfilemanage.filecity;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanPageActivity;

 /*
 * 活动名：更多模块书籍列表（免费、推荐、新书及首页各模块）
 * */
public class FileCityModuleMore extends YCanPageActivity {
	/**
	 * A module's book list: the title and the request path (which may already hold "?id=") come from
	 * the launching intent's "name" and "url"; rows are positional book rows under "data".
	 */
	@Override
	protected int getPageSize() {
		return 0;
	}

	@Override
	protected String getDataKey() {
		return "data";
	}

	@Override
	protected boolean renderMapBook() {
		return false;
	}

	@Override
	protected String getName() {
		return getIntent().getExtras().get("name").toString();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.filecitymodulemore;
	}

	@Override
	protected String getRequestPath() {
		return getIntent().getExtras().get("url").toString();
	}
}
