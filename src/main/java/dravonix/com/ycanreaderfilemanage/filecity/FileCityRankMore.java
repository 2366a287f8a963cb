/*
 * Shows a user ranking list through YCanPageActivity. The screen title comes from the launching
 * intent's "name" extra, the request path from its "totalrank" extra, and records are read under
 * the "users" key.
 */
package dravonix.com.ycanreaderfilemanage.filecity;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanPageActivity;

 /*
 * 活动名：更多用户排行列表
 * */
public class FileCityRankMore extends YCanPageActivity {
	@Override
	protected int getPageSize() {
		return 0;
	}

	@Override
	protected String getDataKey() {
		return "users";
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
		return R.layout.filecityrankmore;
	}

	@Override
	protected String getRequestPath() {
		return getIntent().getExtras().get("totalrank").toString();
	}
}
