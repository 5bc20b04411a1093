/*
 * End-to-end tests of classroom questions on a live lesson, using the Room fixture. In the first,
 * a teacher responds to a student's help request and both sides see it as answered. In the second,
 * a teacher sends two kinds of question; the student answers one through the UI and one through
 * the API, and the teacher then reviews the counts and ends one.
 */
package edu.dorreria.classroom.android;

import static edu.dorreria.classroom.android.TeachingTest.enabled;

import edu.dorreria.classroom.android.TeachingTest.Room;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {
    @Test public void teacherAnswersRequest() throws Exception {
        Room room = new Room("LIVE");
        room.event(room.s, "REQUEST", "QUESTION", "泛型擦除", null);
        App app = room.open(true);
        app.see("学生请求").see("❓ 有个问题：泛型擦除").see("赵同学 · ");
        // Opening the unanswered request offers the response choices, and choosing one marks it
        // answered with that choice shown.
        app.tap("互动").see("未回应 · 1 条").see("赵同学 · 未回应").tap("泛型擦除").see("选择回应").see("现在补充讲解");
        app.tap("稍后集中说明").see("已回应").see("已回应 · 1 条").see("赵同学 · 已回应 · ⏳ 稍后集中说明");
        app.controller.pause();
        room.open(false).see("此刻的课堂感受").tap("互动").see("已回应 · 1 条").see("已回应 · ⏳ 稍后集中说明");
    }

    @Test public void teacherAsksAndClosesQuestions() throws Exception {
        Room room = new Room("LIVE");
        App app = room.open(true);
        // Sending without question text is refused.
        app.tap("发起提问").tap("随堂理解检查").tap("发送").see("请填写本轮问题");
        app.type("teaching-input", "接口能有字段吗？").tap("发送").see("已发送");
        // Waits for the button to be enabled again before sending the second question.
        app.waitFor("idle", () -> enabled(app, "发起提问"));
        app.tap("发起提问").tap("课末回顾").see("发起课末回顾？").tap("确认").see("进行中的提问 · 2 项");
        app.controller.pause();
        App student = room.open(false);
        student.see("老师正在提问").tap("📊 随堂理解检查").see("接口能有字段吗？").tap("理解了").see("已回复");
        student.waitFor("idle", () -> enabled(student, "📝 课末回顾"));
        student.tap("📝 课末回顾").see("部分理解");
        // Reads the first open check's id from the lesson JSON and answers it as UNCLEAR through
        // the API, while the sheet is still open.
        String exit = new JSONObject(room.s.json(room.lesson, null)).getJSONArray("openChecks").getJSONObject(0).getString("id");
        room.event(room.s, "ANSWER", "UNCLEAR", "", exit);
        // The tap must close the sheet, and the item then shows as answered.
        student.tap("部分理解").waitFor("sheet closed", () -> !student.shows("部分理解"));
        student.see("📝 课末回顾\n已回复");
        student.controller.pause();
        app.controller.resume();
        app.tap("📊 随堂理解检查").see("已回复 1 / 1 人").see("💡 理解了 1").tap("关闭");
        // Ending one check leaves one question in progress.
        app.tap("📝 课末回顾").see("❓ 还没理解 1").tap("结束本次提问").see("提问已结束").see("进行中的提问 · 1 项");
    }
}
