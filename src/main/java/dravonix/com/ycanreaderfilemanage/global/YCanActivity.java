package dravonix.com.ycanreaderfilemanage.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;

import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;
import com.selvirex.util.YCanHandle;

import java.util.Map;

public abstract class YCanActivity extends Activity {

	// 线程获取服务器端的数据
	protected Runnable getData = new Runnable() {
		final Context context = YCanActivity.this;

		@Override
		public void run() {
			Map<String, Object> result;
			// This runs on a worker thread, so getRequestPath and getRequestParams are called off the
			// main thread. On any exception no message is sent and render is not called.
			try {
				result = HttpUtil.getMapData(context, getRequestPath(),
						getRequestParams());
				MessageUtil.sendMsg(handler, context, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 获取网络数据回调方法
	@SuppressLint("HandlerLeak")
	protected YCanHandle handler = new YCanHandle() {

		// Runs on the handler's thread with the data it received.
		@Override
		public void process() {
			render(data);
		}
	};
	

	// 设置页面内容视图的ID
	protected abstract int getContentViewID();

	// 设置网络地址名称
	protected abstract String getRequestPath();

	// 设置页面的标题头
	protected abstract String getName();

	// 设置填充请求参数
	protected abstract Map<String, Object> getRequestParams();

	protected abstract void initViews();

	protected abstract void render(Map<String, Object> data);

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(getContentViewID());
		TitleUtil.setTitle(this, getName());
		// initViews runs after the content view is set, so findViewById can find the page's views.
		initViews();
	}

}
