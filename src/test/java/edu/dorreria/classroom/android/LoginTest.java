/*
 * End-to-end login tests driven through App. They cover field validation, refusal of an
 * administrator account, the landing page each role reaches after the notification prompt, and
 * restoring a kept login only while its server session is still valid.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test public void studentsAndTeachersLogInOtherRolesAreRefused() {
        App app = App.launch();
        // Client-side checks run first: a two-character username and a five-character password are
        // each refused before any request is sent.
        app.type("username", "ab").type("password", "Learn#2024").tap("登录").see("用户名需为 3–40 位小写字母、数字或 ._-");
        app.type("username", "student.wang").type("password", "short").tap("登录").see("密码应不少于8个字符");
        app.login("student.wang", "Wrong#2024").see("账号或密码不正确");
        app.login("admin", "Admin#2024").see("此账号请使用 Web 管理端登录。");
        // The mixed-case username still signs in to the same student account.
        app.login("Student.Wang", "Learn#2024").see("是否开启课堂通知？").tap("暂不开启").see("尚未加入班级");
        App.launch().login("teacher.li", "Teach#2024").see("切到其他应用时，也能收到学生请求提醒。").tap("暂不开启").see("创建班级");
    }

    @Test public void keptLoginIsRestoredAndAnEndedSessionDropped() throws Exception {
        String name = App.name("keep");
        App.register(name, "Keep#2024x", "常在", null);
        App first = App.launch();
        first.type("username", name).type("password", "Keep#2024x").tap("保持登录").tap("登录").see("是否开启课堂通知？");
        // Destroying the activity makes the next launch start fresh, so it can only reach the
        // student page through the saved login.
        first.controller.pause().stop().destroy();
        App second = App.launch().see("尚未加入班级");
        SavedLogin saved = new SavedLogin(second.activity);
        // Logs out on the server with the saved credentials directly, which ends the session while
        // the app still holds it.
        ApiClient.restore(saved.load()).json("/auth/logout", "{}");
        second.controller.pause().stop().destroy();
        App third = App.launch();
        // On launch the app must find the ended session and delete the saved login, landing on the
        // login page instead of the student page.
        third.waitFor("the ended session to be dropped", () -> !saved.exists());
        assertTrue(third.shows("欢迎回到课堂"));
        assertFalse(third.shows("尚未加入班级"));
    }
}
