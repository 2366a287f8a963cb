/*
 * Password change screen shown without a title bar. onCreate inflates mineeditpwd, finds the old
 * and new password fields, and wires the confirm button to one listener, which shows a toast.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dravonix.com.ycanreaderfilemanage.R;

public class MineEditPwd extends Activity
{
    private EditText editeditpwdold = null;
    private EditText editeditpwdnew = null;
    private TextView tveditpwdok = null;
    
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
		//此页面不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // setContentView must follow requestWindowFeature, because window features can only be
        // requested before content is added.
        setContentView(R.layout.mineeditpwd);
        // Views are looked up only after setContentView; before it, findViewById would return
        // null.
        initeditpwd();
    }
    
    private void initeditpwd()
    {
    	editeditpwdold = findViewById(R.id.edit_editpwdold);
    	editeditpwdnew = findViewById(R.id.edit_editpwdnew);
    	
    	tveditpwdok = findViewById(R.id.tv_editpwdok);
    	tveditpwdok.setOnClickListener(listener);
    }
    
    private View.OnClickListener listener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
            // The listener is shared through a field, so it dispatches on the clicked view's id.
            int id = v.getId();
            if(id == R.id.tv_editpwdok)
            {
            	Toast.makeText(getApplicationContext(), "确认", Toast.LENGTH_LONG).show();
            }
		}
	};
}
