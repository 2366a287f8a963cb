// Stand-in for the VLC app's error screen: shows why the player cannot run, the "message" extra when the engine
// failed to start, else the device check's reason (LibVlcUtil.getErrorMsg).
package org.videolan.vlc.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.videolan.libvlc.LibVlcUtil;

public class CompatErrorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("message");
		TextView text = new TextView(this);
		text.setText(message != null ? message : LibVlcUtil.getErrorMsg());
		setContentView(text);
	}
}
