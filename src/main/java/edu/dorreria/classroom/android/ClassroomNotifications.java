package edu.dorreria.classroom.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;

/**
 * 课堂通知前台服务：为一个登录会话持续读取课堂消息。MainActivity 在前台时由它显示提醒，
 * 否则发系统通知。Reads run on one background thread; waits and state changes go through the
 * main looper.
 */
public final class ClassroomNotifications extends Service {
    /** Shows a batch inside the app; completion receives whether it was shown. */
    interface ForegroundAlert {
        void show(ApiClient client, NotificationBatch batch, Consumer<Boolean> completion);
    }

    /** Set by MainActivity while it is in front, and only on the main thread. */
    static volatile ForegroundAlert foregroundAlert;

    private static final String EXPIRED = "登录已失效，课堂通知已停止。";
    private static final String REFUSED = "系统暂不允许后台通知，应用内仍可查看消息。";
    private static final String GENERATION = "generation";
    private static final String STATUS_CHANNEL = "classroom_status";
    private static final String ALERT_CHANNEL = "classroom_alerts";
    private static final int STATUS_ID = 1;
    private static final long POLL_MS = 5_000L;

    private static final NotificationSession<ApiClient> session = new NotificationSession<>();
    private static final CopyOnWriteArrayList<Runnable> observers = new CopyOnWriteArrayList<>();
    /** Alert notification ids, also their tap intents' request codes, so none replaces another. */
    private static final AtomicInteger alertIds = new AtomicInteger(STATUS_ID);
    // The fields below are guarded by the class lock.
    /** The binding whose service has called startForeground. */
    private static NotificationSession.Binding<ApiClient> foreground;
    /** Generations of the last start command sent and the last one the service answered. */
    private static long sent, answered;
    private static ApiClient stoppedClient;
    private static String stoppedReason = "";

    private final Handler main = new Handler(Looper.getMainLooper());
    private ExecutorService reader;
    // Main thread only.
    private NotificationSession.Binding<ApiClient> binding;
    private int lastStartId;

    static void observeState(Runnable observer) { observers.addIfAbsent(observer); }

    static void removeStateObserver(Runnable observer) { observers.remove(observer); }

    static String noticeText(String code) { return TeachingScreen.label(code); }

    /** Registers the session at once, so currentSession() reports it while the service starts. */
    static void start(Context context, ApiClient client) {
        NotificationSession.Binding<ApiClient> started;
        synchronized (ClassroomNotifications.class) {
            started = session.start(client);
            if (stoppedClient == client) stoppedReason = "";
        }
        try {
            context.startForegroundService(new Intent(context, ClassroomNotifications.class)
                    .putExtra(GENERATION, started.generation()));
        } catch (RuntimeException refused) {
            // Not left "starting" when the system refuses; the caller reports the refusal.
            session.retire(started);
            notifyState();
            throw refused;
        }
        synchronized (ClassroomNotifications.class) { sent = started.generation(); }
        notifyState();
    }

    static void stop(Context context) {
        NotificationSession.Binding<ApiClient> dropped;
        boolean unanswered;
        synchronized (ClassroomNotifications.class) {
            dropped = session.stop();
            unanswered = answered < sent;
        }
        // Stopping a service before it calls startForeground crashes the app, so an unanswered
        // start is left to its own command, which now finds a stale generation and stops.
        if (!unanswered) context.stopService(new Intent(context, ClassroomNotifications.class));
        if (dropped != null) dropped.client().releaseNotifications();
        notifyState();
    }

    static synchronized boolean active(ApiClient client) {
        return client != null && foreground != null && foreground.client() == client
                && session.isCurrent(foreground);
    }

    static synchronized String stoppedReason(ApiClient client) {
        return client != null && client == stoppedClient ? stoppedReason : "";
    }

    static ApiClient currentSession() {
        NotificationSession.Binding<ApiClient> current = session.current();
        return current == null ? null : current.client();
    }

    private static void notifyState() {
        new Handler(Looper.getMainLooper()).post(() -> observers.forEach(Runnable::run));
    }

    /** Ends a session that is still current and keeps the reason for its client. */
    private static boolean retire(NotificationSession.Binding<ApiClient> ended, String reason) {
        synchronized (ClassroomNotifications.class) {
            if (!session.retire(ended)) return false;
            stoppedClient = ended.client();
            stoppedReason = reason;
        }
        ended.client().releaseNotifications();
        notifyState();
        return true;
    }

    @Override public void onCreate() {
        super.onCreate();
        reader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "classroom-notifications");
            thread.setDaemon(true);
            return thread;
        });
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                STATUS_CHANNEL, "课堂通知状态", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(
                ALERT_CHANNEL, "课堂消息", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        long generation = intent == null ? -1 : intent.getLongExtra(GENERATION, -1);
        NotificationSession.Binding<ApiClient> requested;
        synchronized (ClassroomNotifications.class) {
            answered = Math.max(answered, generation);
            requested = session.acceptsCommand(generation) ? session.current() : null;
        }
        Notification status = new Notification.Builder(this, STATUS_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("课堂通知已开启")
                .setContentText("切到其他应用时，也会提醒新的课堂消息。")
                .setOngoing(true)
                .build();
        try {
            // Every startForegroundService must be answered with startForeground, stale or not.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(STATUS_ID, status, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(STATUS_ID, status);
            }
        } catch (RuntimeException refused) {
            if (requested != null) retire(requested, REFUSED);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (requested == null) {
            // A stale command leaves a current session of this service running.
            if (!session.isCurrent(binding)) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        binding = requested;
        synchronized (ClassroomNotifications.class) { foreground = requested; }
        // A poll of an older binding stops on its own at its next step.
        new Poll(requested).run();
        notifyState();
        // A restarted process has no session to resume, so the system need not restart it.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // The system may end the service by itself; its session ends with it.
        if (binding != null) retire(binding, "");
        main.removeCallbacksAndMessages(null);
        reader.shutdownNow();
        notifyState();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** One session's read loop: reads on the reader thread, waits and delivery on main. */
    private final class Poll implements Runnable {
        private final NotificationSession.Binding<ApiClient> owner;
        private final NotificationReconnect reconnect = new NotificationReconnect();

        Poll(NotificationSession.Binding<ApiClient> owner) { this.owner = owner; }

        @Override public void run() {
            if (!session.isCurrent(owner) || reader.isShutdown()) return;
            // Back-off delays are multiples of the poll interval, so one check per interval is
            // enough.
            if (!reconnect.ready(SystemClock.uptimeMillis())) {
                main.postDelayed(this, POLL_MS);
                return;
            }
            reader.execute(this::read);
        }

        private void read() {
            NotificationBatch batch;
            try {
                batch = owner.client().notifications();
            } catch (IOException | JSONException failure) {
                if (failure instanceof ApiClient.HttpFailure http && http.status == 401) {
                    stopExpired();
                    return;
                }
                reconnect.failed(SystemClock.uptimeMillis());
                main.postDelayed(this, POLL_MS);
                return;
            }
            // null: another read (MainActivity's) or its batch holds the cursor right now.
            if (batch == null) {
                main.postDelayed(this, POLL_MS);
                return;
            }
            reconnect.recovered();
            main.post(() -> deliver(batch));
        }

        private void stopExpired() {
            if (!retire(owner, EXPIRED)) return;
            main.post(() -> {
                // A newer command may already have given this service another session.
                if (binding != owner) return;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(lastStartId);
            });
        }

        private void deliver(NotificationBatch batch) {
            ApiClient client = owner.client();
            Consumer<Boolean> completion = delivered -> {
                client.completeNotifications(batch, delivered);
                // A delivered full page means more are waiting; anything else waits an interval.
                main.postDelayed(this, delivered && batch.hasNext() ? 0 : POLL_MS);
            };
            boolean current = session.isCurrent(owner);
            ForegroundAlert alert = foregroundAlert;
            if (current && alert != null && !batch.items().isEmpty()) {
                alert.show(client, batch, completion);
                return;
            }
            boolean shown = false;
            try { shown = current && (batch.items().isEmpty() || post(client, batch)); }
            finally { completion.accept(shown); }
        }
    }

    /** Returns false when notifications are blocked, so the batch stays unread for later. */
    private boolean post(ApiClient client, NotificationBatch batch) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(ALERT_CHANNEL);
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                || !manager.areNotificationsEnabled() || channel == null
                || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        NotificationBatch.Notice first = batch.items().get(0);
        int id = alertIds.incrementAndGet();
        // The extras are the ones MainActivity.openNotification() checks against the session.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("interactionLesson", first.lessonId())
                .putExtra("interactionSession", client.notificationSession());
        int more = batch.items().size() - 1;
        String text = first.classroom() + " · " + noticeText(first.code())
                + (more > 0 ? " · 另有 " + more + " 条新消息" : "");
        manager.notify(id, new Notification.Builder(this, ALERT_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(first.title())
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
        return true;
    }
}
