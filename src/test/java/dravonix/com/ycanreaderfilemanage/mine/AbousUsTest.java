package dravonix.com.ycanreaderfilemanage.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import dravonix.com.ycanreaderfilemanage.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbousUsTest {

    /** The "about" page from the mine tab: its title in the bar, and the bar's back icon closes it. */
    @Test
    public void titleBarShowsTheNameAndGoesBack() {
        AbousUs page = Robolectric.buildActivity(AbousUs.class).setup().get();
        assertEquals("关于我们", ((TextView) page.findViewById(R.id.activity_title)).getText().toString());
        page.findViewById(R.id.activity_back).performClick();
        assertTrue(page.isFinishing());
    }
}
