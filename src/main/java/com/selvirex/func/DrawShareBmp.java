/*
 * Renders a note card as a bitmap and saves it as a JPEG. The card holds the user name, the date,
 * the note, the selected text, the book cover with its title and author, and a platform line.
 * CreateShareBmp first wraps each text block with GetTextInfo. It sizes the bitmap from those
 * wrapped heights, the cover height and the margins. It then draws the background, the optional
 * bookmark, the portrait, the name and date, the note, the selection, the cover row and the
 * platform line in that order. The SelviRex helper built in the constructor processes the portrait
 * and supplies the output root directory.
 */
package com.selvirex.func;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.selvirex.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class DrawShareBmp {
	private Context mcontext  = null;
	private float nshareBmpH = 0;
	private SelviRex m_selviRex = null;
	
	public DrawShareBmp(Context context) {
		this.mcontext = context;
		if(m_selviRex == null) {
			m_selviRex = new SelviRex(this.mcontext);
		}
	}
	
	/**
	 * Splits strText into pieces that fit visibleWidth, measured at the paint's current text size,
	 * so callers set that size before calling. An empty string gives an empty vector, and so zero
	 * height for that block. A null string throws NullPointerException.
	 */
	public Vector<String> GetTextInfo(String strText,float visibleWidth, float fontSize, float spaceDistance, Paint DrawTextPaint) {
		int nSize = 0;
		Vector<String> textLines = new Vector<String>();
		while(strText.length() > 0) {
			// breakText measures forward and returns how many leading chars fit; the rest is cut
			// off and wrapped on the next pass. A line takes at least one char, so a width too
			// narrow for any char still ends the loop.
			nSize = Math.max(1, DrawTextPaint.breakText(strText, true, visibleWidth, null));
			// Only the final piece gets "\r\n". For example, "abcdef" with four chars fitting
			// gives "abcd" and then "ef\r\n".
			if(strText.length() == nSize) {
				textLines.add(strText.substring(0, nSize) + "\r\n");
			}else {
				textLines.add(strText.substring(0, nSize));
			}
			
			// Drops the consumed chars; the loop ends when none remain.
			strText = strText.substring(nSize);
		}
		
		return textLines;
	}
	
	public float getshareBmpH() {
		return nshareBmpH;
	}
	
	public String CreateShareBmp(int ScreenW, int ScreenH, String strUserName, String mstrBookNotes, 
			String mstrSelText, String strCoverPath, String bookName, String strauthor, String strPortraitPath,
			boolean bhasbookmark, int bookcoverResId, int bookmarkResId, int headportraitResId) {
		float BmpHeight = 0;
		
		Paint DrawTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //设置绘制文本画笔的对象
		int fontrate = 25;
		// The font size scales with screen height, and the multiplication is done before the
		// division. Height 1920 gives 48000/1200 = 40, and height 1280 gives 32000/1200 = 26 after
		// truncation. At 1080x1920 the margins are 60 and 64, so the visible width is 960.
		int fontsize = fontrate*ScreenH/1200;
		int marginWidth = ScreenW/18;
		int marginHeight = ScreenH/30;
		int m_spaceDistance = 10;
		float mVisibleWidth = ScreenW - marginWidth*2;
		
		//用户昵称
		DrawTextPaint.setTextSize(fontsize);
		Vector<String> ShareUserLines = GetTextInfo(strUserName+mcontext.getResources().getString(R.string.sharbooknote), mVisibleWidth, fontsize, m_spaceDistance, DrawTextPaint);
		int nShareUserLineSize = ShareUserLines.size();
		// Each line takes the font size plus the spacing, so three lines at size 40 take 3*(40+10)
		// = 150.
		float nShareUserInfoH = (fontsize + m_spaceDistance)*nShareUserLineSize;
		BmpHeight += nShareUserInfoH;
		
		//当前时期
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String strShareTime = sDateFormat.format(new Date());
		DrawTextPaint.setTextSize(fontsize-5);
		Vector<String> ShareTimeLines = GetTextInfo(strShareTime, mVisibleWidth, fontsize-5, m_spaceDistance, DrawTextPaint);
		int nShareTimeLineSize = ShareTimeLines.size();
		float nShareTimeH = (fontsize-5 + m_spaceDistance)*nShareTimeLineSize;
		
		//获取分享观点或想法
		DrawTextPaint.setTextSize(fontsize);
		Vector<String> ShareBookNoteLines = GetTextInfo(mstrBookNotes, mVisibleWidth, fontsize, m_spaceDistance, DrawTextPaint);
		int nShareBookNoteLineSize = ShareBookNoteLines.size();
		float nShareBookNoteH = (fontsize + m_spaceDistance)*nShareBookNoteLineSize;
		BmpHeight += nShareBookNoteH;
		
		//获取书摘内容
		DrawTextPaint.setTextSize(fontsize);
		Vector<String> ShareBookTextLines = GetTextInfo(mstrSelText, mVisibleWidth, fontsize, m_spaceDistance, DrawTextPaint);
		int nShareBookTextLineSize = ShareBookTextLines.size();
		float nShareBookTextH = (fontsize + m_spaceDistance)*nShareBookTextLineSize;
		BmpHeight += nShareBookTextH;
		
		Bitmap bitmapcover = null;
		// The cover comes from the file when the path is non-empty and exists, and from
		// bookcoverResId otherwise. The null check below also falls back when the file fails to
		// decode.
		if((strCoverPath != null) && (strCoverPath.length() >0)) {
			File coverFile = new File(strCoverPath);
			if(coverFile.exists()) {
				bitmapcover = BitmapFactory.decodeFile(strCoverPath);
			}else {
				bitmapcover = BitmapFactory.decodeResource(mcontext.getResources(), bookcoverResId);
			}
		}else {
			bitmapcover = BitmapFactory.decodeResource(mcontext.getResources(), bookcoverResId);
		}
		if(bitmapcover == null) {
			bitmapcover = BitmapFactory.decodeResource(mcontext.getResources(), bookcoverResId);
		}
		int nShareBookcoverH = bitmapcover.getHeight();
		
		//获取书名
		DrawTextPaint.setTextSize(fontsize);
		// The title and author sit to the right of the cover, so they wrap in the visible width
		// minus the cover width and a 15-pixel gap: 960 - 200 - 15 = 745 for a 200-wide cover.
		Vector<String> ShareBookFileNameLines = GetTextInfo(bookName, mVisibleWidth - bitmapcover.getWidth() - 15, fontsize, m_spaceDistance, DrawTextPaint);
		int nShareBookFileNameLineSize = ShareBookFileNameLines.size();
		float nShareBookFileNameH = (fontsize + m_spaceDistance)*nShareBookFileNameLineSize;
		BmpHeight += nShareBookFileNameH;
		
		//获取作者名
		DrawTextPaint.setTextSize(fontsize-4);
		Vector<String> ShareAuthorLines = GetTextInfo(strauthor, mVisibleWidth - bitmapcover.getWidth() - 15, fontsize-4, m_spaceDistance, DrawTextPaint);
		int nShareAuthorLineSize = ShareAuthorLines.size();
		float nShareAuthorH = (fontsize-4 + m_spaceDistance)*nShareAuthorLineSize;
		BmpHeight += nShareAuthorH;
		
		//获取分享信息来自那个平台
		String strShareplatform = mcontext.getApplicationContext().getResources().getString(R.string.fromandroid);
		DrawTextPaint.setTextSize(fontsize);
		Vector<String> ShareplatformLines = GetTextInfo(strShareplatform, mVisibleWidth, fontsize, m_spaceDistance, DrawTextPaint);
		int nstrShareplatformLineSize = ShareplatformLines.size();
		float nstrShareplatformH = (fontsize + m_spaceDistance)*nstrShareplatformLineSize;
		BmpHeight += nstrShareplatformH;
		
		// The final height is both margins, the wrapped text heights, the cover height and 80
		// more. For example, 64 + 600 + 300 + 64 + 80 = 1108.
		BmpHeight = marginHeight + BmpHeight + nShareBookcoverH + marginHeight;
		BmpHeight += 80;		
		
		//创建bitmap
		Bitmap bitmap = Bitmap.createBitmap(ScreenW, (int)BmpHeight, Bitmap.Config.ARGB_8888);
		//创建以bitmap为画布的Canvas 
		Canvas canvas = new Canvas(bitmap); 
		canvas.drawColor(Color.WHITE); //设置画布背景颜色
		// drawARGB paints the whole bitmap light gray over the white.
		canvas.drawARGB(255, 224, 224, 224); //设置背景色
		
		DrawTextPaint.setARGB(255, 255, 255, 255);
		// Draws the white card inset by a quarter of each margin, which leaves a gray border of 15
		// by 16 pixels at 1080x1920.
		canvas.drawRect(marginWidth/4, marginHeight/4, ScreenW - marginWidth/4, BmpHeight - marginHeight/4, DrawTextPaint);
		
		if(bhasbookmark) {
			Bitmap bitmapbookmark = BitmapFactory.decodeResource(mcontext.getResources(), bookmarkResId);
			int nbmppbookmarkW = bitmapbookmark.getWidth();
			// Puts the bookmark flush against the card's top-right corner.
			canvas.drawBitmap(bitmapbookmark, ScreenW - marginWidth/4 - nbmppbookmarkW, marginHeight/4, DrawTextPaint);
		}
		
		int y = marginHeight;
		Bitmap bitmapportrait = null;
		if((strPortraitPath != null) && (strPortraitPath.length() >0)) {
			File headportraitFile = new File(strPortraitPath);
			// The isFile check sends a directory at that path to the default portrait too.
			if(headportraitFile.exists() && headportraitFile.isFile()) {
				//如果有头像
				bitmapportrait = BitmapFactory.decodeFile(strPortraitPath);
			}else {
				bitmapportrait = BitmapFactory.decodeResource(mcontext.getResources(), headportraitResId);
			}
		}else {
			bitmapportrait = BitmapFactory.decodeResource(mcontext.getResources(), headportraitResId);
		}
		if(bitmapportrait == null) {
			bitmapportrait = BitmapFactory.decodeResource(mcontext.getResources(), headportraitResId);
		}
		
		if(bitmapportrait != null) {
			// The default portrait resource is decoded only for its width and height, which are
			// passed to getLocalBitmap with the loaded portrait.
			Bitmap HeadPortraitBitmap = BitmapFactory.decodeResource(mcontext.getResources(), headportraitResId);
			bitmapportrait = m_selviRex.getLocalBitmap(bitmapportrait, HeadPortraitBitmap.getWidth(), HeadPortraitBitmap.getHeight());
			bitmapportrait = m_selviRex.getCircleBitmap(bitmapportrait);//头像 
			canvas.drawBitmap(bitmapportrait, marginWidth, y, DrawTextPaint);
		}
		
		// drawText places text by its baseline. Starting one spacing above y and adding a full
		// step puts the first baseline at y + fontsize, for example 64 + 40 = 104. The name and
		// date sit the portrait width plus the margin plus 15 to the right.
		int UserInfoH = y-m_spaceDistance;
		
		DrawTextPaint.setTextSize(fontsize);
		DrawTextPaint.setARGB(255, 248, 100, 36);
		for(String strLine: ShareUserLines) {
			UserInfoH+=fontsize + m_spaceDistance;
			canvas.drawText(strLine, bitmapportrait.getWidth() + marginWidth + 15, UserInfoH, DrawTextPaint);
		}
		
		DrawTextPaint.setTextSize(fontsize-5);
		DrawTextPaint.setARGB(255, 139, 137, 137);
		for(String strLine: ShareTimeLines) {
			UserInfoH+=fontsize-5 + m_spaceDistance;
			canvas.drawText(strLine, bitmapportrait.getWidth() + marginWidth + 15, UserInfoH, DrawTextPaint);
		}
		
		// The body starts 40 below the portrait's bottom, however many name and date lines were
		// drawn.
		y += bitmapportrait.getHeight() + 40;
		
		DrawTextPaint.setTextSize(fontsize);
		DrawTextPaint.setARGB(255, 139, 137, 137);
		for(String strLine: ShareBookNoteLines) {
			y+=fontsize + m_spaceDistance;
			canvas.drawText(strLine, marginWidth, y, DrawTextPaint);
		}
		
		y = y + m_spaceDistance;
		DrawTextPaint.setARGB(255, 254, 245, 227);
		// The tinted box spans the selection block plus one spacing and extends 10 past the text
		// area on each side. It is drawn before the text so the text lies on top of it.
		canvas.drawRect(marginWidth - 10, y, ScreenW - marginWidth + 10, y + nShareBookTextH + m_spaceDistance, DrawTextPaint);
		DrawTextPaint.setTextSize(fontsize);
		DrawTextPaint.setARGB(255, 144, 104, 78);
		for(String strLine: ShareBookTextLines) {
			y+=fontsize + m_spaceDistance;
			canvas.drawText(strLine, marginWidth, y, DrawTextPaint);
		}
		
		y+=30;
		DrawTextPaint.setARGB(255, 246, 246, 246);
		// The gray row is exactly as tall as the cover and is drawn under it.
		canvas.drawRect(marginWidth - 10, y, ScreenW - marginWidth + 10, bitmapcover.getHeight() + y, DrawTextPaint);
		canvas.drawBitmap(bitmapcover, marginWidth, y, DrawTextPaint);
		
		// bookInfoH tracks the title and author baselines so that y stays at the top of the cover
		// row.
		int bookInfoH = y;
		DrawTextPaint.setTextSize(fontsize);
		DrawTextPaint.setARGB(255, 50, 50, 50);
		for(String strLine: ShareBookFileNameLines) {
			bookInfoH+=fontsize + m_spaceDistance;
			// One more font size is added past the step, so the first title baseline is y + 50 +
			// 40 = y + 90 at size 40.
			canvas.drawText(strLine, bitmapcover.getWidth() + marginWidth + 15, bookInfoH + fontsize, DrawTextPaint);
		}
		
		DrawTextPaint.setTextSize(fontsize-4);
		DrawTextPaint.setARGB(255, 99, 99, 99);
		for(String strLine: ShareAuthorLines) {
			bookInfoH+=fontsize-4 + m_spaceDistance;
			canvas.drawText(strLine, bitmapcover.getWidth() + marginWidth + 15, bookInfoH + fontsize-4, DrawTextPaint);
		}
		
		
		DrawTextPaint.setTextSize(fontsize);
		DrawTextPaint.setARGB(255, 154, 154, 154);
		for(String strLine: ShareplatformLines) {
			y+=fontsize + m_spaceDistance;
			// y still marks the top of the cover row, so the cover height is added here to draw
			// the platform lines below it.
			canvas.drawText(strLine, marginWidth, bitmapcover.getHeight() + y, DrawTextPaint);
		}
		
		//分享bmp地址
		String strShareBmpPath = m_selviRex.getRootPath();
		// Every call writes to the same path, and any earlier image is deleted first, so a
		// returned path stays valid only until the next call.
		strShareBmpPath = strShareBmpPath + "sharebmp/";
		File file = new File(strShareBmpPath);
		if(!file.exists()) {
			// mkdir creates only the last directory level, so the root path must already exist.
			file.mkdir();
		}
		strShareBmpPath = strShareBmpPath + "sharebmp.jpg";
		File shareBmpFile =new File(strShareBmpPath);
		if(shareBmpFile.exists()) {
			shareBmpFile.delete();
		}
		
		FileOutputStream out;
		try {
		  out = new FileOutputStream(shareBmpFile);
		  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		  out.flush();
		  out.close();
		  // Returns the written path. If either exception is caught, the method returns the empty
		  // string instead.
		  return strShareBmpPath;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
		  e.printStackTrace();
		}
		
		return "";
	}
	
	
}
