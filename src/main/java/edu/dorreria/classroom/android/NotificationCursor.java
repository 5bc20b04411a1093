/*
 * Tracks the confirmed notice position and allows at most one outstanding Read or pending batch at
 * a time. Callers go through beginRead, then received or failed, then complete. Each step checks
 * by identity that it holds the object the previous step returned, so objects from a released or
 * older round are ignored.
 */
package edu.dorreria.classroom.android;

import java.util.function.LongConsumer;

/** 课堂通知游标：同一时间只允许一次读取或一个待确认批次，确认送达后才推进并保存。 */
final class NotificationCursor {
    /**
     * Uses the same -1 that NotificationBatch accepts as the after value of a forced start.
     */
    static final long ForcedStart = -1L;

    private LongConsumer save;
    private long confirmed = ForcedStart;
    private Read reading;
    private NotificationBatch pending;

    /**
     * Only the first call takes effect. A saved cursor below -1 is raised to -1.
     */
    synchronized void remember(long cursor, LongConsumer saver) {
        if (save != null) {
            return;
        }
        // 只有尚未开始读取时才采用已保存的游标。
        if (confirmed == ForcedStart && reading == null && pending == null) {
            confirmed = Math.max(ForcedStart, cursor);
        }
        save = saver;
    }

    synchronized Read beginRead() {
        if (reading != null || pending != null) {
            return null;
        }
        reading = new Read(confirmed);
        return reading;
    }

    synchronized NotificationBatch received(Read read, NotificationBatch batch) {
        // A stale or released read gets null; a batch whose after does not match the read throws.
        if (reading != read) {
            return null;
        }
        if (batch.after() != read.after()) {
            throw new IllegalArgumentException("通知读取上下文无效");
        }
        reading = null;
        pending = batch;
        return batch;
    }

    synchronized void failed(Read read) {
        if (reading == read) {
            reading = null;
        }
    }

    synchronized boolean complete(NotificationBatch batch, boolean delivered) {
        if (pending != batch) {
            return false;
        }
        // The saver runs only when the batch was delivered and the position actually moves. An
        // undelivered batch is dropped without advancing, so the next read starts from the same
        // point.
        if (delivered && confirmed != batch.cursor()) {
            confirmed = batch.cursor();
            LongConsumer saver = save;
            if (saver != null) {
                saver.accept(confirmed);
            }
        }
        pending = null;
        return delivered;
    }

    /**
     * Clears both slots, so later received or complete calls with the old objects return null or
     * false.
     */
    synchronized void release() {
        reading = null;
        pending = null;
    }

    record Read(long after) {
    }
}
