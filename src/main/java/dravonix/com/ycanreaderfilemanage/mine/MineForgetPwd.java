/*
 * Forgot-password screen shown without a title bar. onCreate inflates mineforgetpwd, finds the
 * user name and code fields, and hooks the get-code and submit buttons to one shared listener.
 * Get-code shows a toast. Submit opens MineEditPwd as a new task and passes none of the entered
 * text to it.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dravonix.com.ycanreaderfilemanage.R;

public class MineForgetPwd extends Activity
{
    private EditText editforgetusername = null;
    private EditText editforgetauthcode = null;
    private TextView tvforgetgetauthcode = null;
    private TextView tvforgetpwdsubmit = null;
    
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
		//此页面不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The layout must be set after requestWindowFeature and before initforgetpwdauth, whose
        // findViewById calls need the inflated views.
        setContentView(R.layout.mineforgetpwd);
        initforgetpwdauth();
    }
    
    private void initforgetpwdauth()
    {
    	// 初始化控件
    	editforgetusername = findViewById(R.id.edit_forgetusername);
    	editforgetauthcode = findViewById(R.id.edit_forgetauthcode);
    	
    	tvforgetgetauthcode = findViewById(R.id.tv_forgetgetauthcode);
        tvforgetgetauthcode.setOnClickListener(listener);
    	
    	tvforgetpwdsubmit = findViewById(R.id.tv_forgetpwdsubmit);
    	tvforgetpwdsubmit.setOnClickListener(listener);
    }
    
    private View.OnClickListener listener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
            // Both buttons share this listener, so the branch is picked by view id; any other id
            // is ignored.
            int id = v.getId();
            if(id == R.id.tv_forgetgetauthcode)
            {
            	Toast.makeText(getApplicationContext(), "获取验证码", Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.tv_forgetpwdsubmit)
            {
            	Intent subintent = new Intent(getApplicationContext(), MineEditPwd.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(subintent);
            }
		}
	};
}
