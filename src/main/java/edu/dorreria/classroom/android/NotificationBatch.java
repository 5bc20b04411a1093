/*
 * Holds an immutable page of classroom notices whose sequences lie above an exclusive after value
 * and up to an inclusive cursor. Validation runs in the constructor, so an inconsistent page
 * throws IllegalArgumentException instead of being built. An after of -1 marks a forced start, and
 * that page may hold only REQUEST notices. equals, hashCode and toString cover all four fields.
 */
package edu.dorreria.classroom.android;

import java.util.List;
import java.util.Objects;

final class NotificationBatch {
    private final long after;
    private final long cursor;
    private final List<Notice> items;
    private final boolean hasNext;

    NotificationBatch(long after, long cursor, List<Notice> source, boolean hasNext) {
        // After must be at least -1, cursor non-negative, and the page at most 50 items. When
        // after is a real position, the cursor may not be behind it.
        if (after < -1 || cursor < 0 || source == null || source.size() > 50
            || (after >= 0 && cursor < after)) {
            throw new IllegalArgumentException("课堂通知分页无效");
        }
        long previous = after;
        // Sequences must rise strictly from above after and never pass the cursor. With after 10
        // and cursor 13, the page 11, 13 passes, while 11, 11 or a 14 throws.
        for (Notice notice : source) {
            if (notice == null || notice.sequence() <= previous || notice.sequence() > cursor
                || (after == -1 && !"REQUEST".equals(notice.kind()))) {
                throw new IllegalArgumentException("课堂通知顺序无效");
            }
            previous = notice.sequence();
        }
        // A non-empty page must end exactly at the cursor, and an empty page after a real position
        // must keep the cursor equal to after. hasNext is allowed only on a full page of 50.
        if (!source.isEmpty() && cursor != previous
            || after >= 0 && source.isEmpty() && cursor != after
            || hasNext && source.size() != 50) {
            throw new IllegalArgumentException("课堂通知游标无效");
        }
        this.after = after;
        this.cursor = cursor;
        items = List.copyOf(source);
        this.hasNext = hasNext;
    }

    public long after() {
        return after;
    }

    public long cursor() {
        return cursor;
    }

    public List<Notice> items() {
        return items;
    }

    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NotificationBatch)) {
            return false;
        }
        NotificationBatch batch = (NotificationBatch) o;
        return hasNext == batch.hasNext && after == batch.after && cursor == batch.cursor
            && Objects.equals(items, batch.items);
    }

    @Override
    public int hashCode() {
        // Uses the (boolean, long, long, Object) overload, in the order hasNext, after, cursor,
        // items.
        return RecordHelper.hash(hasNext, after, cursor, items);
    }

    @Override
    public String toString() {
        return RecordHelper.recordToString(new Object[]{after, cursor, items, hasNext},
            NotificationBatch.class, "after;cursor;items;hasNext");
    }

    /**
     * Each notice needs positive sequence and lesson ids, a kind of REQUEST or RESPONSE, and a
     * non-blank code and classroom.
     */
    record Notice(long sequence, long lessonId, String kind, String code,
                  String classroom) {
        Notice {
            if (sequence <= 0 || lessonId <= 0
                || !"REQUEST".equals(kind) && !"RESPONSE".equals(kind)
                || code == null || code.isBlank() || classroom == null
                || classroom.isBlank()) {
                throw new IllegalArgumentException("课堂通知内容无效");
            }
        }

        String title() {
            return "REQUEST".equals(kind) ? "收到学生请求" : "教师已回应";
        }
    }
}
