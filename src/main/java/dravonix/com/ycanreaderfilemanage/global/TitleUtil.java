package dravonix.com.ycanreaderfilemanage.global;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import dravonix.com.ycanreaderfilemanage.R;

/**
 * Fills the page's title bar (layout titlebar): the title text, and the back icon finishes the page.
 * A page without the bar is left as it is.
 */
public class TitleUtil {

	public static void setTitle(final Activity activity, String title) {
		TextView tvtitle = activity.findViewById(R.id.activity_title);
		if (tvtitle != null) {
			tvtitle.setText(title);
		}
		View activityback = activity.findViewById(R.id.activity_back);
		if (activityback != null) {
			activityback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
	}
}
