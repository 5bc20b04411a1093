/*
 * Spaces out reconnect attempts after failures, using times in milliseconds supplied by the
 * caller.
 */
package edu.dorreria.classroom.android;

/** 连续失败后按指数退避安排下一次尝试，最长间隔 60 秒。 */
final class NotificationReconnect {
    private int failures;
    private long nextAttempt;

    boolean ready(long now) {
        return now >= nextAttempt;
    }

    void failed(long now) {
        failures = Math.min(5, failures + 1);
        // 延迟依次为 5、10、20、40 秒，之后保持 60 秒。
        int exponent = Math.min(4, failures - 1);
        // Failures are capped at 5. At 5 failures the exponent is 4, giving 80000, which is
        // clipped to 60000.
        nextAttempt = now + Math.min(60_000L, 5_000L << exponent);
    }

    boolean recovered() {
        boolean changed = failures != 0;
        failures = 0;
        nextAttempt = 0;
        // Reports whether there were failures to clear.
        return changed;
    }
}
