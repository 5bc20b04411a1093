/*
 * Drives TeachingScreen directly through a Host implemented here, so the screen's rules are
 * checked without the service. start builds a bare layout and a Host that logs every request into
 * calls, answers by path, and redraws by rebuilding the screen into the root. Tests then change
 * snapshot or report and call reload, or inspect calls to see what was sent. While offline is set,
 * plain requests are never answered, and a test marks them failed with screen.failed.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TeachingScreen's rules, driven through its package-level Host with the service's answers given here. */
@RunWith(RobolectricTestRunner.class)
public class TeachingRulesTest {
    /**
     * Each entry is a path followed by its JSON body, or "background " plus a path, or "message "
     * plus the text.
     */
    final List<String> calls = new ArrayList<>();
    String mode = "classroom", exported, snapshot, report;
    boolean offline;
    App app;
    TeachingScreen screen;
    TeachingScreen.Host host;

    static String lesson(String state) { return "{\"id\":2,\"groupId\":\"1\",\"name\":\"第1节\",\"state\":\"" + state + "\"}"; }

    /**
     * Routes by path: the report and the lesson snapshot come from the test's fields, lists are
     * fixed one-item arrays, and anything else gets an object with id 99.
     */
    String answer(String path) {
        if (path.endsWith("/report")) return report;
        if (path.startsWith("/teaching/lessons/2?")) return snapshot;
        if (path.endsWith("/lessons")) return "[" + lesson("LIVE") + "]";
        if (path.equals("/teaching/groups")) return "[{\"id\":\"1\",\"name\":\"一班\"}]";
        return "{\"id\":99}";
    }

    App start(boolean teacher, String startMode) {
        app = App.launch();
        LinearLayout root = new LinearLayout(app.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        app.activity.setContentView(root);
        host = new TeachingScreen.Host() {
            @Override public void request(String path, JSONObject body, Consumer<String> done) {
                calls.add(path + (body == null ? "" : " " + body));
                // While offline the callback never runs, so the request stays pending, as with no
                // network.
                if (!offline) done.accept(answer(path));
            }
            @Override public void refreshInBackground(String path, Consumer<String> done, Consumer<IOException> fail) {
                calls.add("background " + path);
                done.accept(answer(path));
            }
            @Override public void optionalRequest(String path, Consumer<String> done, Consumer<String> fail) { done.accept(answer(path)); }
            // Clears the root and draws the screen again in the current mode, as teacher or
            // student depending on start's argument.
            @Override public void redraw() { root.removeAllViews(); screen.show(root, mode, teacher, false, "me"); }
            @Override public void open(String target) { mode = target; screen.selectRoot(target); redraw(); }
            @Override public void message(String text) { calls.add("message " + text); }
            @Override public void export(String name, String csv) { exported = csv; }
            @Override public void capture(long lessonId, String name) { }
        };
        screen = new TeachingScreen(app.activity, new UiKit(app.activity), host);
        mode = startMode;
        screen.reload();
        app.idle();
        return app;
    }

    String last() { return calls.get(calls.size() - 1); }

    @Test public void requestsAreGroupedPendingRespondedWithdrawnInServerOrder() {
        snapshot = "{\"lesson\":" + lesson("LIVE") + ",\"events\":["
                + "{\"id\":1,\"kind\":\"REQUEST\",\"code\":\"REPEAT\",\"note\":\"甲\",\"state\":\"WITHDRAWN\",\"author\":\"a\"},"
                + "{\"id\":2,\"kind\":\"REQUEST\",\"code\":\"SLOWER\",\"note\":\"乙\",\"state\":\"RESPONDED\",\"author\":\"a\"},"
                + "{\"id\":3,\"kind\":\"REQUEST\",\"code\":\"EXAMPLE\",\"note\":\"丙\",\"state\":\"PENDING\",\"author\":\"a\"},"
                + "{\"id\":4,\"kind\":\"REQUEST\",\"code\":\"QUESTION\",\"note\":\"丁\",\"state\":\"PENDING\",\"author\":\"a\"}],"
                + "\"responses\":{\"1\":{\"code\":\"SEEN\"},\"2\":{\"code\":\"SLOWING\"}}}";
        // The asserted order is pending, then responded, then withdrawn, with each group keeping
        // the server's event order. The withdrawn request shows its withdrawal rather than the
        // response recorded for it.
        String shown = start(true, "interaction").see("丁").screen();
        String[] order = {"未回应 · 2 条", "丙", "丁", "已回应 · 1 条", "乙", "已回应 · 🐢 我会放慢一点", "已撤回 · 1 条", "甲", "a · 已撤回"};
        for (int index = 1; index < order.length; index++)
            assertTrue(order[index - 1] + " before " + order[index] + " in\n" + shown,
                    shown.indexOf(order[index - 1]) >= 0 && shown.indexOf(order[index - 1]) < shown.indexOf(order[index]));
        // When the snapshot carries requestCounts, the headings use those totals, and a state
        // missing from them shows 0.
        snapshot = snapshot.replace("}}}", "}},\"requestCounts\":[{\"code\":\"PENDING\",\"count\":7},{\"code\":\"WITHDRAWN\",\"count\":5}]}");
        screen.reload();
        app.see("未回应 · 7 条").see("已回应 · 0 条").see("已撤回 · 5 条");
    }

    /**
     * Builds one check result. The counts map onto the three answer codes in order, so it takes at
     * most three; for example, check(5, n, 2, 1, 1) gives one understood and one partial.
     */
    static String check(int id, String note, int participants, int... counts) {
        String[] codes = {"UNDERSTOOD", "PARTIAL", "UNCLEAR"};
        StringBuilder answers = new StringBuilder();
        for (int index = 0; index < counts.length; index++)
            answers.append(index == 0 ? "" : ",").append("{\"code\":\"").append(codes[index]).append("\",\"count\":").append(counts[index]).append('}');
        return "{\"check\":{\"id\":" + id + ",\"note\":\"" + note + "\"},\"participants\":" + participants + ",\"answers\":[" + answers + "]}";
    }

    @Test public void reportCountsRepliesAndExportsSafeCsv() {
        snapshot = "{\"lesson\":" + lesson("LIVE") + "}";
        report = "{\"members\":3,\"feelings\":[{\"code\":\"ENGAGED\",\"count\":2},{\"code\":\"=SUM(A1,A2)\",\"count\":1},"
                + "{\"code\":\" -1\",\"count\":1},{\"code\":\"@me\",\"count\":1},{\"code\":\"+1\",\"count\":1}],"
                + "\"requests\":[{\"code\":\"a,b\",\"count\":4}],\"checks\":["
                + check(5, "少于成员", 2, 1, 1) + "," + check(6, "等于成员", 3, 3) + "," + check(7, "多于成员", 4, 0, 0, 4) + "]}";
        // Replies are shown against the class size of 3, as 2 / 3 and 3 / 3. Four replies exceed
        // the class size and switch to a separate member count.
        start(true, "report").tap("提问统计").see("已回复 2 / 3 人").see("已回复 3 / 3 人").see("已回复 4 人 · 当前班级 3 人");
        app.tap("导出 CSV");
        // Cells starting with =, a space, @ or + get a leading apostrophe, and commas inside a
        // cell become full-width commas. Known codes become labels. Checks are numbered by
        // position, so ids 5 to 7 become 1 to 3, with one row per answer entry, zeros included.
        assertEquals("\ufeff类型,项目,人数或次数\r\nfeelings,🙂 投入,2\r\nfeelings,'=SUM(A1，A2),1\r\nfeelings,' -1,1\r\n"
                + "feelings,'@me,1\r\nfeelings,'+1,1\r\nrequests,a，b,4\r\n检查1,💡 理解了,1\r\n检查1,🧩 部分理解,1\r\n"
                + "检查2,💡 理解了,3\r\n检查3,💡 理解了,0\r\n检查3,🧩 部分理解,0\r\n检查3,❓ 还没理解,4\r\n", exported);
    }

    String key() throws Exception {
        // Takes the most recent call that carried a requestKey and parses the JSON after the first
        // space.
        String sent = calls.stream().filter(call -> call.contains("requestKey")).reduce((first, next) -> next).get();
        return new JSONObject(sent.substring(sent.indexOf(' ') + 1)).getString("requestKey");
    }

    @Test public void retriesReuseTheKeyUntilSentAndNewContentGetsANewOne() throws Exception {
        snapshot = "{\"lesson\":" + lesson("LIVE") + "}";
        start(false, "classroom");
        offline = true;
        app.tap("投入");
        String first = key();
        screen.failed("网络不可用");
        app.tap("投入");
        // The same unsent feeling keeps its key, while a different feeling gets a fresh one.
        assertEquals(first, key());
        app.tap("困惑");
        assertNotEquals(first, key());
        app.tap("🐢 请慢一点").type("teaching-input", "慢一点").tap("发送");
        String request = key();
        screen.failed("网络不可用");
        app.see("网络不可用").tap("发送");
        assertEquals(request, key());
        screen.failed("网络不可用");
        // Changed request text counts as new content and gets a new key.
        app.type("teaching-input", "再慢一点").tap("发送");
        assertNotEquals(request, key());
        offline = false;
        app.tap("投入");
        // Back online, the first feeling still reuses its original key. Once that send has been
        // answered, the next tap gets a new key.
        assertEquals(first, key());
        app.tap("投入");
        assertNotEquals(first, key());
    }

    @Test public void twelveViewsStayCachedAndTheOldestIsDroppedFirst() {
        snapshot = "{\"lesson\":" + lesson("LIVE") + ",\"hasNext\":true}";
        start(true, "classroom");
        String classroom = "/teaching/lessons/2?page=0&view=ALL";
        assertEquals(classroom, last());
        host.open("interaction");
        app.see("第 1 页");
        for (int page = 2; page <= 11; page++) app.tap("下一页").see("第 " + page + " 页");
        host.open("classroom");
        app.idle();
        // Returning to a cached view refreshes it in the background instead of making a plain
        // request.
        assertEquals("background " + classroom, last());
        host.open("interaction");
        app.idle();
        assertEquals("background /teaching/lessons/2?page=10&view=REQUESTS", last());
        // The classroom view plus interaction pages 1 to 11 make twelve views. Page 12 is the
        // thirteenth, so the first cached view, the classroom, is dropped, and opening it again
        // makes a plain request.
        app.tap("下一页").see("第 12 页");
        host.open("classroom");
        app.idle();
        assertEquals(classroom, last());
    }

    @Test public void replyLabelsCentreOverTheirSegmentsAndMoveApartOnlyWhenCrowded() {
        snapshot = "{\"lesson\":" + lesson("LIVE") + "}";
        report = "{\"members\":100,\"checks\":[" + check(5, "居中", 10, 5, 3, 2) + "," + check(6, "靠左", 100, 1, 1, 98)
                + "," + check(7, "靠右", 100, 98, 1, 1) + "]}";
        start(true, "report").tap("提问统计");
        // A density of 1 makes dp equal pixels, so the expected left edges are exact pixel values.
        assertEquals(1f, app.activity.getResources().getDisplayMetrics().density, 0);
        // Each label is centred over its segment of the 300-pixel bar: 5, 3, 2 of 10 gives centres
        // 75, 195 and 270, so 60-wide labels start at 45, 165 and 240. Crowded labels are pushed
        // apart in steps of 64 (a 60 width plus 4) and kept inside the bar. So 1, 1, 98 gives 0,
        // 64, then 128 instead of 123, and 98, 1, 1 ends at 240 and steps back to 176 and 112.
        String[][] cases = {{"居中", "💡 理解了 5", "45 165 240"}, {"靠左", "💡 理解了 1", "0 64 128"},
                {"靠右", "💡 理解了 98", "112 176 240"}};
        for (String[] shown : cases) {
            app.tap(shown[0]);
            ViewGroup labels = (ViewGroup) app.find(shown[1]).getParent();
            for (int index = 0; index < 3; index++) ((android.widget.TextView) labels.getChildAt(index)).setMinWidth(60);
            labels.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            labels.layout(0, 0, 300, labels.getMeasuredHeight());
            assertEquals(shown[0], shown[2], labels.getChildAt(0).getLeft() + " " + labels.getChildAt(1).getLeft() + " " + labels.getChildAt(2).getLeft());
            app.tap("关闭");
        }
    }
}
