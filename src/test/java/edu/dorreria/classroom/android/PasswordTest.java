/*
 * UI tests of password handling. They cover changing a password after the current one is verified,
 * the forced change for a temporary password, the registration page's rules with its two rule
 * lines, and when the confirmation field shows an error.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewParent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /** The error its TextInputLayout shows under the field, or null. */
    private static String error(App app, String tag) throws Exception {
        // Walks up the field's parents to the first one whose simple class name is
        // TextInputLayout, and reads its error by reflection, so the test never refers to that
        // class directly.
        for (ViewParent parent = app.field(tag).getParent(); parent != null; parent = parent.getParent()) {
            if (!parent.getClass().getSimpleName().equals("TextInputLayout")) continue;
            Object error = parent.getClass().getMethod("getError").invoke(parent);
            return error == null ? null : error.toString();
        }
        throw new AssertionError("no TextInputLayout around " + tag);
    }

    private static App verify(App app, String current) {
        app.type("oldPassword", current);
        // Advancing the main looper 700 ms lets the delayed check of the typed current password
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return app;
    }

    @Test public void changeChecksTheCurrentPasswordFirstThenSignsOut() throws Exception {
        String name = App.name("s");
        App.register(name, "Learn#2024", "周同学", null);
        App app = App.launch().login(name, "Learn#2024").tap("暂不开启").tap("我的").tap("修改密码");
        // Saving before the current password is verified is refused.
        app.tap("保存新密码").see("请先验证当前密码");
        verify(app, "Wrong#2024").see("当前密码不正确");
        // The new-password fields stay disabled after a wrong current password and are enabled
        // only once it is confirmed.
        assertFalse(app.field("newPassword").isEnabled() || app.field("confirmNewPassword").isEnabled());
        verify(app, "Learn#2024").see("✓ 当前密码正确");
        assertTrue(app.field("newPassword").isEnabled() && app.field("confirmNewPassword").isEnabled());
        app.type("newPassword", "password123").tap("保存新密码");
        // "password123" is refused as too simple even though it contains two character classes.
        assertEquals("密码过于简单，请换一个密码", error(app, "newPassword"));
        app.type("newPassword", "Learn#2025").type("confirmNewPassword", "Learn#2026").tap("保存新密码");
        assertEquals("两次输入的新密码不一致", error(app, "confirmNewPassword"));
        app.type("confirmNewPassword", "Learn#2025").tap("保存新密码").see("密码已修改，请重新登录。").see("欢迎回到课堂");
        // After the change the old password fails and the new one signs in.
        app.login(name, "Learn#2024").see("账号或密码不正确");
        app.login(name, "Learn#2025").tap("暂不开启").see("从一间课堂开始");
    }

    @Test public void temporaryPasswordReachesOnlyThePasswordPageUntilChanged() {
        // An account with a temporary password lands on the password page, each tab shows the
        // change notice, and no link back to "我的" is shown.
        App app = App.launch().login("student.temp", "Temp#2024").see("请先修改临时密码，再进入课堂。");
        for (String tab : new String[]{"课堂", "互动", "我的"}) app.tap(tab).see("修改成功后，需要在所有设备重新登录。");
        assertFalse(app.shows("返回我的"));
        app.tap("退出登录").see("欢迎回到课堂");
        // Signing in again still forces the change until a new password is saved.
        verify(app.login("student.temp", "Temp#2024").see("请先修改临时密码，再进入课堂。"), "Temp#2024").see("✓ 当前密码正确");
        app.type("newPassword", "Temp#2025").type("confirmNewPassword", "Temp#2025").tap("保存新密码");
        app.see("密码已修改，请重新登录。").login("student.temp", "Temp#2025").tap("暂不开启").see("从一间课堂开始");
    }

    @Test public void newPasswordRulesAndRuleLines() throws Exception {
        App app = App.launch().tap("注册账号").pick("学生").type("username", "lin.abc123");
        assertTrue(app.shows("○ 8–16位数字、字母或符号") && app.shows("○ 至少包含其中两类"));
        // Each row gives the input, the expected field error (or null), and the marks expected on
        // the 8–16 length line and on the two-classes line. For example, "Abc1234" has 7
        // characters so length shows ×, while letters and digits give ✓. Chinese characters count
        // as none of the classes. "LIN.ABC123" meets both lines but is too simple, and it matches
        // the typed username apart from case.
        String[][] cases = {
                {"a", "密码应不少于8个字符", "×", "×"}, {"", "请填写密码", "×", "×"},
                {"Abc1234", "密码应不少于8个字符", "×", "✓"}, {"Abc12345", null, "✓", "✓"},
                {"Abcd1234Abcd1234", null, "✓", "✓"}, {"Abcd1234Abcd12345", "密码应不多于16个字符", "×", "✓"},
                {"abcdefgh", "密码需包含字母、数字、符号中的至少两类", "✓", "×"},
                {"12345678", "密码需包含字母、数字、符号中的至少两类", "✓", "×"},
                {"#$%&*!@^", "密码需包含字母、数字、符号中的至少两类", "✓", "×"},
                {"课堂反馈课堂反馈", "密码需包含字母、数字、符号中的至少两类", "✓", "×"},
                {"abcdefg#", null, "✓", "✓"}, {"1234567#", null, "✓", "✓"},
                {"PassWord123", "密码过于简单，请换一个密码", "✓", "✓"},
                {"QWERTY123", "密码过于简单，请换一个密码", "✓", "✓"},
                {"LIN.ABC123", "密码过于简单，请换一个密码", "✓", "✓"}};
        for (String[] c : cases) {
            // The same field is retyped for each case, so its error and rule marks must follow
            // each new value.
            app.type("password", c[0]);
            assertEquals(c[0], c[1], error(app, "password"));
            assertTrue(c[0], app.shows(c[2] + " 8–16位数字、字母或符号") && app.shows(c[3] + " 至少包含其中两类"));
        }
    }

    @Test public void confirmationStaysQuietUntilEditedThenFollowsBothFields() throws Exception {
        App app = App.launch().tap("注册账号").pick("学生").type("password", "Learn#2024");
        // An untouched confirmation field shows no error even after the password is filled.
        assertNull(error(app, "confirmPassword"));
        app.type("confirmPassword", "Learn#202");
        assertEquals("两次输入的密码不一致", error(app, "confirmPassword"));
        app.type("confirmPassword", "");
        assertEquals("请再次输入密码", error(app, "confirmPassword"));
        app.type("confirmPassword", "Learn#2024");
        assertNull(error(app, "confirmPassword"));
        // Once the confirmation has been edited, changes to the password field also update its
        // error.
        app.type("password", "Learn#2025");
        assertEquals("两次输入的密码不一致", error(app, "confirmPassword"));
        app.type("password", "Learn#2024");
        assertNull(error(app, "confirmPassword"));
    }
}
