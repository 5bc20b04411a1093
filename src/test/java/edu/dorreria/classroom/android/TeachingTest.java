/*
 * Runs the teacher's lesson and class-management flows on the real screens, and provides the Room
 * fixture and the enabled helper used by the other UI tests. Room creates a teacher, a student, a
 * class and one lesson through ApiClient calls before any screen opens, so every test starts from
 * a known server state.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeachingTest {
    /** A teacher (张老师), a student (赵同学) in class 一班 and its lesson 第1节, set up through the app's ApiClient. */
    static final class Room {
        /**
         * Each Room gets fresh usernames, so fixtures from different tests use separate accounts.
         */
        final String teacher = App.name("t"), student = App.name("s"), lesson;
        final ApiClient t, s;
        final JSONObject group;

        Room(String state) throws Exception {
            App.register(teacher, "Teach#2024", "张老师", "GUANKE-TEACH-2024");
            App.register(student, "Learn#2024", "赵同学", null);
            t = App.signIn(teacher, "Teach#2024");
            s = App.signIn(student, "Learn#2024");
            group = post(t, "/teaching/groups", "name", "一班");
            lesson = "/teaching/lessons/" + post(t, "/teaching/groups/" + group.get("id") + "/lessons", "name", "第1节").get("id");
            // A null state skips the state change, leaving the lesson as created.
            if (state != null) post(t, lesson + "/state", "state", state);
            // The student joins last, using the join code the server returned for the new class.
            post(s, "/teaching/join", "code", group.get("joinCode"));
        }

        static JSONObject post(ApiClient client, String path, Object... values) throws Exception {
            // The values alternate key and value and become the JSON body through
            // TeachingScreen.object; the reply is parsed as an object.
            return new JSONObject(client.json(path, TeachingScreen.object(values).toString()));
        }

        JSONObject event(ApiClient author, String kind, String code, String note, Object parent) throws Exception {
            // A new random requestKey on each call makes every call a separate event.
            return post(author, lesson + "/events", "kind", kind, "code", code, "note", note, "parentId", parent,
                    "requestKey", UUID.randomUUID());
        }

        App open(boolean asTeacher) {
            // Logs in as either member and dismisses the prompt shown after login with its decline
            // button.
            return App.launch().login(asTeacher ? teacher : student, asTeacher ? "Teach#2024" : "Learn#2024").tap("暂不开启");
        }
    }

    static boolean enabled(App app, String text) {
        android.widget.TextView view = app.find(text);
        // A missing view counts as disabled, so callers can poll before the view exists.
        return view != null && view.isEnabled();
    }

    @Test public void teacherCreatesAndRunsLesson() throws Exception {
        String teacher = App.name("t");
        App.register(teacher, "Teach#2024", "张老师", "GUANKE-TEACH-2024");
        App app = App.launch().login(teacher, "Teach#2024").tap("暂不开启");
        app.tap("创建班级").type("teaching-input", "一班").tap("创建").see("班级已创建").see("一班（张老师）");
        app.tap("新建课堂").type("teaching-input", "第1节").tap("创建").see("课堂已创建").see("课堂尚未开始");
        app.tap("开始课堂").see("反馈收集中");
        app.tap("暂停收集").see("反馈已暂停");
        app.tap("恢复收集").see("反馈收集中");
        // A blank topic is refused with a minimum-length message before a real topic is saved.
        app.tap("标记知识点").type("teaching-input", " ").tap("保存").see("知识点应不少于1个字");
        app.type("teaching-input", "接口").tap("保存").see("已标记知识点").see("当前知识点 · 接口");
        app.tap("结束课堂").see("结束后不再接收实时反馈。").tap("确认").see("课堂已结束");
        // Archiving keeps the marked topic on screen.
        app.tap("归档课堂").tap("确认").see("课堂已归档").see("当前知识点 · 接口");
    }

    @Test public void teacherManagesClass() throws Exception {
        Room room = new Room(null);
        Room.post(room.t, "/teaching/groups/" + room.group.get("id") + "/lessons", "name", "第2节");
        Room.post(room.t, "/teaching/groups", "name", "二班");
        App app = room.open(true);
        app.see("第2节").tap("班级管理").see("班级成员 · 1 人").see("赵同学").tap("复制").see("加入码已复制");
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(room.group.get("joinCode"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        app.tap("关闭加入入口").see("加入入口已关闭").see("已关闭加入入口").see("开启加入入口");
        app.tap("修改班级名称");
        // The rename field opens filled with the current class name.
        assertEquals("一班", app.field("teaching-input").getText().toString());
        app.type("teaching-input", "一班甲").tap("保存").see("班级名称已修改").see("一班甲（张老师）");
        app.tap("移出").see("确认移出学生：赵同学？").tap("确认").see("暂无学生加入");
        // Waits until the first lesson's controls replace the second lesson's before continuing.
        app.tap("第1节").waitFor("lesson 第1节", () -> app.shows("开始课堂") && !app.shows("第2节"));
        // Switching to the second class, which has no lessons, shows the empty-state prompt.
        app.tap("班级管理").see("班级成员").tap("⌄").pick("二班（张老师）").see("二班（张老师）").see("还没有课堂，可以在下面新建。");
    }
}
