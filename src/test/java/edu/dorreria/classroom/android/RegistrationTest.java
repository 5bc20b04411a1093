/*
 * Registers students and teachers through the real registration screen with the App driver, then
 * proves each account exists by logging in with ApiClient. App.name gives fresh usernames so runs
 * do not collide, and an account made beforehand with App.register supplies the "taken" case.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String ORIGIN = "https://classroom.example";

    /** Lets the 700 ms pause after typing pass, as the live username check waits for it. */
    private static App pause(App app) {
        // Advances the main looper's virtual clock, so the delayed check runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return app;
    }

    /**
     * Both password fields get the same value, so a later submit fails only through whatever field
     * a test overrides afterwards.
     */
    private static App fill(App app, String username, String password) {
        return app.type("username", username).type("realName", "王小明")
                .type("password", password).type("confirmPassword", password);
    }

    @Test public void studentRegistersWithLiveUsernameCheck() throws Exception {
        String taken = App.name("s"), name = App.name("s");
        App.register(taken, "Learn#2024", "甲", null);
        App app = App.launch().tap("注册账号").pick("学生");
        pause(app.type("username", taken)).see("用户名已被使用，可以选择：");
        // Three suggestions are offered: the taken name with 1, 2 and 3 appended. Tapping the
        // second copies it into the field.
        for (int number = 1; number <= 3; number++) app.see(taken + number);
        app.tap(taken + "2");
        assertEquals(taken + "2", app.field("username").getText().toString());
        pause(app.type("username", name)).see("用户名可用");
        // Eight lowercase letters meet the length rule but use only one character class, so a
        // cross and a tick show together.
        app.type("realName", "王小明").type("password", "abcdefgh").see("× 至少包含其中两类").see("✓ 8–16位数字、字母或符号");
        app.type("password", "Learn#2024").type("confirmPassword", "Learn#2025").see("两次输入的密码不一致");
        app.type("confirmPassword", "Learn#2024").see("✓ 至少包含其中两类").tap("完成注册").see("欢迎回到课堂");
        // Success returns to login with a toast and the new username already filled in, and the
        // role the server reports confirms a student account.
        assertEquals("注册成功，请登录。", ShadowToast.getTextOfLatestToast());
        assertEquals(name, app.field("username").getText().toString());
        assertEquals("STUDENT", new ApiClient(ORIGIN, name, "Learn#2024").login());
    }

    @Test public void teacherRegistersWithAnInvitationCode() throws Exception {
        String name = App.name("t");
        App app = App.launch().tap("注册账号").pick("教师");
        app.type("teacherInvitation", "GUANKE-WRONG").tap("验证并继续").see("邀请码无效或已停用");
        // The code padded with spaces still verifies, so the input is trimmed before it is
        // checked.
        app.type("teacherInvitation", " GUANKE-TEACH-SPARE ").tap("验证并继续").see("邀请码验证成功");
        fill(app, name, "Teach#2024").tap("完成注册").see("欢迎回到课堂");
        assertEquals("注册成功，请登录。", ShadowToast.getTextOfLatestToast());
        assertEquals("TEACHER", new ApiClient(ORIGIN, name, "Teach#2024").login());
    }

    @Test public void submitChecksAndServerRefusalLandOnTheirFields() throws Exception {
        String taken = App.name("s");
        App.register(taken, "Learn#2024", "甲", null);
        App app = fill(App.launch().tap("注册账号").pick("学生"), "Ab", "Learn#2024").tap("完成注册")
                .see("用户名需为 3–40 位小写字母、数字或 ._-");
        fill(app, taken, "Learn#2024").type("realName", " ").tap("完成注册").see("请填写此项");
        fill(app, taken, "Learn#2024").type("confirmPassword", "Learn#2025").tap("完成注册").see("两次输入的密码不一致");
        // Every local rule passes here, so the refusal comes from the server; it lands under the
        // username and the form stays open.
        fill(app, taken, "Learn#2024").tap("完成注册").see("用户名已被使用");
        assertTrue(app.shows("完成注册"));
    }
}
