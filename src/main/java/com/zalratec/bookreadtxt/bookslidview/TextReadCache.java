package com.zalratec.bookreadtxt.bookslidview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.zalratec.bookreadtxt.TextViewContent;
import com.selvirex.database.dao.TxtSettingsDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text of one TXT book in memory, laid out page by page with the reader's font size, line
 * spacing and colours. Positions are char offsets into the decoded text (line breaks become
 * "\n"). A turn lays out the new page at once and makes it the current one, so the previous and
 * next page ranges the adapter asks for after a turn are those of the current page.
 */
public class TextReadCache {

	private static final Pattern CHAPTER = Pattern.compile(
			"^[ \\t\\u3000]*((第[0-9零一二三四五六七八九十百千万]+[章节回卷集部篇]|Chapter\\s+\\d+).*)$",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	private BookReadViewShow mActivity = null;
	private String mStrBookName = null;
	private TxtSettingsDao mTxtSettingsDao = null;

	private String mText = "";
	private int mScreenW = 0;
	private int mScreenH = 0;
	private float mDensity = 1.0f;

	private Paint mPaint = null;
	private float mFontSize = 0;
	private float mSpaceDistance = 0;
	private int mBackColor = 0xfff1f1f1;

	// The current page is [mBufBegin, mBufEnd); mPageText holds one entry per char of it.
	private int mBufBegin = 0;
	private int mBufEnd = 0;
	private List<TextViewContent> mPageText = new ArrayList<TextViewContent>();

	private boolean bOpened = false;
	public boolean bInitOpen = false;
	public boolean bChapterData = false;
	public List<Map<String, Object>> mTextChapterDatalist = null;

	private boolean bSearchOk = false;
	private int mSearchBound = -1;

	public TextReadCache(Context context, BookReadViewShow activity, String strFilePath,
			String strPassword, int ScreenW, int ScreenH, String strBookName,
			TxtSettingsDao txtSettingsDao) {
		mActivity = activity;
		mStrBookName = strBookName;
		mScreenW = ScreenW;
		mScreenH = ScreenH;
		mDensity = context.getResources().getDisplayMetrics().density;
		mTxtSettingsDao = txtSettingsDao != null ? txtSettingsDao : new TxtSettingsDao(context);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xff454545);
		mFontSize = 18 * mDensity;
		mSpaceDistance = 8 * mDensity;
		Map<String, Object> settings = mTxtSettingsDao.getSettings("0");
		if (settings != null) {
			if (settings.get("fontSize").toString().length() > 0) {
				mFontSize = Float.parseFloat(settings.get("fontSize").toString());
			}
			if (settings.get("color").toString().length() > 0) {
				mPaint.setColor(Integer.parseInt(settings.get("color").toString()));
			}
			if (settings.get("background").toString().length() > 0) {
				mBackColor = Integer.parseInt(settings.get("background").toString());
			}
		}
		mPaint.setTextSize(mFontSize);

		try {
			mText = readText(new File(strFilePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes by the byte order mark if there is one, else as UTF-8, else as GB18030.
	 */
	private static String readText(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) break;
				n += r;
			}
		} finally {
			in.close();
		}
		String text;
		if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
			text = new String(data, 3, data.length - 3, "UTF-8");
		} else if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
			text = new String(data, 2, data.length - 2, "UTF-16LE");
		} else if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
			text = new String(data, 2, data.length - 2, "UTF-16BE");
		} else {
			try {
				text = Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data)).toString();
			} catch (CharacterCodingException e) {
				text = new String(data, "GB18030");
			}
		}
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}

	public void setBufBegin(int pos) {
		mBufBegin = Math.max(0, Math.min(pos, mText.length() - 1));
	}

	public int getBufBegin() {
		return mBufBegin;
	}

	/**
	 * Back turns lay the earlier page out from the text itself, so no start history is kept.
	 */
	public void setPrevStartPos(String pos) {
	}

	public void OpenFile() {
		if (!bOpened) {
			bOpened = true;
			new Thread(FindChapters).start();
		}
		layoutPage(mBufBegin, mText.length());
		bInitOpen = true;
	}

	public boolean nextPage() {
		if (mBufEnd >= mText.length()) {
			return false;
		}
		layoutPage(mBufEnd, mText.length());
		return true;
	}

	/**
	 * Lays out the paragraphs before the current page and takes the last lines that fit as the
	 * new page, which ends where the current one began.
	 */
	public boolean prePage() {
		if (mBufBegin <= 0) {
			return false;
		}
		int end = mBufBegin;
		int lines = linesPerPage();
		List<Integer> starts = new ArrayList<Integer>();
		int p = end;
		while (p > 0 && starts.size() < lines) {
			int paragraph = mText.lastIndexOf('\n', p - 2) + 1;
			List<Integer> seg = new ArrayList<Integer>();
			for (int s = paragraph; s < p; s = lineEnd(s, p)) {
				seg.add(s);
			}
			starts.addAll(0, seg);
			p = paragraph;
		}
		layoutPage(starts.get(Math.max(0, starts.size() - lines)), end);
		return true;
	}

	public void InitFirstPagePos() {
		if (mBufBegin > 0) {
			layoutPage(0, mText.length());
		}
	}

	public void InitLastPagePos() {
		layoutPage(mBufBegin, mText.length());
	}

	// After a turn the page it drew is the current page, so its neighbours are redrawn as it.
	public boolean prePagerefresh() {
		curPagerefresh();
		return true;
	}

	public void curPagerefresh() {
		layoutPage(mBufBegin, mText.length());
	}

	public boolean nextPagerefresh() {
		curPagerefresh();
		return true;
	}

	public void setCurStartPos(String pos) {
		setBufBegin(Integer.parseInt(pos));
		layoutPage(mBufBegin, mText.length());
	}

	public int GetCurPageFirstWordPos() {
		return mBufBegin;
	}

	public int GetCurPageLastWordPos() {
		return mBufEnd;
	}

	public int GetPrevPageFirstWordPos() {
		return mBufBegin;
	}

	public int GetPrevPageLastWordPos() {
		return mBufEnd;
	}

	public int GetNextPageFirstWordPos() {
		return mBufBegin;
	}

	public int GetNextPageLastWordPos() {
		return mBufEnd;
	}

	public int GetBufLen() {
		return mText.length();
	}

	public List<TextViewContent> GetCurPageTextArry(int firstPos) {
		if (firstPos == mBufBegin) {
			return mPageText;
		}
		List<TextViewContent> page = new ArrayList<TextViewContent>();
		layout(firstPos, mText.length(), page);
		return page;
	}

	public void DrawText(Canvas canvas) {
		canvas.drawColor(mBackColor);
		float baseline = -mPaint.getFontMetrics().ascent;
		for (int i = 0; i < mPageText.size(); i++) {
			TextViewContent node = mPageText.get(i);
			if (!node.GetStrText().equals("§")) {
				canvas.drawText(node.GetStrText(), node.GetRect().left, node.GetRect().top + baseline, mPaint);
			}
		}
	}

	public void setTextSize(boolean bigger) {
		mFontSize = Math.max(10 * mDensity, Math.min(40 * mDensity, mFontSize + (bigger ? 2 : -2) * mDensity));
		mPaint.setTextSize(mFontSize);
		saveSetting("fontSize", String.valueOf(mFontSize));
	}

	public boolean setSpaceDistance(boolean bigger) {
		float space = Math.max(0, Math.min(24 * mDensity, mSpaceDistance + (bigger ? 2 : -2) * mDensity));
		if (space == mSpaceDistance) {
			return false;
		}
		mSpaceDistance = space;
		return true;
	}

	public void SetBackGroundColor(int color) {
		mBackColor = color;
		saveSetting("background", String.valueOf(color));
	}

	public void SetTextColor(int color) {
		mPaint.setColor(color);
		saveSetting("color", String.valueOf(color));
	}

	private void saveSetting(String name, String value) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(name, value);
		mTxtSettingsDao.update(values, "0");
	}

	/**
	 * Forward search: the first match at or after from, or on a miss the text length. With a
	 * bound set by SearchPrevPos it is the last match in [from, bound) instead, or on a miss from.
	 */
	public int SearchWord(String key, int from) {
		int pos;
		if (mSearchBound >= 0) {
			pos = mText.lastIndexOf(key, mSearchBound - 1);
			mSearchBound = -1;
			bSearchOk = pos >= from;
			return bSearchOk ? pos : from;
		}
		pos = mText.indexOf(key, from);
		bSearchOk = pos >= 0;
		return bSearchOk ? pos : mText.length();
	}

	public boolean IsSearchOk() {
		return bSearchOk;
	}

	/**
	 * Backward search covers all the text before pos in one step: the next SearchWord looks for
	 * the last match that starts before pos.
	 */
	public int SearchPrevPos(int pos) {
		if (pos > 0) {
			mSearchBound = pos;
		}
		return 0;
	}

	public void SetSearchCancel() {
		mSearchBound = -1;
	}

	private Runnable FindChapters = new Runnable() {
		public void run() {
			final ArrayList<Map<String, Object>> chapters = new ArrayList<Map<String, Object>>();
			Matcher m = CHAPTER.matcher(mText);
			while (m.find()) {
				HashMap<String, Object> chapter = new HashMap<String, Object>();
				chapter.put("title", m.group(1).trim());
				chapter.put("pagenum", Integer.valueOf(m.start(1)));
				chapters.add(chapter);
			}
			if (chapters.size() == 0) {
				HashMap<String, Object> chapter = new HashMap<String, Object>();
				chapter.put("title", mStrBookName);
				chapter.put("pagenum", Integer.valueOf(0));
				chapters.add(chapter);
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					mTextChapterDatalist = chapters;
					bChapterData = true;
					mActivity.SetBookOutLineData(chapters);
					mActivity.seekbar.setMax(chapters.size() - 1);
					mActivity.seekbar.setEnabled(true);
				}
			});
		}
	};

	private int marginW() {
		return mScreenW / 18;
	}

	private int marginH() {
		return mScreenH / 24;
	}

	private int lineHeight() {
		return (int) (mFontSize + mSpaceDistance);
	}

	private int linesPerPage() {
		return Math.max(1, (mScreenH - 2 * marginH()) / lineHeight());
	}

	/**
	 * End of the line that starts at s: after its "\n", or before the first char that would
	 * pass the right margin.
	 */
	private int lineEnd(int s, int limit) {
		float x = 0;
		float width = mScreenW - 2 * marginW();
		int i = s;
		while (i < limit) {
			if (mText.charAt(i) == '\n') {
				return i + 1;
			}
			float w = mPaint.measureText(mText, i, i + 1);
			if (x + w > width && i > s) {
				return i;
			}
			x += w;
			i++;
		}
		return i;
	}

	private void layoutPage(int start, int limit) {
		mBufBegin = start;
		mPageText = new ArrayList<TextViewContent>();
		mBufEnd = layout(start, limit, mPageText);
	}

	/**
	 * Lays out one page from start, adding one entry per char ("§" with a zero-width box at the
	 * line end for a line break), and returns the offset after its last char.
	 */
	private int layout(int start, int limit, List<TextViewContent> page) {
		int height = (int) (-mPaint.getFontMetrics().ascent + mPaint.getFontMetrics().descent + 0.5f);
		int s = start;
		for (int line = 0; line < linesPerPage() && s < limit; line++) {
			int e = lineEnd(s, limit);
			int top = marginH() + line * lineHeight();
			float x = marginW();
			for (int i = s; i < e; i++) {
				if (mText.charAt(i) == '\n') {
					page.add(new TextViewContent("§", new Rect((int) x, top, (int) x, top + height)));
				} else {
					float w = mPaint.measureText(mText, i, i + 1);
					page.add(new TextViewContent(String.valueOf(mText.charAt(i)),
							new Rect((int) x, top, (int) (x + w), top + height)));
					x += w;
				}
			}
			s = e;
		}
		return s;
	}
}
