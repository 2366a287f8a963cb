/*
 * Draws stored reading annotations onto Android canvases, for PDF pages and for plain-text pages.
 * Each annotation arrives as an XML string that ParseNoteXml parses; its Type attribute sends it
 * to a highlight renderer, an underline renderer or a freehand/shape/signature/text renderer. PDF
 * positions are page units multiplied by mfZoom, which ShowPDFBookNote stores together with PageW
 * and PageH. ShowDrawing and getNoteBmpCache read those fields, so a ShowPDFBookNote call must
 * come before getNoteBmpCache. A non-empty Notes element adds a tip icon, and the note whose id
 * equals booknotecheckid can get a dashed selection frame.
 */
package com.zalratec.booknotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.widget.Toast;

import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import com.pelviro.PDFFileLib;
import com.pelviro.PDFText;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.func.SelviRex;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-document renderer whose fields hold the PDF handle, reusable paint objects and the zoom and
 * page size from the latest ShowPDFBookNote call.
 */
public class OnDrawBookNotes {
	private Context context = null;
	/**
	 * Factor from PDF page units to pixels, 0 until ShowPDFBookNote first runs; ShowDrawing and
	 * getNoteBmpCache use it instead of taking a zoom parameter.
	 */
	float mfZoom = 0;
	/**
	 * Page width and height in pixels at mfZoom; they bound text wrapping and set the size and
	 * crop limits of the cache bitmap.
	 */
	private long PageW = 0;
	private long PageH = 0;
	private PDFFileLib mLib = null;
	/**
	 * Document handle passed to every mLib call, for page sizes and character boxes.
	 */
	private long mhPDF = 0;
	/**
	 * Icon drawn next to any note that has text in its Notes element; each renderer centres it
	 * vertically on a tip point.
	 */
	private Bitmap notetipbmp = null;
	private Paint paintTip = null;

	private BookNoteType mBookNoteType = null;
	private BookNoteSet mBookNoteSet = null;
	
	/**
	 * Stroke width of the dashed selection frame; getNoteBmpCache also adds it as a margin around
	 * the cropped cache area.
	 */
	private int mselectRectLineW = 2;
	private SelviRex mycanfunc = null;

	/**
	 * Stores only the context; mLib, notetipbmp, paintTip and mycanfunc stay null, and the drawing
	 * paths that use them need the three-argument constructor.
	 */
	public OnDrawBookNotes(Context context) {
		this.context = context;
	}

	/**
	 * On a new instance every field starts null, so each null check passes and each helper is
	 * created exactly once here.
	 */
	public OnDrawBookNotes(Context context, PDFFileLib mLib, long mhPDF) {
		this.context = context;
		if (this.mLib == null) {
			this.mLib = mLib;
		}
		if (mBookNoteType == null) {
			mBookNoteType = new BookNoteType(context);
		}
		if (mBookNoteSet == null) {
			mBookNoteSet = new BookNoteSet(context);
		}

		this.mhPDF = mhPDF;
		// Decoded once and reused for every note tip this instance draws.
		if (notetipbmp == null) {
			notetipbmp = BitmapFactory.decodeResource(context.getResources(),
					R.mipmap.notetip);
		}

		// Filtering and dithering are set because the tip bitmap is drawn at non-integer
		// positions.
		if (paintTip == null) {
			paintTip = new Paint();
			paintTip.setDither(true);
			paintTip.setAntiAlias(true);
			paintTip.setFilterBitmap(true);
		}
		
		if (mycanfunc == null) {
			mycanfunc = new SelviRex(context);
		}
	}

	/**
	 * Parses one annotation, records zoom and page size, and dispatches on Type. The Color
	 * attribute holds four comma-separated integers in setARGB order (alpha, red, green, blue), so
	 * "128,255,255,0" is half-transparent yellow. LineWidth is parsed for every type, so it must
	 * be present even for highlights.
	 */
	public void ShowPDFBookNote(Canvas canvas, float fZoom,
			String mBookNoteDataItemTmp, int CurPage, List<PDFText> mPDFText,long booknotecheckid,String selectdir,float scalew,float scaleh,int selectmovedir,boolean bshow) {
		// A null list makes the method fetch this page's character boxes from the library, so
		// callers can pass a cached list to avoid the lookup.
		if (mPDFText == null) {
			mPDFText = new ArrayList<PDFText>();
			mPDFText = mLib.GetCharArr(mhPDF, CurPage);
		}

		// Set before any sub-renderer runs, because each of them multiplies stored coordinates by
		// this field.
		mfZoom = fZoom;
		// With an original width of 612 and fZoom 1.5, PageW is 918 pixels; the cast truncates any
		// fraction.
		PageW = (long) (mLib.getOriPageWidth(mhPDF, CurPage) * mfZoom);
		PageH = (long) (mLib.getOriPageHeight(mhPDF, CurPage) * mfZoom);
		ParseNoteXml ParseNoteXmltmp = new ParseNoteXml(context);
		ParseNoteXmltmp.ParseNoteXmlData(mBookNoteDataItemTmp);
		String strType = ParseNoteXmltmp.GetAttributeValue("Type");

		String strLineWidth = ParseNoteXmltmp.GetAttributeValue("LineWidth");

		float nLineWidth = Float.parseFloat(strLineWidth);
		String strColor = ParseNoteXmltmp.GetAttributeValue("Color");

		// Fewer than four comma-separated parts throws here, before anything is drawn.
		String[] strColorArry = strColor.split(",");
		int[] PenColors = {Integer.parseInt(strColorArry[0]),
				Integer.parseInt(strColorArry[1]),
				Integer.parseInt(strColorArry[2]),
				Integer.parseInt(strColorArry[3]),};

		// Type is compared with the decimal string of each BookNoteType constant; any type other
		// than highlight or underline goes to ShowDrawing.
		if (strType.equals(String.valueOf(BookNoteType.Comment_HighLightText))) {
			ShowPDFHighLight(canvas, mPDFText, ParseNoteXmltmp, PenColors,
					CurPage);
		} else if (strType.equals(String.valueOf(BookNoteType.Comment_UnderLine))) {
			ShowPDFUnderLine(canvas, mPDFText, ParseNoteXmltmp, PenColors,
					nLineWidth, CurPage);
		} else {
			ShowDrawing(canvas, strType, ParseNoteXmltmp, PenColors,
					nLineWidth, booknotecheckid,selectdir,scalew,scaleh,selectmovedir,bshow);
		}
	}

	/**
	 * SelTextPos holds two indices into mPDFText, whose boxes are in page units; the method fills
	 * one rectangle per text line and scales each one by mfZoom.
	 */
	private void ShowPDFHighLight(Canvas canvas, List<PDFText> mPDFText,
			ParseNoteXml ParseNoteXmltmp, int[] PenColors, int CurPage) {

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
		Point pttip = new Point();
		String strData = ParseNoteXmltmp.GetXmlData();
		// The note text is cut out by dropping the 7 characters of the opening tag and the last 8
		// characters of the data, so the Notes element must end the string: "...<Notes>hi</Notes>"
		// yields "hi".
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		if (NotesPos != -1) {
			strNotes = strData.substring(NotesPos, strData.length());

			strNotes = strNotes.substring(7, strNotes.length() - 8);
		}

		String strTextPos = ParseNoteXmltmp.GetAttributeValue("SelTextPos");

		String[] strTextPosArry = strTextPos.split(",");
		int StartPos = Integer.parseInt(strTextPosArry[0]);
		int EndPos = Integer.parseInt(strTextPosArry[1]);

		// A negative index means the selection has no characters on this page, so nothing is
		// drawn.
		if (StartPos < 0 || EndPos < 0) {
			return;
		}

		int lTemp;
		// A backward selection is swapped so the loop runs upward, and its tip sits at the left
		// edge of the character where the selection ended. A forward selection puts the tip at the
		// right edge of its last character. The tip y is the middle of that box: top 100 and
		// bottom 120 give 110.
		if (StartPos > EndPos) {
			lTemp = EndPos;
			EndPos = StartPos;
			StartPos = lTemp;

			pttip.x = (int) mPDFText.get(StartPos).GetTextLeft();
			pttip.y = (int) mPDFText.get(StartPos).GetTextTop()
					+ (int) Math.abs(mPDFText.get(StartPos).GetTextTop()
							- mPDFText.get(StartPos).GetTextBottom()) / 2;
		} else {
			pttip.x = (int) mPDFText.get(EndPos).GetTextRight();
			pttip.y = (int) mPDFText.get(EndPos).GetTextTop()
					+ (int) Math.abs(mPDFText.get(EndPos).GetTextTop()
							- mPDFText.get(EndPos).GetTextBottom()) / 2;
		}
		// Collects the boxes of the current line; a "\r" entry closes the line and causes it to be
		// drawn.
		List<Rect> lineRects = new ArrayList<Rect>();
		String strText;
		for (int pos = StartPos; pos <= EndPos; pos++) {
			PDFText node = mPDFText.get(pos);
			strText = node.GetStrText();
			if (strText.equalsIgnoreCase("\r")) {
				pos++;
				int vtNum = lineRects.size();
				if (vtNum > 0) {
					Rect rectStart = lineRects.get(0);
					Rect rectEnd = lineRects.get(lineRects.size() - 1);
					// One rectangle spans from the first box's left to the last box's right, using
					// the first box's top and bottom, with every edge scaled by mfZoom.
					canvas.drawRect(rectStart.left * mfZoom, rectStart.top
							* mfZoom, rectEnd.right * mfZoom, rectStart.bottom
							* mfZoom, paint);

					lineRects.clear();
				}

			} else {
				Rect mrect = new Rect(
						(int) node.GetTextLeft(),
						(int) node.GetTextTop(),
						(int) node.GetTextRight(),
						(int) node.GetTextBottom());

				lineRects.add(mrect);
			}
		}

		// Draws the line still pending after the loop, because the last line has no closing "\r".
		if (lineRects.size() > 0) {
			Rect rectStart = lineRects.get(0);
			Rect rectEnd = lineRects.get(lineRects.size() - 1);

			canvas.drawRect(rectStart.left * mfZoom, rectStart.top * mfZoom,
					rectEnd.right * mfZoom, rectStart.bottom * mfZoom, paint);
			lineRects.clear();
		}

		if (strNotes != null && !strNotes.equals("")) {

			// The icon's left edge is placed at the tip x, and its centre is placed at the tip y.
			float ptleft = pttip.x * mfZoom;
			float pttop = pttip.y * mfZoom;
			canvas.drawBitmap(notetipbmp, ptleft, pttop - notetipbmp.getHeight()
					/ 2, paintTip);
		}
	}

	/**
	 * Draws an underline under each text line of the selection. LineStyle "0" draws a straight
	 * line, "1" a zigzag and "2" a dashed path. Selection parsing and tip placement match
	 * ShowPDFHighLight.
	 */
	private void ShowPDFUnderLine(Canvas canvas, List<PDFText> mPDFText,
			ParseNoteXml ParseNoteXmltmp, int[] PenColors, float nLineWidth,
			int CurPage) {
		String strLineStyle = ParseNoteXmltmp.GetAttributeValue("LineStyle");
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(nLineWidth);
		// The dash pattern is 20 units on and 5 off, with a phase of 1. Only style "2" gets it,
		// and that style draws through drawPath.
		if (strLineStyle.equalsIgnoreCase("2")) {
			paint.setStyle(Style.STROKE);
			PathEffect effects = new DashPathEffect(new float[] { 20, 5, 20, 5 },
					1);
			paint.setPathEffect(effects);
		}
		paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);

		Point pttip = new Point();
		String strData = ParseNoteXmltmp.GetXmlData();
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		if (NotesPos != -1) {
			strNotes = strData.substring(NotesPos, strData.length());

			strNotes = strNotes.substring(7, strNotes.length() - 8);
		}

		String strTextPos = ParseNoteXmltmp.GetAttributeValue("SelTextPos");

		String[] strTextPosArry = strTextPos.split(",");
		int StartPos = Integer.parseInt(strTextPosArry[0]);
		int EndPos = Integer.parseInt(strTextPosArry[1]);

		if (StartPos < 0 || EndPos < 0) {
			return;
		}

		int lTemp;
		if (StartPos > EndPos) {
			lTemp = EndPos;
			EndPos = StartPos;
			StartPos = lTemp;

			pttip.x = (int) mPDFText.get(StartPos).GetTextLeft();
			pttip.y = (int) mPDFText.get(StartPos).GetTextTop()
					+ (int) Math.abs(mPDFText.get(StartPos).GetTextTop()
							- mPDFText.get(StartPos).GetTextBottom()) / 2;
		} else {
			pttip.x = (int) mPDFText.get(EndPos).GetTextRight();
			pttip.y = (int) mPDFText.get(EndPos).GetTextTop()
					+ (int) Math.abs(mPDFText.get(EndPos).GetTextTop()
							- mPDFText.get(EndPos).GetTextBottom()) / 2;
		}
		// bleft records whether the current line's left x has been taken; l holds the first
		// character's left, and r and b the latest character's right and bottom.
		boolean bleft = false;
		long l = 0, r = 0, b = 0;
		Vector<Point> ptArr = new Vector<Point>();
		String strText;
		// At each "\r" the finished line becomes a point pair (l,b)-(r,b), and bleft is reset so
		// the next character starts a new left edge.
		for (int pos = StartPos; pos <= EndPos; pos++) {
			PDFText node = mPDFText.get(pos);
			strText = node.GetStrText();
			if (strText.equalsIgnoreCase("\r")) // 最后一行肯事没有回车
			{
				pos++;
				Point ptStart = new Point();
				ptStart.set((int) l, (int) b);
				ptArr.add(ptStart);
				Point ptEnd = new Point();
				ptEnd.set((int) r, (int) b);
				ptArr.add(ptEnd);
				bleft = false;
				
			} else {

				r = (long) node.GetTextRight();
				b = (long) node.GetTextBottom();

				if (!bleft) {
					l = (long) node.GetTextLeft();
					bleft = true;
				}
			}
		}

		// Zigzag step in pixels, not scaled by zoom: each segment moves 13 right and 10 down or
		// up, alternating.
		float swingx = 13, swingy = 10;
		boolean linefinishflag = true;
		// 最后一行
		Point ptStart = new Point();
		// The last line's pair is always appended, so ptArr holds whole start/end pairs, which the
		// loop below walks two at a time.
		ptStart.set((int) l, (int) b);
		ptArr.add(ptStart);
		Point ptEnd = new Point();
		ptEnd.set((int) r, (int) b);
		ptArr.add(ptEnd);
		for (int i = 0; i < ptArr.size() - 1; i += 2) {
			Point pt0 = ptArr.get(i);
			Point pt1 = ptArr.get(i + 1);
			float wavylineStartx = pt0.x * mfZoom;
			float wavylineStarty = pt0.y * mfZoom;
			if (strLineStyle.equalsIgnoreCase("0")) {
				canvas.drawLine(pt0.x * mfZoom, pt0.y * mfZoom, pt1.x * mfZoom,
						pt1.y * mfZoom, paint);
			} else if (strLineStyle.equalsIgnoreCase("1")) {
				// Draws segments until the start x reaches the line's right end, so the zigzag can
				// run up to 13 pixels past it. For a line from x 0 to 30 the segments end at 13,
				// 26 and 39. The flag and swingy are reset afterwards so each line starts by
				// moving down.
				while (linefinishflag) {
					float wavylineEndx = wavylineStartx + swingx;
					float wavylineEndy = wavylineStarty + swingy;
					canvas.drawLine((int) wavylineStartx, (int) wavylineStarty,
							(int) wavylineEndx, (int) wavylineEndy, paint);
					wavylineStartx = wavylineEndx;
					wavylineStarty = wavylineEndy;
					if (wavylineStartx >= pt1.x * mfZoom)
						linefinishflag = false;
					swingy = -swingy;
				}
				linefinishflag = true;
				swingy = 10;
			} else if (strLineStyle.equalsIgnoreCase("2")) {
				Path path = new Path();
				path.moveTo(pt0.x * mfZoom, pt0.y * mfZoom);
				path.lineTo(pt1.x * mfZoom, pt1.y * mfZoom);
				canvas.drawPath(path, paint);
			}
		}
		if (strNotes != null && !strNotes.equals("")) {

			float ptleft = pttip.x * mfZoom;
			float pttop = pttip.y * mfZoom;
			canvas.drawBitmap(notetipbmp, ptleft, pttop - notetipbmp.getHeight()
					/ 2, paintTip);
		}
	}

	/**
	 * Plain-text variant: mText boxes are already in pixels, so no zoom is applied, and
	 * FirstWordPos..LastWordPos is the text range shown on this page. Types other than highlight
	 * and underline are ignored.
	 */
	public void ShowTXTBookNote(Canvas canvas, String mBookNoteDataItemTmp,
			int CurPage, List<TextViewContent> mText, int FirstWordPos,
			int LastWordPos) {
		ParseNoteXml ParseNoteXmltmp = new ParseNoteXml(context);
		ParseNoteXmltmp.ParseNoteXmlData(mBookNoteDataItemTmp);
		String strType = ParseNoteXmltmp.GetAttributeValue("Type");

		String strLineWidth = ParseNoteXmltmp.GetAttributeValue("LineWidth");

		float nLineWidth = Float.parseFloat(strLineWidth);
		String strColor = ParseNoteXmltmp.GetAttributeValue("Color");

		String[] strColorArry = strColor.split(",");
		int[] PenColors = {Integer.parseInt(strColorArry[0]),
				Integer.parseInt(strColorArry[1]),
				Integer.parseInt(strColorArry[2]),
				Integer.parseInt(strColorArry[3]),};

		if (strType.equals(String.valueOf(BookNoteType.Comment_HighLightText))) {
			ShowTXTHighLight(canvas, mText, ParseNoteXmltmp, PenColors,
					nLineWidth, CurPage, FirstWordPos, LastWordPos);
		} else if (strType.equals(String.valueOf(BookNoteType.Comment_UnderLine))) {
			ShowTXTUnderLine(canvas, mText, ParseNoteXmltmp, PenColors,
					nLineWidth, CurPage, FirstWordPos, LastWordPos);
		}
	}

	/**
	 * Fills one rectangle per visual line of the selection on a text page. A new line is detected
	 * from a change in character bottom, because no line-break markers exist here.
	 */
	private void ShowTXTHighLight(Canvas canvas,
			List<TextViewContent> mText, ParseNoteXml ParseNoteXmltmp,
			int[] PenColors, float nLineWidth, int CurPage, int FirstWordPos,
			int LastWordPos) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
		Point pttip = new Point();
		String strData = ParseNoteXmltmp.GetXmlData();
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		if (NotesPos != -1) {
			strNotes = strData.substring(NotesPos, strData.length());

			strNotes = strNotes.substring(7, strNotes.length() - 8);
		}

		String strTextPos = ParseNoteXmltmp.GetAttributeValue("SelTextPos");

		String[] strTextPosArry = strTextPos.split(",");
		int StartTextPos = Integer.parseInt(strTextPosArry[0]);
		int EndTextPos = Integer.parseInt(strTextPosArry[1]);

		// SelTextPos holds offsets in the whole text, while FirstWordPos..LastWordPos is this page's
		// range. With FirstWordPos=100, LastWordPos=200 and a selection of 90..250, the end clamps
		// to 199 and the page indices become 0..99. The start of a backward selection (250..150)
		// clamps the same way.
		if (EndTextPos >= LastWordPos) {
			EndTextPos = LastWordPos - 1;
		}
		if (StartTextPos >= LastWordPos) {
			StartTextPos = LastWordPos - 1;
		}

		// Converts whole-text offsets into indices in mText by subtracting the page's first
		// offset.
		int StartPos = StartTextPos - FirstWordPos;
		int EndPos = EndTextPos - FirstWordPos;

		// A selection that starts before this page begins at its first character; one that ends
		// before it leaves EndPos negative and returns.
		if (StartPos < 0) {
			StartPos = 0;
		}

		if (StartPos < 0 || EndPos < 0) {
			return;
		}

		int lTemp;
		if (StartPos > EndPos) {
			lTemp = EndPos;
			EndPos = StartPos;
			StartPos = lTemp;

			pttip.x = mText.get(StartPos).GetRect().left;
			pttip.y = mText.get(StartPos).GetRect().top
					+ (int) Math.abs(mText.get(StartPos).GetRect().top
							- mText.get(StartPos).GetRect().bottom) / 2;
		} else {
			pttip.x = mText.get(EndPos).GetRect().right;
			pttip.y = mText.get(EndPos).GetRect().top
					+ (int) Math.abs(mText.get(EndPos).GetRect().top
							- mText.get(EndPos).GetRect().bottom) / 2;
		}
		List<Rect> lineRects = new ArrayList<Rect>();
		boolean linefeed = false;
		long lLastBottom = 0;
		long l = 0, t = 0, r = 0, b = 0;

		// Seeds the previous line's bottom from the first selected box, rounding to the nearest
		// pixel with +0.5.
		lLastBottom = (long) (mText.get(StartPos).GetRect().bottom + 0.5);
		l = (long) (mText.get(StartPos).GetRect().left + 0.5);
		t = (long) (mText.get(StartPos).GetRect().top + 0.5);
		r = (long) (mText.get(StartPos).GetRect().right + 0.5);
		b = (long) (mText.get(StartPos).GetRect().bottom + 0.5);

		Region rgn = new Region();
		for (int pos = StartPos; pos <= EndPos; pos++) {
			TextViewContent node = mText.get(pos);

			// Left is shifted by -0.5 while the other edges get +0.5 before truncation, which
			// widens each box slightly.
			long ll = (int) (node.GetRect().left - 0.5);
			long tt = (int) (node.GetRect().top + 0.5);
			long rr = (int) (node.GetRect().right + 0.5);
			long bb = (int) (node.GetRect().bottom + 0.5);

			// A bottom that moves by more than 4 pixels counts as a new line: bottoms 300 and 302
			// share a line, while 300 and 330 do not.
			if (Math.abs(bb - lLastBottom) > 4) {
				lLastBottom = bb;

				linefeed = true;
			}
			// A box that starts right of the previous box's right edge is stretched left to that
			// edge, so gaps between characters are also filled.
			if (ll - r > 0) {
				ll = r;
			}
			l = ll;
			t = tt;
			r = rr;
			b = bb;

			// On a line change the rectangles gathered for the previous line are drawn and cleared
			// before the current box starts the new list.
			if (linefeed) {
				int vtNum = lineRects.size();
				if (vtNum > 0) {
					Rect rectStart = lineRects.get(0);
					Rect rectEnd = lineRects.get(lineRects.size() - 1);
					canvas.drawRect(rectStart.left, rectStart.top,
							rectEnd.right, rectStart.bottom, paint);
					lineRects.clear();
					linefeed = false;
				}
			}

			Rect mrect = new Rect((int) l, (int) t, (int) r, (int) b);
			lineRects.add(mrect);

			rgn.op((int) l, (int) t, (int) r, (int) b, Region.Op.UNION);
		}
		// 最后还有最后一次选择的区域的矩形框画上去
		if (lineRects.size() > 0) {
			Rect rectStart = lineRects.get(0);
			Rect rectEnd = lineRects.get(lineRects.size() - 1);

			canvas.drawRect(rectStart.left, rectStart.top, rectEnd.right,
					rectStart.bottom, paint);
			lineRects.clear();
		}
		if (strNotes != null && !strNotes.equals("")) {

			float ptleft = pttip.x;
			float pttop = pttip.y;
			canvas.drawBitmap(notetipbmp, ptleft, pttop - notetipbmp.getHeight()
					/ 2, paintTip);
		}
	}

	/**
	 * Underlines each visual line of a text-page selection with the same styles as
	 * ShowPDFUnderLine, in pixel coordinates. Lines are split by the same 4-pixel bottom test as
	 * ShowTXTHighLight.
	 */
	private void ShowTXTUnderLine(Canvas canvas,
			List<TextViewContent> mText, ParseNoteXml ParseNoteXmltmp,
			int[] PenColors, float nLineWidth, int CurPage, int FirstWordPos,
			int LastWordPos) {
		String strLineStyle = ParseNoteXmltmp.GetAttributeValue("LineStyle");
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(nLineWidth);
		if (strLineStyle.equalsIgnoreCase("2")) {
			paint.setStyle(Style.STROKE);
			PathEffect effects = new DashPathEffect(new float[] { 20, 5, 20, 5 },
					1);
			paint.setPathEffect(effects);
		}
		paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);

		Point pttip = new Point();
		String strData = ParseNoteXmltmp.GetXmlData();
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		if (NotesPos != -1) {
			strNotes = strData.substring(NotesPos, strData.length());

			strNotes = strNotes.substring(7, strNotes.length() - 8);
		}

		String strTextPos = ParseNoteXmltmp.GetAttributeValue("SelTextPos");

		String[] strTextPosArry = strTextPos.split(",");
		int StartTextPos = Integer.parseInt(strTextPosArry[0]);
		int EndTextPos = Integer.parseInt(strTextPosArry[1]);

		// Uses the same clamping to the page's range as ShowTXTHighLight.
		if (EndTextPos >= LastWordPos) {
			EndTextPos = LastWordPos - 1;
		}
		if (StartTextPos >= LastWordPos) {
			StartTextPos = LastWordPos - 1;
		}

		int StartPos = StartTextPos - FirstWordPos;
		int EndPos = EndTextPos - FirstWordPos;

		if (StartPos < 0) {
			StartPos = 0;
		}

		if (StartPos < 0 || EndPos < 0) {
			return;
		}

		int lTemp;
		if (StartPos > EndPos) {
			lTemp = EndPos;
			EndPos = StartPos;
			StartPos = lTemp;

			pttip.x = mText.get(StartPos).GetRect().left;
			pttip.y = mText.get(StartPos).GetRect().top
					+ (int) Math.abs(mText.get(StartPos).GetRect().top
							- mText.get(StartPos).GetRect().bottom) / 2;
		} else {
			pttip.x = mText.get(EndPos).GetRect().right;
			pttip.y = mText.get(EndPos).GetRect().top
					+ (int) Math.abs(mText.get(EndPos).GetRect().top
							- mText.get(EndPos).GetRect().bottom) / 2;
		}

		long lLastBottom = 0;
		long l = 0, t = 0, r = 0, b = 0;

		lLastBottom = (long) (mText.get(StartPos).GetRect().bottom + 0.5);
		l = (long) (mText.get(StartPos).GetRect().left + 0.5);
		t = (long) (mText.get(StartPos).GetRect().top + 0.5);
		r = (long) (mText.get(StartPos).GetRect().right + 0.5);
		b = (long) (mText.get(StartPos).GetRect().bottom + 0.5);

		Vector<Point> ptArr = new Vector<Point>();
		for (int pos = StartPos; pos <= EndPos; pos++) {
			TextViewContent node = mText.get(pos);

			long ll = (int) (node.GetRect().left - 0.5);
			long tt = (int) (node.GetRect().top + 0.5);
			long rr = (int) (node.GetRect().right + 0.5);
			long bb = (int) (node.GetRect().bottom + 0.5);

			// When the bottom changes, the previous line's segment runs from its left l to the
			// right r of its last box, at its bottom. Then the new line's left is taken from this
			// box.
			if (Math.abs(bb - lLastBottom) > 4) {
				Point pt = new Point();
				pt.set((int) l, (int) lLastBottom);
				ptArr.add(pt);

				Point pt2 = new Point();
				pt2.set((int) r, (int) lLastBottom);
				ptArr.add(pt2);

				lLastBottom = bb;
				l = ll;
			}
			t = tt;
			r = rr;
			b = bb;
		}

		// The last line's segment is appended after the loop, so ptArr always holds at least one
		// pair.
		Point pt = new Point();
		pt.set((int) l, (int) lLastBottom);
		ptArr.add(pt);

		Point pt2 = new Point();
		pt2.set((int) r, (int) lLastBottom);
		ptArr.add(pt2);

		float swingx = 13;
		float swingy = 10;
		boolean linefinishflag = true;
		int count = ptArr.size();
		for (int i = 0; i < count - 1; i += 2) {

			Point pt0 = ptArr.get(i);
			Point pt1 = ptArr.get(i + 1);
			float wavylineStartx = pt0.x;
			float wavylineStarty = pt0.y;

			if (strLineStyle.equalsIgnoreCase("0")) // 实线
			{
				canvas.drawLine(pt0.x, pt0.y, pt1.x, pt1.y, paint);
			} else if (strLineStyle.equalsIgnoreCase("1")) {
				// Same zigzag as the PDF variant, without the zoom factor: 13-pixel steps that
				// stop once x reaches the segment's end.
				while (linefinishflag) {
					float wavylineEndx = wavylineStartx + swingx;
					float wavylineEndy = wavylineStarty + swingy;
					canvas.drawLine((int) wavylineStartx, (int) wavylineStarty,
							(int) wavylineEndx, (int) wavylineEndy, paint);
					wavylineStartx = wavylineEndx;
					wavylineStarty = wavylineEndy;
					if (wavylineStartx >= pt1.x) {
						linefinishflag = false;
					}
					swingy = -swingy;
				}

				linefinishflag = true;
				swingy = 10;

			} else if (strLineStyle.equalsIgnoreCase("2")) {
				Path path = new Path();
				path.moveTo(pt0.x, pt0.y);
				path.lineTo(pt1.x, pt1.y);
				canvas.drawPath(path, paint);
			}
		}
		if (strNotes != null && !strNotes.equals("")) {

			float ptleft = pttip.x;
			float pttop = pttip.y;
			canvas.drawBitmap(notetipbmp, ptleft, pttop - notetipbmp.getHeight()
					/ 2, paintTip);
		}
	}

	/**
	 * Renders freehand, line, arrow, ellipse, rectangle, signature and text notes from their
	 * stored point lists. Nothing is drawn for the note whose NoteID equals booknotecheckid while
	 * bshow is true. Signatures use selectdir, selectmovedir and scalew/scaleh to show a resize
	 * while it is in progress.
	 */
	@SuppressLint("NewApi")
	private void ShowDrawing(Canvas canvas, String strType,
			ParseNoteXml ParseNoteXmltmp, int[] PenColors, float nLineWidth,
			long booknotecheckid,String selectdir,float scalew,float scaleh,int selectmovedir,boolean bshow) {
		String strNoteId = ParseNoteXmltmp.GetAttributeValue("NoteID");//批注id
		if(!strNoteId.equalsIgnoreCase(String.valueOf(booknotecheckid)) || !bshow){
			String strZoom = ParseNoteXmltmp.GetAttributeValue("Zoom");//缩放
			String strPicPath = ParseNoteXmltmp.GetAttributeValue("PicPath");//签名图片路径
			String strPutText = ParseNoteXmltmp.GetAttributeValue("PutText");//文字批注的文字 
			String strCanMove = ParseNoteXmltmp.GetAttributeValue("canMove");//是否可移动  1 可移动
			// Zoom is the scale at which the note was recorded; stroke widths use mfZoom/fzoom, so
			// width 6 recorded at zoom 2 and shown at zoom 1 becomes 3.
			float fzoom = Float.parseFloat(strZoom);
			
			String strData = ParseNoteXmltmp.GetXmlData();//点坐标
			int NotesPos = strData.indexOf("<Notes>");
			String strPt = "";
			String strNotes = "";
			if (NotesPos != -1) {
				strNotes = strData.substring(NotesPos, strData.length());
	
				strNotes = strNotes.substring(7, strNotes.length() - 8);
				strPt = strData.substring(0, NotesPos);
			}else{
				strPt = strData.substring(0, strData.length());
			}
	
			// The pattern captures every element's text that lies between '>' and "</", as floats
			// in document order, giving alternating x and y: "<X>10</X><Y>20</Y>" yields [10, 20].
			Vector<Float> ptList =new Vector<Float>();
			Pattern patt = Pattern.compile(">([^</]+)</"); //([^</]+)匹配任意个不是左尖括号和斜杠的字符
			Matcher m = patt.matcher(strPt);
			while (m.find()) {
				ptList.add(Float.valueOf(m.group(1)));
			}
		
			
			// Frame around all non-negative points, scaled to pixels with an 8-pixel margin;
			// signature and text branches enlarge it further.
			Rect noterect = this.getNoteRect(ptList, mfZoom);
			
			//找提示框的坐标
			PointF pttip = new PointF();
			// The tip goes to the point with the largest y, the lowest on the page; n steps over
			// the odd (y) indices from the second pair, and a later point with an equal y wins
			// because only strictly larger y values are skipped.
			pttip.x = ptList.get(0);
			pttip.y = ptList.get(1);
			for (int n = 3; n < ptList.size(); n++, n++) {
				if (pttip.y > ptList.get(n)) {
					continue;
				}
				pttip.y = ptList.get(n);
				pttip.x = ptList.get(n - 1);
			}
			pttip.x = pttip.x * mfZoom;
			pttip.y = pttip.y * mfZoom;
	
			
			// Pencil points come in x,y pairs, and a (-1,-1) pair closes a stroke; a stroke is
			// added to m_Drawing only when such a separator follows it.
			if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Pencil)))
			{
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
				paint.setStrokeJoin(Join.ROUND);
				paint.setStrokeCap(Cap.ROUND);
		
				paint.setStyle(Style.STROKE);
				paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
	
				
				ArrayList<ArrayList<PointF>> m_Drawing = new ArrayList<ArrayList<PointF>>();
				ArrayList<PointF> arrPoint = new ArrayList<PointF>();	
				int ptlistlen = ptList.size();	
				for (int i = 0; i < ptlistlen; i++){
					float ptstart = ptList.get(i);
					float ptend = ptList.get(++i);
					if (ptstart == -1 && ptend == -1) {
						m_Drawing.add(arrPoint);
						arrPoint = new ArrayList<PointF>();
					} else {
						arrPoint.add(new PointF(ptstart, ptend));
					}
				}
				// All strokes share one Path, so a single drawPath call renders them with the same
				// paint.
				Path path = new Path();
				for(ArrayList<PointF> arc:m_Drawing){
					// A stroke with a single point is drawn as a dot whose radius is half the
					// zoomed line width.
					if(arc.size()<2){//只有个点的时候
						PointF p=arc.get(0);
						canvas.drawCircle(p.x * mfZoom, p.y * mfZoom, mfZoom * nLineWidth/2, paint);
					}else{//有两个点或两个以上绘制时
						Iterator<PointF> iit = arc.iterator();
						PointF p = iit.next();
						float mstartX = p.x * mfZoom;
						float mstartY = p.y * mfZoom;
						path.moveTo(mstartX,mstartY);
						while(iit.hasNext()){
							p = iit.next();
							float midX = p.x * mfZoom;
							float midY = p.y * mfZoom;
							// Smooths the stroke with quadratic curves: each recorded point is the
							// control point, and the midpoint to the next point is the end. At
							// zoom 1, points (0,0), (10,0), (20,10) give a move to (0,0), curves
							// ending at (5,0) and (15,5), and a final line to (20,10).
							path.quadTo(mstartX, mstartY, (midX+mstartX)/2, (midY+mstartY)/2);
							mstartX = midX;
							mstartY = midY;
						}
						path.lineTo(mstartX, mstartY);
					}
				}
				paint.setStyle(Style.STROKE);
				canvas.drawPath(path, paint);
			} else if (ptList.size() == 4) {
				float mstartX = ptList.get(0) * mfZoom;
				float mstartY = ptList.get(1) * mfZoom;
				float mlastX = ptList.get(2) * mfZoom;
				float mlastY = ptList.get(3) * mfZoom;
	
				if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Line))) {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
					paint.setStrokeJoin(Join.ROUND);
					paint.setStrokeCap(Cap.ROUND);
					paint.setStyle(Style.STROKE);
					paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
					canvas.drawLine(mstartX, mstartY, mlastX, mlastY, paint);
				} else if (strType.equalsIgnoreCase(String
						.valueOf(BookNoteType.Comment_Arrow))) {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
					paint.setStrokeJoin(Join.ROUND);
					paint.setStrokeCap(Cap.ROUND);
					paint.setStyle(Style.STROKE);
					paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
	
					drawAL(canvas, mstartX, mstartY, mlastX, mlastY, paint);
				} else if (strType.equalsIgnoreCase(String
						.valueOf(BookNoteType.Comment_Ellipse))) {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
					paint.setStrokeJoin(Join.ROUND);
					paint.setStrokeCap(Cap.ROUND);
					paint.setStyle(Style.STROKE);
					paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
	
					// min/max builds a normal rectangle, so the shape is the same whichever
					// direction it was dragged in.
					RectF mRectF = new RectF(Math.min(mstartX, mlastX),
							Math.min(mstartY, mlastY), Math.max(mstartX, mlastX),
							Math.max(mstartY, mlastY));
					canvas.drawOval(mRectF, paint);
				} else if (strType.equalsIgnoreCase(String
						.valueOf(BookNoteType.Comment_Rectangle))) {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
					paint.setStrokeJoin(Join.ROUND);
					paint.setStrokeCap(Cap.ROUND);
					paint.setStyle(Style.STROKE);
					paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
					canvas.drawRect(Math.min(mstartX, mlastX),
							Math.min(mstartY, mlastY), Math.max(mstartX, mlastX),
							Math.max(mstartY, mlastY), paint);		
				}else if (strType.equalsIgnoreCase(String
						.valueOf(BookNoteType.Comment_Signature))) {
					// bscale enables the live resize only for the note currently selected by id.
					boolean bscale = false;
					if(strNoteId.equals(String.valueOf(booknotecheckid))){
						bscale = true;
					}
					Matrix matrix = new Matrix(); 
					File PicPathF = new File(strPicPath);
					// A missing image file shows a toast and returns, so neither the tip nor the
					// selection frame is drawn for this note.
					if(!PicPathF.exists()){
						Toast.makeText(context, context.getResources().getString(R.string.nosignatureimage), Toast.LENGTH_SHORT).show();
						return ;
					}
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					Bitmap bmp = BitmapFactory.decodeFile(strPicPath);	
					// A copy at the image path with "org" appended is made once, when that copy
					// does not exist yet.
					String strPicPathorg = strPicPath+"org";
					File PicPathorgF = new File(strPicPathorg);
					if(!PicPathorgF.exists()){
						mycanfunc.copyFile(strPicPath, strPicPathorg);
					}
					
					// Scales the stored image by the zoom change: recorded at zoom 1 and shown at
					// zoom 2, a 200x100 image becomes 400x200.
					matrix.postScale(mfZoom/fzoom, mfZoom/fzoom); //长和宽放大缩小的比例   
					Bitmap scalebmp = Bitmap.createBitmap(bmp ,0, 0, bmp.getWidth(),bmp.getHeight(),matrix,true);					
					long scalebmpW = scalebmp.getWidth();
					long scalebmpH = scalebmp.getHeight();
					float fscalew;
					float fscaleh;
					// While a corner handle is dragged, the absolute drag amounts enlarge the
					// bitmap (selectmovedir 0) or shrink it (1): 400x200 with scalew 20 and scaleh
					// -10 becomes 420x210 when enlarged.
					if(selectdir.length()>0 && (scalew != 0 || scaleh != 0) && bscale){
						fscalew = Math.abs(scalew);
						fscaleh = Math.abs(scaleh);
						if(selectmovedir == 0){
							scalebmp = mycanfunc.getLocalBitmap(scalebmp,(int)(scalebmpW+fscalew),(int)(scalebmpH+fscaleh));
						}else if(selectmovedir == 1){
							scalebmp = mycanfunc.getLocalBitmap(scalebmp,(int)(scalebmpW-fscalew),(int)(scalebmpH-fscaleh));
						}
					}
					long	bmpW = scalebmp.getWidth();
					long	bmpH = scalebmp.getHeight();
					
					// The image's left edge is at the start x and its centre at the start y, using
					// the height after any resize.
					float x = mstartX;
					float y = mstartY - bmpH / 2;
					//0左上 1右上 2左下 3右下
					if(selectdir.length()>0 && bscale){
						fscalew = Math.abs(scalew);
						fscaleh = Math.abs(scaleh);						
						if(selectdir.equals("0")){
							if(selectmovedir == 0){
								x -= Math.abs(scalew);
								y -= Math.abs(scaleh/2);
								noterect.left = (int)(noterect.left - fscalew) ;
								noterect.top = (int) (noterect.top - scalebmpH / 2 - fscaleh);
							}else if(selectmovedir == 1){
								x += Math.abs(scalew);
								y += Math.abs(scaleh/2) ;
								noterect.left = (int)(noterect.left - -fscalew) ;
								noterect.top = (int)(noterect.top - scalebmpH / 2 - -fscaleh);
							}else{
								noterect.left = noterect.left+0 ;
								noterect.top = (int)(noterect.top - scalebmpH / 2);
							}
							noterect.right = (int) (noterect.right + scalebmpW);						
							noterect.bottom = (int) (noterect.bottom + scalebmpH / 2) ;
						}else if(selectdir.equals("1")){
							if(selectmovedir == 0){
								y -= Math.abs(scaleh/2) ;
								noterect.top = (int)(noterect.top - scalebmpH / 2 - fscaleh);
								noterect.right = (int) (noterect.right + scalebmpW + fscalew);
							}else if(selectmovedir == 1){
								y += Math.abs(scaleh/2);
								noterect.top = (int)(noterect.top - scalebmpH / 2 - -fscaleh);
								noterect.right = (int) (noterect.right + scalebmpW - fscalew);
							}else{
								noterect.top = (int)(noterect.top - scalebmpH / 2);
								noterect.right = (int) (noterect.right + scalebmpW);	
							}
							noterect.left = noterect.left + 0 ;								
							noterect.bottom = (int) (noterect.bottom + scalebmpH / 2);								
						}else if(selectdir.equals("2")){
							if(selectmovedir == 0){
								x -= Math.abs(scalew);
								y += Math.abs(scaleh/2) ;
								noterect.left = (int)(noterect.left - fscalew) ;
								noterect.bottom = (int) (noterect.bottom + scalebmpH / 2 + fscaleh);
							}else if(selectmovedir == 1){
								x += Math.abs(scalew);
								y -= Math.abs(scaleh/2) ;
								noterect.left = (int)(noterect.left - -fscalew) ;
								noterect.bottom = (int) (noterect.bottom + scalebmpH / 2 - fscaleh);
							}else{
								noterect.left = noterect.left+0 ;
								noterect.bottom = (int) (noterect.bottom + scalebmpH / 2);
							}
							noterect.top = (int)(noterect.top - scalebmpH / 2);
							noterect.right = (int) (noterect.right + scalebmpW);							
						}else if(selectdir.equals("3")){
							noterect.left = noterect.left+0 ;						
							noterect.top = (int)(noterect.top - scalebmpH / 2);
							if(selectmovedir == 0){
								y += Math.abs(scaleh/2);
								noterect.right = (int) (noterect.right + scalebmpW + fscalew);								
								noterect.bottom = (int) (noterect.bottom + scalebmpH / 2 + fscaleh);
							}else if(selectmovedir == 1){
								y -= Math.abs(scaleh/2);
								noterect.right = (int) (noterect.right + scalebmpW - fscalew);								
								noterect.bottom = (int) (noterect.bottom + scalebmpH / 2 - fscaleh);
							}else{															
								noterect.right = (int) (noterect.right + scalebmpW);								
								noterect.bottom = (int) (noterect.bottom + scalebmpH / 2);
							}
						}
					}else{
						// Without a drag the frame extends right by the image width and up and
						// down by half its height, matching where the image is drawn.
						noterect.left = noterect.left+0 ;					
						noterect.top = (int)(noterect.top - bmpH / 2);
						noterect.right = (int) (noterect.right + bmpW);
						noterect.bottom = (int) (noterect.bottom + bmpH / 2);
					}					
					canvas.drawBitmap(scalebmp, x, y, paint);
					
					// Moves the tip from the start point by half the image's width and height.
					pttip.x += bmpW / 2;
					pttip.y += bmpH / 2;
				}else if (strType.equalsIgnoreCase(String
						.valueOf(BookNoteType.Comment_Puttext))) {//文字批注
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
					strPutText = mycanfunc.getEmoji(strPutText);
					paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);					
					paint.setTextSize(mfZoom / fzoom * nLineWidth);	
					FontMetricsInt fontMetrics = paint.getFontMetricsInt();
					int textHeight = fontMetrics.bottom - fontMetrics.top; 
					
					// fontMetrics.top is negative, so this turns the stored top y into the first
					// baseline: a top of -20 at y 100 puts the baseline at 120.
					mstartY = mstartY - fontMetrics.top;//用来解决绘制文字坐标不准确的原因;
					int nSize = 0;
					// Width left before the page's right edge: with PageW 918 and a start x of
					// 818, each line gets 100 pixels.
					int visibleWidth = (int) (PageW - mstartX);
					Vector<String> DrawTextLines = new Vector<String>();
					while (strPutText.length() > 0) {
						// Each line takes as many characters as fit between the start x and the
						// page's right edge, and at least one. The last piece gets "\r\n" appended.
						nSize = Math.max(Character.charCount(strPutText.codePointAt(0)), paint.breakText(strPutText, true, visibleWidth, null)); //计算一行中有多少字符
						if(strPutText.length() == nSize){
							DrawTextLines.add(strPutText.substring(0, nSize)+"\r\n");
						}else{
							DrawTextLines.add(strPutText.substring(0, nSize));
						}
	
						strPutText = strPutText.substring(nSize);
					}
					float left = mstartX;
					float top = mstartY;
					float right = 0;
					// The frame's right edge is the page edge for wrapped text; for a single line
					// it is the start x plus the rounded-up glyph widths, measured with the
					// appended "\r\n".
					if(DrawTextLines.size()>1){
						right = PageW;
					}else{	
						int len = DrawTextLines.get(0).length();
						float[] widths = new float[len];	
						paint.getTextWidths(DrawTextLines.get(0), widths);
						for(int i=0; i < len; i++){
							right += Math.ceil(widths[i]);
						}
						right += left;
					}
					for (int i = 0; i < DrawTextLines.size(); i++) {
						String strPutTextTmp = DrawTextLines.get(i);
						// Each following line is drawn textHeight (bottom minus top metrics) below
						// the previous baseline.
						canvas.drawText(strPutTextTmp, mstartX , mstartY , paint);
						mstartY += textHeight;
					}
					noterect.left = (int)left ;					
					// Adding the negative top metric turns a baseline back into a line top, so
					// with a top of 100 and two lines of height 26 the frame spans 100 to 152.
					noterect.top = (int)top+fontMetrics.top;
					noterect.right = (int)right ;							
					noterect.bottom = (int)mstartY+fontMetrics.top;
				}
			}
	
			    // Drawn after the shape so the icon lies on top of it.
			    if (strNotes != null && !strNotes.equals("")) {
	
					float ptleft = pttip.x ;
					float pttop = pttip.y ;
					canvas.drawBitmap(notetipbmp, ptleft, pttop - notetipbmp.getHeight()
								/ 2, paintTip);
				}
			    
			    // The dashed frame (16 on, 8 off) is drawn only for the selected note and only
			    // when canMove is "1"; signature notes also get four filled handles of radius 13
			    // at the frame corners.
			    if(booknotecheckid != -1 && strCanMove.equals("1") && booknotecheckid == Long.parseLong(strNoteId)){
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setStrokeJoin(Join.ROUND);
					paint.setStrokeCap(Cap.ROUND);
		
					paint.setStrokeWidth(mselectRectLineW);
					paint.setColor(0xFF0968F7); 
					paint.setStyle(Style.STROKE); 
					PathEffect effects = new DashPathEffect(new float[]{16,8},0);   
					paint.setPathEffect(effects);
				    canvas.drawRect(noterect, paint);
				    paint.reset();
				    if(strType.equals(String.valueOf(BookNoteType.Comment_Signature))){
				    	paint.setAntiAlias(true);
						paint.setDither(true);
						paint.setStrokeJoin(Join.ROUND);
						paint.setStrokeCap(Cap.ROUND);
			
						paint.setStrokeWidth(mselectRectLineW);
						int radius = 13;
						paint.setStyle(Paint.Style.FILL);    
						paint.setColor(0xFF0968F7);   
						canvas.drawOval(new RectF(noterect.left-radius, noterect.top-radius, noterect.left+radius, noterect.top+radius), paint);
				
						paint.setStyle(Paint.Style.FILL);    
						paint.setColor(0xFF0968F7);    
						canvas.drawOval(new RectF(noterect.right-radius, noterect.top-radius, noterect.right+radius, noterect.top+radius), paint);
				
						paint.setStyle(Paint.Style.FILL);    
						paint.setColor(0xFF0968F7);    
						canvas.drawOval(new RectF(noterect.left-radius, noterect.bottom-radius, noterect.left+radius, noterect.bottom+radius), paint);
				
						paint.setStyle(Paint.Style.FILL);    
						paint.setColor(0xFF0968F7);    
						canvas.drawOval(new RectF(noterect.right-radius, noterect.bottom-radius, noterect.right+radius, noterect.bottom+radius), paint);
				    }		    
				}		    
		}		
	}

	/**
	 * Draws a line with an arrowhead of fixed pixel size at (ex,ey). A head height of 30 and a
	 * half-base of 20 give a half-angle of atan(20/30), about 33.7 degrees, and side lines about
	 * 36.06 pixels long. Each side end is the end point minus the line's direction turned by plus
	 * or minus that angle and resized to that length.
	 */
	public void drawAL(Canvas canvas, float sx, float sy, float ex, float ey,
			Paint paint) {
		
		double H = 30; // 箭头高度
		double L = 20; // 底边的一半

		double awrad = Math.atan(L / H); // 箭头角度
		double arraow_len = Math.sqrt(L * L + H * H); // 箭头的长度
		double[] arrXY_1 = rotateVec(ex - sx, ey - sy, awrad, true, arraow_len);
		double[] arrXY_2 = rotateVec(ex - sx, ey - sy, -awrad, true, arraow_len);

		float x3 = new Double(ex - arrXY_1[0]).floatValue(); // (x3,y3)是第一端点
		float y3 = new Double(ey - arrXY_1[1]).floatValue();
		float x4 = new Double(ex - arrXY_2[0]).floatValue(); // (x4,y4)是第二端点
		float y4 = new Double(ey - arrXY_2[1]).floatValue();

		canvas.drawLine(sx, sy, ex, ey, paint);
		canvas.drawLine(ex, ey, x3, y3, paint);
		canvas.drawLine(ex, ey, x4, y4, paint);
	}

	/**
	 * Rotates (px,py) by ang radians with the usual 2D rotation and, when isChLen is set, scales
	 * the result to newLen; rotating (10,0) by 90 degrees with newLen 5 gives about (0,5). drawAL
	 * always passes true.
	 */
	public double[] rotateVec(float px, float py, double ang, boolean isChLen,
			double newLen) {

		double[] rotated = new double[2];

		double vx = px * Math.cos(ang) - py * Math.sin(ang);
		double vy = px * Math.sin(ang) + py * Math.cos(ang);
		if (isChLen) {
			double d = Math.sqrt(vx * vx + vy * vy);
			vx = vx / d * newLen;
			vy = vy / d * newLen;
			rotated[0] = vx;
			rotated[1] = vy;
		}

		return rotated;
	}
	/**
	 * Even indices are x values and odd indices are y values; negative values, such as the
	 * pencil's -1 separators, are skipped. Each bound is scaled by fzoom and padded by 8 pixels,
	 * so x values 10 and 50 at zoom 2 give left 12 and right 108.
	 */
	public Rect getNoteRect(Vector<Float> ptList,float fzoom){
		float lefttmp = ptList.get(0);
		float righttmp = ptList.get(0);
		for (int n = 0; n < ptList.size(); n++, n++) {
			float pttmp = ptList.get(n);
			if(pttmp < 0){
				continue;
			}
			if(lefttmp > pttmp){
				lefttmp = pttmp ;
			}
			if (righttmp < pttmp) {
				righttmp = pttmp;
			}
		}
		
		lefttmp = lefttmp*fzoom - 8;
		righttmp = righttmp*fzoom + 8;
		
		float toptmp = ptList.get(1);		
		float bottomtmp = ptList.get(1);
		for (int n = 1; n < ptList.size(); n++, n++) {
			float pttmp = ptList.get(n);
			if(pttmp < 0){
				continue;
			}
			if(toptmp > pttmp){
				toptmp = pttmp ;
			}
			if (bottomtmp < pttmp) {
				bottomtmp = pttmp;
			}
		}
		
		toptmp = toptmp*fzoom - 8;
		bottomtmp = bottomtmp*fzoom + 8;
		
		return new Rect((int)lefttmp,(int)toptmp,(int)righttmp,(int)bottomtmp);
	}
	
	/**
	 * Draws one annotation on a transparent bitmap the size of the page, then crops it to the
	 * note's frame and returns it under "bmpcache", with its position under "bmpleft" and
	 * "bmptop". It relies on mfZoom, PageW and PageH from the latest ShowPDFBookNote call. A
	 * missing signature image makes it return null, so callers must handle that case.
	 */
	public Map<String, Object> getNoteBmpCache(String mBookNoteDataItemTmp,
			int curPage,long booknotecheckid) {
		Map<String, Object> mapdata = new HashMap<String, Object>();
		
		ParseNoteXml ParseNoteXmltmp = new ParseNoteXml(context);
		ParseNoteXmltmp.ParseNoteXmlData(mBookNoteDataItemTmp);
		String strType = ParseNoteXmltmp.GetAttributeValue("Type");			
		float nLineWidth = Float.parseFloat(ParseNoteXmltmp.GetAttributeValue("LineWidth"));
		String strColor = ParseNoteXmltmp.GetAttributeValue("Color");

		String[] strColorArry = strColor.split(",");
		int[] PenColors = new int[4];
		PenColors[0] = Integer.parseInt(strColorArry[0]);
		PenColors[1] = Integer.parseInt(strColorArry[1]);
		PenColors[2] = Integer.parseInt(strColorArry[2]);
		PenColors[3] = Integer.parseInt(strColorArry[3]);
		
		String strNoteId = ParseNoteXmltmp.GetAttributeValue("NoteID");//批注id
		String strZoom = ParseNoteXmltmp.GetAttributeValue("Zoom");//缩放
		String strPicPath = ParseNoteXmltmp.GetAttributeValue("PicPath");//签名图片路径
		String strPutText = ParseNoteXmltmp.GetAttributeValue("PutText");//文字批注的文字 
		float fzoom = Float.parseFloat(strZoom);
		
		String strData = ParseNoteXmltmp.GetXmlData();//点坐标
		int NotesPos = strData.indexOf("<Notes>");
		String strPt = "";
		String strNotes = "";
		if (NotesPos != -1) {
			strNotes = strData.substring(NotesPos, strData.length());

			strNotes = strNotes.substring(7, strNotes.length() - 8);
			strPt = strData.substring(0, NotesPos);
		}else{
			strPt = strData.substring(0, strData.length());
		}

		Vector<Float> ptList =new Vector<Float>();
		Pattern patt = Pattern.compile(">([^</]+)</"); //([^</]+)匹配任意个不是左尖括号和斜杠的字符
		Matcher m = patt.matcher(strPt);
		while (m.find()) {
			ptList.add(Float.valueOf(m.group(1)));
		}
		
		// Computed before any drawing, because the signature and text branches then enlarge it to
		// cover the image or text.
		Rect noterect = this.getNoteRect(ptList, mfZoom);
		
		// Full-page ARGB_8888 bitmap, so the note keeps its page position until the crop below.
		Bitmap cachebmp = Bitmap.createBitmap((int) PageW, (int) PageH,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(cachebmp);
		canvas.drawColor(Color.TRANSPARENT);
		
		//找提示框的坐标
		PointF pttip = new PointF();
		// Tip placement is the same as in ShowDrawing: the point with the largest y.
		pttip.x = ptList.get(0);
		pttip.y = ptList.get(1);
		for (int n = 3; n < ptList.size(); n++, n++) {
			if (pttip.y > ptList.get(n)) {
				continue;
			}
			pttip.y = ptList.get(n);
			pttip.x = ptList.get(n - 1);
		}
		pttip.x = pttip.x * mfZoom;
		pttip.y = pttip.y * mfZoom;

		
		// Pencil, line, arrow, ellipse and rectangle are drawn as in ShowDrawing, but onto the
		// cache canvas.
		if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Pencil)))
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
			paint.setStrokeJoin(Join.ROUND);
			paint.setStrokeCap(Cap.ROUND);
	
			paint.setStyle(Style.STROKE);
			paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);

			
			ArrayList<ArrayList<PointF>> m_Drawing = new ArrayList<ArrayList<PointF>>();
			ArrayList<PointF> arrPoint = new ArrayList<PointF>();	
			int ptlistlen = ptList.size();	
			for (int i = 0; i < ptlistlen; i++){
				float ptstart = ptList.get(i);
				float ptend = ptList.get(++i);
				if (ptstart == -1 && ptend == -1) {
					m_Drawing.add(arrPoint);
					arrPoint = new ArrayList<PointF>();
				} else {
					arrPoint.add(new PointF(ptstart, ptend));
				}
			}
			Path path = new Path();
			for(ArrayList<PointF> arc:m_Drawing){
				if(arc.size()<2){//只有个点的时候
					PointF p=arc.get(0);
					canvas.drawCircle(p.x * mfZoom, p.y * mfZoom, mfZoom * nLineWidth/2, paint);
				}else{//有两个点或两个以上绘制时
					Iterator<PointF> iit = arc.iterator();
					PointF p = iit.next();
					float mstartX = p.x * mfZoom;
					float mstartY = p.y * mfZoom;
					path.moveTo(mstartX,mstartY);
					while(iit.hasNext()){
						p = iit.next();
						float midX = p.x * mfZoom;
						float midY = p.y * mfZoom;
						path.quadTo(mstartX, mstartY, (midX+mstartX)/2, (midY+mstartY)/2);
						mstartX = midX;
						mstartY = midY;
					}
					path.lineTo(mstartX, mstartY);
				}
			}
			paint.setStyle(Style.STROKE);
			canvas.drawPath(path, paint);
		} else if (ptList.size() == 4) {
			float mstartX = ptList.get(0) * mfZoom;
			float mstartY = ptList.get(1) * mfZoom;
			float mlastX = ptList.get(2) * mfZoom;
			float mlastY = ptList.get(3) * mfZoom;

			if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Line))) {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
				paint.setStrokeJoin(Join.ROUND);
				paint.setStrokeCap(Cap.ROUND);
				paint.setStyle(Style.STROKE);
				paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
				canvas.drawLine(mstartX, mstartY, mlastX, mlastY, paint);
			} else if (strType.equalsIgnoreCase(String
					.valueOf(BookNoteType.Comment_Arrow))) {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
				paint.setStrokeJoin(Join.ROUND);
				paint.setStrokeCap(Cap.ROUND);
				paint.setStyle(Style.STROKE);
				paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);

				drawAL(canvas, mstartX, mstartY, mlastX, mlastY, paint);
			} else if (strType.equalsIgnoreCase(String
					.valueOf(BookNoteType.Comment_Ellipse))) {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
				paint.setStrokeJoin(Join.ROUND);
				paint.setStrokeCap(Cap.ROUND);
				paint.setStyle(Style.STROKE);
				paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);

				RectF mRectF = new RectF(Math.min(mstartX, mlastX),
						Math.min(mstartY, mlastY), Math.max(mstartX, mlastX),
						Math.max(mstartY, mlastY));
				canvas.drawOval(mRectF, paint);
			} else if (strType.equalsIgnoreCase(String
					.valueOf(BookNoteType.Comment_Rectangle))) {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
				paint.setStrokeJoin(Join.ROUND);
				paint.setStrokeCap(Cap.ROUND);
				paint.setStyle(Style.STROKE);
				paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
				canvas.drawRect(Math.min(mstartX, mlastX),
						Math.min(mstartY, mlastY), Math.max(mstartX, mlastX),
						Math.max(mstartY, mlastY), paint);		
			}else if (strType.equalsIgnoreCase(String
					.valueOf(BookNoteType.Comment_Signature))) {
				// Unlike ShowDrawing, this branch ignores any resize in progress and makes no
				// "org" copy of the image.
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
				Matrix matrix = new Matrix(); 
				File PicPathF = new File(strPicPath);
				if(!PicPathF.exists()){
					// Returns null rather than an empty map, so the crop below never runs for this
					// note.
					Toast.makeText(context, context.getResources().getString(R.string.nosignaturedata), Toast.LENGTH_SHORT).show();
					return null;
				}
				Bitmap bmp = BitmapFactory.decodeFile(strPicPath);
				matrix.postScale(mfZoom/fzoom, mfZoom/fzoom); //长和宽放大缩小的比例   
				Bitmap dstbmp = Bitmap.createBitmap(bmp ,0, 0, bmp.getWidth(),bmp.getHeight(),matrix,true);
				
				long	bmpW = dstbmp.getWidth();
				long	bmpH = dstbmp.getHeight();
				float x = mstartX;
				float y = mstartY - bmpH / 2;
				canvas.drawBitmap(dstbmp, x, y, paint);
				
				pttip.x += bmpW / 2;
				pttip.y += bmpH / 2;			
				
				noterect.left = noterect.left+0 ;					
				noterect.top = (int)(noterect.top - bmpH / 2);
				noterect.right = (int) (noterect.right + bmpW);
				noterect.bottom = (int) (noterect.bottom + bmpH / 2);				 
			}else if (strType.equalsIgnoreCase(String
					.valueOf(BookNoteType.Comment_Puttext))) {//文字批注
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStrokeWidth(mfZoom / fzoom * nLineWidth);
				strPutText = mycanfunc.getEmoji(strPutText);	
				paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);	
				
				paint.setTextSize(mfZoom / fzoom * nLineWidth);	
				
				FontMetricsInt fontMetrics = paint.getFontMetricsInt();
				int textHeight = fontMetrics.bottom - fontMetrics.top; 
				mstartY = mstartY - fontMetrics.top;//用来解决绘制文字坐标不准确的原因;
				
				int nSize = 0;
				int visibleWidth = (int) (PageW - mstartX);
				Vector<String> DrawTextLines = new Vector<String>();
				while (strPutText.length() > 0) {
					nSize = Math.max(Character.charCount(strPutText.codePointAt(0)), paint.breakText(strPutText, true, visibleWidth, null)); //计算一行中有多少字符
					if(strPutText.length() == nSize){
						DrawTextLines.add(strPutText.substring(0, nSize)+"\r\n");
					}else{
						DrawTextLines.add(strPutText.substring(0, nSize));
					}

					strPutText = strPutText.substring(nSize);
				}
				float left = mstartX;
				float top = mstartY;
				float right = 0;
				if(DrawTextLines.size()>1){
					right = PageW;
				}else{	
					int len = DrawTextLines.get(0).length();
					float[] widths = new float[len];	
					paint.getTextWidths(DrawTextLines.get(0), widths);
					for(int i=0; i < len; i++){
						right += Math.ceil(widths[i]);
					}
					right += left;
				}
				for (int i = 0; i < DrawTextLines.size(); i++) {
					String strPutTextTmp = DrawTextLines.get(i);
					canvas.drawText(strPutTextTmp, mstartX , mstartY , paint);
					mstartY += textHeight;
				}
				noterect.left = (int)left ;					
				noterect.top = (int)top+fontMetrics.top;
				noterect.right = (int)right ;							
				noterect.bottom = (int)mstartY+fontMetrics.top;				
			}
		}

		    if (strNotes != null && !strNotes.equals("")) {

				float ptleft = pttip.x ;
				float pttop = pttip.y ;
				canvas.drawBitmap(notetipbmp, ptleft, pttop - notetipbmp.getHeight()
							/ 2, paintTip);
			}
		    
		    // The selection frame here depends only on the id match; canMove is not checked.
		    if(booknotecheckid != -1 && booknotecheckid == Long.parseLong(strNoteId)){
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStrokeJoin(Join.ROUND);
				paint.setStrokeCap(Cap.ROUND);
	
				paint.setStrokeWidth(mselectRectLineW);
				paint.setColor(0xFF0968F7); 
				paint.setStyle(Style.STROKE); 
				PathEffect effects = new DashPathEffect(new float[]{16,8},0);   
				paint.setPathEffect(effects);
			    canvas.drawRect(noterect, paint);
			    paint.reset();
			}
		
			// Grows the frame by the stroke width so the crop includes the whole dashed line, then
			// clamps it to the bitmap: a left edge of 1 becomes -1 and is then clamped to 0.
			noterect.left -= mselectRectLineW;
			if(noterect.left<0)
				noterect.left=0;
			noterect.top -= mselectRectLineW;
			if(noterect.top<0)
				noterect.top=0;
			noterect.right += mselectRectLineW;
			if(noterect.right > PageW)
				noterect.right = (int) PageW;
			noterect.bottom += mselectRectLineW;
			if(noterect.bottom > PageH)
				noterect.bottom = (int) PageH;
			
			// The crop needs a positive width and height inside cachebmp; the clamping above keeps
			// the edges within the page bitmap.
			Bitmap newcachebmp = Bitmap.createBitmap(cachebmp,noterect.left,noterect.top,noterect.width(),noterect.height());
			
			// Keys read by the caller: the cropped bitmap plus the left and top in page pixels
			// where it must be drawn back.
			mapdata.put("bmpcache", newcachebmp);
			mapdata.put("bmpleft", noterect.left);
			mapdata.put("bmptop", noterect.top);
			return mapdata;		    
	}
}
