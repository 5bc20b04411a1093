/*
 * Robolectric tests that drive MainActivity through the App helper against the running classroom
 * service, covering the account pages. They cover forgotten-password help, account closure,
 * signing out with and without a reachable server, the profile and about pages, and a teacher's
 * remembered group and lesson choice. That last test also checks pull-to-refresh and being signed
 * out once the login becomes invalid. Each test registers its own fresh account, so the tests
 * share no server state.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Registers a fresh student with no invitation code, logs in, declines the notification prompt
     * and opens the profile tab, so every caller starts on the same page.
     */
    private static App student(String realName) throws Exception {
        String name = App.name("s");
        App.register(name, "Learn#2024", realName, null);
        return App.launch().login(name, "Learn#2024").tap("暂不开启").tap("我的");
    }

    /**
     * Takes the next intent recorded by the shadow activity, so successive calls see successive
     * launches in order.
     */
    private static Intent started(App app, String action) {
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test public void forgotPasswordOffersTheAdministrator() {
        // The username is typed with a trailing space; the clipboard check below expects it
        // without that space.
        App app = App.launch().type("username", "wang.li ").tap("忘记密码").see("admin@classroom.example");
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        app.tap("复制用户名");
        assertEquals("wang.li", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        app.tap("复制");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertEquals("admin@classroom.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        app.tap("联系管理员");
        // The mailto data is URL-encoded, so it is decoded before the body line can be matched as
        // plain text.
        String mail = URLDecoder.decode(started(app, Intent.ACTION_SENDTO).getDataString(), StandardCharsets.UTF_8);
        assertTrue(mail, mail.startsWith("mailto:admin@classroom.example?") && mail.contains("body=用户名：wang.li\n"));
    }

    @Test public void closingTheAccountSignsOutAndLeavesAProgressLink() throws Exception {
        // The closure form reports one problem per tap, in this order: empty password, unticked
        // rules, wrong password, and then acceptance.
        App app = student("周同学").tap("注销账号").tap("确认注销").see("请填写此项");
        app.type("closure-password", "Learn#2024").tap("确认注销").see("请先确认注销规则。");
        app.tap("我已了解并同意注销账号").type("closure-password", "Wrong#2024").tap("确认注销").see("当前密码不正确");
        app.type("closure-password", "Learn#2024").tap("确认注销").see("注销已受理").tap("知道了");
        app.see("欢迎回到课堂").tap("查看注销进度").see("注销进度").see("账号注销和资料清理已完成。");
        // A fresh launch still offers the progress link, so it survives a restart of the activity.
        App.launch().see("查看注销进度");
    }

    @Test public void signingOutWorksAlsoWhenTheServerIsUnreachable() throws Exception {
        App app = student("周同学").tap("退出当前登录").see("欢迎回到课堂");
        // A sign-out that reaches the server shows no toast; the unreachable case below must show
        // the local-only message.
        assertNull(ShadowToast.getTextOfLatestToast());
        app = student("周同学");
        ProxySelector normal = ProxySelector.getDefault();
        // Routes connections that consult the default ProxySelector to port 1 on loopback, so the
        // server cannot be reached; the finally block restores the proxy so later tests are
        // unaffected.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        try { app.tap("退出当前登录").see("欢迎回到课堂"); }
        finally { ProxySelector.setDefault(normal); }
        assertEquals("已退出本机登录。", ShadowToast.getTextOfLatestToast());
        assertFalse(app.shows("我的"));
    }

    @Test public void profileShowsIdentityAboutVersionAndFilingLink() throws Exception {
        // The username check passes by containment, because find() falls back to the first label
        // containing the text and the generated name continues after the prefix.
        App app = student("周同学").see("周同学").see("学生").see("用户名 · s").see("0.4.36");
        app.tap("关于观课").see("教师可以查看反馈、回应学生，并用课堂报告和 AI 观测回顾这节课。").tap("关闭");
        app.tap("赣ICP备2026025469号-2A");
        assertEquals(Uri.parse("https://beian.miit.gov.cn/"), started(app, Intent.ACTION_VIEW).getData());
    }

    /** Taps the classroom context row showing current, then picks choice in its dialog. */
    private static void choose(App app, String current, String choice) {
        ((View) app.see(current).find(current).getParent()).performClick();
        // The row's parent view is what opens the choice dialog; pick() then clicks the matching
        // list item.
        app.pick(choice);
    }

    private static void pullToRefresh(App app) throws Exception {
        View layout = app.activity.getWindow().getDecorView().findViewWithTag("page-refresh");
        assertTrue(layout.isEnabled());
        // SwipeRefreshLayout's private listener is fetched by reflection and its onRefresh called
        // directly, which stands in for a swipe gesture.
        Field listener = layout.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        Class.forName("androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener")
                .getMethod("onRefresh").invoke(listener.get(layout));
        app.idle();
    }

    /**
     * Groups and lessons are created through a second logged-in client, playing another device;
     * the app then has to pick up changes made outside it.
     */
    @Test public void selectionIsRememberedRefreshReloadsAnd401SignsOut() throws Exception {
        String name = App.name("t");
        App.register(name, "Teach#2024", "林老师", "GUANKE-TEACH-2024");
        ApiClient api = App.signIn(name, "Teach#2024");
        api.json("/teaching/groups", "{\"name\":\"甲班\"}");
        String group = new JSONObject(api.json("/teaching/groups", "{\"name\":\"乙班\"}")).getString("id");
        api.json("/teaching/groups/" + group + "/lessons", "{\"name\":\"第一课\"}");
        api.json("/teaching/groups/" + group + "/lessons", "{\"name\":\"第二课\"}");
        App app = App.launch().login(name, "Teach#2024").tap("暂不开启");
        choose(app, "甲班（林老师）", "乙班（林老师）");
        choose(app, "第二课", "第一课");
        app.see("开始课堂").tap("我的").tap("退出当前登录");
        // After signing out and back in, the earlier choice of second group and first lesson must
        // be restored.
        app = App.launch().login(name, "Teach#2024").tap("暂不开启").see("乙班（林老师）").see("第一课");
        assertFalse(app.shows("第二课"));
        api.json("/teaching/groups/" + group + "/name", "{\"name\":\"丙班\"}");
        pullToRefresh(app);
        app.see("丙班（林老师）");
        // Changing the password from the other client invalidates the app's login, so the next
        // refresh is expected to sign it out.
        api.json("/me/password", "{\"oldPassword\":\"Teach#2024\",\"newPassword\":\"Teach#2025\"}");
        pullToRefresh(app);
        app.see("登录已失效，请重新登录。").see("欢迎回到课堂");
    }
}
