/*
 * A single Robolectric scenario for the AI observation tab. A teacher sets up a group and lesson
 * through a second client, then picks a file through the document picker. Its first upload is
 * cancelled partway, and re-uploading it produces a failed task. An image taken through the camera
 * intent is then uploaded and its result viewed, and finally the failed task is retried.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    @Test public void teacherUploadsPickedAndTakenMediaAndRetriesAFailedTask() throws Exception {
        String user = App.name("ai");
        App.register(user, "Teach#2024", "周老师", "GUANKE-TEACH-2024");
        ApiClient api = App.signIn(user, "Teach#2024");
        long group = new JSONObject(api.json("/teaching/groups", "{\"name\":\"三班\"}")).getLong("id");
        api.json("/teaching/groups/" + group + "/lessons", "{\"name\":\"光合作用\"}");
        App app = App.launch().login(user, "Teach#2024");
        app.tap("暂不开启").see("光合作用");
        app.tap("AI 观测").see("添加分析素材").see("本课堂还没有分析任务");
        ShadowActivity host = shadowOf(app.activity);

        // The picker returns a file the model can't read; its first upload is cancelled midway.
        File notes = new File(app.activity.getCacheDir(), "notes.txt");
        // 4000 bytes, so each 1000-byte read below is a quarter of the file.
        Files.write(notes.toPath(), new byte[4000]);
        CountDownLatch cancelled = new CountDownLatch(1);
        InputStream slow = new FilterInputStream(new FileInputStream(notes)) {
            @Override public int read(byte[] into, int at, int count) throws IOException {
                // The first read goes through at once; every later read waits on the latch, which
                // holds the upload at 25% until the test cancels it.
                if (available() < 4000) try { cancelled.await(); } catch (InterruptedException e) { throw new IOException(e); }
                return super.read(into, at, Math.min(count, 1000));
            }
        };
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(notes),
                () -> cancelled.getCount() > 0 ? slow : null);
        app.tap("选择课堂图片或短视频");
        IntentForResult pick = host.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        host.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // The private request key is read by reflection so the test can check that cancelling does
        // not replace it.
        Field key = MainActivity.class.getDeclaredField("requestKey");
        key.setAccessible(true);
        Object firstKey = key.get(app.activity);
        // 25% is the one 1000-byte read out of 4000 before the stream blocks.
        app.see("素材已选择，可以上传。").tap("上传所选素材").see("正在上传素材… 25%").tap("取消当前操作");
        cancelled.countDown();
        app.see("已取消上传，素材保留，可重新上传。");
        assertEquals(firstKey, key.get(app.activity));
        // The second upload goes through and its task ends with the unsupported-media result.
        app.tap("上传所选素材").see("已提交任务：").see("UNSUPPORTED_MEDIA");

        // The camera writes a JPEG to the app's FileProvider output.
        app.tap("拍摄课堂图像");
        IntentForResult camera = host.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output must be served by the app's own FileProvider authority.
        assertEquals("edu.dorreria.classroom.android.files", output.getAuthority());
        // No camera runs here, so the test writes the captured bytes itself under the cache
        // directory at the output URI's path.
        Files.write(new File(app.activity.getCacheDir(), output.getPath()).toPath(),
                new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9});
        // The result carries no data intent, because the image is expected at the output URI.
        host.receiveResult(camera.intent, Activity.RESULT_OK, null);
        app.tap("上传所选素材").see("分析完成").tap("分析完成").see("AI 三分类 · 模型估计");
        assertTrue(app.shows("模型 · classroom-stand-in-1 (no face detector)"));
        assertTrue(app.shows("未检测到可统计的人脸轨迹。"));
        app.tap("关闭").tap("分析失败").see("分析未完成");
        // Retrying queues the failed task again, and the attempt count shown rises to 2.
        app.tap("重试分析").see("已重新排队：").see("已执行 2 次");
    }
}
