/*
 * Robolectric tests of the ClassroomNotifications service against a live server. They check that a
 * start command replaced by a newer one stops itself without taking over, that a logged-out
 * session stops the service with a reason the app shows, and that failed reads are retried with
 * growing delays. The @After method stops the service and clears foregroundAlert, so static state
 * does not carry into the next test.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After public void stop() {
        ClassroomNotifications.stop(context);
        ClassroomNotifications.foregroundAlert = null;
    }

    /**
     * Creates the service with the given intent and delivers it once as start id 1.
     */
    private ClassroomNotifications run(Intent command) {
        return Robolectric.buildService(ClassroomNotifications.class, command).create().startCommand(0, 1).get();
    }

    /**
     * start only queues a service intent, and the test takes that intent from the shadow
     * application so it can run it by hand.
     */
    private Intent start(ApiClient client) {
        ClassroomNotifications.start(context, client);
        return shadowOf(context).getNextStartedService();
    }

    private static String teacher() throws Exception {
        String name = App.name("t");
        App.register(name, "Teach#2024", "吴老师", "GUANKE-TEACH-2024");
        return name;
    }

    @Test public void aStaleCommandStopsWithoutTakingOver() throws Exception {
        ApiClient client = App.signIn(teacher(), "Teach#2024");
        // Two starts for the same client give two intents, and only the later one stays current.
        Intent stale = start(client), current = start(client);
        ClassroomNotifications first = run(stale);
        assertTrue(shadowOf(first).isStoppedBySelf());
        assertTrue(shadowOf(first).isForegroundStopped());
        assertFalse(ClassroomNotifications.active(client));
        // The stale service stops itself but leaves the client as the current session.
        assertSame(client, ClassroomNotifications.currentSession());
        ClassroomNotifications second = run(current);
        // Redelivering the stale intent to the running service does not stop it.
        second.onStartCommand(stale, 0, 2);
        assertTrue(ClassroomNotifications.active(client));
        assertFalse(shadowOf(second).isStoppedBySelf());
    }

    @Test public void anExpiredSessionStopsItWithItsReason() throws Exception {
        String name = teacher();
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission already granted, turning notifications on from the classroom page
        // queues the service start.
        App app = App.launch().login(name, "Teach#2024").see("创建班级").tap("开启通知").tap("我的");
        ClassroomNotifications service = run(shadowOf(context).getNextStartedService());
        app.see("关闭课堂通知");
        ApiClient client = ClassroomNotifications.currentSession();
        // Logging out on the server ends the session the service reads with.
        client.json("/auth/logout", "{}");
        NotificationsTest.polling(app, "the service to stop", () -> shadowOf(service).isStoppedBySelf());
        assertEquals("登录已失效，课堂通知已停止。", ClassroomNotifications.stoppedReason(client));
        assertTrue(app.see("登录已失效，课堂通知已停止。").shows("开启课堂通知"));
    }

    @Test public void failedReadsBackOff() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ProxySelector system = ProxySelector.getDefault();
        // Counts reads by counting proxy lookups on the "classroom-notifications" thread, since
        // each HTTP connection asks the default ProxySelector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                if (Thread.currentThread().getName().equals("classroom-notifications")) reads.incrementAndGet();
                return List.of(Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException failure) {}
        });
        try {
            // The classroom service refuses administrators (403), so every read fails.
            run(start(App.signIn("admin", "Admin#2024")));
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            List<Integer> seen = new ArrayList<>();
            // Each step runs main-looper tasks until something is scheduled for later, polling up
            // to 400 times 50 ms for the background read to post back. It then records the read
            // count and advances the clock 5 seconds.
            for (int step = 0; step < 8; step++) {
                for (int round = 0; round < 400; round++) {
                    main.idle();
                    if (!main.getNextScheduledTaskTime().isZero()) break;
                    Thread.sleep(50);
                }
                seen.add(reads.get());
                main.idleFor(Duration.ofSeconds(5));
            }
            // Reads happen at 0, 5, 15 and 35 seconds, after waits of 5, 10 and 20 seconds. With
            // samples every 5 seconds from 0 to 35, the counts come out as 1,2,2,3,3,3,3,4.
            assertEquals(List.of(1, 2, 2, 3, 3, 3, 3, 4), seen);
        } finally {
            // Restores the original selector so later tests are not affected.
            ProxySelector.setDefault(system);
        }
    }
}
