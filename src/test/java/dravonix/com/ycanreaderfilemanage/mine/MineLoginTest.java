/*
 * Clicks the login screen's side links under Robolectric and checks each one by the toast it
 * raises or the screen it starts. Register only toasts. Forgot-password opens a screen whose code
 * button toasts and whose submit opens the edit-password screen, and that screen's confirm button
 * toasts.
 */
package dravonix.com.ycanreaderfilemanage.mine;

import static dravonix.com.ycanreaderfilemanage.OnlineJobs.*;
import static org.junit.Assert.*;

import android.app.Activity;
import dravonix.com.ycanreaderfilemanage.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the login screen offers besides logging in, as written: register and the forgot / edit password screens. */
@RunWith(RobolectricTestRunner.class)
public class MineLoginTest {
    @Before
    public void setUp() throws Exception { reset(); }

    @Test
    public void registerAndPasswordScreensOnlyToast() {
        MineLogin login = Robolectric.buildActivity(MineLogin.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        assertEquals("注册", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.tv_forgetpwd).performClick();
        // This link is checked by the screen it starts, reached through OnlineJobs.follow, not by
        // a toast.
        Activity forget = follow(MineForgetPwd.class);
        forget.findViewById(R.id.tv_forgetgetauthcode).performClick();
        assertEquals("获取验证码", ShadowToast.getTextOfLatestToast());
        forget.findViewById(R.id.tv_forgetpwdsubmit).performClick();
        Activity edit = follow(MineEditPwd.class);
        edit.findViewById(R.id.tv_editpwdok).performClick();
        assertEquals("确认", ShadowToast.getTextOfLatestToast());
    }
}
