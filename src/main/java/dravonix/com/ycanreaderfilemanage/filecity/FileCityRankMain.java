/*
 * Shows the rank page: initViews runs the inherited getData on a new thread, and render builds one
 * section per entry of "ranks". Each section has a name, a "more" link that opens FileCityRankMore
 * with the rank's url, and a grid of its first books. Tapping a book opens FileDetails with its id
 * and title. Every grid's adapter receives this activity as its GridViewBmpCache, so all sections
 * share one bitmap map.
 */
package dravonix.com.ycanreaderfilemanage.filecity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirex.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.FileDetails;
import dravonix.com.ycanreaderfilemanage.global.FileItemvAdp;
import dravonix.com.ycanreaderfilemanage.global.YCanActivity;
import dravonix.com.ycanreaderfilemanage.globalinterface.GridViewBmpCache;

 /*
 * 活动名：排行
 * */
public class FileCityRankMain extends YCanActivity implements GridViewBmpCache {
	// 保存gridview图片缓存(同一ACTIVITY共享)
	public Map<String, Bitmap> gridviewBitmapCaches = new HashMap<String, Bitmap>();

	@Override
	protected int getContentViewID() {
		return R.layout.filecityrankmain;
	}

	/**
	 * The "url" extra: the rank path, with "?id=" when the store page has a sort id.
	 */
	@Override
	protected String getRequestPath() {
		// The intent must carry a "url" extra, and getName needs "name"; if either is missing,
		// toString throws.
		return getIntent().getExtras().get("url").toString();
	}

	@Override
	protected String getName() {
		return getIntent().getExtras().get("name").toString();
	}

	@Override
	protected Map<String, Object> getRequestParams() {
		// No extra parameters are sent; any sort id already travels inside the path.
		return new HashMap<String, Object>();
	}

	@Override
	protected void initViews() {
		new Thread(getData).start();
	}

	/**
	 * "ranks" is a list of maps {name, url, data}: a title, the path FileCityRankMore pages through
	 * as its "totalrank", and the first rows as positional book rows (0 id, 1 title, 2 image path,
	 * 4 intro, 6 author).
	 */
	@Override
	protected void render(Map<String, Object> data) {
		LinearLayout llyrank = findViewById(R.id.lly_rank);
		// Each row's image path is appended to this base with no separator added.
		String baseUrl = HttpUtil.getBaseUrl(getApplication());
		List<Object> ranks = (List<Object>) data.get("ranks");
		for (int r = 0; r < ranks.size(); r++) {
			Map<String, Object> rank = (Map<String, Object>) ranks.get(r);
			// These are final so the "more" listener can pass them on.
			final String strname = rank.get("name").toString();
			final String strurl = rank.get("url").toString();
			// Inflating against llyrank without attaching it gives the section llyrank's layout
			// params; it is added only after it has been filled.
			View rankview = getLayoutInflater().inflate(R.layout.filecityrankitem, llyrank, false);
			((TextView) rankview.findViewById(R.id.tv_rankname)).setText(strname);
			// 查看更多：整个排行分页显示
			rankview.findViewById(R.id.tv_rankmore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent subintent = new Intent(FileCityRankMain.this, FileCityRankMore.class);
					subintent.putExtra("totalrank", strurl);
					subintent.putExtra("name", strname);
					startActivity(subintent);
				}
			});

			// This is a separate list for each section, so an item tap in one grid resolves its
			// position against that grid's own rows.
			final List<Map<String, Object>> rankitems = new ArrayList<Map<String, Object>>();
			List<Object> rows = (List<Object>) rank.get("data");
			for (int i = 0; i < rows.size(); i++) {
				List<Object> row = (List<Object>) rows.get(i);
				Map<String, Object> item = new HashMap<String, Object>();
				// Positional row: 0 id, 1 title, 2 image path, 4 intro, 6 author; a shorter row
				// throws IndexOutOfBoundsException.
				item.put("itemid", row.get(0).toString());
				item.put("itemtitle", row.get(1).toString());
				item.put("itemimg", baseUrl + row.get(2).toString());
				item.put("itemintro", row.get(4).toString());
				item.put("itemauthor", row.get(6).toString());
				rankitems.add(item);
			}
			GridView gvrank = rankview.findViewById(R.id.gv_rank);
			// Passing this wires the adapter to the shared bitmap map through setbmpCache and
			// getbmpCache.
			gvrank.setAdapter(new FileItemvAdp(getApplication(), rankitems, R.layout.fileitemv, this));
			// A transparent selector hides the grid's pressed highlight.
			gvrank.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gvrank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent subintent = new Intent(FileCityRankMain.this, FileDetails.class);
					subintent.putExtra("itemid", rankitems.get(position).get("itemid").toString());
					subintent.putExtra("name", rankitems.get(position).get("itemtitle").toString());
					startActivity(subintent);
				}
			});
			llyrank.addView(rankview);
		}
	}

	@Override
	public void setbmpCache(String url, Bitmap bitmap) {
		// Entries are keyed by image url and are only ever added here, so the map lasts as long as
		// the activity.
		gridviewBitmapCaches.put(url, bitmap);
	}

	@Override
	public Bitmap getbmpCache(String url) {
		return gridviewBitmapCaches.get(url);
	}
}
