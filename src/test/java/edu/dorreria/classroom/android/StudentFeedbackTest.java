/*
 * Covers the student side of a lesson: joining a class by code, sending feelings only while
 * collection is live, paging the feeling history, and sending then withdrawing a request. Server
 * state is prepared through Room's API calls before the screen is driven through App.
 */
package edu.dorreria.classroom.android;

import static edu.dorreria.classroom.android.TeachingTest.enabled;
import static org.junit.Assert.assertFalse;

import edu.dorreria.classroom.android.TeachingTest.Room;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentFeedbackTest {
    @Test public void studentJoinsClassWithCode() throws Exception {
        Room room = new Room("LIVE");
        // A second student outside the class, so joining can be tried from scratch.
        App.register(room.student + "x", "Learn#2024", "钱同学", null);
        JSONObject closed = Room.post(room.t, "/teaching/groups", "name", "二班");
        Room.post(room.t, "/teaching/groups/" + closed.get("id") + "/joining", "open", false);
        App app = App.launch().login(room.student + "x", "Learn#2024").tap("暂不开启");
        app.see("在「我的 → 我的班级」输入教师提供的加入码。").tap("我的").tap("我的班级").tap("加入班级");
        app.type("teaching-input", "ABCDEFGHJKLM").tap("加入").see("加入码无效，请向教师核对");
        app.type("teaching-input", closed.getString("joinCode")).tap("加入").see("该班级已关闭加入入口");
        app.type("teaching-input", room.group.getString("joinCode")).tap("加入");
        app.see("已加入班级").see("一班（张老师）").see("第1节").see("反馈收集中");
    }

    @Test public void studentSendsFeelingsAndPagesHistory() throws Exception {
        Room room = new Room("LIVE");
        // Eighteen earlier events plus the three sent below make 21, one more than the 20 shown on
        // a history page.
        for (int index = 0; index < 18; index++) room.event(room.s, "FEELING", "BORED", "", null);
        Room.post(room.t, room.lesson + "/state", "state", "PAUSED");
        App app = room.open(false);
        assertFalse(app.see("实时反馈暂未开放").find("投入").isEnabled());
        Room.post(room.t, room.lesson + "/state", "state", "LIVE");
        // Pausing and resuming the activity lets the screen pick up the LIVE state set through the
        // API.
        app.controller.pause().resume();
        for (String feeling : new String[] {"投入", "困惑", "无聊"}) {
            // Waits until each button is enabled before tapping it, since a tap on a disabled
            // button does nothing.
            app.waitFor(feeling, () -> enabled(app, feeling));
            app.tap(feeling).see("已发送");
        }
        app.waitFor("idle", () -> enabled(app, "查看感受记录"));
        app.tap("查看感受记录").see("感受记录").see("🙂 投入").see("🤔 困惑").see("第 1 页 · 20 条");
        // The second page holds the one remaining entry, an older bored event, so newer feelings
        // come first.
        app.tap("下一页").see("第 2 页 · 1 条").see("😴 无聊").tap("上一页").see("第 1 页 · 20 条");
    }

    @Test public void studentSendsAndWithdrawsRequest() throws Exception {
        App app = new Room("LIVE").open(false);
        app.tap("🙋 请再讲一遍").tap("发送").see("请填写具体内容或知识点");
        app.type("teaching-input", "接口的默认方法").tap("发送").see("已发送");
        app.tap("互动").see("未回应 · 1 条").see("接口的默认方法").tap("接口的默认方法");
        app.tap("撤回请求").tap("确认").see("已撤回").see("已撤回 · 1 条");
    }
}
