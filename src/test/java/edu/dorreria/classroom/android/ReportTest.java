/*
 * Seeds a live lesson with two feelings, a request and an answered check, then reads the teacher's
 * report screen and its CSV export. The export goes to a chooser, so the test unwraps the inner
 * send intent. It then reads the file both through its content URI and from the cache directory.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import edu.dorreria.classroom.android.TeachingTest.Room;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Test public void teacherReadsAndExportsReport() throws Exception {
        Room room = new Room("LIVE");
        room.event(room.s, "FEELING", "ENGAGED", "", null);
        room.event(room.s, "FEELING", "CONFUSED", "", null);
        room.event(room.s, "REQUEST", "SLOWER", "慢一点", null);
        Object check = room.event(room.t, "CHECK", "UNDERSTANDING", "什么是多态？", null).get("id");
        room.event(room.s, "ANSWER", "PARTIAL", "", check);
        App app = room.open(true);
        app.see("学生请求").tap("报告").see("反馈概览").see("最近5分钟的感受").see("班级成员").see("近5分钟表达人数");
        // The five-minute section counts people: the student sent two feelings but is counted
        // once, as confused, while the sixty-minute chart counts both events.
        app.see("🤔 困惑   1 人").see("请求处理进度").see("未回应   1 条").see("感受变化 · 最近60分钟");
        app.see("🙂 投入 · 1 次").see("🤔 困惑 · 1 次").see("😴 无聊 · 0 次");
        app.tap("提问统计").see("什么是多态？").see("已回复 1 / 1 人").tap("什么是多态？").see("提问结果").see("🧩 部分理解 1");
        app.tap("关闭").tap("导出 CSV").waitFor("share", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The export has a byte order mark, CRLF line ends and one row per shown figure, and the
        // check row is named by its position in the report.
        String csv = "\ufeff类型,项目,人数或次数\r\nfeelings,🤔 困惑,1\r\nrequests,未回应,1\r\n检查1,🧩 部分理解,1\r\n";
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(csv, new String(app.activity.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8"));
        File file = new File(app.activity.getCacheDir(), "capture/" + uri.getLastPathSegment());
        assertEquals(csv, Files.readString(file.toPath()));
    }
}
