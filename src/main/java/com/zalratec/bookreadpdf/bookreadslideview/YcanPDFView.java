/*
 * Defines the contract for a single PDF page view. It covers page assignment and sizing, scroll
 * position and zoom, text selection and copying, pen drawing with view-to-page coordinate
 * conversion, moving and scaling annotations, put-text notes, search boxes, link highlighting, and
 * releasing bitmaps and resources. The page adapter compares getPage with a pending page so that
 * an asynchronous size result only reaches a view that still shows that page.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;
import java.util.Vector;

public interface YcanPDFView {	
	/** 返回当前页
	 *  @return 当前页
     */
	public     int       getPage();
	/** 确定一个页面及其大小
	 *  @param page 页面
	 *  @param size 页面的大小
     */
	public     void      setPage(final int page, PointF size);
	/** 通知视图有预览页准备好
     */
	public     void      setChangeReporter(Runnable reporter);	
	/** 更新页面
     */
	public     void      update();
	/** 删除任何大图像 
     */
	public     void      removeHq();	
	/** 设置缩放 
	 * @param scale 缩放值
     */
	public     void      setScale(float scale);
	
	/** 返回当前滚动的X的坐标，单位是像素
     */
	public     int       getViewLeft();
	/** 返回当前滚动的Y的坐标，单位是像素
     */
	public     int       getViewTop();
	
	/** 取消选中的文字
     */
	public     void       deselectText();
	/** 得到选中文字区域的左上角坐标 
	 * @param charidx 文字的序号
	 * @return 左上角坐标矩阵
     */
	public     RectF      getTextIndexRect(int charidx);
	/** 从点击的坐标得到所在的文字的位置 
	 *  @param x 点击点x坐标
	 *  @param y 点击点y坐标
	 *  @return  点击点在文字矩阵中的位置
     */
	public     int        getcharposfromptarr(float x,float y);
	/** 点击选中文字，如果点击的位置没有文字，则从第一个文字开始 
	 *  @param x 点击点x坐标
	 *  @param y 点击点y坐标
	 *  @return  点击点在文字矩阵中的位置
     */
	public     int        selectText(float x,float y);
	/** 拷贝选中的文字到剪切板 
     */
	public     boolean    copySelection();		
	
	/** 画笔批注的处理函数
     */
	public     void            startDraw(float x, float y);
	/**
	 * Pen input uses startDraw, continueDraw and cancelDraw, each taking view coordinates as
	 * floats where a point is involved.
	 */
	public     void            continueDraw(float x, float y);
	public     void            cancelDraw();
	/**
	 * The two conversion methods return an x,y pair as a Vector of Float instead of a point
	 * object.
	 */
	public     Vector<Float>   ClientToPage(float x, float y);
	public     Vector<Float>   PageToClient(float x, float y);	
	public     Vector<Float>   getDrawPagePt(float x, float y);
	/**
	 * Returns a two-level array of PointF.
	 */
	public     PointF[][]      saveDraw();	
	public     int getSelTextDir();
	/**
	 * The left and right indexes are character positions that bound the current text selection.
	 */
	public     int getLeftIndex();
	public     int getRightIndex();	
	public     void refreshLeftIndex(int index,float x,float y);
	public     void refreshRightIndex(int index,float x,float y);
	
	/**
	 * Scaling starts from a direction string, a start point and the bitmap width and height given
	 * as long values.
	 */
	public     void startSelectscaleDraw(float x, float y,String selectdir,float noteStartX,float noteStartY,long bmpW,long bmpH);		
	public     void continueSelectscaleDraw(float x, float y);
	/**
	 * Unlike cancelDraw, the scale and move cancel calls take the reader view as an argument.
	 */
	public     void cancelSelectscaleDraw(YcanPDFReaderView  reader);		
	public     void startMoveDraw(float x,float y);
	public     void continueMoveDraw(float x, float y);
	public     void cancelMoveDraw(YcanPDFReaderView reader);	
	public     void SetSelectdirection(int selectdirection);
	public     void updateHq(boolean update);
	public     void         deleteSelectedAnnotation();
	public     String       getputTextContent();	
	/**
	 * Takes the book id and note id of the put-text note, together with the reader view.
	 */
	public     void         puttextedit(String strBookId,String strNoteId,YcanPDFReaderView reader);		
	public     void         putTextEditShow(float x,float y,YcanPDFReaderView reader);
	public     void         setScreenMode(long mode);
	public     void         setLinkHighlighting(boolean f);
	
	public     void         setSearchBoxes(List<Rect> searchBoxes);	
	public     void         deselectAnnotation();	
	/** 频闪放大镜函数 
     */	
	public     void         SetBigGlassViewVisible(boolean bvisble);
	
	public     void         SetOpenInitScale(boolean bOpenInitScale);  
	
	public     int     GetSelectPicPos(float x,float y);
	public     float    GetZoom();
	public     String   GetCommentByPoint(float x,float y,String strBookId);
	
	public     void        setdrawMode(int type);
	/**
	 * Returns a Hit describing what lies at the given point.
	 */
	public     Hit         passClickEvent(float x, float y);
	/**
	 * Two release calls are provided: one for resources in general and one for bitmaps only.
	 */
	public     void        releaseResources();
	public     void        releaseBitmaps();

	public     void        refreshsearchview();
	/**
	 * The id of the selected note, -1 for none.
	 */
	public     void        setChecknoteId(long  checknoteid);
	public     long        getChecknoteId();
}
