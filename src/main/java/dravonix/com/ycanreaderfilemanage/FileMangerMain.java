/*
 * Hosts five pages in one container and switches between them from a bottom menu. onCreate reads
 * the starting page index from the launching intent, creates the five fragments and adds them in
 * one transaction with only the starting page shown. initBottomMenu binds each tab row to a shared
 * click listener and tints the current tab's icon; the listener hides the current fragment, shows
 * the tapped one and moves the tint. Activity results, pause, focus and back-key events are
 * forwarded to the shelf fragment or page 4's fragment, most of them only while that page is
 * current, so curPageindex has to track the shown fragment.
 */
package dravonix.com.ycanreaderfilemanage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dravonix.com.ycanreaderfilemanage.filecity.FileCityMain;
import dravonix.com.ycanreaderfilemanage.fileclassify.FileClassifyMain;
import dravonix.com.ycanreaderfilemanage.filesearchmain.FileSearchMain;
import dravonix.com.ycanreaderfilemanage.fileshlef.FileShelfMainFragment;
import dravonix.com.ycanreaderfilemanage.mine.MineMain;

/**
 *  加载Fragment and  init界面并初始化界面组件
 */
public class FileMangerMain extends FragmentActivity
{
    /**
     * Holds the five fragments in the order that page indexes 0 to 4 use, so
     * fragments[curPageindex] is the page the listener hides before showing another.
     */
    private Fragment[] fragments=null;

    private Fragment filesearchmain=null;
    private ImageView ivfilesearchmain=null;

    private Fragment filecitymain=null;
    private ImageView ivfilecitymain=null;

    private Fragment fileshelfmain=null;
    private ImageView ivfileshelfmain=null;

    private Fragment fileclassifymain=null;
    private ImageView ivclassifymain=null;

    private Fragment minemain=null;
    private ImageView ivminemain=null;

    /**
     * Resource id of the tab row last tapped; it starts at 0, which matches no view id, so the
     * first tap on any tab runs the switch, even on the starting tab. Example: opened on page 2, a
     * tap on the shelf tab hides and then shows fragments[2] again.
     */
    private int curPageid=0;
    /**
     * Index of the shown page, set from the intent extra and then by each tab tap, and read by
     * every forwarding method below.
     */
    private int curPageindex=0;
    private FragmentManager fragmentManager=null;
    /**
     * Reassigned on each tap, because a committed FragmentTransaction cannot be committed again.
     */
    private FragmentTransaction transaction=null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filemangermain);

        // The extra is a string such as "2", parsed into the page index; without it the index
        // stays 0, and a non-numeric value makes Integer.valueOf throw NumberFormatException.
        Bundle intentBundle=this.getIntent().getExtras();
        String strpageindex=intentBundle.getString("curPageindex");
        if(strpageindex!=null)
        {
             curPageindex=Integer.valueOf(strpageindex);
        }

       fragmentManager= getSupportFragmentManager();
       transaction= fragmentManager.beginTransaction();
       filesearchmain=new FileSearchMain();
       filecitymain=new FileCityMain();
       fileshelfmain=new FileShelfMainFragment();
       fileclassifymain=new FileClassifyMain();
       minemain=new MineMain();
       fragments=new Fragment[]{filesearchmain,filecitymain,fileshelfmain,fileclassifymain,minemain};

        if(curPageindex ==0)
        {
            // All five fragments go into the same container in one commit, and later taps only
            // toggle visibility, so each page keeps its views and state while it is hidden.
            transaction.add(R.id.framely_content,filesearchmain).add(R.id.framely_content,filecitymain)
                    .add(R.id.framely_content,fileshelfmain).add(R.id.framely_content,fileclassifymain)
                    .add(R.id.framely_content,minemain).show(filesearchmain).hide(filecitymain).hide(fileshelfmain)
                    .hide(fileclassifymain).hide(minemain).commit();
        }
        else if(curPageindex ==2)
        {
            // Same five fragments with the shelf page visible instead; the launcher asks for index
            // 2 when a file path was handed in.
            transaction.add(R.id.framely_content,filesearchmain).add(R.id.framely_content,filecitymain)
                    .add(R.id.framely_content,fileshelfmain).add(R.id.framely_content,fileclassifymain)
                    .add(R.id.framely_content,minemain).hide(filesearchmain).hide(filecitymain).show(fileshelfmain)
                    .hide(fileclassifymain).hide(minemain).commit();
        }
    }
    @Override
    public void onResume()
    {
        // Runs on every resume: rebinds the tab listeners, tints the current tab's icon, and
        // reloads the shelf's downloaded files into the main shelf page.
        initBottomMenu();
        ((FileShelfMainFragment)fileshelfmain).onloaddownfile();
        super.onResume();
    }
    /**
     * Looks up each tab row and icon, binds every row to the shared listener and tints only the
     * current page's icon. The icon fields it fills are used by the listener, so it has to run
     * before any tap; onResume calls it every time, and it re-tints without ever clearing a tint.
     */
    private void initBottomMenu()
    {
        RelativeLayout  rlyfilesearchmain=findViewById(R.id.rly_filesearchmain);
        ivfilesearchmain=findViewById(R.id.iv_filesearchmain);
        rlyfilesearchmain.setOnClickListener(listener);
        if(curPageindex ==0)
        {
            ivfilesearchmain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
        }

        RelativeLayout  rlyfilecitymain=findViewById(R.id.rly_filecitymain);
        ivfilecitymain=findViewById(R.id.iv_filecitymain);
        rlyfilecitymain.setOnClickListener(listener);
        if(curPageindex ==1)
        {
            ivfilecitymain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
        }

        RelativeLayout  rlyfileshelfmain=findViewById(R.id.rly_fileshelfmain);
        ivfileshelfmain=findViewById(R.id.iv_fileshelfmain);
        rlyfileshelfmain.setOnClickListener(listener);
        if(curPageindex ==2)
        {
            ivfileshelfmain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
        }

        RelativeLayout  rlyfileclassifymain=findViewById(R.id.rly_fileclassifymain);
        ivclassifymain=findViewById(R.id.iv_fileclassifymain);
        rlyfileclassifymain.setOnClickListener(listener);
        if(curPageindex ==3)
        {
            ivclassifymain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
        }

        RelativeLayout  rlyminemain=findViewById(R.id.rly_minemain);
        ivminemain=findViewById(R.id.iv_minemain);
        rlyminemain.setOnClickListener(listener);
        if(curPageindex ==4)
        {
            ivminemain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
        }
    }
    private View.OnClickListener listener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Pops every back-stack entry synchronously first, so anything pushed on top of a page
            // is removed before visibility changes.
            while (fragmentManager.getBackStackEntryCount()>0)
            {
                fragmentManager.popBackStackImmediate();
            }
            transaction = fragmentManager.beginTransaction();
            int viewid=v.getId();
            // A tap on the tab that is already current does nothing.
            if(curPageid != viewid)
            {
                // The outgoing page is hidden with the old index before the branch below
                // overwrites curPageindex; in the other order the incoming page would be hidden.
                transaction.hide(fragments[curPageindex]);
                if(viewid==R.id.rly_filesearchmain)
                {
                    curPageindex =0;
                    transaction.show(fragments[curPageindex]).commit();
                    curPageid =R.id.rly_filesearchmain;
                    ivfilesearchmain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
                    // A filter colour of 0 is fully transparent, so the other four icons show
                    // their own colours again.
                    ivfilecitymain.setColorFilter(0);
                    ivfileshelfmain.setColorFilter(0);
                    ivclassifymain.setColorFilter(0);
                    // Every branch except the shelf's ends by calling hidepopmore on the shelf
                    // fragment; the shelf branch calls its onwindowfocuschanged(true) instead.
                    ivminemain.setColorFilter(0);
                    ((FileShelfMainFragment)fileshelfmain).hidepopmore();
                }
                else if(viewid==R.id.rly_filecitymain)
                {
                    curPageindex =1;
                    transaction.show(fragments[curPageindex]).commit();
                    curPageid =R.id.rly_filecitymain;
                    ivfilesearchmain.setColorFilter(0);
                    ivfilecitymain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
                    ivfileshelfmain.setColorFilter(0);
                    ivclassifymain.setColorFilter(0);
                    ivminemain.setColorFilter(0);
                    ((FileShelfMainFragment)fileshelfmain).hidepopmore();
                }
                else if(viewid==R.id.rly_fileshelfmain)
                {
                    curPageindex =2;
                    transaction.show(fragments[curPageindex]).commit();
                    curPageid =R.id.rly_fileshelfmain;
                    ivfilesearchmain.setColorFilter(0);
                    ivfilecitymain.setColorFilter(0);
                    ivfileshelfmain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
                    ivclassifymain.setColorFilter(0);
                    // Showing a fragment raises no window focus event, so the shelf gets the
                    // focus-gained call directly here.
                    ivminemain.setColorFilter(0);
                    ((FileShelfMainFragment)fileshelfmain).onwindowfocuschanged(true);
                }
                else if(viewid==R.id.rly_fileclassifymain)
                {
                    curPageindex =3;
                    transaction.show(fragments[curPageindex]).commit();
                    curPageid =R.id.rly_fileclassifymain;
                    ivfilesearchmain.setColorFilter(0);
                    ivfilecitymain.setColorFilter(0);
                    ivfileshelfmain.setColorFilter(0);
                    ivclassifymain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
                    ivminemain.setColorFilter(0);
                    ((FileShelfMainFragment)fileshelfmain).hidepopmore();
                }
                else if(viewid==R.id.rly_minemain)
                {
                    curPageindex =4;
                    transaction.show(fragments[curPageindex]).commit();
                    curPageid =R.id.rly_minemain;
                    ivfilesearchmain.setColorFilter(0);
                    ivfilecitymain.setColorFilter(0);
                    ivfileshelfmain.setColorFilter(0);
                    ivclassifymain.setColorFilter(0);
                    ivminemain.setColorFilter(getApplication().getResources().getColor(R.color.colorselect));
                    ((FileShelfMainFragment)fileshelfmain).hidepopmore();
                }
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results reach the shelf only while it is the current page, and page 4's fragment calls
        // setHeadPhoto only when resultCode is 1; in any other case nothing here handles the
        // result.
        if(curPageindex ==2)
        {
            ((FileShelfMainFragment)fileshelfmain).onactivityresult(requestCode,resultCode,data);
        }
        if(curPageindex ==4&& resultCode ==1)
        {
            ((MineMain)minemain).setHeadPhoto();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The shelf saves its changes on every pause, whichever page shows, so changes made before
        // switching tab are kept.
        ((FileShelfMainFragment)fileshelfmain).onpause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Focus callbacks reach the shelf fragment only while it is the current page.
        if(curPageindex ==2)
        {
            ((FileShelfMainFragment)fileshelfmain).onwindowfocuschanged(hasFocus);
        }
    }

    @Override
    public boolean onKeyDown(int nKeyCode,KeyEvent event)
    {
        boolean bRel=false;
        switch (nKeyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // On the shelf page the fragment decides first: when onkeycodeback returns true
                // the case falls through to default and the activity's normal back handling runs;
                // when it returns false, break leaves bRel false and super is never called.
                if(curPageindex ==2)
                {
                   bRel=((FileShelfMainFragment)fileshelfmain).onkeycodeback();
                   // the shelf fragment consumed nothing: swallow the back key
                   if(!bRel)
                   {
                       break;
                   }
                }
            // Reached for every key other than back, for back on any page but the shelf, and by
            // fall-through from the shelf case.
            default:
                bRel=super.onKeyDown(nKeyCode, event);
        }
        return bRel;
    }
}
