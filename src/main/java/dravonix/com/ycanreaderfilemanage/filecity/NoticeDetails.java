/*
 * Shows one notice from the "name", "content" and "time" intent extras and closes when the back
 * icon is tapped. The content is run through Html.fromHtml, so its markup is shown as styled text.
 */
package dravonix.com.ycanreaderfilemanage.filecity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import dravonix.com.ycanreaderfilemanage.R;

 /*
 * 活动名：公告详情活动
 * */
public class NoticeDetails extends Activity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Requested before super.onCreate and setContentView, since window features cannot be
		// requested once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticedetails);
		String strName = getIntent().getExtras().get("name").toString();
		String strcontent = getIntent().getExtras().get("content").toString();
		String strtime = getIntent().getExtras().get("time").toString();
		TextView tvnoticename = findViewById(R.id.tv_noticename);
		tvnoticename.setText(strName);
		TextView tvnoticecontent = findViewById(R.id.tv_noticecontent);
		tvnoticecontent.setText(Html.fromHtml(strcontent));
		TextView tvnoticetime = findViewById(R.id.tv_noticetime);
		tvnoticetime.setText(strtime);

		ImageView activityback = findViewById(R.id.activity_back);
		activityback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is attached only to the back icon, so this check always passes and
				// the activity finishes.
				int id = v.getId();
				if (id == R.id.activity_back) {
					finish();
				}
			}
		});
		TextView tvtitle = findViewById(R.id.activity_title);
		tvtitle.setText("公告详情");
	}
}
