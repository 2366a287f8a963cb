/*
 * Login screen: checks that account and password are filled in, then starts the base class request
 * to the login path with those two values. render copies the returned user fields into the local
 * user table and downloads the head photo on a worker thread. When the download call returns,
 * finishHandle on the UI thread shows a toast, hides the keyboard, sets result code 1 and closes.
 * The register link only shows a toast, and the forgot-password link opens MineForgetPwd.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirex.database.dao.UserDao;
import com.selvirex.func.SelviRex;
import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;
import com.selvirex.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.YCanActivity;

public class MineLogin extends YCanActivity {

	// 定义两个全局变量(用户名和密码) 需要后续采用
	private EditText editusername = null;
	private EditText edituserpwd = null;
	// 在列表中，将SelviRex类进行初始化
	private SelviRex mycanfunc = null;

	/**
	 * One listener serves all three links and branches on the clicked view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// 需要进行数据的获取了，这个获取分为两种
			// a.获取数据需要转成String类型进行判断或者发送，这个通过EditText类得到
			// b.获取按钮所触发的动作，这个可以通过内部类的方式得到
			int viewId = v.getId();
			if (viewId == R.id.tv_login) {
				// 如果用户名和密码不为NULL或者空，则进行登录动作，否则进行错误处理
				editusername = findViewById(R.id.edit_username);
				edituserpwd = findViewById(R.id.edit_userpwd);
				String account = editusername.getText().toString();
				String password = edituserpwd.getText().toString();
				// Blank input shows a toast and sends no request.
				if (StringUtils.isBlank(account)
						|| StringUtils.isBlank(password)) {
					Toast.makeText(getApplicationContext(), "请输入用户名和密码",
							Toast.LENGTH_SHORT).show();
				} else {
					new Thread(getData).start();
				}

			} else if (viewId == R.id.tv_register) {
				Toast.makeText(getApplicationContext(), "注册", Toast.LENGTH_SHORT)
						.show();
			} else if (viewId == R.id.tv_forgetpwd) {
				Intent subintent = new Intent(getApplicationContext(),
						MineForgetPwd.class);
				subintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MineLogin.this.startActivity(subintent);
			}
		}

	};

	@Override
	protected String getName() {
		return "登录";
	}

	@Override
	protected int getContentViewID() {
		return R.layout.minelogin;
	}

	@Override
	protected void initViews() {
		// 执行完毕一系列的设置后，就可以对SelviRex类进行初始化了
		if (mycanfunc == null) {
			// Created once and reused; the download thread in render calls it.
			mycanfunc = new SelviRex(getApplication());
		}
		// 设置三个响应动作，抽取成为一个方法
		TextView tvlogin = findViewById(R.id.tv_login);
		tvlogin.setOnClickListener(listener);
		TextView tvregister = findViewById(R.id.tv_register);
		tvregister.setOnClickListener(listener);
		TextView tvforgetpwd = findViewById(R.id.tv_forgetpwd);
		tvforgetpwd.setOnClickListener(listener);
	}

	@SuppressLint("HandlerLeak")
	private Handler finishHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT)
					.show();
			// 将键盘隐藏
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Both fields are hidden by their window tokens, relying on the login click having
			// assigned them.
			imm.hideSoftInputFromWindow(editusername.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edituserpwd.getWindowToken(), 0);
			// 回调函数进行处理
			setResult(1);
			finish();
		}
	};

	@Override
	protected String getRequestPath() {
		return "/mobile/user/login.do";
	}

	@Override
	protected Map<String, Object> getRequestParams() {
		// 获取用户名和密码
		Map<String, Object> params = new HashMap<String, Object>();
		// Reads the fields again on each call instead of using the stored ones, so the params
		// match the current text.
		EditText editusername = findViewById(R.id.edit_username);
		EditText edituserpwd = findViewById(R.id.edit_userpwd);
		String account = editusername.getText().toString();
		String password = edituserpwd.getText().toString();
		params.put("account", account);
		params.put("password", password);
		return params;
	}

	@Override
	protected void render(Map<String, Object> data) {
		// 数据获取后，必须转成map，然后将常用的字段copy到数据库中，同时进行headphoto下载
		@SuppressWarnings("unchecked")
		final Map<String, String> user = (Map<String, String>) data.get("user");
		// 数据表copy

		UserDao userDao = new UserDao(this);
		ContentValues values = new ContentValues();
		values.put("name", user.get("name"));
		values.put("phone", user.get("phone"));
		values.put("email", user.get("email"));
		values.put("photoPath", user.get("photoPath"));
		values.put("descn", user.get("descn"));
		values.put("token", user.get("token"));
		userDao.add(values);

		// 对headphoto进行下载
		final MineLogin login = MineLogin.this;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The photo URL is the base URL followed by photoPath exactly as returned; the
				// headportrait resource is passed along with it.
				String photo = user.get("photoPath");
				mycanfunc.downloadHeadPhoto(login, HttpUtil.getBaseUrl(login)
						+ photo, R.mipmap.headportrait);
				// Signals the UI thread once downloadHeadPhoto returns; finishHandle does not read
				// the message contents.
				MessageUtil.sendMsg(finishHandle, "");
			}
		}).start();

	}

}
