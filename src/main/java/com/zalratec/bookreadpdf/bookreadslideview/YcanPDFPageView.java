/*
 * Renders one PDF page through the PDF library and draws the reader's stored bookmarks and book
 * notes over it, reading their rows from DAOs keyed by book id and page number. The draw-page task
 * fetches the page's character list before painting a patch and stores it in a static map shared
 * by every instance. Note drawing, moving, resizing and bitmap-cache lookup all do nothing until
 * that list exists for the current page. Notes are stored as XML with point elements followed by a
 * Notes element, and editing a note means parsing those points, shifting them and writing the
 * rebuilt XML back through the note DAO.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Annotation;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalriria.Func;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.pelviro.PDFFileLib;
import com.pelviro.PDFText;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookMarkDao;
import com.selvirex.database.dao.BookNoteDao;
import com.selvirex.func.SelviRex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the reader's page interface mostly by delegation: position, text-edit and drawing
 * queries go to the base page view or a helper object, while link, widget and annotation selection
 * calls do nothing.
 */
public class YcanPDFPageView extends PageView implements YcanPDFView {
	private PDFFileLib mCore = null;
	/**
	 * Document handle passed to every mCore call together with the page number.
	 */
	private long mPDFHandle = 0;

	private AsyncTask<PointF[][], Void, Void> mAddInk;
	private AsyncTask<PointF[], Void, Void> mAddStrikeOut;
	private AsyncTask<Integer, Void, Void> mDeleteAnnotation;
	private AsyncTask<Void, Void, PassClickResult> mPassClick;
	private AsyncTask<Void, Void, RectF[]> mLoadWidgetAreas;
	private AsyncTask<Void, Void, List<PDFText>> mLoadAnnotations;
	private AsyncTask<String, Void, Boolean> mSetWidgetText;
	private AsyncTask<String, Void, Void> mSetWidgetChoice;
	private AsyncTask<Void, Void, Boolean> mSign;
	private AsyncTask<Void, Void, String> mCheckSignature;

	private Annotation[] mAnnotations;
	private int mSelectedAnnotationIndex = -1;
	private RectF[] mWidgetAreas;

	private AlertDialog.Builder mTextEntryBuilder;
	private AlertDialog.Builder mChoiceEntryBuilder;
	private AlertDialog.Builder mSigningDialogBuilder;
	private AlertDialog.Builder mSignatureReportBuilder;
	private AlertDialog.Builder mPasswordEntryBuilder;
	private AlertDialog mPasswordEntry;
	private EditText mPasswordText;
	private AlertDialog mTextEntry;
	private EditText mEditText;

	private Runnable changeReporter;

	private BookMarkDao mBookMarkDB = null;
	private BookNoteDao mBookNoteDaoDB = null;
	private BookNoteType mBookNoteType = null;
	private String mStrBookId = null;
	private Func m_Func = null;
	protected OnDrawBookNotes mDrawBookNote = null;
	private int ScreenW = 0;
	private int ScreenH = 0;
	/**
	 * Character lists per page, keyed by the page number as a decimal string; static, so all page
	 * views share it, and synchronized because background draw tasks write to it while drawing
	 * code reads from it.
	 */
	private static Map<String, List<PDFText>> mPDFTextDataList = null;
	
	/**
	 * Every helper is created with the given context; strBookId selects which book's bookmark and
	 * note rows this view queries.
	 */
	public YcanPDFPageView(Context c, long hPDF, PDFFileLib core,
			Point parentSize, Bitmap sharedHqBm,String strBookId) {
		super(c, parentSize, sharedHqBm);
		mCore = core;
		mPDFHandle = hPDF;
		
		if ( mDrawBookNote == null ) {
			mDrawBookNote = new OnDrawBookNotes(c,mCore,mPDFHandle);
		}
		if( mBookMarkDB == null ) {
			mStrBookId = strBookId;
			mBookMarkDB = new BookMarkDao(c);
		}
		if( mBookNoteDaoDB == null ) {
			mBookNoteDaoDB = new BookNoteDao(c);
		}
		if( mBookNoteType == null ) {
			mBookNoteType = new BookNoteType(c);
		}
		if ( m_Func == null ) {
			m_Func = new Func(c);
		}
		// The shared map is created by the first view constructed and reused by later ones, so
		// text cached for a page stays available when a new view for that page is built.
		if ( mPDFTextDataList == null ) {
			mPDFTextDataList = Collections.synchronizedMap(new HashMap<String, List<PDFText>>());
		}
		// Screen size in pixels comes from the default display and is later handed to the
		// magnifier drawing call.
		if ( ScreenW == 0 || ScreenH == 0 ) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) mContext .getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			ScreenW = dm.widthPixels;
			ScreenH = dm.heightPixels;
		}
	}
	
	@Override
	public void setChangeReporter(Runnable reporter) {
		changeReporter = reporter;
	}
	@Override
	public int getViewLeft(){
		return getPageViewLeft();
	}
	@Override
	public int getViewTop(){
		return getPageViewTop();
	}
	@Override
	public String getputTextContent(){
		return getputTextEditContent();
	}
	@Override
	public PointF[][] saveDraw(){
		return getDraw();
	}
	@Override
	public void putTextEditShow(float x,float y,YcanPDFReaderView view){
		putTextEditShowXY(-1, -1, "",x,y,"",view);
	}
	
	/**
	 * Moves the note whose annotationIndex equals booknotecheckid by disx and disy, in the same
	 * units as the stored points, after clamping the offset so the note's picture (bmp divided by
	 * fzoom) stays within the page of pageW by pageH pixels. The rebuilt XML is written to the
	 * note DAO and view.setNoteSave(true) is called.
	 */
	@Override
	protected void editNoteMovingData(long booknotecheckid,
			float fzoom,float disx,float disy,int pageW, int pageH,Bitmap bmp,YcanPDFReaderView view) {
		List<Map<String,Object>> BookNoteDataItem = mBookNoteDaoDB.findPageNumList(mStrBookId, String.valueOf(mPageNumber));
		if ( BookNoteDataItem != null ) {
				int mBookNoteDataItemCount = BookNoteDataItem.size();
			if ( mBookNoteDataItemCount > 0 && GetCurPageTextArry(mPageNumber) != null ) {
				for ( int i = 0; i < mBookNoteDataItemCount; i++ ) {
					// Values are parsed with Integer.parseInt, so a row whose pageNum or
					// annotationIndex is not an integer string throws here.
					int pagenum = Integer.parseInt(BookNoteDataItem.get(i).get("pageNum").toString());
					int noteid = Integer.parseInt(BookNoteDataItem.get(i).get("annotationIndex").toString());
					if (mPageNumber == pagenum && booknotecheckid == noteid) {
						String strBookDaoId = BookNoteDataItem.get(i).get("id").toString();
						String mBookNoteDataItemTmp = BookNoteDataItem.get(i).get("context").toString();
						ParseNoteXml nParseNoteXml = new ParseNoteXml(getContext());
						nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
						
						String strType = nParseNoteXml.GetAttributeValue("Type");
						float fontsize = Float.valueOf(nParseNoteXml.GetAttributeValue("LineWidth"));
						Paint paint = new Paint();
						paint.setTextSize(fontsize);
						
						String strData = nParseNoteXml.GetXmlData();
						// The Notes element is split off first so its text is not read as
						// coordinates; 7 and 8 are the lengths of the opening and closing Notes
						// tags.
						int NotesPos = strData.indexOf("<Notes>");
						String strNotes = "";
						String strPt = "";
						if(NotesPos!=-1) {
							strNotes = strData.substring(NotesPos,strData.length());
							strNotes = strNotes.substring(7,strNotes.length()-8);
							strPt = strData.substring(0,NotesPos);
						}else{
							strPt = strData.substring(0,strData.length());
						}
						
						// ptList holds the note's points as alternating x, y values
						Vector<Float> ptList = new Vector<Float>();
						// Captures the text between a closing angle bracket and the next closing
						// tag, which in the point XML is each X or Y value in document order.
						Pattern patt = Pattern.compile(">([^</]+)</");
						Matcher m = patt.matcher(strPt);
						while( m.find() ) {
							ptList.add(Float.valueOf(m.group(1)));
						}
						float pttmp = 0;
						// Leftmost x is the smallest non-negative x, so -1 markers are skipped,
						// though the start value is the first x whatever its sign. At least one
						// value must exist or get(0) throws.
						float lefttmp = ptList.get(0);
						for ( int n = 0; n < ptList.size(); n += 2 ) {
							pttmp = ptList.get(n);
							if ( pttmp >= 0 ) {
								if ( lefttmp > pttmp )
									lefttmp = pttmp;
							}
						}
						// Left clamp example: with lefttmp 20 and disx -50 the note would leave
						// the page, so disx becomes -12 and the new left edge sits at 8.
						if ( lefttmp+disx < 0  ) {
							disx = -Math.abs(lefttmp) + 8;
						}
						// Right clamp in page units: pageW 1000 at fzoom 2 gives a page 500 wide;
						// a 200-pixel bitmap is 100 wide, so lefttmp 400 with disx 50 reaches 550
						// and disx is cut to 0, putting the right edge on 500.
						float bmpW = (float)bmp.getWidth()/fzoom;
						if( lefttmp+ bmpW +disx > (float)pageW/fzoom ) {
							disx = (float)pageW/fzoom-lefttmp- bmpW;
						}
						
						// Scans only odd indices (the y values), because the body's n++ plus the
						// loop's n++ step by two; for a signature the loop stops after the first
						// y.
						float toptmp = ptList.get(1);
						for ( int n = 1; n < ptList.size(); n++ ) {
							pttmp = ptList.get(n);
							if ( pttmp >= 0 ) {
								if ( toptmp > pttmp )
									toptmp = pttmp;
							}
							n++;
							if ( Integer.parseInt(strType) == BookNoteType.Comment_Signature) {
								break;
							}
						}
						
						float bmpH =  (float)bmp.getHeight()/fzoom;
						// A signature's y is treated as the vertical centre of its bitmap and
						// clamped with half the bitmap height; other types keep their top 4 page
						// units down for put-text and 8 for the rest.
						if ( Integer.parseInt(strType) == BookNoteType.Comment_Signature) {
							if ( toptmp + disy - bmpH/2 < 0  ) {
								disy = -toptmp + bmpH/2;
							}
						}else {
							if ( toptmp + disy < 0  ) {
								if ( Integer.parseInt(strType) == BookNoteType.Comment_Puttext) {
									disy = -toptmp + 4;
								}else {
									disy = -toptmp + 8;
								}
							}
						}
						// Bottom clamp mirrors the top: a signature's centre stays half a bitmap
						// above the page bottom, and for other types disy is set so the bitmap
						// bottom lands 4 or 8 units past the page height.
						if ( Integer.parseInt(strType) == BookNoteType.Comment_Signature) {
							if ( bmpH/2 +  toptmp + disy > (float)pageH/fzoom ) {
								disy = (float)pageH/fzoom-toptmp - bmpH/2;
							}
						}else {
							if ( toptmp + bmpH + disy > (float)pageH/fzoom ) {
								if ( Integer.parseInt(strType) == BookNoteType.Comment_Puttext) {
									disy = (float)pageH/fzoom- toptmp - bmpH + 4;
								}else {
									disy = (float)pageH/fzoom- toptmp - bmpH + 8;
								}
							}
						}
						// Points are written back pair by pair; a pair with either value at -1
						// keeps its values, so marker points are not shifted. An odd value count
						// makes get(++n) throw.
						strPt = "";
						for ( int n = 0; n < ptList.size(); n++ ) {
							float ptfx = ptList.get(n);
							float ptfy = ptList.get(++n);
							if( ptfx != -1 && ptfy != -1) {
								ptfx = ptfx + disx;
								ptfy = ptfy + disy;
							}
							strPt += "<Point><X>" + ptfx + "</X><Y>" + ptfy + "</Y></Point>";
						}
						strNotes = "<Notes>" + strNotes + "</Notes>";
						strData = strPt + strNotes;
						nParseNoteXml.ClearxmlData();
						nParseNoteXml.SetXmlData(strData);
						String strContent = nParseNoteXml.getxml();
						mBookNoteDaoDB.updata(strBookDaoId, strContent);
						// Returns after the first matching row, so a second row with the same
						// annotationIndex on this page is left untouched.
						view.setNoteSave(true);
						return;
					}
				}
			}
		}
	}
	/**
	 * Resizes the matching note: its picture file is rebuilt and its points are shifted according
	 * to which handle selectdir names. selectmovedir 0 grows the picture by |disx| by |disy|
	 * pixels and 1 shrinks it. disx and disy are screen pixels, divided by fzoom before they touch
	 * the points. Unlike a move, no view flag is set afterwards.
	 */
	@Override
	protected void editNoteSelectscaleData(long booknotecheckid,
			float fzoom,long disx,long disy,String selectdir,int selectmovedir) {
		List<Map<String,Object>> BookNoteDataItem = mBookNoteDaoDB.findPageNumList(mStrBookId, String.valueOf(mPageNumber));
		if ( BookNoteDataItem != null ) {
				int mBookNoteDataItemCount = BookNoteDataItem.size();
			if ( mBookNoteDataItemCount > 0 && GetCurPageTextArry(mPageNumber) != null ) {
				for ( int i = 0; i < mBookNoteDataItemCount; i++ ) {
					int pagenum = Integer.parseInt(BookNoteDataItem.get(i).get("pageNum").toString());
					int noteid = Integer.parseInt(BookNoteDataItem.get(i).get("annotationIndex").toString());
					if (mPageNumber == pagenum && booknotecheckid == noteid) {
						String strBookDaoId = BookNoteDataItem.get(i).get("id").toString();
						String mBookNoteDataItemTmp = BookNoteDataItem.get(i).get("context").toString();
						ParseNoteXml nParseNoteXml = new ParseNoteXml(getContext());
						nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
						
						String strPicPath = nParseNoteXml.GetAttributeValue("PicPath");
						String strPicPathorg = strPicPath + "org";
						Bitmap bmporg = BitmapFactory.decodeFile(strPicPathorg);
						SelviRex mycanfunc = new SelviRex(getContext());
						// The new size is taken from the current picture but the bitmap is built
						// from the org copy, so each resize starts from the same source rather
						// than the last result. Any other selectmovedir leaves the file alone.
						if (selectmovedir==0) {
							Bitmap bmp = BitmapFactory.decodeFile(strPicPath);
							bmp = mycanfunc.getLocalBitmap(bmporg,(int)(bmp.getWidth()+Math.abs(disx)),(int)(bmp.getHeight()+Math.abs(disy)));
							mycanfunc.bmptopath(strPicPath,bmp);
						} else if (selectmovedir==1) {
							Bitmap bmp = BitmapFactory.decodeFile(strPicPath);
							bmp = mycanfunc.getLocalBitmap(bmporg,(int)(bmp.getWidth()-Math.abs(disx)),(int)(bmp.getHeight()-Math.abs(disy)));
							mycanfunc.bmptopath(strPicPath,bmp);
						}
						
						String strData = nParseNoteXml.GetXmlData();
						int NotesPos = strData.indexOf("<Notes>");
						String strNotes = "";
						String strPt = "";
						if(NotesPos!=-1) {
							strNotes = strData.substring(NotesPos,strData.length());
							strNotes = strNotes.substring(7,strNotes.length()-8);
							strPt = strData.substring(0,NotesPos);
						}else{
							strPt = strData.substring(0,strData.length());
						}
						
						Vector<Float> ptList = new Vector<Float>();
						Pattern patt = Pattern.compile(">([^</]+)</");
						Matcher m = patt.matcher(strPt);
						while( m.find() ) {
							ptList.add(Float.valueOf(m.group(1)));
						}
						
						strPt = "";
						for ( int n = 0; n < ptList.size(); n++ ) {
							float ptfx = ptList.get(n);
							float ptfy = ptList.get(++n);
							// Handle 0 moves x and y, handle 1 only y, handle 2 moves x and y in
							// opposite senses, handle 3 only y; shrinking uses the opposite signs
							// of growing. disy/2 is long division before the float divide, so disy
							// 41 at fzoom 2 shifts y by 10. Any other selectdir leaves the points
							// unchanged.
							if ( selectdir.equals("0") ) {
								if ( selectmovedir == 0 ) {
									if ( ptfx != -1 && ptfy != -1 ) {
										ptfx = ptfx - Math.abs(disx)/fzoom;
										ptfy = ptfy - Math.abs(disy/2)/fzoom;
									}
								} else if ( selectmovedir == 1 ) {
									if ( ptfx != -1 && ptfy != -1 ) {
										ptfx = ptfx + Math.abs(disx)/fzoom;
										ptfy = ptfy + Math.abs(disy/2)/fzoom;
									}
								}
							}else if ( selectdir.equals("1") ) {
								if ( selectmovedir == 0 ) {
									if ( ptfx != -1 && ptfy != -1 ) {
										ptfy = ptfy - Math.abs(disy/2)/fzoom;
									}
								} else if ( selectmovedir == 1 ) {
									if ( ptfx != -1 && ptfy != -1 ) {
										ptfy = ptfy + Math.abs(disy/2)/fzoom;
									}
								}
							} else if ( selectdir.equals("2") ) {
								if ( selectmovedir == 0 ) {
									if ( ptfx != -1 && ptfy != -1 ) {
										ptfx = ptfx - Math.abs(disx)/fzoom;
										ptfy = ptfy + Math.abs(disy/2)/fzoom;
									}
								} else if ( selectmovedir == 1 ) {
									if ( ptfx != -1 && ptfy != -1 ) {
										ptfx = ptfx + Math.abs(disx)/fzoom;
										ptfy = ptfy - Math.abs(disy/2)/fzoom;
									}
								}
							} else if ( selectdir.equals("3") ) {
								if ( selectmovedir == 0 ) {
									if ( ptfx != -1 && ptfy != -1 ) {
										ptfx = ptfx - 0;
										ptfy = ptfy + Math.abs(disy/2)/fzoom;
									}
								} else if ( selectmovedir == 1 ) {
									if ( ptfx != -1 && ptfy != -1 ) {
										ptfx = ptfx + 0;
										ptfy = ptfy - Math.abs(disy/2)/fzoom;
									}
								}
							}
							
							strPt += "<Point><X>" + ptfx + "</X><Y>" + ptfy + "</Y></Point>";
						}
						strNotes = "<Notes>" + strNotes + "</Notes>";
						strData = strPt + strNotes;
						nParseNoteXml.ClearxmlData();
						nParseNoteXml.SetXmlData(strData);
						String strContent = nParseNoteXml.getxml();
						mBookNoteDaoDB.updata(strBookDaoId, strContent);
						
						return;
					}
				}
			}
		}
	}

	/**
	 * Looks up the matching note on the current page and returns the map the note drawer builds
	 * from its XML; with no match, or before this page's text is cached, the fresh empty map is
	 * returned.
	 */
	@Override
	protected Map<String,Object> getNoteBmpCache(long booknotecheckid) {
		Map<String,Object> mapdata = new HashMap<String,Object>();
		List<Map<String,Object>> BookNoteDataItem = mBookNoteDaoDB.findPageNumList(mStrBookId, String.valueOf(mPageNumber));
		if ( BookNoteDataItem != null ) {
				int mBookNoteDataItemCount = BookNoteDataItem.size();
			if ( mBookNoteDataItemCount > 0 && GetCurPageTextArry(mPageNumber) != null ) {
				for ( int i = 0; i < mBookNoteDataItemCount; i++ ) {
					int pagenum = Integer.parseInt(BookNoteDataItem.get(i).get("pageNum").toString());
					int noteid = Integer.parseInt(BookNoteDataItem.get(i).get("annotationIndex").toString());
					if (mPageNumber == pagenum && booknotecheckid == noteid) {
						String mBookNoteDataItemTmp = BookNoteDataItem.get(i).get("context").toString();
						mapdata = mDrawBookNote.getNoteBmpCache(mBookNoteDataItemTmp,mPageNumber,booknotecheckid);
						return mapdata;
					}
				}
			}
		}
		return mapdata;
	}
	
	/**
	 * Draws every note stored for the current page, not only the selected one; the selection id,
	 * handle, scale sizes, move direction and show flag are passed unchanged to the note drawer
	 * along with the cached character list.
	 */
	@Override
	protected void drawAnnotations(Canvas c,float scale, long booknotecheckid,
			String selectdir,long scalew, long scaleh, int selectmovedir,boolean bshow) {
		List<Map<String,Object>> BookNoteDataItem = mBookNoteDaoDB.findPageNumList(mStrBookId, String.valueOf(mPageNumber));
		if ( BookNoteDataItem != null ) {
				int mBookNoteDataItemCount = BookNoteDataItem.size();
			List<PDFText> curpageTextArry = GetCurPageTextArry(mPageNumber);
			if ( mBookNoteDataItemCount > 0 && curpageTextArry != null ) {
				for ( int i = 0; i < mBookNoteDataItemCount; i++ ) {
					
					int pagenum = Integer.parseInt(BookNoteDataItem.get(i).get("pageNum").toString());
					if (mPageNumber == pagenum) {
						String mBookNoteDataItemTmp = BookNoteDataItem.get(i).get("context").toString();
						
						mDrawBookNote.ShowPDFBookNote(c,scale,mBookNoteDataItemTmp,mPageNumber,curpageTextArry,booknotecheckid,selectdir,scalew,scaleh,selectmovedir,bshow);
					}
				}
			}
		}
	}
	
	/**
	 * Adds the bookmark marker, passing the view width and 0 to the helper, only when a bookmark
	 * row exists for this book and page.
	 */
	@Override
	protected void drawBookMark(Canvas c) {
		if ( mBookMarkDB.findOne(mStrBookId, Integer.toString(mPageNumber)) != null ) { 
			m_Func.AddBookMarkStyle(c,getWidth(),0);
		}
	}

	@Override
	protected void drawBookNoteSelectPic(Canvas c, Vector<Float> StartNotePt,
			Vector<Float> EndNotePt) {
		m_Func.AddBookNoteSelectPic(c,StartNotePt,EndNotePt);
	}

	@Override
	protected Bitmap GetBigglassBmp(View view,long ptx,long pty){
		return m_Func.GetBigglassBmp(view,ptx,pty);
	}

	@Override
	public boolean DrawMoveSelNote(Canvas canvas,Bitmap noteselcachebmp,float ptx,float pty,int pageW,int pageH) {
		return m_Func.DrawMoveSelNote(canvas,noteselcachebmp,ptx,pty,pageW,pageH);
	}
	
	@Override
	protected void AddBookNoteSelectBigglass(Canvas c, Bitmap selectBmp,
			float ptx, float pty,float obligateleft,float obligatetop) {
		m_Func.AddBookNoteSelectBigglass(c,selectBmp,ptx,pty,ScreenW,ScreenH,obligateleft,obligatetop);
	}

	@Override
	protected int ClickSelectPic(Vector<Float> StartNotePt,
			Vector<Float> EndNotePt,float x,float y) {
		return m_Func.onClickSelectPic(StartNotePt,EndNotePt,x,y);
	}
	
	/**
	 * Returns null until a draw task has cached text for this page.
	 */
	@Override
	protected List<PDFText> getText() {
		return mPDFTextDataList.get(String.valueOf(mPageNumber));
	}
	
	/**
	 * Static so code without a view reference can read the cache; returns null before any view has
	 * created the map and for pages not drawn yet.
	 */
	public static List<PDFText> GetCurPageTextArry(int CurPageNum){
		return mPDFTextDataList != null ? mPDFTextDataList.get(String.valueOf(CurPageNum)) : null;
	}
	
	public static int GetLoadcomplete(){
		return loadpagecomplete;
	}
	
	/**
	 * Resets the shared loadpagecomplete value to 0.
	 */
	public static void SetLoadcomplete(){
		loadpagecomplete = 0;
	}

	/**
	 * Background job for a full page patch: it refreshes this page's character list in the shared
	 * map before painting, replacing any list cached earlier for that page.
	 */
	@Override
	protected CancellableTaskDefinition<Void, Void> getDrawPageTask(
			final Bitmap bm, final int sizeX,
			final int sizeY, final int patchX, final int patchY,
			final int patchWidth, final int patchHeight) {
		return new CancellableTaskDefinition<Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				// On API levels 11 to 13 the reused bitmap is cleared to transparent before the
				// library paints into it.
				if (Build.VERSION.SDK_INT >= 11
						&& Build.VERSION.SDK_INT < 14)
					bm.eraseColor(0);
				
				// cache the page's text so notes can be drawn against it
				if ( mPDFTextDataList == null ) 
					mPDFTextDataList = Collections.synchronizedMap(new HashMap<String, List<PDFText>>());
				List<PDFText> mPDFText = new ArrayList<PDFText>();
				// The ArrayList created above is replaced by the library's result, which is stored
				// as returned, including null.
				mPDFText = mCore.GetCharArr(mPDFHandle,mPageNumber);
				mPDFTextDataList.put(String.valueOf(mPageNumber), mPDFText);
				mCore.displayPatch(mPDFHandle, bm, mPageNumber, sizeX, sizeY, patchX,
						patchY, patchWidth, patchHeight);
				return null;
			}
			@Override
			public void doCancel() {}
			@Override
			public void doCleanup() {}
		};
	}

	/**
	 * Same patch painting as the draw task but without re-reading page text, so the cached
	 * character list stays as last fetched.
	 */
	@Override
	protected CancellableTaskDefinition<Void, Void> getUpdatePageTask(
			final Bitmap bm, final int sizeX,
			final int sizeY, final int patchX, final int patchY,
			final int patchWidth, final int patchHeight) {
		return new CancellableTaskDefinition<Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				if (Build.VERSION.SDK_INT >= 11
						&& Build.VERSION.SDK_INT < 14)
					bm.eraseColor(0);
				
				mCore.displayPatch(mPDFHandle, bm, mPageNumber, sizeX, sizeY, patchX,
						patchY, patchWidth, patchHeight);
				return null;
			}
			@Override
			public void doCancel() {}
			@Override
			public void doCleanup() {}
				};
	}

	@Override
	public void setScale(float scale) {
		
	}

	/**
	 * Cancels each pending task held in the fields checked below, interrupting it if running, and
	 * drops the reference before the base view frees its own resources.
	 */
	@Override
	public void releaseResources() {
		if (mPassClick != null) {
			mPassClick.cancel(true);
			mPassClick = null;
		}

		if (mLoadWidgetAreas != null) {
			mLoadWidgetAreas.cancel(true);
			mLoadWidgetAreas = null;
		}

		if (mLoadAnnotations != null) {
			mLoadAnnotations.cancel(true);
			mLoadAnnotations = null;
		}

		if (mSetWidgetText != null) {
			mSetWidgetText.cancel(true);
			mSetWidgetText = null;
		}

		if (mSetWidgetChoice != null) {
			mSetWidgetChoice.cancel(true);
			mSetWidgetChoice = null;
		}

		if (mAddStrikeOut != null) {
			mAddStrikeOut.cancel(true);
			mAddStrikeOut = null;
		}

		if (mDeleteAnnotation != null) {
			mDeleteAnnotation.cancel(true);
			mDeleteAnnotation = null;
		}
		
		super.releaseResources();
	}

	/**
	 * Every tap reports Hit.Nothing, so this view never claims a link, widget or annotation hit.
	 */
	@Override
	public Hit passClickEvent(float x, float y) {
		return Hit.Nothing;
	}

	/**
	 * Nothing is copied; false tells the caller no selection was taken.
	 */
	@Override
	public boolean copySelection() {
		return false;
	}

	@Override
	public void deleteSelectedAnnotation() {}

	@Override
	public void setLinkHighlighting(boolean f) {}

	@Override
	public void deselectAnnotation() {}
}
