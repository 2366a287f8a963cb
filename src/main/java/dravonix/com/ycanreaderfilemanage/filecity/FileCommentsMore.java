/*
 * Shows the list of book comments through YCanPageActivity with fixed settings: a constant title,
 * the commentList.do request path, records read under the "comments" key and map-book rendering
 * turned off.
 */
package dravonix.com.ycanreaderfilemanage.filecity;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanPageActivity;

 /*
 * 活动名：更多用户评论列表
 * */
public class FileCommentsMore extends YCanPageActivity {

	@Override
	protected int getPageSize() {
		return 0;
	}

	@Override
	protected String getDataKey() {
		return "comments";
	}

	@Override
	protected boolean renderMapBook() {
		return false;
	}

	@Override
	protected String getName() {
		return "评论列表";
	}

	@Override
	protected int getContentViewID() {
		return R.layout.filecommentsmore;
	}

	@Override
	protected String getRequestPath() {
		return "/mobile/book/commentList.do";
	}
}
