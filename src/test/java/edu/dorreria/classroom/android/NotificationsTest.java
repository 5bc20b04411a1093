/*
 * An end-to-end test of teacher notifications. A teacher sets up a group with three lessons, the
 * middle one live, a student joins, and the teacher turns notifications on through the permission
 * prompt. A student request then appears as an in-app alert while the activity is in front, and as
 * a system notification while it is paused; tapping that notification opens the request.
 * Notifications are then turned off. polling is shared with NotificationServiceTest.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After public void stop() {
        ClassroomNotifications.stop(context);
        ClassroomNotifications.foregroundAlert = null;
    }

    /**
     * Paths are prefixed with "/teaching" before being posted through the Room helper.
     */
    private static JSONObject post(ApiClient client, String path, Object... pairs) throws Exception {
        return TeachingTest.Room.post(client, "/teaching" + path, pairs);
    }

    private static void request(ApiClient student, long lesson, String note) throws Exception {
        // Posts a REQUEST event whose note is the text the teacher's screens are later expected to
        // show.
        post(student, "/lessons/" + lesson + "/events", "kind", "REQUEST", "code", "EXAMPLE", "note", note, "requestKey", App.name("k"));
    }

    /** Waits while the main looper's clock runs on, so the next poll comes. */
    static void polling(App app, String what, BooleanSupplier condition) {
        // Each check advances the main looper's clock by 5 seconds, so scheduled work runs without
        // waiting in real time.
        app.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return condition.getAsBoolean();
        });
    }

    @Test public void teacherIsToldOfRequestsInFrontAndInTheBackground() throws Exception {
        String t = App.name("t"), s = App.name("s");
        App.register(t, "Teach#2024", "周老师", "GUANKE-TEACH-2024");
        App.register(s, "Learn#2024", "小周", null);
        ApiClient teacher = App.signIn(t, "Teach#2024"), student = App.signIn(s, "Learn#2024");
        JSONObject group = post(teacher, "/groups", "name", "三班");
        post(teacher, "/groups/" + group.get("id") + "/lessons", "name", "导入");
        long lesson = post(teacher, "/groups/" + group.get("id") + "/lessons", "name", "光合作用").getLong("id");
        post(teacher, "/lessons/" + lesson + "/state", "state", "LIVE");
        post(teacher, "/groups/" + group.get("id") + "/lessons", "name", "呼吸作用");
        post(student, "/join", "code", group.getString("joinCode"));

        App app = App.launch().login(t, "Teach#2024").see("呼吸作用").tap("开启通知");
        PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // Tapping enable asks for POST_NOTIFICATIONS, and the test grants it and replays the
        // result with 0 (PERMISSION_GRANTED).
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        app.tap("我的").see("正在开启课堂通知");
        // Robolectric does not run started services itself, so the queued intent is delivered by
        // hand.
        Intent started = shadowOf(context).getNextStartedService();
        Robolectric.buildService(ClassroomNotifications.class, started).create().startCommand(0, 1);
        app.see("课堂通知已开启").see("关闭课堂通知");

        request(student, lesson, "第二题");
        polling(app, "the alert", () -> app.shows("收到学生请求"));
        app.tap("查看互动").see("第二题");

        // Pausing the activity means the next request must arrive as a system notification.
        app.tap("我的").controller.pause();
        request(student, lesson, "第三题");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification[] alert = new Notification[1];
        polling(app, "a notification", () -> {
            for (Notification n : shadowOf(manager).getAllNotifications())
                if ("收到学生请求".equals(n.extras.getString(Notification.EXTRA_TITLE))) alert[0] = n;
            return alert[0] != null;
        });
        // Feeds the notification's content intent to the paused activity as a new intent, and
        // resuming must show the request it refers to.
        app.controller.newIntent(shadowOf(alert[0].contentIntent).getSavedIntent()).resume();
        app.see("第三题");

        // Turning notifications off needs a confirmation step.
        app.tap("我的").tap("关闭课堂通知").tap("确认").see("课堂通知已关闭").see("开启课堂通知");
    }
}
