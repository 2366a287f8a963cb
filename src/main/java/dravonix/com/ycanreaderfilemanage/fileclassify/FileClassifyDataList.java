/*
 * Shows a paged list of files in one category, with buttons that change the sort order and the
 * price type, and rows of sub-category chips built from the server's "sorts" list. Each button or
 * chip handler resets the list state inherited from YCanPageActivity (datalist, mapdatalist,
 * pageid) and starts the inherited getData runnable again. getRequestParams then turns the current
 * fields into request parameters. render rebuilds the third-level chip row while classifylevel is
 * 0 and the fourth-level row while it is 1, then calls renderData.
 */
package dravonix.com.ycanreaderfilemanage.fileclassify;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanPageActivity;

 /*
 * 活动名：分类文件列表
 * */
public class FileClassifyDataList extends YCanPageActivity {
	/**
	 * The id sent for the current level; it starts as the intent extra and then takes the id of
	 * each chip tapped.
	 */
	private String strItemId = null;
	/**
	 * The chosen third-level id, kept so that the fourth-level "全部" can still send it; it is null
	 * at the second level.
	 */
	private String subItemId = null;
	/**
	 * Serves both as the request parameter name and, at start, as the intent extra key; it moves
	 * among "second", "third" and "forth".
	 */
	private String strclassifylevel = "second";
	/**
	 * Set to 0, 1 or 2 together with strclassifylevel; render reads it to decide which chip row to
	 * rebuild.
	 */
	private int classifylevel = 0;
	/**
	 * Sent as "order"; the sort buttons set it to "download", "createTime" or "score".
	 */
	private String order = "download";
	/**
	 * Sent as "type": empty for the all button, "2" for tv_freefile and "1" for tv_vipfile.
	 */
	private String type = "";
	/**
	 * The screen width in pixels, used as the width budget when chips are wrapped into rows.
	 */
	private int screenW = 0;
	/**
	 * Id of the highlighted third-level chip; because it is also the chip's view id, the handler
	 * uses it to find the old chip and reset its colour.
	 */
	private int thirdindex = 0;
	/**
	 * Raw third-level entries, each a list whose item 0 is the id and item 1 the title.
	 */
	private List<Object> listclassifysortthird = new ArrayList<>();
	private ViewGroup llyfileclassifythird = null;
	private int fourindex = 0;
	private List<Object> listclassifysortfour = new ArrayList<>();
	private ViewGroup llyfileclassifyfour = null;

	@Override
	protected int getPageSize() {
		return 0;
	}

	/**
	 * screenW and strItemId must be set before super.initViews, since initthird and getRequestParams
	 * read them.
	 */
	@Override
	protected void initViews() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		// strclassifylevel is still "second" at this point, so this reads the "second" extra.
		strItemId = getIntent().getExtras().getString(strclassifylevel);
		initSort();
		initType();
		super.initViews();
	}

	/**
	 * Each sort button highlights itself, turns the other two black, drops the loaded rows,
	 * returns to page 1 and reloads with the new order; tapping the chosen button again still
	 * reloads.
	 */
	private void initSort() {
		final TextView download = findViewById(R.id.tv_hotfile);
		final TextView createTime = findViewById(R.id.tv_newestfile);
		final TextView score = findViewById(R.id.tv_opratedtfile);
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download.setTextColor(getResources().getColor(R.color.colorselect));
				createTime.setTextColor(Color.BLACK);
				score.setTextColor(Color.BLACK);
				datalist.clear();
				mapdatalist.clear();
				pageid = 1;
				order = "download";
				new Thread(getData).start();
			}
		});

		createTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download.setTextColor(Color.BLACK);
				createTime.setTextColor(getResources().getColor(R.color.colorselect));
				score.setTextColor(Color.BLACK);
				datalist.clear();
				mapdatalist.clear();
				pageid = 1;
				order = "createTime";
				new Thread(getData).start();
			}
		});

		score.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download.setTextColor(Color.BLACK);
				createTime.setTextColor(Color.BLACK);
				score.setTextColor(getResources().getColor(R.color.colorselect));
				datalist.clear();
				mapdatalist.clear();
				pageid = 1;
				order = "score";
				new Thread(getData).start();
			}
		});
	}

	/**
	 * Works like initSort, but sets the type filter instead of the order.
	 */
	private void initType() {
		final TextView all = findViewById(R.id.tv_allfile);
		final TextView free = findViewById(R.id.tv_freefile);
		final TextView vip = findViewById(R.id.tv_vipfile);
		all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				all.setTextColor(getResources().getColor(R.color.colorselect));
				free.setTextColor(Color.BLACK);
				vip.setTextColor(Color.BLACK);
				datalist.clear();
				mapdatalist.clear();
				pageid = 1;
				type = "";
				new Thread(getData).start();
			}
		});

		free.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				all.setTextColor(Color.BLACK);
				free.setTextColor(getResources().getColor(R.color.colorselect));
				vip.setTextColor(Color.BLACK);
				datalist.clear();
				mapdatalist.clear();
				pageid = 1;
				type = "2";
				new Thread(getData).start();
			}
		});

		vip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				all.setTextColor(Color.BLACK);
				free.setTextColor(Color.BLACK);
				vip.setTextColor(getResources().getColor(R.color.colorselect));
				datalist.clear();
				mapdatalist.clear();
				pageid = 1;
				type = "1";
				new Thread(getData).start();
			}
		});
	}

	@Override
	protected String getDataKey() {
		return "data";
	}

	@Override
	protected String getName() {
		return getIntent().getExtras().getString("itemtitle");
	}

	@Override
	protected int getContentViewID() {
		return R.layout.fileclassifydatalist;
	}

	@Override
	protected String getRequestPath() {
		return "/mobile/home/list.do";
	}

	@Override
	protected Map<String, Object> getRequestParams() {
		// Example: with second=5, tapping third chip 12 sends third=12, and then fourth chip 30
		// sends forth=30. Tapping the fourth "全部" then sets strItemId to "0" at the third level,
		// so the non-blank subItemId sends third=12 instead.
		Map<String, Object> params = super.getRequestParams();
		String sortId = strItemId;
		if (strclassifylevel.equals("third") && StringUtils.isNotBlank(subItemId)) {
			sortId = subItemId;
		}
		params.put(strclassifylevel, sortId);
		params.put("type", type);
		params.put("order", order);
		return params;
	}

	@Override
	protected boolean renderMapBook() {
		return true;
	}

	@Override
	protected void render(Map<String, Object> data) {
		// At level 0 both chip rows are emptied before the third row is rebuilt, so repeated
		// responses don't stack duplicate chips. At level 1 only the fourth row is rebuilt, and at
		// level 2 neither row changes, so the chosen fourth chip stays highlighted.
		if (classifylevel == 0) {
			if (llyfileclassifythird != null) {
				if (llyfileclassifythird.getChildCount() > 0) {
					llyfileclassifythird.removeAllViews();
				}
			}

			if (llyfileclassifyfour != null) {
				if (llyfileclassifyfour.getChildCount() > 0) {
					llyfileclassifyfour.removeAllViews();
				}
			}
			listclassifysortthird = (ArrayList) data.get("sorts");
			initthird();
		} else {
			if (classifylevel == 1) {
				if (llyfileclassifyfour != null) {
					if (llyfileclassifyfour.getChildCount() > 0) {
						llyfileclassifyfour.removeAllViews();
					}
				}
				listclassifysortfour = (ArrayList) data.get("sorts");
				initfour();
			}
		}
		renderData();
	}

	private void initthird() {
		llyfileclassifythird = findViewById(R.id.lly_fileclassifythird);
		// Chips wrap like text: a chip joins the current row while it fits in the remaining width,
		// and otherwise opens a new row.
		int containerWidth = screenW - llyfileclassifythird.getPaddingRight() - llyfileclassifythird.getPaddingLeft();
		int remainWidth = containerWidth;
		int dataid = 0;
		LinearLayout layout = null;
		// Index -1 adds the leading "全部" chip, whose id is the current strItemId, so choosing it
		// restores the parent category.
		for (int i = -1; i < listclassifysortthird.size(); ++i) {
			String strtitle = "";
			TextView textView = new TextView(getApplicationContext());
			if (i == -1) {
				dataid = Integer.valueOf(strItemId);
				thirdindex = dataid;
				strtitle = "全部";
				textView.setTextColor(getResources().getColor(R.color.colorselect));
			} else {
				List<Object> listclassifysortitem = (ArrayList) listclassifysortthird.get(i);
				dataid = Integer.valueOf(listclassifysortitem.get(0).toString());
				strtitle = listclassifysortitem.get(1).toString();
				textView.setTextColor(Color.BLACK);
			}
			Paint paint = new Paint();
			textView.setTextSize(14);
			textView.setText(strtitle);
			textView.setId(dataid);
			textView.setPadding(8, 8, 8, 8);
			paint.setTextSize(textView.getTextSize());
			float itemWidth = paint.measureText(strtitle)
					+ textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
			// Example with containerWidth 1000 and chip widths 300, 400 and 350: the first opens a
			// row (700 left) and the second fits (300 left). The third does not fit, so it opens a
			// new row, leaving 650.
			if (remainWidth > itemWidth) {
				// Only the first row gets the 1-pixel divider above it; later rows are added
				// without one.
				if (layout == null) {
					layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					View view = new View(this);
					view.setBackgroundColor(getResources().getColor(R.color.colorsplitsmall));
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
					llyfileclassifythird.addView(view);
					llyfileclassifythird.addView(layout);
				}
				layout.addView(textView);
			} else {
				layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(textView);
				llyfileclassifythird.addView(layout);
				// The width is reset before the subtraction below, so the new row's budget already
				// counts this chip.
				remainWidth = containerWidth;
			}
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					// Tapping the chip that is already highlighted does nothing, so it starts no
					// reload.
					if (thirdindex != id) {
						TextView oldtv = findViewById(thirdindex);
						oldtv.setTextColor(Color.BLACK);
						thirdindex = id;
						TextView newtv = findViewById(id);
						newtv.setTextColor(getResources().getColor(R.color.colorselect));
						strItemId = String.valueOf(id);
						// "全部" returns to the second level with strItemId back at the parent id;
						// any other chip moves to the third level and keeps its id in subItemId.
						if (newtv.getText().equals("全部")) {
							strclassifylevel = "second";
							classifylevel = 0;
							subItemId = null;
						} else {
							strclassifylevel = "third";
							classifylevel = 1;
							subItemId = strItemId;
						}
						datalist.clear();
						mapdatalist.clear();
						// The fourth-level entries belonged to the previous third-level choice, so
						// they are dropped.
						listclassifysortfour.clear();
						pageid = 1;
						new Thread(getData).start();
					}
				}
			});
			// Adding 0.5 before the int cast rounds to the nearest pixel: 1000 - 299.6 = 700.4
			// becomes 700, and 1000 - 299.3 = 700.7 becomes 701.
			remainWidth = (int) (remainWidth - itemWidth + 0.5f);
		}
	}

	private void initfour() {
		// With no fourth-level entries the method returns before touching the layout, so the row
		// that render just cleared stays empty.
		if (listclassifysortfour == null || listclassifysortfour.size() == 0) {
			return;
		}
		llyfileclassifyfour = findViewById(R.id.lly_fileclassifyfour);
		int containerWidth = screenW - llyfileclassifyfour.getPaddingRight() - llyfileclassifyfour.getPaddingLeft();
		int remainWidth = containerWidth;
		int dataid = 0;
		LinearLayout layout = null;
		// Wraps chips in the same way as initthird; only the ids and the level reached on click
		// differ.
		for (int i = -1; i < listclassifysortfour.size(); ++i) {
			String strtitle = "";
			TextView textView = new TextView(getApplicationContext());
			if (i == -1) {
				// The fourth-level "全部" has id 0. Choosing it returns to the third level, and
				// getRequestParams then sends subItemId.
				dataid = 0;
				fourindex = dataid;
				strtitle = "全部";
				textView.setTextColor(getResources().getColor(R.color.colorselect));
			} else {
				List<Object> listclassifysortitem = (ArrayList) listclassifysortfour.get(i);
				dataid = Integer.valueOf(listclassifysortitem.get(0).toString());
				strtitle = listclassifysortitem.get(1).toString();
				textView.setTextColor(Color.BLACK);
			}
			Paint paint = new Paint();
			textView.setTextSize(14);
			textView.setText(strtitle);
			textView.setId(dataid);
			textView.setPadding(8, 8, 8, 8);
			paint.setTextSize(textView.getTextSize());
			float itemWidth = paint.measureText(strtitle)
					+ textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
			if (remainWidth > itemWidth) {
				if (layout == null) {
					layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					View view = new View(this);
					view.setBackgroundColor(getResources().getColor(R.color.colorsplitsmall));
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
					llyfileclassifyfour.addView(view);
					llyfileclassifyfour.addView(layout);
				}
				layout.addView(textView);
			} else {
				layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(textView);
				llyfileclassifyfour.addView(layout);
				remainWidth = containerWidth;
			}
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (fourindex != id) {
						TextView oldtv = findViewById(fourindex);
						oldtv.setTextColor(Color.BLACK);
						fourindex = id;
						TextView newtv = findViewById(id);
						newtv.setTextColor(getResources().getColor(R.color.colorselect));
						strItemId = String.valueOf(id);
						// "全部" goes back to the third level (classifylevel 1), so the next render
						// rebuilds this row; any other chip moves to forth (classifylevel 2),
						// where render leaves both rows alone.
						if (newtv.getText().equals("全部")) {
							strclassifylevel = "third";
							classifylevel = 1;
						} else {
							strclassifylevel = "forth";
							classifylevel = 2;
						}
						datalist.clear();
						mapdatalist.clear();
						pageid = 1;
						new Thread(getData).start();
					}
				}
			});
			remainWidth = (int) (remainWidth - itemWidth + 0.5f);
		}
	}
}
