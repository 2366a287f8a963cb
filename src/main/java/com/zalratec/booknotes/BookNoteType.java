/*
 * Integer codes 1 to 16 for annotation kinds: line and shape drawing, typewriter text, text
 * highlight and underline, files, notes, freehand pen, links, signatures and placed text boxes.
 * The class itself only keeps the Context it is given.
 */
package com.zalratec.booknotes;

import android.content.Context;

public class BookNoteType {
	/**
	 * Codes start at 1. BookNoteSet indexes its 16-entry width array with code minus 1, so
	 * Comment_Line uses index 0 and Comment_Puttext uses index 15.
	 */
	public static final int Comment_Line        = 1;  // 直线
	public static final int Comment_Arrow       = 2;  // 线附带一个箭头
	public static final int Comment_Ellipse     = 3;  // 椭圆 
	public static final int Comment_Rectangle   = 4;  // 矩形
	public static final int Comment_Polygon     = 5;  // 多边形
	public static final int Comment_PolyLine    = 6;  // 折线
	public static final int Comment_TextBox     = 7;  // 打字机 
	public static final int Comment_TextCallOut = 8;  //  带引线的打字机 
	public static final int Comment_HighLightText = 9; // 高亮文字
	public static final int Comment_UnderLine   = 10;   // 文字添加下划线
	public static final int Comment_File        = 11;   // 文件
	public static final int Comment_Note        = 12;   // 注释
	public static final int Comment_Pencil      = 13;   // 自由笔
	public static final int Comment_HyperLink   = 14;   // 超链接
	public static final int Comment_Signature   = 15;   // 签名
	public static final int Comment_Puttext     = 16;  // 在页面中放置一个文本框
	
	private Context           context = null;
	
	public BookNoteType(Context context) {
		this.context = context;
	}
}
