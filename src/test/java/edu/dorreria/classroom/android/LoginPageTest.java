/*
 * Launches the app and checks that the login page shows its labels, links and footer text, and
 * that the username field starts empty.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    @Test public void launchShowsTheLoginPage() {
        App app = App.launch();
        for (String text : new String[]{"欢迎回到课堂", "用户名", "密码", "保持登录", "登录", "注册账号", "忘记密码",
                "检查更新", "赣ICP备2026025469号-2A"}) app.see(text);
        assertEquals("", app.field("username").getText().toString());
    }
}
