/*
 * Shows a selected passage with its note text for editing, then returns a result to the caller.
 * onCreate reads every input from the launching Intent's string extras, and InitLayout fills the
 * views and wires both buttons to one listener. The note is shown after getEmoji, and edited text
 * is compared and saved after getEmojiToStr. The cancel button, the OK button, the back key and
 * the static closepage all finish with result code 1 and "gopage" set to -1; only OK with a
 * changed note writes through ParseNoteXml and sets "bsave" to true.
 */
package com.zalratec.booknotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.ycanbookreader.R;
import com.selvirex.booknote.ParseNoteXml;
import com.selvirex.func.SoftKeyBoardListener;
import com.selvirex.func.SelviRex;

public class BookNoteEdit extends Activity{
	/**
	 * Set to the newest instance in onCreate and read by closepage, so other code can close the
	 * editor without holding a reference.
	 */
	public static BookNoteEdit m_Activity = null;
	private TextView  tvnoteedittipseltext = null;
	private EditText  editnoteedittipnotes = null;
	private String    mstrBookNotes = null;
	private String    mstrNoteId = null;
	private String    mstrSelText = null;
	private String    mstrBookId = null;
	private String    mstrPageNum = null;
	private String    mstrBookDaoId = null;
	private String    mstrFileType = null;
	private String    mstrOrientation = null;
	private SelviRex  mycanfunc = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.booknoteedit);
	    m_Activity = this;
	    
	    // Must exist before InitLayout and the keyboard callbacks, since both call into it.
	    if(mycanfunc==null) {
			mycanfunc = new SelviRex(getApplicationContext());
		}
	    
	    //软键盘监听函数处理
	    SoftKeyBoardListener.setListener(BookNoteEdit.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
			// The navigation bar is hidden again whenever the soft keyboard opens or closes; the
			// height argument is unused.
			@Override
			public void keyBoardShow(int height) {
				mycanfunc.HideNavigationBar(BookNoteEdit.this.getWindow().getDecorView());
			}
			
			@Override
			public void keyBoardHide(int height) {
				mycanfunc.HideNavigationBar(BookNoteEdit.this.getWindow().getDecorView());
			}
	    });
	    
	    // Every input, including page number, file type and orientation, arrives as a String
	    // extra; a missing key gives null.
	    mstrSelText   = getIntent().getStringExtra("seltext");
	    mstrNoteId    = getIntent().getStringExtra("noteid");
	    mstrBookNotes = getIntent().getStringExtra("booknotes");
	    mstrBookId    = getIntent().getStringExtra("bookId");
	    mstrPageNum   = getIntent().getStringExtra("pageNum");
	    mstrBookDaoId = getIntent().getStringExtra("bookdaoid");
	    mstrFileType  = getIntent().getStringExtra("filetype");
	    mstrOrientation = getIntent().getStringExtra("orientation");
	    
	    //初始化批注Note对话框
	    InitLayout();
	}
	
	/**
	 * Orientation "1" forces portrait and "2" forces landscape; any other value leaves orientation
	 * unchanged. The request is made before super.onResume.
	 */
	@Override
	protected void onResume() {
		//设置屏幕是否发生横竖屏的切换
		if(mstrOrientation.equalsIgnoreCase("1"))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    else if(mstrOrientation.equalsIgnoreCase("2"))
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		super.onResume();
	}
	
	/** 初始化页面数据*/
    private void InitLayout() { 	
		tvnoteedittipseltext = findViewById(R.id.tv_noteedittipseltext);
		tvnoteedittipseltext.setText(mstrSelText);
		
		editnoteedittipnotes =  findViewById(R.id.edit_noteedittipnotes);
		// The stored note goes through getEmoji before display. The OK and back handlers convert
		// the edited text back with getEmojiToStr before comparing it with the stored note.
		String strEmoji = mycanfunc.getEmoji(mstrBookNotes);
		editnoteedittipnotes.setText(strEmoji);	
		
		Button btnnoteeditcancel = findViewById(R.id.btn_noteeditcancel);
		btnnoteeditcancel.setOnClickListener(listener);
		Button btnnoteeditok = findViewById(R.id.btn_noteeditok);
		btnnoteeditok.setOnClickListener(listener);
	}
    
    /**
     * One listener serves both buttons and dispatches on the view id. The keyboard is hidden
     * first, so it does not stay open after the activity finishes.
     */
    private View.OnClickListener listener=new View.OnClickListener(){
  		@Override
  		public void onClick(View v) {
  			// The launching Intent is reused as the result, so the caller gets the original extras
  			// plus "gopage" and "bsave".
  			Intent intent=getIntent();
  			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  			imm.hideSoftInputFromWindow(editnoteedittipnotes.getWindowToken(), 0);
  			
  			int id = v.getId();
  			if (id == R.id.btn_noteeditcancel) {
  					intent.putExtra("gopage", -1);
  					setResult(1,intent);
  					BookNoteEdit.this.finish();
  			} else if (id == R.id.btn_noteeditok) {
  					boolean bsave = false;
  					String strEditText = editnoteedittipnotes.getText().toString();
                    // The note counts as unchanged if the edited text equals the stored note
                    // either as typed or after getEmojiToStr. For example, a note shown through
                    // getEmoji and left alone matches on the second test, so nothing is written
                    // and bsave stays false.
                    boolean bsame = mstrBookNotes.equals(strEditText);
                    if(!bsame)
                    	bsame = mstrBookNotes.equals(mycanfunc.getEmojiToStr(strEditText));
                    
  					if(!bsame)
  					{
  						strEditText = mycanfunc.getEmojiToStr(strEditText);  						
  						ParseNoteXml noteParser=new ParseNoteXml(getApplicationContext());
  						// File type "0" saves with the page number and a final argument of 0. Type
  						// "1" passes an empty page and a final argument of 1. Any other type
  						// writes nothing, but bsave is still set to true.
  						if(mstrFileType.equalsIgnoreCase("0"))
  							noteParser.EditBookNotes(mstrBookId,mstrNoteId,mstrBookDaoId,mstrPageNum,strEditText,0,0);
  						else if(mstrFileType.equalsIgnoreCase("1"))
  							noteParser.EditBookNotes(mstrBookId,mstrNoteId,mstrBookDaoId,"",strEditText,0,1);
  						
  						bsave = true;
  					}
  					
  					intent.putExtra("bsave", bsave);
  					intent.putExtra("gopage", -1);
  					setResult(1,intent);
  					
  					BookNoteEdit.this.finish();
  			}
  		}
  	};
  	
 
	/** 监听物理按键,当手机的back按键被点击时
	 * 若批注内容已修改则提示未保存,然后返回结果并关闭页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
   	  	{
		   	case KeyEvent.KEYCODE_BACK:
             
			     String strEditText = editnoteedittipnotes.getText().toString();
			     // Change detection here ignores case, and a change only shows the unsaved-changes
			     // toast. Edits are never written from the back key, and the key event still
			     // reaches super.onKeyDown after finish.
			     boolean bsame = mstrBookNotes.equalsIgnoreCase(strEditText);
			     if(!bsame)
				     bsame = mstrBookNotes.equalsIgnoreCase(mycanfunc.getEmojiToStr(strEditText));
			     
			     if(!bsame) {
			    	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.booknoteeditnosave),
						 Toast.LENGTH_SHORT).show();
			     }
			     
	  		     Intent intent = getIntent();
  				 intent.putExtra("gopage", -1);
  				 setResult(1,intent);
  				 
			     finish();
			     break;
		}
		
		return super.onKeyDown(keyCode,event);		
	}
	
	/**
	 * Finishes the editor with the same result as cancel, and does nothing if no instance has been
	 * created yet.
	 */
	public static void closepage() {	
		if(m_Activity!=null) {
			Intent intent = m_Activity.getIntent();
			intent.putExtra("gopage", -1);
			m_Activity.setResult(1,intent);
			m_Activity.finish();
		 }
	}
}
