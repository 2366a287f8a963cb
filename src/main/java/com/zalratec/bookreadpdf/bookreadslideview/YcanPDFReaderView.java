/*
 * Extends the paged reader view with touch handling for book notes on the displayed PDF page:
 * single and double taps, long-press text selection, dragging and resizing existing notes, and
 * freehand, signature and typed-text drawing. onTouchEvent routes each event by mMode and by
 * whether the page view has a checked note, and hands the drawing work to the displayed
 * YcanPDFView while this class keeps the mode flags and the last touch point. New notes are built
 * as XML Comment elements and stored through BookNoteDao with a NoteID one above the book's
 * current maximum, then read back to get their store id. Most UI reactions go through empty
 * protected hooks that a subclass overrides, such as onCompleteNoteBar and onSelectTextBar.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalratec.booknotes.BookNoteSet;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.ycanbookreader.R;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.database.dao.BookNoteDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class YcanPDFReaderView extends ReaderView
{

	/**
	 * Viewing lets taps, scrolls and flings reach the base view; the other modes make onScroll and
	 * onFling consume the gesture, and onTouchEvent uses Drawing, Selecting, Moving and
	 * Selectscaleing to pick which touch_* helpers run.
	 */
	public enum Mode {Viewing, Selecting, Drawing,Moving,Editing,Selectscaleing}

	/**
	 * Set in setup(), so it holds whichever instance was constructed last.
	 */
	public static YcanPDFReaderView ycanPDFreaderView;
	/**
	 * Minimum finger travel in pixels, on either axis, before a move is passed on for drawing,
	 * moving or resizing.
	 */
	private float TOUCH_DRAWTOLERANCE=2;
	/**
	 * Last touch point accepted by the touch_* helpers; the tolerance check measures against it.
	 */
	private float mdrawX;
	private float mdrawY;
	private final Context mContext;
	private int tapPageMargin;
	private Mode mMode = Mode.Viewing;
	private boolean mLinksEnabled = false;
	private boolean tapDisabled = false;
	protected int m_ldrawmode=-1; // -1: no new annotation
	/**
	 * True while a note is being dragged; it blocks long-press selection and is cleared on
	 * ACTION_UP in onTouchEvent.
	 */
	private boolean bnotemoving=false;
	private int mdirection=0;       //0:indextopt 1:lefttopt 2:righttoup
	private BookNoteDao mBookNoteDao= null;
	private BookNoteType mBookNoteType = null;
	private String strbookId=null;
	/**
	 * Set when a long press starts a text selection, so a second long press does not start
	 * another; invalidateSelectText and a Selecting ACTION_DOWN away from the handles clear it.
	 */
	private boolean bOneSelectEnd=false;
	/**
	 * Set when a touch outside the note being edited ends editing, so the following onSingleTapUp
	 * swallows that tap instead of hiding the note pop-up and toggling the main document area.
	 */
	private boolean bclickOutNote=false;
	/**
	 * Turned true whenever a note is added to the store; callers read and reset it through
	 * getNoteSave and setNoteSave.
	 */
	private boolean m_bsave=false;
	private boolean bnoteselectscaleing=false;
    /**
     * Times of the last two ACTION_DOWN events in milliseconds, used by onTouchEvent to tell
     * single from double taps.
     */
    private long mLastTime=0;
    private long mCurTime=0;
    /**
     * Point of the last ACTION_DOWN, read later by the handler when the delayed tap message
     * arrives.
     */
    private float clickeventx=0;
    private float clickeventy=0;
    /**
     * Zoom captured on the first double tap and the double-tap target zoom; 0 means not yet set,
     * and setScalePage fills in defaults.
     */
    private float fscaleinit=0;
    float fzoomdouclickbig=0;


	protected void onBookNotePopShow(boolean bshow)
	{
	}

	protected void onDocMotion() {
	}

	protected void onHit(Hit item) {
	}

	protected void onTapMainDocArea(boolean bshow)
	{

	}

	protected void onTouchTimeListen() {
	};

	protected void puttexteditdataupdate(String strputtext)
	{
	}

	protected List<Rect> onGetSearchRectData()
	{
		return null;
	}
	protected int onGetSearchPage()
	{
		return -1;
	}
	protected boolean onGetBookmarkstate()
	{
		return false;
	}
	protected void onSetBookmarkstate(boolean bAddBookMark)
	{

	}
	protected boolean onGetDayMode()
	{
		return false;
	}
	protected void onSetPageChange(int nPage)
	{

	}
	protected void onCompleteNoteBar(String strType,String strPic,String strNoteId,String strNotes,String strSelText,String strBookDaoId,String strColor,Vector<Float> Startpt, Vector<Float> Endpt)
	{
	}
	protected void onSelectTextBar(Vector<Float> Startpt, Vector<Float> Endpt,boolean bShow)
	{
	}
	protected void onhideNavigationBar()
	{

	}
	/**
	 * Delivers tap messages from onTouchEvent: 1 is a single click sent 310 ms after a down, and 2
	 * is a double click sent at once. A double click does nothing in Drawing mode, so double taps
	 * while drawing do not zoom the page.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg)
		{

			super.handleMessage(msg);
			switch (msg.what)
			{
			case 1:
				onClickDownevent(clickeventx, clickeventy);
				break;
			case 2:
				if(mMode!=Mode.Drawing) {
					onDoubleClickDownevent(clickeventx, clickeventy);
					setScalePage(clickeventx,clickeventy);
				}
				break;
			}
		}

	};

	protected void onSelectPic()
	{

	}

	protected void PlayShock()
	{

	}
	protected void onLongPressevent(float ptpagex,float ptpagey,float ptclientx,float ptclienty)
	{

	}
	protected void onClickDownevent(float ptx,float pty)
	{

	}
	protected void onDoubleClickDownevent(float ptx,float pty)
	{

	}

	protected void onClickNoteTipBar(String strType,String strNoteId,String strNotes,String strSelText,String strBookDaoId,Vector<Float> Endpt)
	{

	}

	protected void onSaveDraw(int ldrawmode,PointF[][] pt,String strPicPath,String strPutText)
	{


	}

	/**
	 * Link highlighting is applied in onChildSetup, so the children are set up again for the new
	 * flag to show.
	 */
	public void setLinksEnabled(boolean b) {
		mLinksEnabled = b;
		resetupChildren();
	}

	public void setMode(Mode m) {
		mMode = m;
	}

	public Mode getMode() {
		return mMode;
	}

	public YcanPDFReaderView(Context context,String bookId) {
		super(context);
		mContext = context;
		strbookId=bookId;
		setup();
	}

	public YcanPDFReaderView(Context context, AttributeSet attrs,String bookId) {
		super(context, attrs);
		mContext = context;
		strbookId=bookId;
		setup();
	}

	/**
	 * Shared by both constructors; it registers this instance in the static field and creates the
	 * note store and note-type helpers once.
	 */
	private void setup() {
		ycanPDFreaderView=this;
		DisplayMetrics dm=new DisplayMetrics();
		WindowManager wm = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(dm);
		screenW=dm.widthPixels;
		// Margin is the horizontal dpi clamped to at least 100 and at most a fifth of the screen
		// width; the upper clamp runs last, so it wins on narrow screens. Example: xdpi 320 on a
		// 1080-pixel screen gives 216, and xdpi 80 on the same screen gives 100.
		tapPageMargin = (int)dm.xdpi;

		if (tapPageMargin < 100)
			tapPageMargin = 100;
		if (tapPageMargin > screenW/5)
			tapPageMargin = screenW/5;
		if(mBookNoteDao==null)
		{
			mBookNoteDao = new BookNoteDao(mContext);
		}
		if(mBookNoteType==null)
		{
			mBookNoteType = new BookNoteType(mContext);
		}

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		float fzoom;
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		fzoom=pageView.GetZoom();
		// A non-empty result means the tap hit a note; it holds the note id before the first "@"
		// and contains "notetip" or "notebook" to say which part was hit.
		String strResult = pageView.GetCommentByPoint(e.getX(), e.getY(),strbookId);
		if (strResult.length() > 0)
		{
			Vector<Float> ptxy=new Vector<Float>();
			String strNotes="";
			String strSelText="";
			String strBookDaoId="";
			String strColor="";
			String strType= "";
			String strPic="";
			String strCanMove="1";
			String[] hitParts = strResult.split("@");
			String noteid = hitParts[0];
			// Notes are looked up by page, then matched by the NoteID attribute of their XML
			// content; the match fills in text, colour, type, picture path, move flag and the
			// store row id.
			List<Map<String, Object>> BookNoteList= mBookNoteDao.findPageNumList(strbookId, String.valueOf(pageView.getPage()));
			Map<String, Object> mapBookNote = new HashMap<String, Object>();
			for (int i = 0; i < BookNoteList.size(); i++)
        	{
        		mapBookNote=BookNoteList.get(i);
				int NotePage = Integer.parseInt(String.valueOf(mapBookNote.get("pageNum")));
				if(NotePage==pageView.getPage())
				{
					String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
					ParseNoteXml nParseNoteXml=new ParseNoteXml(getContext());
					nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
					String strData = nParseNoteXml.GetXmlData();
					if(noteid.equalsIgnoreCase(nParseNoteXml.GetAttributeValue("NoteID")))
					{
						String strptxy="";
						// The note body is its point list followed by an optional Notes element.
						// The two substrings strip the 7-character "<Notes>" and 8-character
						// "</Notes>", so "<Notes>abc</Notes>" yields "abc"; this assumes the Notes
						// element ends the data.
						int NotesPos = strData.indexOf("<Notes>");
						if (NotesPos != -1)
						{
							strNotes = strData.substring(NotesPos, strData.length());
							strNotes = strNotes.substring(7, strNotes.length() - 8);
							strptxy = strData.substring(0, NotesPos);
						} else
						{
							strptxy = strData.substring(0, strData.length());
						}
						// Each Point adds its X then its Y, so ptxy holds x0, y0, x1, y1 and so on
						// in stored page units.
						Pattern pattern = Pattern.compile("<Point>(.*?)</Point>");
						Matcher matcher = pattern.matcher(strptxy);
						while (matcher.find())
						{
							String data = matcher.group(0);
							Pattern patternX = Pattern.compile("<X>(.*?)(</X>)");
							Matcher matcherX = patternX.matcher(data);
							if(matcherX.find())
							{
								ptxy.add(Float.parseFloat(matcherX.group(1)));//X的值
							}
							Pattern patternY = Pattern.compile("<Y>(.*?)(</Y>)");
							Matcher matcherY = patternY.matcher(data);
							if(matcherY.find())
							{
								ptxy.add(Float.parseFloat(matcherY.group(1)));//Y的值
							}
						}
						strSelText = nParseNoteXml.GetAttributeValue("SelText");
						strBookDaoId = mapBookNote.get("id").toString();
						strColor = nParseNoteXml.GetAttributeValue("Color");
						strType = nParseNoteXml.GetAttributeValue("Type");
						strPic = nParseNoteXml.GetAttributeValue("PicPath");
						strCanMove = nParseNoteXml.GetAttributeValue("canMove");
						break;
					}

				}
			}

			// Stored points are scaled by the current zoom to match the page view's drawn size;
			// the first two points become the note's start and end. This needs at least two stored
			// points.
			float startX = Float.parseFloat(String.valueOf(ptxy.get(0)))*fzoom;
			float startY = Float.parseFloat(String.valueOf(ptxy.get(1)))*fzoom;
			float EndX = Float.parseFloat(String.valueOf(ptxy.get(2)))*fzoom;
			float EndY = Float.parseFloat(String.valueOf(ptxy.get(3)))*fzoom;
			if(strResult.contains("notetip"))
			{
				// The end point is converted to screen coordinates so the tip bar can be placed
				// next to the note.
				Vector<Float> Endpt = pageView.PageToClient(EndX, EndY);
				float clickEpx = Endpt.get(0);
				float clickEpy	= Endpt.get(1);
				onClickNoteTipBar(strType,noteid,strNotes,strSelText,strBookDaoId,Endpt);
			}else if(strResult.contains("notebook"))
			{
				onTapMainDocArea(false);
				ShowCompleteNoteBar(strType,noteid,strNotes,strSelText,strBookDaoId,strColor,strPic,strCanMove,startX,startY,EndX,EndY);
				pageView.refreshsearchview();
			}

			return true;
		}
		pageView.refreshsearchview();
		// tapDisabled is set by a pinch and cleared on the next ACTION_DOWN, so the finger lift
		// that ends a pinch is not taken as a tap.
		if (mMode == Mode.Viewing && !tapDisabled)
		{

			Hit item = pageView.passClickEvent(e.getX(), e.getY());
			onHit(item);
			if ((Hit.Nothing == item) && !mLinksEnabled)
			{
				// The flag is spent on one tap: it is reset here and the main area is left as it
				// was.
				if(bclickOutNote)
				{
					bclickOutNote=false;
				}else
				{
					onBookNotePopShow(false);
					onTapMainDocArea(true);
				}

			}
		}

		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{

		return super.onDown(e);

	}

	@Override
	public void onLongPress(MotionEvent e)
	{

		super.onLongPress(e);
		// getDrawPagePt returns null when the press is on a note, so presses on notes never reach
		// onLongPressevent.
		Vector<Float> pagept = getDrawPagePt(e.getX(),e.getY());
		if(pagept!=null)
		{
			onLongPressevent(pagept.get(0),pagept.get(1),e.getX(),e.getY());
		}

		// A selection already in progress, a note drag or a note resize blocks a new selection.
		if(bOneSelectEnd||bnotemoving||bnoteselectscaleing)return;
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		onTapMainDocArea(false);
		int index = pageView.getcharposfromptarr(e.getX(),e.getY());
		// Both selection ends are first reset with index -1, then the mode changes to Selecting
		// and both ends are set to the character under the finger, giving a one-character
		// selection that onTouchEvent can grow.
		if(index>=0)
		{
			pageView.SetSelectdirection(0);
			pageView.refreshLeftIndex(-1,e.getX(),e.getY());
			pageView.refreshRightIndex(-1,e.getX(),e.getY());
			mMode = Mode.Selecting;
			bOneSelectEnd=true;
			PlayShock();
			pageView.selectText(e.getX(), e.getY());
			pageView.refreshRightIndex(index,e.getX(),e.getY());
			pageView.refreshLeftIndex(index,e.getX(),e.getY());
			pageView.SetBigGlassViewVisible(true);
			pageView.refreshsearchview();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		switch (mMode) {
		case Viewing:
			if (!tapDisabled)
				onDocMotion();
			return super.onScroll(e1, e2, distanceX, distanceY);
		default:
			return true;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		switch (mMode) {
		case Viewing:
			return super.onFling(e1, e2, velocityX, velocityY);
		default:
			return true;
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector d) {
		// Disable taps until the next touch.
		tapDisabled = true;
		return super.onScaleBegin(d);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			clickeventx = event.getX();
			clickeventy= event.getY();
			mLastTime=mCurTime;
			mCurTime=System.currentTimeMillis();
			// Two downs less than 300 ms apart form a double tap: the pending single-click message
			// is removed and message 2 is sent. Example: downs at 1000 and 1200 ms differ by 200,
			// so this is a double tap. Both times are then zeroed so a third quick tap starts a
			// new pair. Otherwise message 1 is scheduled at 310 ms, just after the 300 ms window.
			if(mCurTime - mLastTime < 300){
				mCurTime=0;
				mLastTime=0;
				handler.removeMessages(1);
				handler.sendEmptyMessage(2);
			}else{
				handler.sendEmptyMessageDelayed(1, 310);
			}
		}

		String strCanMove="1";
		onTouchTimeListen();
		long checknoteId=-1;
		float drawX ,drawY ;
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			checknoteId=pageView.getChecknoteId();
		}
		// A checked note (id not -1) means the page view has a selected note; touches are then
		// tested against that note for moving, resizing or showing its bar.
		if(checknoteId!=-1)
		{
			float fzoom=pageView.GetZoom();
			drawX = event.getX();
			drawY = event.getY();
			switch (event.getAction())     //判断TouchEvent所代表的动作
			{
			case MotionEvent.ACTION_DOWN:
				String strResult = pageView.GetCommentByPoint(event.getX(), event.getY(),strbookId);
				// A hit on a note during ACTION_DOWN reloads that note's data the same way
				// onSingleTapUp does, plus its Zoom attribute, which is the zoom it was saved at.
				if (strResult.length() > 0)
				{
					Vector<Float> ptxy=new Vector<Float>();
					String strNotes="";
					String strSelText="";
					String strBookDaoId="";
					String strColor="";
					String strType= "";
					String strPic="";
					float  fzoomcurnote=0;
					String[] hitParts = strResult.split("@");
					String noteid = hitParts[0];
					List<Map<String, Object>> BookNoteList= mBookNoteDao.findPageNumList(strbookId, String.valueOf(pageView.getPage()));
					Map<String, Object> mapBookNote = new HashMap<String, Object>();
					for (int i = 0; i < BookNoteList.size(); i++)
	                {
	                	mapBookNote=BookNoteList.get(i);
						int NotePage = Integer.parseInt(String.valueOf(mapBookNote.get("pageNum")));
						if(NotePage==pageView.getPage())
						{
							String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
							ParseNoteXml nParseNoteXml=new ParseNoteXml(getContext());
							nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
							// strCanMove is read before the id test, so it is overwritten by each
							// note visited and keeps the matched note's value because the loop
							// breaks on the match.
							strCanMove = nParseNoteXml.GetAttributeValue("canMove");
							String strData = nParseNoteXml.GetXmlData();
							if(noteid.equalsIgnoreCase(nParseNoteXml.GetAttributeValue("NoteID")))
							{
								String strptxy="";
								int NotesPos = strData.indexOf("<Notes>");
								if (NotesPos != -1)
								{
									strNotes = strData.substring(NotesPos, strData.length());
									strNotes = strNotes.substring(7, strNotes.length() - 8);
									strptxy = strData.substring(0, NotesPos);
								} else
								{
									strptxy = strData.substring(0, strData.length());
								}
								Pattern pattern = Pattern.compile("<Point>(.*?)</Point>");
								Matcher matcher = pattern.matcher(strptxy);
								while (matcher.find())
								{
									String data = matcher.group(0);
									Pattern patternX = Pattern.compile("<X>(.*?)(</X>)");
									Matcher matcherX = patternX.matcher(data);
									if(matcherX.find())
									{
										ptxy.add(Float.parseFloat(matcherX.group(1)));//X的值
									}
									Pattern patternY = Pattern.compile("<Y>(.*?)(</Y>)");
									Matcher matcherY = patternY.matcher(data);
									if(matcherY.find())
									{
										ptxy.add(Float.parseFloat(matcherY.group(1)));//Y的值
									}
								}
								strSelText = nParseNoteXml.GetAttributeValue("SelText");
								strBookDaoId = mapBookNote.get("id").toString();
								strColor = nParseNoteXml.GetAttributeValue("Color");
								strType = nParseNoteXml.GetAttributeValue("Type");
								strPic = nParseNoteXml.GetAttributeValue("PicPath");
								fzoomcurnote=Float.parseFloat(nParseNoteXml.GetAttributeValue("Zoom"));
								break;
							}
						}
					}
					float startX = Float.parseFloat(String.valueOf(ptxy.get(0)))*fzoom;
					float startY = Float.parseFloat(String.valueOf(ptxy.get(1)))*fzoom;
					float EndX = Float.parseFloat(String.valueOf(ptxy.get(2)))*fzoom;
					float EndY = Float.parseFloat(String.valueOf(ptxy.get(3)))*fzoom;
					if(strResult.contains("notetip"))
					{
						Vector<Float> Endpt = pageView.PageToClient(EndX, EndY);
						float clickEpx = Endpt.get(0);
						float clickEpy	= Endpt.get(1);
						onClickNoteTipBar(strType,noteid,strNotes,strSelText,strBookDaoId,Endpt);
						checknoteId=-1;
						pageView.setChecknoteId(checknoteId);
						onBookNotePopShow(false);
						return true;
					}else if(strResult.contains("notebook"))
					{
						// Touching a different note than the checked one only unchecks the current
						// note and closes the pop-up.
						if(Integer.valueOf(noteid)!=checknoteId)
						{
							checknoteId=-1;
							pageView.setChecknoteId(checknoteId);
							onBookNotePopShow(false);
							pageView.refreshsearchview();
							return true;
						}
						ShowCompleteNoteBar(strType,noteid,strNotes,strSelText,strBookDaoId,strColor,strPic,strCanMove,startX,startY,EndX,EndY);
						pageView.refreshsearchview();
						// Highlight and underline notes follow the text, so they show their bar
						// but never start a drag.
						if(strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_HighLightText)))
						{
							return true;
						}
						if(strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_UnderLine)))
						{
							return true;
						}

					}else if(strResult.contains("noteselect"))
					{
						strResult.split("@");
						String s=hitParts[0];
						String selectdir=hitParts[2];
						{
							if(strCanMove.equals("1"))
							{
								// Before resizing, the note's image is scaled from its saved zoom
								// to the current zoom, and that size is the starting size.
								// Example: saved at zoom 1.0, shown at 1.5, a 200x100 image
								// becomes 300x150.
								mMode = Mode.Selectscaleing;
								bnoteselectscaleing=true;
								Matrix matrix = new Matrix();
								Bitmap bmp = BitmapFactory.decodeFile(strPic);
								matrix.postScale(fzoom/fzoomcurnote,fzoom/fzoomcurnote);
								Bitmap scalebmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
								long scalebmpW=scalebmp.getWidth();
								long scalebmpH=scalebmp.getHeight();
								touch_selectscalestart(drawX,drawY,selectdir,startX,startY,scalebmpW,scalebmpH);
							}
							return true;
						}

					}
					// Any other hit on a movable note starts a drag from the touch point.
					if(strCanMove.equals("1"))
					{
						mMode = Mode.Moving;
						bnotemoving=true;
						touch_movestart(drawX,drawY);
					}
				} else
				{
					pageView.refreshsearchview();
					checknoteId=-1;
					pageView.setChecknoteId(checknoteId);
					onBookNotePopShow(false);
					if(mMode == Mode.Editing)
					{
						bclickOutNote=true;
						puttexteditdone();
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are forwarded only in the mode set on ACTION_DOWN, and the pop-up stays
				// hidden while the note changes.
				if(mMode == Mode.Moving)
				{
					onBookNotePopShow(false);
					touch_movemove(drawX,drawY);
				}
				if(mMode == Mode.Selectscaleing)
				{
					onBookNotePopShow(false);
					touch_selectscalemove(drawX,drawY);
				}
				break;
			case MotionEvent.ACTION_UP:
				if(mMode == Mode.Moving)
				{
					touch_moveup();
				}
				if(mMode == Mode.Selectscaleing)
				{
					touch_selectscaleup();
				}
				// After a drag or resize the checked note is read again from the store for the
				// displayed page, whose number is the 0-based view index plus one, so its bar is
				// shown at the note's current position.
				if(checknoteId!=-1)
				{
					int nPage = getDisplayedViewIndex() + 1;
					List<Map<String, Object>> BookNoteList= mBookNoteDao.findPageNumList(strbookId, String.valueOf(nPage));
					Map<String, Object> mapBookNote = new HashMap<String, Object>();
					String strNotes="";
					String strType= "";
					String strPic="";
					String strColor="";
					String strSelText="";
					String strBookDaoId="";
					Vector<Float> ptxy=new Vector<Float>();
					for (int i = 0; i < BookNoteList.size(); i++)
	                {
	                	mapBookNote=BookNoteList.get(i);
						int NotePage = Integer.parseInt(String.valueOf(mapBookNote.get("pageNum")));
						if(NotePage==nPage)
						{
							String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
							ParseNoteXml nParseNoteXml=new ParseNoteXml(getContext());
							nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
							String strData = nParseNoteXml.GetXmlData();
							if(String.valueOf(checknoteId).equalsIgnoreCase(nParseNoteXml.GetAttributeValue("NoteID")))
							{
								String strptxy="";
								int NotesPos = strData.indexOf("<Notes>");
								if (NotesPos != -1)
								{
									strNotes = strData.substring(NotesPos, strData.length());
									strNotes = strNotes.substring(7, strNotes.length() - 8);
									strptxy = strData.substring(0, NotesPos);
								} else
								{
									strptxy = strData.substring(0, strData.length());
								}
								Pattern pattern = Pattern.compile("<Point>(.*?)</Point>");
								Matcher matcher = pattern.matcher(strptxy);
								while (matcher.find())
								{
									String data = matcher.group(0);
									Pattern patternX = Pattern.compile("<X>(.*?)(</X>)");
									Matcher matcherX = patternX.matcher(data);
									if(matcherX.find())
									{
										ptxy.add(Float.parseFloat(matcherX.group(1)));//X的值
									}
									Pattern patternY = Pattern.compile("<Y>(.*?)(</Y>)");
									Matcher matcherY = patternY.matcher(data);
									if(matcherY.find())
									{
										ptxy.add(Float.parseFloat(matcherY.group(1)));//Y的值
									}
								}
								strSelText = nParseNoteXml.GetAttributeValue("SelText");
								strBookDaoId = mapBookNote.get("id").toString();
								strColor = nParseNoteXml.GetAttributeValue("Color");
								strType = nParseNoteXml.GetAttributeValue("Type");
								strPic = nParseNoteXml.GetAttributeValue("PicPath");
								strCanMove = nParseNoteXml.GetAttributeValue("canMove");
								break;

							}
						}
					}
					float startX = Float.parseFloat(String.valueOf(ptxy.get(0)))*fzoom;
					float startY = Float.parseFloat(String.valueOf(ptxy.get(1)))*fzoom;
					float EndX = Float.parseFloat(String.valueOf(ptxy.get(2)))*fzoom;
					float EndY = Float.parseFloat(String.valueOf(ptxy.get(3)))*fzoom;
					ShowCompleteNoteBar(strType,String.valueOf(checknoteId),strNotes,strSelText,strBookDaoId,strColor,strPic,strCanMove,startX,startY,EndX,EndY);

				}else
				{
					onBookNotePopShow(false);
				}
				// Both flags are cleared on every lift, re-allowing long-press selection.
				bnotemoving=false;
				bnoteselectscaleing=false;
				break;
			}
		}
		// In Drawing mode a down starts a path, moves extend it and a lift ends it; how it is
		// saved depends on m_ldrawmode in touch_updraw.
		if(mMode == Mode.Drawing)
		{
			drawX = event.getX();
			drawY = event.getY();
			switch (event.getAction())     //判断TouchEvent所代表的动作
			{
			case MotionEvent.ACTION_DOWN:
				touch_startdraw(drawX, drawY);
				break;
			case MotionEvent.ACTION_MOVE:
				touch_movedraw(drawX,drawY);
				break;
			case MotionEvent.ACTION_UP:
				touch_updraw();
				break;
			}
		}

		if(mMode == Mode.Selecting)
		{
			switch (event.getAction())     //判断TouchEvent所代表的动作
			{
			case MotionEvent.ACTION_DOWN:
				// GetSelectPicPos returns 1 or 2 when the down is on a selection handle; anything
				// else ends the selection.
				mdirection = pageView.GetSelectPicPos(event.getX(), event.getY());
				if(mdirection==1||mdirection==2)
				{
					pageView.SetBigGlassViewVisible(true);
					onSelectTextBar(null,null,false);
				}else
				{
					bOneSelectEnd=false;
					invalidateSelectText();
				}
				break;
			case MotionEvent.ACTION_MOVE:
                if(pageView != null)
                {
					int newindex = pageView.selectText(event.getX(), event.getY());
					int lefttextindex=pageView.getLeftIndex();
					int righttextindex=pageView.getRightIndex();
					if(newindex!=-1)
					{
						// With no handle held, a one-character selection grows toward the finger:
						// a smaller index moves the left end with direction 1, a larger one moves
						// the right end with direction 2. Example: left=right=5 and the finger is
						// over 3, so left becomes 3. The same index returns false at once.
						if(mdirection==0)
						{
							if(lefttextindex==righttextindex)
							{
								if(lefttextindex==newindex)
									return false;
								if(lefttextindex>newindex)
								{
									pageView.SetSelectdirection(1);
									pageView.refreshLeftIndex(newindex,event.getX(),event.getY());
								}else
								{
									if(lefttextindex<newindex)
									{
										pageView.SetSelectdirection(2);
										pageView.refreshRightIndex(newindex,event.getX(),event.getY());
									}
								}
								pageView.refreshsearchview();
							}else
							{
								// For a longer selection the current direction says which end
								// follows the finger; if the ends have crossed (left above right),
								// the direction flips and the still end is reassigned so that left
								// stays at or below right.
								int SelectDir=pageView.getSelTextDir();
								if(SelectDir==1)
								{
									if(lefttextindex>righttextindex)
									{
										pageView.SetSelectdirection(2);
										pageView.refreshRightIndex(newindex,event.getX(),event.getY());
										pageView.refreshLeftIndex(righttextindex,event.getX(),event.getY());
									}else
									{
										if(lefttextindex<righttextindex)
										{
											pageView.SetSelectdirection(1);
											pageView.refreshLeftIndex(newindex,event.getX(),event.getY());
										}
									}

								}else
								if(SelectDir==2)
								{
									if(lefttextindex>righttextindex)
									{
										pageView.SetSelectdirection(1);
										pageView.refreshLeftIndex(newindex,event.getX(),event.getY());
										pageView.refreshRightIndex(lefttextindex,event.getX(),event.getY());
									}else
									{
										if(lefttextindex<righttextindex)
										{
											pageView.SetSelectdirection(2);
											pageView.refreshRightIndex(newindex,event.getX(),event.getY());
										}
									}

								}
								pageView.refreshsearchview();
							}
						}else
						{
							// Grabbing a handle only fixes the direction for the move; mdirection
							// then goes back to 0 so later moves use the branches above.
							if(mdirection==1)
							{
								pageView.refreshRightIndex(righttextindex,event.getX(),event.getY());
								pageView.SetSelectdirection(1);
								mdirection=0;
							}else
							if(mdirection==2)
							{
								pageView.SetSelectdirection(2);
								mdirection=0;
							}
						}
					}

                }
				// Moves in Selecting mode are always consumed, so the page never scrolls while
				// text is being selected.
				return true;

			case MotionEvent.ACTION_UP:
			{
				// On lift the selection bar is placed from the top-left of the first selected
				// character to the bottom-right of the last.
				int lefttextindex=pageView.getLeftIndex();
				int righttextindex=pageView.getRightIndex();
				RectF rectfleft = pageView.getTextIndexRect(lefttextindex);
				RectF rectfright = pageView.getTextIndexRect(righttextindex);
				ShowSelectTextBar(false,rectfleft.left,rectfleft.top,rectfright.right,rectfright.bottom);
				pageView.SetBigGlassViewVisible(false);
				break;
			}
			}
		}
		int action = event.getAction();
		/* A new touch enables taps again */
		if ((action & event.getActionMasked()) == MotionEvent.ACTION_DOWN)
			tapDisabled = false;
		return super.onTouchEvent(event);
	}

	/**
	 * Starts a note drag in the page view and remembers the start point for the tolerance check.
	 */
	private void touch_movestart(float x, float y)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			pageView.startMoveDraw(x, y);
		}
		mdrawX = x;
		mdrawY = y;
	}
	/**
	 * Moves under TOUCH_DRAWTOLERANCE on both axes are dropped and mdrawX/mdrawY are kept, so
	 * small moves add up until one passes. Example: from (100,100) a move to (101,101.5) is
	 * skipped, while (102,100) is sent.
	 */
	private void touch_movemove(float x, float y)
	{
		float dx = Math.abs(x - mdrawX);
		float dy = Math.abs(y - mdrawY);

		if (dx >= TOUCH_DRAWTOLERANCE || dy >= TOUCH_DRAWTOLERANCE)
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if(pageView!=null)
			{
				pageView.continueMoveDraw(x, y);
			}
			mdrawX = x;
			mdrawY = y;
		}

	}

	/**
	 * Ends the drag in the page view and returns to Viewing; with no page view the mode stays
	 * Moving.
	 */
	private void touch_moveup()
	{

		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			pageView.cancelMoveDraw(this);
			setMode(Mode.Viewing);
		}
	}

	/**
	 * Like touch_movestart, but it also gives the page view the handle direction, the note's
	 * scaled start point and its image size at the current zoom.
	 */
	private void touch_selectscalestart(float x, float y, String selectdir,float startX, float startY,long scalebmpW,long scalebmpH)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			pageView.startSelectscaleDraw(x,y,selectdir,startX,startY,scalebmpW,scalebmpH);
		}
		mdrawX = x;
		mdrawY = y;
	}
	private void touch_selectscalemove(float x, float y)
	{
		float dx = Math.abs(x - mdrawX);
		float dy = Math.abs(y - mdrawY);

		if (dx >= TOUCH_DRAWTOLERANCE || dy >= TOUCH_DRAWTOLERANCE)
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if(pageView!=null)
			{
				pageView.continueSelectscaleDraw(x, y);
			}
			mdrawX = x;
			mdrawY = y;
		}

	}

	private void touch_selectscaleup()
	{

		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			pageView.cancelSelectscaleDraw(this);
			setMode(Mode.Viewing);
		}
	}

	/**
	 * In put-text mode, a down when a path already exists finishes the text with puttextdone and
	 * starts no new path, so a tap elsewhere completes the text.
	 */
	private void touch_startdraw(float x, float y)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			if(m_ldrawmode==BookNoteType.Comment_Puttext)
			{
				PointF[][] path = pageView.saveDraw();
				if(path!=null)
				{
					if(path.length>0)
					{
						puttextdone();
						return;
					}
				}
			}
			pageView.startDraw(x, y);
		}
		mdrawX = x;
		mdrawY = y;
	}

	private void touch_movedraw(float x, float y)
	{
		float dx = Math.abs(x - mdrawX);
		float dy = Math.abs(y - mdrawY);
		if (dx >= TOUCH_DRAWTOLERANCE || dy >= TOUCH_DRAWTOLERANCE)
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if(pageView!=null)
			{
				pageView.continueDraw(x, y);
			}
			mdrawX = x;
			mdrawY = y;
		}

	}

	/**
	 * Shapes other than pencil, signature and put-text are saved as soon as the finger lifts and
	 * the mode goes back to Viewing. Pencil waits for pencildone; signature asks for a picture
	 * through onSelectPic; put-text opens a text box at the path's first point scaled by the
	 * current zoom.
	 */
	private void touch_updraw()
	{
		if((m_ldrawmode!=BookNoteType.Comment_Pencil)&&(m_ldrawmode!=BookNoteType.Comment_Signature)&&(m_ldrawmode!=BookNoteType.Comment_Puttext))
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if(pageView!=null)
			{
				PointF[][] path = pageView.saveDraw();
				onSaveDraw(m_ldrawmode,path,"","");
				pageView.cancelDraw();
			}
			setMode(Mode.Viewing);
		}
		if(m_ldrawmode == BookNoteType.Comment_Signature)
		{
			 onSelectPic();
		}else if(m_ldrawmode == BookNoteType.Comment_Puttext)
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if(pageView!=null)
			{
				PointF[][] path = pageView.saveDraw();
				float fzoom=pageView.GetZoom();
				PointF pathPt[] =  path[0];
			    PointF pt = pathPt[0];
				pageView.putTextEditShow(pt.x*fzoom,pt.y*fzoom,this);
			}
		}
	}

	/**
	 * Saves the signature path with its picture, then checks the note with the largest annotation
	 * index, the one just added. An empty path or a declined picture only discards the drawing;
	 * both ways end in Viewing mode.
	 */
	public void signaturedone(boolean bdone,String picPath)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(bdone&&picPath.length()>0)
		{
			if(pageView!=null)
			{
				PointF[][] path = pageView.saveDraw();
				onSaveDraw(m_ldrawmode,path,picPath,"");
				List<Map<String, Object>> ListMaxNoteId = mBookNoteDao.findBookNoteMaxId(strbookId);
				if(ListMaxNoteId!=null)
				{
					pageView.setChecknoteId(Integer.valueOf(ListMaxNoteId.get(0).get("annotationIndex").toString()));
				}
				pageView.cancelDraw();
			}
			setMode(Mode.Viewing);
		}else
		{
			if(pageView!=null)
			{
				pageView.cancelDraw();
			}
		}
		setMode(Mode.Viewing);
	}

	/**
	 * A null path means nothing was drawn; a message is shown instead of saving. The drawing is
	 * always cleared and the mode set back to Viewing.
	 */
	public void pencildone(boolean bdone)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(bdone)
		{
			if(pageView!=null)
			{
				PointF[][] path = pageView.saveDraw();
				if(path!=null)
				{
					onSaveDraw(m_ldrawmode,path,"","");
				}else
				{
					 Toast.makeText(mContext, getContext().getResources().getString(R.string.nosignaturedata), Toast.LENGTH_SHORT).show();
				}
				pageView.cancelDraw();
			}
		}else
		{
			if(pageView!=null)
			{
				pageView.cancelDraw();
			}
		}
		setMode(Mode.Viewing);
	}
	/**
	 * Empty text is not saved, but the drawing is still cleared and the mode reset.
	 */
	public void puttextdone()
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			String strputtext=pageView.getputTextContent();
			if(strputtext.length()>0)
			{
				PointF[][] path = pageView.saveDraw();
				onSaveDraw(m_ldrawmode,path,"",strputtext);
			}
			pageView.cancelDraw();
		}
		setMode(Mode.Viewing);
	}

	public void puttexteditdone()
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			String strputtext=pageView.getputTextContent();
			// As in puttextdone, empty text saves nothing: the note keeps its text.
			if(strputtext.length()>0)
				puttexteditdataupdate(strputtext);
			pageView.cancelDraw();
		}
		setMode(Mode.Viewing);
	}

	/**
	 * Switches to Editing with the put-text type, so the next touch outside the note saves the
	 * edit through puttexteditdone.
	 */
	protected void onputtextedit(String strbookId,String strnoteid)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			m_ldrawmode = BookNoteType.Comment_Puttext;
			mMode = Mode.Editing;
			pageView.puttextedit(strbookId,strnoteid,this);
		}
	}

	public void puttexteditscroll(int distance)
	{
		super.moveScroll(distance);
	}

	public void hideNavigationBar()
	{
		onhideNavigationBar();
	}

	/**
	 * Stores the type for touch_updraw and passes it to the current page view.
	 */
	@Override
	protected void OnsetdrawMode(int ldrawmode)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		m_ldrawmode=ldrawmode;
		if(pageView!=null)
		{
			pageView.setdrawMode(ldrawmode);
		}
	}
	public int OngetdrawMode()
	{
		return m_ldrawmode;
	}


	@Override
	protected void onChildSetup(int i, View v)
	{
		List<Rect> mCurPDFTextRect= onGetSearchRectData();
		int    searchPage= onGetSearchPage();
		if (mCurPDFTextRect!=null&&searchPage == i)
		{
			((YcanPDFView)v).setSearchBoxes(mCurPDFTextRect);
		} else
			((YcanPDFView)v).setSearchBoxes(null);
		((YcanPDFView)v).setLinkHighlighting(mLinksEnabled);

		if(onGetBookmarkstate())
		{
			((YcanPDFView)v).refreshsearchview();
			onSetBookmarkstate(false);
		}
		if(onGetDayMode())
		{
			((YcanPDFView)v).setScreenMode(2);
		}
		else if(!onGetDayMode())
		{
			((YcanPDFView)v).setScreenMode(0);
		}
        ((YcanPDFView)v).setChangeReporter(new Runnable() {
			@Override
			public void run() {
				applyToChildren(new ReaderView.ViewMapper(){
					@Override
					void applyToView(View view) {
						((YcanPDFView)view).update();
					}
				});
			}
		});
	}

	@Override
	protected void onMoveToChild(int i) {

	}
	@Override
	protected void onMoveOffChild(int i) {
		// Leaving a page drops its annotation selection.
		View v = getView(i);
		if (v != null)
		((YcanPDFView)v).deselectAnnotation();
	}

	@Override
	protected void onSettle(View v) {
		((YcanPDFView)v).updateHq(false);
	}
	@Override
	protected void onUnsettle(View v) {
		((YcanPDFView)v).removeHq();
	}
	@Override
	protected void onNotInUse(View v) {
		((YcanPDFView)v).releaseResources();
	}
	@Override
	protected void onScaleChild(View v, Float scale) {
		((YcanPDFView)v).setScale(scale);
	}
    /**
     * Ends text selection: clears the long-press flag, returns to Viewing, drops the selection and
     * hides the selection bar. It expects a displayed page view.
     */
    public void invalidateSelectText()
	{
    	YcanPDFView pageView = (YcanPDFView)getDisplayedView();
	    bOneSelectEnd =false;
		mMode = Mode.Viewing;
		pageView.deselectText();
    	onSelectTextBar(null,null,false);
	}
	/**
	 * The mode argument is not read; resetting the children makes onChildSetup query onGetDayMode
	 * again.
	 */
	public void setScreenMode(long lmode)
	{
		resetupChildren();
	}

	public void refreshsearchview()
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			pageView.refreshsearchview();
		}
	}
	public void setdrawMode(int ldrawmode)
	{
		OnsetdrawModeChild(ldrawmode);
	}

    /**
     * Converts the selection corners to screen coordinates and always shows the selection bar
     * through onSelectTextBar.
     */
    public void ShowSelectTextBar(boolean bshow,float startX,float startY,float EndX,float EndY)
    {
    	YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		Vector<Float> Startpt=pageView.PageToClient(startX, startY);
		Vector<Float> Endpt=pageView.PageToClient(EndX, EndY);
		float clickStpx = Startpt.get(0);
		float clickStpy	= Startpt.get(1);
		float clickEpx = Endpt.get(0);
		float clickEpy	= Endpt.get(1);
		onSelectTextBar(Startpt,Endpt,true);
    }
	/**
	 * Hides the selection bar first; the note bar only appears when the move flag is "1".
	 */
	public void ShowCompleteNoteBar(String strType,String strNoteId,String strNotes,String strSelText,String strBookDaoId,String strColor,String strPic,String strCanMove,float startX,float startY,float EndX,float EndY)
	{
		onSelectTextBar(null,null,false);
		if(strCanMove.equals("1"))
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			Vector<Float> Startpt=pageView.PageToClient(startX, startY);
			Vector<Float> Endpt=pageView.PageToClient(EndX, EndY);
			onCompleteNoteBar(strType,strPic,strNoteId,strNotes,strSelText,strBookDaoId,strColor, Startpt, Endpt);
		}
	}
	/**
	 * Returns four values: left and top of the first selected character, then right and bottom of
	 * the last, as the page view's text rectangles give them.
	 */
	public Vector<Float> GetSelectTextPoint()
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		Vector<Float> textPoint=new Vector<Float>();
		int leftindex =pageView.getLeftIndex();
		int rightindex =pageView.getRightIndex();
		RectF leftrect = pageView.getTextIndexRect(leftindex);
		textPoint.add(leftrect.left);
		textPoint.add(leftrect.top);
		RectF rightrect = pageView.getTextIndexRect(rightindex);
		textPoint.add(rightrect.right);
		textPoint.add(rightrect.bottom);
		return 	textPoint;
	}
	public Vector<Integer> GetSelectTextIndex()
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		Vector<Integer> textindex=new Vector<Integer>();
		int leftindex =pageView.getLeftIndex();
		int rightindex =pageView.getRightIndex();
		textindex.add(leftindex);
		textindex.add(rightindex);
		return 	textindex;
	}

	public void onSetOpenInitScale(boolean binitscale)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (pageView!=null)
		{
			pageView.SetOpenInitScale(binitscale);
		}
	}
    /**
     * The first call saves the current zoom as the base and uses 2 as the target unless
     * setdouScale set one. At or above the target, the factor passed to scalezoom is base over
     * current; below it, the target itself. Example: base 1.0 and current 2.5 gives 0.4, while
     * current 1.2 gives 2.
     */
    private void setScalePage(float x, float y)
    {
    	if(fscaleinit==0)
    	{
    		fscaleinit=getDisplayedViewZoom();
    	}
    	if(fzoomdouclickbig==0)
    	{
    		fzoomdouclickbig=2;
    	}
    	float fscalecur=getDisplayedViewZoom();
    	if(fscalecur>=fzoomdouclickbig)
    	{
    		super.scalezoom(x, y,fscaleinit/fscalecur);
    	}else
    	{
    		super.scalezoom(x, y, fzoomdouclickbig);
    	}
		
	}

    public void setdouScale(float fscale)
    {
    	fzoomdouclickbig=fscale;
    }
	/**
	 * Zero makes the next double tap take the then-current zoom as its base.
	 */
	public void setfscaleinit()
	{
		fscaleinit= 0;
	}

    /**
     * Returns null when the point is on a note, otherwise the page view's page point for the
     * screen point.
     */
    public Vector<Float> getDrawPagePt(float ptx,float pty)
    {
    	Vector<Float> retpt=null;
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		String strResult = pageView.GetCommentByPoint(ptx,pty,strbookId);
		if (strResult.length() > 0)
		{
			return  retpt;
		}
    	retpt=pageView.getDrawPagePt(ptx, pty);
    	return retpt;
    }
	/**
	 * An index of -1 means the note with the largest NoteID in the book.
	 */
	public void delNoteSignature(String strbookId,int noteidindex)
	{
        if(noteidindex==-1)
        {
        	ParseNoteXml m_ParseNoteXml=new ParseNoteXml(getContext());
        	noteidindex=getMaxNoteId(m_ParseNoteXml);
        }
        mBookNoteDao.deleteByNoteId(strbookId,String.valueOf(noteidindex));
	}

	/**
	 * Finds the note by annotation index across the whole book, sets its canMove attribute,
	 * rebuilds the point list and writes the XML back under the same store id. An index of -1
	 * resolves to the largest NoteID on the first pass.
	 */
	public void canMoveNoteSignature(String strbookId,int noteidindex,String strCanMove)
	{
        List<Map<String, Object>> BookNoteDataItem = mBookNoteDao.findList(strbookId);
        if(BookNoteDataItem!=null)
        {
	        int mBookNoteDataItemCount = BookNoteDataItem.size();
	        if(mBookNoteDataItemCount>0)
	        {
	        	for (int i=0;i<mBookNoteDataItemCount;i++)
            	{
	    			int NotePage =Integer.parseInt(BookNoteDataItem.get(i).get("pageNum").toString());
	    			int noteid = Integer.parseInt(BookNoteDataItem.get(i).get("annotationIndex").toString());
	    			if(noteidindex==-1)
	    			{
	    	        	ParseNoteXml m_ParseNoteXml=new ParseNoteXml(getContext());
	    	        	noteidindex=getMaxNoteId(m_ParseNoteXml);
	    	        }
	    			if (noteidindex==noteid)
	    			{
	    				String strBookDaoId = BookNoteDataItem.get(i).get("id").toString();
	    				String mBookNoteDataItemTmp = BookNoteDataItem.get(i).get("context").toString();
	    				ParseNoteXml nParseNoteXml=new ParseNoteXml(getContext());
	    				nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
	    			    // LineWidth is parsed and set as a text size on a Paint, so the attribute
	    			    // must be a number.
	    			    float fontsize=Float.valueOf(nParseNoteXml.GetAttributeValue("LineWidth")) ;
	    				nParseNoteXml.SetAttributeValue("canMove",strCanMove);
	    				Paint paint=new Paint();
	    				paint.setTextSize(fontsize);
	    				String strData = nParseNoteXml.GetXmlData();
	    				int NotesPos = strData.indexOf("<Notes>");
	    				String strNotes="";
						String strPt="";
	    				if (NotesPos != -1)
						{
							strNotes = strData.substring(NotesPos, strData.length());
	    					strNotes = strNotes.substring(7, strNotes.length() - 8);
							strPt = strData.substring(0, NotesPos);
						} else
						{
							strPt = strData.substring(0, strData.length());
						}
	    				Vector<Float> ptList=new Vector<Float>();
	    				// Captures each text run between ">" and "</", which in the point part are
	    				// the X and Y values in order; they are then paired back into Point
	    				// elements. A run containing "<" or "/" would not match.
	    				Pattern patt=Pattern.compile(">([^</]+)</");
	    				Matcher m=patt.matcher(strPt);
	    				while(m.find())
	    				{
	    					ptList.add(Float.valueOf(m.group(1)));
	    				}
	    				strPt="";
	    				for(int n=0;n<ptList.size();)
						{
							float ptfx = ptList.get(n);
							n++;
							float ptfy = ptList.get(n);
							strPt = strPt +"<Point><X>"+ptfx+"</X><Y>"+ptfy+"</Y></Point>";
							n++;
						}
	    				// The Notes element is always written back, even if the note had none,
	    				// which then gives an empty one.
	    				strNotes="<Notes>"+strNotes+"</Notes>";
						strData=strPt+strNotes;
						nParseNoteXml.ClearxmlData();
						nParseNoteXml.SetXmlData(strData);
	    				String strContext = nParseNoteXml.getxml();
	    				mBookNoteDao.updata(strBookDaoId,strContext);
					    break;
	    			}
            	}
	        }
        }
	}
    /**
     * Builds a Comment element with page number, type, current colour and width, selection
     * position, user, time, a new NoteID and the current zoom, stores it, then reads it back for
     * its store id and shows the note bar for every type but pencil.
     */
    public void  saveDrawNote(String strbookId,String strtype,String strUserName,String strSelText,PointF[][] path,Vector<Integer> vecNotePos,String strPicPath,String strPutText)
	{
    	ParseNoteXml m_ParseNoteXml=new ParseNoteXml(getContext());
		BookNoteSet mBookNoteSet = new BookNoteSet(getContext());
		float fzoom=getZoom();
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("Comments");
		document.setParent(root);
		Element elemComment = root.addElement("Comment");
		elemComment.addAttribute("PageNum",String.valueOf(getDisplayedViewIndex()+1));
		elemComment.addAttribute("Type",strtype);
		elemComment.addAttribute("Color",mBookNoteSet.getBookNotePaintCol());
		elemComment.addAttribute("LineWidth",String.valueOf(mBookNoteSet.getBookNotePaintW(Integer.valueOf(strtype))));
		elemComment.addAttribute("LineStyle","0");
		// Without a selected-text position the attribute is "0,0"; otherwise it holds the first
		// two indexes, such as "12,30".
		String strSelTextPos="0,0";
		if(vecNotePos!=null)
		{
			strSelTextPos=String.valueOf(vecNotePos.get(0))+","+String.valueOf(vecNotePos.get(1));
		}
		elemComment.addAttribute("SelTextPos",strSelTextPos);
		elemComment.addAttribute("User", strUserName);
		elemComment.addAttribute("Time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		// The new id is one above the book's highest NoteID, so the first note of a book gets 1.
		String strNoteid= String.valueOf(getMaxNoteId(m_ParseNoteXml)+1);
		elemComment.addAttribute("NoteID",strNoteid);
		elemComment.addAttribute("NoteRotate","0");
		elemComment.addAttribute("Lable","");
		elemComment.addAttribute("SelText",strSelText);
		elemComment.addAttribute("RegionNote","Note");
		elemComment.addAttribute("Zoom",String.valueOf(fzoom));
		elemComment.addAttribute("PicPath",strPicPath);
		elemComment.addAttribute("PutText",strPutText);
		elemComment.addAttribute("canMove","1");
		String strPt="";
		Vector<Float> vecNotePt=new Vector<Float>();
		// Highlight and underline points are divided by the zoom so they are stored at zoom 1; the
		// reader functions multiply them by the zoom when loading. Example: x=300 at zoom 1.5 is
		// stored as 200.
		if(strtype.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_HighLightText)) || strtype.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_UnderLine)))
		{
			for(int m=0; m<path.length;m++)
			{
				PointF pathPt[] =  path[m];
				int  ptlen=pathPt.length;
				for(int n=0;n<ptlen;n++)
				{
					PointF pt = pathPt[n];
					vecNotePt.add(pt.x);
					vecNotePt.add(pt.y);
					strPt = strPt+"<Point><X>"+pt.x/fzoom+"</X><Y>"+pt.y/fzoom+"</Y></Point>";
				}
			}
		}
		else if(strtype.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Pencil)))
		{
			// pencil strokes, each one closed by a (-1,-1) point
			for(int m=0; m<path.length;m++)
			{
				PointF pathPt[] =  path[m];
				int  ptlen=pathPt.length;
				for(int n=0;n<ptlen;n++)
				{
					PointF pt = pathPt[n];
					vecNotePt.add(pt.x);
					vecNotePt.add(pt.y);
					strPt = strPt+"<Point><X>"+pt.x+"</X><Y>"+pt.y+"</Y></Point>";
				}
				strPt = strPt+"<Point><X>-1</X><Y>-1</Y></Point>";
			}
		}
		else
		{
			// Other shapes keep only the first and last point of the first path.
			PointF pathPt[] =  path[0];
			int  ptlen=pathPt.length;
			PointF ptfirst = pathPt[0];
			PointF ptend = pathPt[ptlen-1];
			vecNotePt.add(ptfirst.x);
			vecNotePt.add(ptfirst.y);
			vecNotePt.add(ptend.x);
			vecNotePt.add(ptend.y);
			strPt ="<Point><X>"+ptfirst.x+"</X><Y>"+ptfirst.y+"</Y></Point>"+"<Point><X>"+ptend.x+"</X><Y>"+ptend.y+"</Y></Point>";
		}
		// The point list is added as CDATA inside Comment, so it is stored as text rather than as
		// child elements.
		elemComment.addCDATA(strPt);
		String strXml= document.getRootElement().asXML();
		Map<String, Object> mapnote =new HashMap<String, Object>();
		mapnote.put("context",strXml);
		mapnote.put("bookId",strbookId);
		mapnote.put("pageNum",String.valueOf(getDisplayedViewIndex()+1));
		mapnote.put("serverId","-1");
		mapnote.put("annotationIndex",strNoteid);
		m_bsave = true;
		mBookNoteDao.add(mapnote);
		// The selection ends before the stored note is reloaded, and the note bar then replaces
		// the selection bar.
		invalidateSelectText();
		String strBookDaoId = null;
		String strColor=null;
		Map<String, Object> mapBookNote = new HashMap<String, Object>();
		List<Map<String, Object>> BookNoteList= mBookNoteDao.findPageNumList(strbookId, String.valueOf(getDisplayedViewIndex()+1));
		for (int i = 0; i < BookNoteList.size(); i++)
    	{
			mapBookNote=BookNoteList.get(i);
			String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
			m_ParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
			if(strNoteid.equalsIgnoreCase(m_ParseNoteXml.GetAttributeValue("NoteID")))
			{
				strBookDaoId = mapBookNote.get("id").toString();
				strColor = m_ParseNoteXml.GetAttributeValue("Color");
				break;
			}
    	}
		if(!strtype.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Pencil)))
		{
			// The bar uses the first four values of vecNotePt, the points before zoom division, so
			// a highlight needs at least two points.
			ShowCompleteNoteBar(strtype, strNoteid, "", strSelText, strBookDaoId, strColor, strPicPath, "1", vecNotePt.get(0), vecNotePt.get(1), vecNotePt.get(2), vecNotePt.get(3));
		}
	}
	/**
	 * Returns -1 when there is no page view or no checked note.
	 */
	public long getSelectId()
	{
		long checknoteId=-1;
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			checknoteId=pageView.getChecknoteId();
		}
		return checknoteId;
	}
	public void beginedrawpencile(long penColor,float penWidth)
	{
		// Splits a packed ARGB colour into a comma-separated string for the note settings.
		// Example: 0xFF3366CC gives "255,51,102,204".
		long alpha=(penColor >>24)&0xff;
		long red=(penColor >>16)&0xff;
		long green=(penColor >> 8)&0xff;
		long blue=(penColor >> 0)&0xff;
		String strColor=alpha+","+red+","+green+","+blue;
		String strtype= String.valueOf(BookNoteType.Comment_Pencil);
		BookNoteSet mBookNoteSet = new BookNoteSet(getContext());
		mBookNoteSet.setBookNotePaintCol(strColor);
		mBookNoteSet.setBookNotePaintW(Integer.valueOf(strtype), penWidth);
		setMode(Mode.Drawing);
		setdrawMode(Integer.valueOf(strtype));
	}
	/**
	 * After pencildone saves, the newest pencil note is taken to be the one with the book's
	 * highest NoteID; it is checked and its bar is placed at its first two stored points scaled by
	 * the current zoom.
	 */
	public void enddrawpencile(String strbookId,boolean bsave)
	{
		pencildone(bsave);
		if(bsave)
		{
			 String strtype= String.valueOf(BookNoteType.Comment_Pencil);
			 List<Map<String, Object>> listdata=mBookNoteDao.findList(strbookId);
			 if(listdata!=null && listdata.size()>0)
			 {
			    	BookNoteSet mBookNoteSet = new BookNoteSet(getContext());
			 		ParseNoteXml nParseNoteXml=new ParseNoteXml(getContext());
			 		String strMaxNoteid=String.valueOf(getMaxNoteId(nParseNoteXml));
			 		float fzoom=getZoom();
			 		String strNoteid;
			 		String strBookDaoId;
			 		Map<String, Object> mapdata =new HashMap<String, Object>();
			 		 String strNotes="";
			 		 String strPt="";
			 	    for (int i = 0; i < listdata.size(); i++)
			     	{
			     		mapdata=listdata.get(i);
			     		String mBookNoteDataItemTmp = mapdata.get("context").toString();
						nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
						strNoteid = nParseNoteXml.GetAttributeValue("NoteID");
						if(strNoteid.equals(strMaxNoteid))
						{
							strBookDaoId = mapdata.get("id").toString();
							m_bsave = true;
							YcanPDFView pageView = (YcanPDFView)getDisplayedView();
							if(pageView!=null)
							{
								pageView.setChecknoteId(Integer.valueOf(strNoteid));
							}
							invalidateSelectText();
							String strData = nParseNoteXml.GetXmlData();
							int NotesPos = strData.indexOf("<Notes>");
							if (NotesPos != -1)
							{
								strNotes = strData.substring(NotesPos, strData.length());
		    					strNotes = strNotes.substring(7, strNotes.length() - 8);
								strPt = strData.substring(0, NotesPos);
							} else
							{
								strPt = strData.substring(0, strData.length());
							}
							Vector<Float> ptList=new Vector<Float>();
		    				Pattern patt=Pattern.compile(">([^</]+)</");
		    				Matcher m=patt.matcher(strPt);
		    				while(m.find())
		    				{
		    					ptList.add(Float.valueOf(m.group(1)));
		    				}
							float startX = Float.parseFloat(String.valueOf(ptList.get(0)))*fzoom;
							float startY = Float.parseFloat(String.valueOf(ptList.get(1)))*fzoom;
							float EndX = Float.parseFloat(String.valueOf(ptList.get(2)))*fzoom;
							float EndY = Float.parseFloat(String.valueOf(ptList.get(3)))*fzoom;
							Vector<Float> Startpt=pageView.PageToClient(startX, startY);
							Vector<Float> Endpt=pageView.PageToClient(EndX, EndY);
							onCompleteNoteBar(strtype,"",strNoteid,"","",strBookDaoId,mBookNoteSet.getBookNotePaintCol(), Startpt, Endpt);
							break;
						}
			     	}
			 }else
			 {
				 Toast.makeText(getContext(), "笔记数据异常", Toast.LENGTH_SHORT).show();
			 }
		}
	}
	/**
	 * Stores a signature note at one point, saved twice as start and end, with the given picture,
	 * then checks it and shows its bar. Unlike saveDrawNote, the drawing mode is switched on
	 * before the note is built.
	 */
	public void addNoteSignature(PointF pt,String strPicPath)
	{
		String strtype= String.valueOf(BookNoteType.Comment_Signature);
		setMode(Mode.Drawing);
		setdrawMode(Integer.valueOf(strtype));
		BookNoteSet mBookNoteSet = new BookNoteSet(getContext());
		ParseNoteXml m_ParseNoteXml=new ParseNoteXml(getContext());
		float fzoom=getZoom();
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("Comments");
		document.setParent(root);
		Element elemComment = root.addElement("Comment");
		elemComment.addAttribute("PageNum",String.valueOf(getDisplayedViewIndex()+1));
		elemComment.addAttribute("Type",strtype);
		elemComment.addAttribute("Color",mBookNoteSet.getBookNotePaintCol());
		elemComment.addAttribute("LineWidth",String.valueOf(mBookNoteSet.getBookNotePaintW(Integer.valueOf(strtype))));
		elemComment.addAttribute("LineStyle","0");
		String strSelTextPos="0,0";
		elemComment.addAttribute("SelTextPos",strSelTextPos);
		elemComment.addAttribute("User", "暂无");
		elemComment.addAttribute("Time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		String strNoteid= String.valueOf(getMaxNoteId(m_ParseNoteXml)+1);
		elemComment.addAttribute("NoteID",strNoteid);
		elemComment.addAttribute("NoteRotate","0");
		elemComment.addAttribute("Lable","");
		elemComment.addAttribute("SelText","");
		elemComment.addAttribute("RegionNote","Note");
		elemComment.addAttribute("Zoom",String.valueOf(fzoom));
		elemComment.addAttribute("PicPath",strPicPath);
		elemComment.addAttribute("PutText","");
		elemComment.addAttribute("canMove","1");
		String strPt="";
		Vector<Float> vecNotePt=new Vector<Float>();
		vecNotePt.add(pt.x);
		vecNotePt.add(pt.y);
		vecNotePt.add(pt.x);
		vecNotePt.add(pt.y);
		strPt ="<Point><X>"+pt.x+"</X><Y>"+pt.y+"</Y></Point>"+"<Point><X>"+pt.x+"</X><Y>"+pt.y+"</Y></Point>";

		elemComment.addCDATA(strPt);
		String strXml= document.getRootElement().asXML();
		Map<String, Object> mapnote =new HashMap<String, Object>();
		mapnote.put("context",strXml);
		mapnote.put("bookId",strbookId);
		mapnote.put("pageNum",String.valueOf(getDisplayedViewIndex()+1));
		mapnote.put("serverId","-1");
		mapnote.put("annotationIndex",strNoteid);
		m_bsave = true;
		mBookNoteDao.add(mapnote);

		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			pageView.setChecknoteId(Integer.valueOf(strNoteid));
		}
		invalidateSelectText();
		String strBookDaoId = "";
		Map<String, Object> mapBookNote = new HashMap<String, Object>();
		List<Map<String, Object>> BookNoteList= mBookNoteDao.findPageNumList(strbookId, String.valueOf(getDisplayedViewIndex()+1));
		for (int i = 0; i < BookNoteList.size(); i++)
    	{
			mapBookNote=BookNoteList.get(i);
			String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
			m_ParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
		    String strNoteidtmp =	m_ParseNoteXml.GetAttributeValue("NoteID");
		    if(strNoteidtmp.equals(strNoteid))
		    {
		    	strBookDaoId = mapBookNote.get("id").toString();
		    }
    	}

		float startX = Float.parseFloat(String.valueOf(vecNotePt.get(0)))*fzoom;
		float startY = Float.parseFloat(String.valueOf(vecNotePt.get(1)))*fzoom;
		float EndX = Float.parseFloat(String.valueOf(vecNotePt.get(2)))*fzoom;
		float EndY = Float.parseFloat(String.valueOf(vecNotePt.get(3)))*fzoom;
		Vector<Float> Startpt=pageView.PageToClient(startX, startY);
		Vector<Float> Endpt=pageView.PageToClient(EndX, EndY);
		onCompleteNoteBar(strtype,strPicPath,strNoteid,"","",strBookDaoId,mBookNoteSet.getBookNotePaintCol(), Startpt, Endpt);
	}
	/**
	 * Returns 0 for a book without notes. The given parser is used as scratch and is left holding
	 * the last note read, so callers that reuse it parse again first.
	 */
	public int getMaxNoteId(ParseNoteXml m_ParseNoteXml)
	{
		int noteidtmp;
		int maxNoteID=0;
		List<Map<String, Object>> BookNoteDataList = mBookNoteDao.findList(strbookId);
		if(BookNoteDataList==null ||BookNoteDataList.size()==0)
		{
			return 0;
		}
		for (int i = 0; i < BookNoteDataList.size(); i++)
		{
			String strContext = BookNoteDataList.get(i).get("context").toString();
			m_ParseNoteXml.ParseNoteXmlData(strContext);
			noteidtmp = Integer.parseInt(m_ParseNoteXml.GetAttributeValue("NoteID"));
			maxNoteID = java.lang.Math.max(maxNoteID, noteidtmp);
		}
		return maxNoteID;
	}
	/**
	 * Forwards page changes from the base view to the subclass hook.
	 */
	@Override
	public void SetPageChange(int nPage) {
		onSetPageChange(nPage);
	}

	public void setNoteSave(boolean bsave)
	{
		m_bsave=bsave;
	}

	public boolean getNoteSave()
	{
		return m_bsave;
	}
	/**
	 * Returns -1 when there is no displayed page view.
	 */
	public float getZoom()
	{
		float fzoom=-1;
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if(pageView!=null)
		{
			fzoom= pageView.GetZoom();
		}
		return fzoom;
	}
}
