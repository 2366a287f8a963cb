/*
 * Shows the mineset layout in a screen with no title bar; the window feature is requested before
 * super.onCreate and setContentView.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;

import dravonix.com.ycanreaderfilemanage.R;

public class MineSet extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mineset);
    }
}
