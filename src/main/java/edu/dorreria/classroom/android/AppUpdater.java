/*
 * Schedules update checks against the server through AppUpdateClient, offers a newer release in a
 * dialog, downloads the package and hands it to the system installer. Lifecycle calls drive it:
 * resumed() and paused() track the foreground flag and schedule the automatic check, focused()
 * shows an offer that was held back, and close() stops the worker and drops queued callbacks.
 * Network work runs on one background thread through background(), and each result comes back on
 * the main looper, so the flags and pending fields are changed from main-thread callbacks.
 */
package edu.dorreria.classroom.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Runs automatic and manual update checks and installs, reporting back on the activity main thread. */
final class AppUpdater {
    private static final String AUTO_CHECK = "auto-check";
    private static final String LAST_CHECK = "last-check";
    /**
     * One day in milliseconds; an automatic check is skipped while the last successful check,
     * stored under LAST_CHECK, is younger than this.
     */
    private static final long CHECK_INTERVAL = 24L * 60L * 60L * 1_000L;
    /**
     * Fifteen minutes; throttles automatic attempts after lastAttempt, which is set on every
     * attempt including failed ones, so an offline device does not retry on every resume.
     */
    private static final long RETRY_INTERVAL = 15L * 60L * 1_000L;
    /**
     * Request code for the install-permission settings screen; onActivityResult claims only
     * results carrying it.
     */
    private static final int ALLOW_INSTALL = 72;
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private final Activity activity;
    private final SharedPreferences settings;
    private final AppUpdateClient client;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BooleanSupplier canPrompt;
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the scheduled automatic
     * check.
     */
    private final Runnable autoCheck = () -> check(false);
    private boolean checking;
    /**
     * Latched by any manual request, even one that arrives while a check is already running, so
     * the running check reports its outcome with toasts and may offer directly.
     */
    private boolean manualCheck;
    private boolean downloading;
    private boolean foreground;
    private long lastAttempt;
    /**
     * Newer release found when no dialog could be shown; kept until focused() finds the screen
     * able to prompt.
     */
    private UpdateRelease pendingOffer;
    /**
     * Downloaded package waiting for install; it survives declined prompts so checkOrInstall can
     * resume without downloading again.
     */
    private File pendingInstall;
    private AlertDialog dialog;

    AppUpdater(Activity activity, String server, BooleanSupplier canPrompt) {
        this.activity = activity;
        this.canPrompt = canPrompt;
        client = new AppUpdateClient(activity, server);
        settings = activity.getSharedPreferences("app-updates", Activity.MODE_PRIVATE);
    }

    boolean autoEnabled() {
        return settings.getBoolean(AUTO_CHECK, true);
    }

    /**
     * Enabling goes through resumed(), which may show a held offer and schedules a check;
     * disabling drops the held offer and the scheduled check, but a check already in flight still
     * completes.
     */
    void toggleAuto(boolean enabled) {
        settings.edit().putBoolean(AUTO_CHECK, enabled).apply();
        if (enabled) {
            resumed();
        } else {
            pendingOffer = null;
            main.removeCallbacks(autoCheck);
        }
    }

    /**
     * Cancels before posting so repeated resumes keep at most one delayed check pending.
     */
    void resumed() {
        foreground = true;
        focused();
        main.removeCallbacks(autoCheck);
        if (autoEnabled()) main.postDelayed(autoCheck, 1_500L);
    }

    void paused() {
        foreground = false;
        main.removeCallbacks(autoCheck);
    }

    /**
     * Clears pendingOffer before offering so the same release is shown once; nothing happens while
     * another dialog is visible.
     */
    void focused() {
        if (pendingOffer != null && foreground && autoEnabled() && canPrompt.getAsBoolean()
                && (dialog == null || !dialog.isShowing())) {
            UpdateRelease release = pendingOffer;
            pendingOffer = null;
            offer(release);
        }
    }

    /**
     * Returns early in the background or while closing; a manual request during a running check
     * only sets manualCheck. Automatic checks also need auto mode and must pass two throttles: a
     * success 10 hours ago blocks, and so does an attempt 5 minutes ago even after a day without
     * success.
     */
    void check(boolean manual) {
        if (!foreground || destroyed()) return;
        if (manual) manualCheck = true;
        if (checking) return;
        long now = System.currentTimeMillis();
        if (!manual && (!autoEnabled() || recent(settings.getLong(LAST_CHECK, 0), now, CHECK_INTERVAL)
                || recent(lastAttempt, now, RETRY_INTERVAL))) return;
        lastAttempt = now;
        checking = true;
        if (manual) notice("正在检查更新…");
        background(client::latest, release -> {
            checking = false;
            boolean interactive = manualCheck;
            manualCheck = false;
            // Stamped on success only; failures leave LAST_CHECK unchanged, so only RETRY_INTERVAL
            // delays the next automatic try.
            settings.edit().putLong(LAST_CHECK, System.currentTimeMillis()).apply();
            if (!release.newerThan(BuildConfig.VERSION_CODE)) {
                if (interactive && foreground) notice("当前已是最新版本");
            } else if (interactive && foreground && canPrompt.getAsBoolean()) {
                pendingOffer = null;
                offer(release);
            } else if (autoEnabled()) {
                pendingOffer = release;
                focused();
            }
        }, ignored -> {
            checking = false;
            if (manualCheck && foreground) notice("暂时无法检查更新，请稍后重试");
            manualCheck = false;
        });
    }

    private void offer(UpdateRelease release) {
        dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("发现新版本 " + release.versionName())
                .setMessage("下载完成后，请在系统界面确认安装。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载更新", (ignored, which) -> download(release))
                .show();
    }

    /**
     * A second tap while downloading only repeats the progress toast, so at most one download runs
     * at a time.
     */
    private void download(UpdateRelease release) {
        if (downloading) {
            notice("正在下载安装包…");
            return;
        }
        downloading = true;
        notice("正在下载安装包…");
        background(() -> client.download(release), file -> {
            downloading = false;
            pendingInstall = file;
            // When prompting is not possible the file stays in pendingInstall; in the background
            // no toast is shown at all.
            if (foreground && canPrompt.getAsBoolean()) {
                prepareInstall();
            } else if (foreground) {
                notice("安装包已下载，可在“我的”中继续安装");
            }
        }, ignored -> {
            downloading = false;
            if (foreground) notice("更新下载失败，请稍后重试");
        });
    }

    void checkOrInstall() {
        if (pendingInstall != null) prepareInstall();
        else check(true);
    }

    /**
     * A file that no longer exists is forgotten and a fresh manual check starts, which may offer
     * the release again. Without install permission a dialog leads to the settings screen, and the
     * flow continues in onActivityResult.
     */
    private void prepareInstall() {
        if (pendingInstall == null) return;
        if (!pendingInstall.isFile()) {
            pendingInstall = null;
            check(true);
            return;
        }
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            openInstaller();
            return;
        }
        dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("允许观课安装更新")
                .setMessage("首次更新需要在系统设置中允许观课安装应用。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("打开设置", (ignored, which) -> openInstallSettings())
                .show();
    }

    private void openInstallSettings() {
        try {
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
            activity.startActivityForResult(intent, ALLOW_INSTALL);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            notice("无法打开安装设置，请从观课官网下载安装");
        }
    }

    /**
     * Returns true when the result belongs to this class so the caller can stop dispatching it;
     * the installer opens only if permission was actually granted.
     */
    boolean onActivityResult(int request) {
        if (request != ALLOW_INSTALL) return false;
        if (pendingInstall != null && activity.getPackageManager().canRequestPackageInstalls()) openInstaller();
        else notice("可在允许观课安装应用后继续更新");
        return true;
    }

    private void openInstaller() {
        try {
            // Exposes the file as a content URI; the read-grant flag added below lets the
            // receiving installer open it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", pendingInstall);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Only the system package installer is accepted.
            List<ResolveInfo> installers = activity.getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
            if (installers.isEmpty()) throw new ActivityNotFoundException();
            ActivityInfo installer = installers.get(0).activityInfo;
            // Pins the intent to the first matching system installer component so it is not
            // resolved again at start.
            intent.setClassName(installer.packageName, installer.name);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            notice("无法打开系统安装界面，请从观课官网下载安装");
        }
    }

    /**
     * Runs task on the single worker thread, so checks and downloads queue one after another, then
     * posts done or failed to the main looper; results arriving once the activity is finishing or
     * destroyed are dropped. Only IOException and SecurityException are routed to failed.
     */
    private <T> void background(Fetch<T> task, Consumer<T> done, Consumer<Exception> failed) {
        worker.execute(() -> {
            try {
                T value = task.load();
                main.post(() -> {
                    if (!destroyed()) done.accept(value);
                });
            } catch (IOException | SecurityException exception) {
                main.post(() -> {
                    if (!destroyed()) failed.accept(exception);
                });
            }
        });
    }

    private boolean destroyed() {
        return activity.isDestroyed() || activity.isFinishing();
    }

    private void notice(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Interrupts the worker and removes every queued main-thread message, including results
     * already posted by background(), so no callback runs after this.
     */
    void close() {
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Zero means never; a then in the future, as after the clock moved back, counts as not recent.
     * Example: then 1,000, now 61,000 and interval 60,000 is not recent because the gap equals the
     * interval.
     */
    private static boolean recent(long then, long now, long interval) {
        return then > 0 && now >= then && now - then < interval;
    }

    private interface Fetch<T> {
        T load() throws IOException;
    }
}
