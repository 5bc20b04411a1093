/*
 * Checks AppUpdater's scheduling of automatic update checks and AppUpdateClient's refusal of bad
 * downloads, using a bare Activity and the updater's own preferences.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    private static final long DAY = 86_400_000L;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The updater reads its last-check time from these preferences, so the tests write that time
     * directly.
     */
    private final SharedPreferences settings = activity.getSharedPreferences("app-updates", Activity.MODE_PRIVATE);

    /** Whether the scheduled automatic check runs: a manual check then says 正在检查更新… only if none runs. */
    private boolean autoChecks(AppUpdater updater, long lastCheck) {
        settings.edit().putLong("last-check", lastCheck).commit();
        ShadowToast.reset();
        // resumed() may schedule the automatic check; 1.5 s of virtual time lets it start before
        // the manual check.
        updater.resumed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        updater.check(true);
        boolean ran = !"正在检查更新…".equals(ShadowToast.getTextOfLatestToast());
        // Polls up to 400 rounds of 50 ms (about 20 s of real time) for the up-to-date toast, so
        // each check has finished before the next call.
        for (int round = 0; !"当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()); round++) {
            assertTrue("the check ends", round < 400);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return ran;
    }

    private static long ago(long millis) { return System.currentTimeMillis() - millis; }

    private AppUpdater updater() { return new AppUpdater(activity, "https://classroom.example", () -> true); }

    @Test public void automaticChecksWaitADayAfterSuccessAndAQuarterHourAfterAnyAttempt() {
        AppUpdater updater = updater();
        assertTrue(autoChecks(updater, 0));
        // This same updater just attempted a check, so even a last success two days ago does not
        // start another one within the quarter hour.
        assertFalse(autoChecks(updater, ago(2 * DAY)));
        // Fresh updaters carry no earlier attempt. One minute short of a day is not yet due,
        // exactly a day is due, and a last check a day in the future also counts as due.
        assertFalse(autoChecks(updater(), ago(DAY - 60_000)));
        assertTrue(autoChecks(updater(), ago(DAY)));
        assertTrue(autoChecks(updater(), ago(-DAY)));
        AppUpdater off = updater();
        off.toggleAuto(false);
        // With automatic checks turned off nothing runs, even when there has been no earlier
        // check.
        assertFalse(autoChecks(off, 0));
    }

    @Test public void downloadsOfTheWrongSizeOrDigestOrVersionAreRefusedAndRemoved() throws IOException {
        AppUpdateClient client = new AppUpdateClient(activity, "https://classroom.example");
        UpdateRelease served = client.latest();
        assertEquals(43, served.versionCode());
        long size = served.sizeBytes();
        String sha = served.sha256(), other = sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a');
        // A size off by one either way, a changed digest, and a correct size and digest under
        // version 43 each fail with their own message.
        Object[][] cases = {{size - 1, sha, "更新文件大小不正确"}, {size + 1, sha, "更新文件大小不正确"},
                {size, other, "安装包校验未通过"}, {size, sha, "安装包版本不正确"}};
        for (Object[] bad : cases) {
            UpdateRelease release = new UpdateRelease(43, "0.4.36", (Long) bad[0], (String) bad[1]);
            assertEquals(bad[2], assertThrows(IOException.class, () -> client.download(release)).getMessage());
        }
        // Every refused file is deleted, leaving the updates cache directory empty.
        assertArrayEquals(new String[0], new File(activity.getCacheDir(), "updates").list());
    }
}
