package com.zalratec.booknotes;

import android.content.Context;

public class BookNoteSet {
	/**
	 * Indexed by note type minus 1, covering types 1 to 16. For example Comment_Puttext (16) uses
	 * index 15, width 32; all others are 5. Static, so setBookNotePaintW changes it for every
	 * instance.
	 */
	private static float[] NotePaintW = {
		 5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,32
	};
	
	/**
	 * Four comma-separated numbers each; the last three match the red, orange and green noted.
	 */
	public static String[]  NotePaintColor = {
		 "130,255,0,0","130,255,102,0","130,34,139,34"              //红色 橘色 绿色
	}; 
	
	private static String    CurNotePaintColor = "130,255,0,0";    //当前默认画笔的颜色
	
	private Context           context = null;	
	private BookNoteType      mBookNoteType = null;	
	
	public BookNoteSet(Context context) {    
		this.context = context;
		if(mBookNoteType==null) 
			mBookNoteType = new BookNoteType(context);
	}
	
	/** 得到指定批注类型的画笔的宽度
	 *  @param lnotetype  批注类型
	 *  @return float 画笔的宽度
     */
	public float getBookNotePaintW(int lnotetype) {
		return NotePaintW[lnotetype-1];
	}
	
	/** 指定批注类型的画笔的宽度
	 *  @param lnotetype  批注类型
	 *  @param fpaintw    画笔的宽度
     */
	public void setBookNotePaintW(int lnotetype,float fpaintw) {
		NotePaintW[lnotetype-1] = fpaintw;
	}
	
	/** 返回当前默认的画笔颜色
	 *  @return 当前默认的画笔颜色
     */
	public String getBookNotePaintCol(){
		return CurNotePaintColor;
	}
	
	/** 设置当前默认的画笔颜色
	 *  @param strCurBookNoteCol  画笔颜色
     */
	public void setBookNotePaintCol(String strCurBookNoteCol){
		CurNotePaintColor = strCurBookNoteCol;
	}
}
