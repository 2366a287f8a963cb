/*
 * Shows search results for the keyword passed in the intent extra "key", refetching the first page
 * whenever a sort, type or category chip changes. Each change clears datalist and mapdatalist,
 * resets pageid to 1 and runs the inherited getData runnable on a new thread. Its response comes
 * back through render. getRequestParams sends the chosen order, type and category, keyed by
 * strclassifylevel. render reads the response's "sorts" list to rebuild either the third-level
 * chip row (classifylevel 0) or the fourth-level row (classifylevel 1). Chips are wrapped into
 * horizontal rows by measured text width. Choosing a third-level chip moves to level 1, so the
 * next response fills the fourth row. Choosing a fourth-level chip moves to level 2, where neither
 * row is rebuilt.
 */
package dravonix.com.ycanreaderfilemanage.global;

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

/**
 * 搜索文件展示列表
 *
 */
public class FileSearchDataList extends YCanPageActivity {
	/**
	 * Category id sent under the strclassifylevel key; it is empty when "全部" is chosen at the
	 * third level.
	 */
	private String strItemId = "";
	private String subItemId = ""; // 获取的二级分类指定为查询字段
	/**
	 * Used directly as the request parameter name for the category, either "first" or "second".
	 */
	private String strclassifylevel = "first";
	/**
	 * Selects what render rebuilds: 0 rebuilds the third and fourth rows, 1 only the fourth, and 2
	 * neither.
	 */
	private int classifylevel = 0;
	private String order = "download";
	private String type = "";

	private int screenW = 0;
	/**
	 * View id of the selected third-level chip; click handlers use it with findViewById to
	 * uncolour the previous choice.
	 */
	private int thirdindex = 0;
	private List<Object> listclassifysortthird = new ArrayList<>();
	private ViewGroup llyfileclassifythird = null;

	private int fourindex = 0;
	private List<Object> listclassifysortfour = new ArrayList<>();
	private ViewGroup llyfileclassifyfour = null;

	@Override
	protected void initViews() {
		// screenW must be known before render lays out the chip rows, because the row-wrap width
		// is derived from it.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;

		initSort();
		initType();
		super.initViews();
	}

	/**
	 * The three order chips behave like radio buttons: the clicked one takes colorselect, the
	 * others turn black, and the list refetches from page 1 with the new order.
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
	 * Type chips send type "" for all, "2" for free and "1" for vip, with the same
	 * reset-and-refetch steps as the order chips.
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
	protected int getPageSize() {
		return 0;
	}

	@Override
	protected String getDataKey() {
		return "data";
	}

	@Override
	protected String getName() {
		return "搜索";
	}

	@Override
	protected int getContentViewID() {
		return R.layout.filesearchdatalist;
	}

	@Override
	protected String getRequestPath() {
		return "/mobile/search/search.do";
	}

	@Override
	protected Map<String, Object> getRequestParams() {
		Map<String, Object> params = super.getRequestParams();

		String sortId = strItemId;
		// The activity must be started with a "key" extra; without one this line throws on the
		// worker thread and no request is sent.
		String keyword = getIntent().getExtras().get("key").toString();
		// At the first level a chosen third-level category overrides strItemId. For example, after
		// choosing third chip 12 and then the fourth chip "全部", strItemId is
		// String.valueOf(Integer.MAX_VALUE) but subItemId is "12", so first=12 is sent. After
		// choosing fourth chip 34, the key is "second" and second=34 is sent.
		if (strclassifylevel.equals("first") && StringUtils.isNotBlank(subItemId)) {
			sortId = subItemId;
		}
		params.put(strclassifylevel, sortId);

		// HttpUtil URL-encodes the keyword as UTF-8 with the other request parameters.
		params.put("key", keyword);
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
		// Level 0 clears both chip rows before rebuilding the third, so a new third-level list
		// never appears next to stale fourth-level chips.
		if (classifylevel == 0) {
			if (llyfileclassifythird != null && llyfileclassifythird.getChildCount() > 0) {
				llyfileclassifythird.removeAllViews();
			}
			if (llyfileclassifyfour != null && llyfileclassifyfour.getChildCount() > 0) {
				llyfileclassifyfour.removeAllViews();
			}
			// The cast yields null when the response has no "sorts" entry.
			listclassifysortthird = (ArrayList<Object>) data.get("sorts");
			initthird();
		} else if (classifylevel == 1) {
			if (llyfileclassifyfour != null && llyfileclassifyfour.getChildCount() > 0) {
				llyfileclassifyfour.removeAllViews();
			}
			listclassifysortfour = (ArrayList<Object>) data.get("sorts");
			initfour();
		}
		renderData();
	}

	/**
	 * 新建控件显示三级分类 三级分类为全部时：循环项要从-1 开始
	 */
	private void initthird() {
		// Lays out one chip per sort entry plus a leading "全部" chip with id 0, wrapping to a new
		// row when a chip no longer fits in the remaining width. Each entry is a list whose
		// element 0 is the numeric id, used as the view id, and whose element 1 is the title.
		LinearLayout itemlayout = null;
		llyfileclassifythird = findViewById(R.id.lly_fileclassifythird);
		int windowWidth = screenW - llyfileclassifythird.getPaddingRight() - llyfileclassifythird.getPaddingLeft();
		int remain = windowWidth;
		List<Object> listclassifysortitem = null;
		int dataid = 0;

		for (int i = -1; i < listclassifysortthird.size(); i++) {
			TextView textView = new TextView(getApplicationContext());
			String strtitle = "";
			if (i == -1) {
				dataid = 0;
				thirdindex = dataid;
				strtitle = "全部";
				textView.setTextColor(getResources().getColor(R.color.colorselect));
			} else {
				listclassifysortitem = (ArrayList<Object>) listclassifysortthird.get(i);
				dataid = Integer.valueOf(listclassifysortitem.get(0).toString());
				strtitle = listclassifysortitem.get(1).toString();
				textView.setTextColor(Color.BLACK);
			}

			// setTextSize(14) is in sp, while getTextSize returns pixels, so the Paint measures
			// text at the size it is actually drawn.
			Paint fontPaint = new Paint();
			textView.setTextSize(14);
			textView.setText(strtitle);
			textView.setId(dataid);
			textView.setPadding(8, 8, 8, 8); // 左、上、右、下
			fontPaint.setTextSize(textView.getTextSize());

			float currentwidth = fontPaint.measureText(strtitle) + textView.getCompoundPaddingLeft()
					+ textView.getCompoundPaddingRight();

			// Width trace with a usable width of 1000 and chips of 400, 400 and 300: the first two
			// share a row (remain 600, then 200); 300 is not below 200, so the third chip starts a
			// new row, remain resets to 1000 and drops to 700.
			if (remain > currentwidth) {
				// Only the first row gets the 1-pixel separator line above it; rows started in the
				// else branch have none.
				if (itemlayout == null) {
					itemlayout = new LinearLayout(this);
					itemlayout.setOrientation(LinearLayout.HORIZONTAL);

					View line = new View(this);
					line.setBackgroundColor(getResources().getColor(R.color.colorsplitsmall));
					LinearLayout.LayoutParams splitparams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					line.setLayoutParams(splitparams);
					llyfileclassifythird.addView(line);

					llyfileclassifythird.addView(itemlayout);
				}
				itemlayout.addView(textView); // 同一排子控件中添加
			} else {
				itemlayout = new LinearLayout(this);
				itemlayout.setOrientation(LinearLayout.HORIZONTAL);

				itemlayout.addView(textView);
				llyfileclassifythird.addView(itemlayout);
				remain = windowWidth;
			}

			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the chip that is already selected does nothing. Otherwise the
					// selection colour moves, and the next level is chosen by the chip's text.
					int id = v.getId();
					if (thirdindex != id) {
						((TextView) findViewById(thirdindex)).setTextColor(Color.BLACK);
						thirdindex = id;
						TextView newtv = findViewById(id);
						newtv.setTextColor(getResources().getColor(R.color.colorselect));

						strItemId = String.valueOf(id);
						// "全部" returns to level 0, so the next response rebuilds the whole third
						// row and resets the selection. Any other chip moves to level 1 and is
						// remembered in subItemId for getRequestParams.
						if (newtv.getText().equals("全部")) {
							strItemId = "";
							strclassifylevel = "first";
							classifylevel = 0;
							subItemId = ""; // 清空二级分类
						} else {
							strclassifylevel = "first";
							classifylevel = 1;
							subItemId = strItemId;
						}
						datalist.clear();
						mapdatalist.clear();
						// A page without "sorts" left the list null.
						if (listclassifysortfour != null) {
							listclassifysortfour.clear(); // 清空数据
						}
						pageid = 1;
						new Thread(getData).start();
					}
				}
			});

			// Adding 0.5 before the int cast rounds the remaining width to the nearest pixel,
			// because both values are positive.
			remain = (int) (remain - currentwidth + 0.5F);
		}
	}

	/**
	 * 新建控件显示四级分类 四级分类为全部时：循环项要从-1 开始
	 */
	private void initfour() {
		// With no fourth-level entries, nothing is drawn and fourindex keeps its previous value.
		if (listclassifysortfour == null || listclassifysortfour.size() == 0) {
			return;
		}

		LinearLayout itemlayout = null;
		llyfileclassifyfour = findViewById(R.id.lly_fileclassifyfour);
		int windowWidth = screenW - llyfileclassifyfour.getPaddingRight() - llyfileclassifyfour.getPaddingLeft();
		int remain = windowWidth;
		List<Object> listclassifysortitem = null;
		int dataid = 0;

		for (int i = -1; i < listclassifysortfour.size(); i++) {
			TextView textView = new TextView(getApplicationContext());
			String strtitle = "";

			if (i == -1) {
				// Integer.MAX_VALUE serves as this row's "全部" id, so it differs from the third
				// row's "全部" id of 0 when both rows are looked up with findViewById.
				dataid = Integer.MAX_VALUE;
				fourindex = dataid;
				strtitle = "全部";
				textView.setTextColor(getResources().getColor(R.color.colorselect));
			} else {
				listclassifysortitem = (ArrayList<Object>) listclassifysortfour.get(i);
				dataid = Integer.valueOf(listclassifysortitem.get(0).toString());
				strtitle = listclassifysortitem.get(1).toString();
				textView.setTextColor(Color.BLACK);
			}

			Paint contentPaint = new Paint();
			textView.setTextSize(14);
			textView.setText(strtitle);
			textView.setId(dataid);
			textView.setPadding(8, 8, 8, 8); // 左、上、右、下
			contentPaint.setTextSize(textView.getTextSize());

			float contentwidth = contentPaint.measureText(strtitle) + textView.getCompoundPaddingLeft()
					+ textView.getCompoundPaddingRight();

			if (remain > contentwidth) {
				if (itemlayout == null) {
					itemlayout = new LinearLayout(this);
					itemlayout.setOrientation(LinearLayout.HORIZONTAL);


					View line = new View(this);
					line.setBackgroundColor(getResources().getColor(R.color.colorsplitsmall));
					LinearLayout.LayoutParams splitparams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					line.setLayoutParams(splitparams);
					llyfileclassifyfour.addView(line);

					llyfileclassifyfour.addView(itemlayout);
				}
				itemlayout.addView(textView);
			} else {
				itemlayout = new LinearLayout(this);
				itemlayout.setOrientation(LinearLayout.HORIZONTAL);

				itemlayout.addView(textView);
				llyfileclassifyfour.addView(itemlayout);
				remain = windowWidth;
			}

			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (fourindex != id) {
						((TextView) findViewById(fourindex)).setTextColor(Color.BLACK);
						fourindex = id;
						TextView newtv = findViewById(id);
						newtv.setTextColor(getResources().getColor(R.color.colorselect));
						strItemId = String.valueOf(id);
						// The fourth-level "全部" goes back to level 1 with the key "first", and
						// getRequestParams then sends the remembered third-level id. A specific
						// chip moves to level 2 with the key "second", so render leaves both rows
						// unchanged.
						if (newtv.getText().equals("全部")) {
							strclassifylevel = "first";
							classifylevel = 1;
						} else {
							strclassifylevel = "second";
							classifylevel = 2;
						}
						datalist.clear();
						mapdatalist.clear();
						pageid = 1;
						new Thread(getData).start();
					}
				}
			});

			// Same nearest-pixel rounding as in initthird.
			remain = (int) (remain - contentwidth + 0.5F);
		}
	}
}
