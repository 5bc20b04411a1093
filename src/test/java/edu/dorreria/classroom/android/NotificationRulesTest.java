/*
 * Unit tests for the notification logic that runs without Android. They check NotificationBatch
 * page validation, Notice field rules, and NotificationCursor's cycle of beginRead, received and
 * complete together with when it persists a value. They also check NotificationReconnect's backoff
 * delays and how NotificationSession lets only its newest binding stay current.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;

import edu.dorreria.classroom.android.NotificationBatch.Notice;
import edu.dorreria.classroom.android.NotificationCursor.Read;
import edu.dorreria.classroom.android.NotificationSession.Binding;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.LongStream;
import org.junit.Test;

public class NotificationRulesTest {
    /**
     * The two notice kinds used throughout.
     */
    private static final String Q = "REQUEST", R = "RESPONSE";

    private static Notice n(long sequence, String kind) {
        return new Notice(sequence, 3, kind, "NEED_HELP", "A1");
    }

    /**
     * Builds consecutive REQUEST notices starting at first; for example, page(1, 50) gives
     * sequences 1 to 50.
     */
    private static List<Notice> page(long first, int size) {
        return LongStream.range(first, first + size).mapToObj(s -> n(s, Q)).toList();
    }

    private static NotificationBatch b(long after, long cursor, Notice... items) {
        return new NotificationBatch(after, cursor, Arrays.asList(items), false);
    }

    private static void rejects(long after, long cursor, List<Notice> items, boolean hasNext) {
        assertThrows(after + "/" + cursor + "/" + items, IllegalArgumentException.class,
                () -> new NotificationBatch(after, cursor, items, hasNext));
    }

    private static void rejects(long after, long cursor, Notice... items) {
        rejects(after, cursor, Arrays.asList(items), false);
    }

    @Test
    public void batchAcceptsValidPages() {
        // A batch after 10 with cursor 12 holds items 11 and 12. Its item list cannot be modified,
        // and batches compare and hash by value.
        NotificationBatch batch = b(10, 12, n(11, R), n(12, Q));
        assertThrows(UnsupportedOperationException.class, () -> batch.items().clear());
        assertEquals(batch, b(10, 12, n(11, R), n(12, Q)));
        assertEquals(batch.hashCode(), b(10, 12, n(11, R), n(12, Q)).hashCode());
        assertNotEquals(batch, b(10, 11, n(11, R)));
        // An empty batch normally keeps the cursor at after.
        assertEquals(5, b(5, 5).cursor());
        // Starting from -1, an empty batch may move the cursor straight to 7.
        assertEquals(7, b(-1, 7).cursor());
        // A full page of 50 may report hasNext.
        assertTrue(new NotificationBatch(-1, 50, page(1, 50), true).hasNext());
    }

    @Test
    public void batchRejectsInvalidShapeOrderAndCursor() {
        // Rejects after below -1, cursor below 0, null items, more than 50 items, and a cursor
        // below after.
        rejects(-2, 5);
        rejects(0, -1);
        rejects(0, 0, null, false);
        rejects(0, 51, page(1, 51), false);
        rejects(5, 4);
        // Items must be non-null, strictly rising (the next two reject a drop and a repeat), and
        // above after (the item at 5 equals after 5).
        rejects(0, 2, n(1, Q), null);
        rejects(0, 2, n(2, Q), n(1, Q));
        rejects(0, 2, n(2, Q), n(2, Q));
        rejects(5, 6, n(5, Q), n(6, Q));
        // The cursor must equal the last item's sequence. Here item 3 goes past cursor 2, and two
        // lines down the last item is 2 while the cursor is 3.
        rejects(0, 2, n(3, Q));
        // Starting from -1, a RESPONSE item is refused, although a page of REQUEST items from -1
        // is accepted above.
        rejects(-1, 2, n(2, R));
        rejects(0, 3, n(2, Q));
        // Unlike a start from -1, an empty batch after 5 cannot move the cursor to 6.
        rejects(5, 6);
        // hasNext requires a full page, so 49 items with hasNext are refused.
        rejects(0, 49, page(1, 49), true);
    }

    @Test
    public void noticeFieldRules() {
        assertEquals("收到学生请求", n(1, Q).title());
        assertEquals("教师已回应", n(1, R).title());
        // The sequence must be positive, the kind must be an exact uppercase name, the second
        // field must be positive, the code must not be blank, and the last field must not be null.
        for (Runnable bad : new Runnable[]{() -> n(0, Q), () -> n(1, "request"),
                () -> new Notice(1, 0, Q, "c", "A1"), () -> new Notice(1, 1, Q, " ", "A1"),
                () -> new Notice(1, 1, Q, "c", null)}) {
            assertThrows(IllegalArgumentException.class, bad::run);
        }
    }

    @Test
    public void cursorAdoptsFirstSavedValueOnlyBeforeReading() {
        NotificationCursor c = new NotificationCursor();
        // Only the first remember counts. The -9 reads back as -1, and the later 7 is ignored.
        c.remember(-9, v -> { });
        c.remember(7, v -> { });
        assertEquals(-1, c.beginRead().after());
        // A value remembered after a read has begun is not adopted, even once that read fails.
        NotificationCursor late = new NotificationCursor();
        Read read = late.beginRead();
        late.remember(7, v -> { });
        late.failed(read);
        assertEquals(-1, late.beginRead().after());
    }

    @Test
    public void cursorAdvancesAndSavesOnlyOnDelivery() {
        List<Long> saved = new ArrayList<>();
        NotificationCursor c = new NotificationCursor();
        // saved::add records each value the cursor persists.
        c.remember(4, saved::add);
        Read read = c.beginRead();
        assertEquals(4, read.after());
        // While a read is in flight, beginRead returns null.
        assertNull(c.beginRead());
        // A batch whose after differs from the read's starting point is rejected.
        assertThrows(IllegalArgumentException.class, () -> c.received(read, b(3, 3)));
        NotificationBatch batch = b(4, 5, n(5, Q));
        assertSame(batch, c.received(read, batch));
        assertNull(c.beginRead());
        // Completing with false ends the read without advancing or saving. A second complete for
        // the same batch then returns false, because no read is in flight.
        assertFalse(c.complete(batch, false));
        assertFalse(c.complete(batch, true));
        c.received(c.beginRead(), batch);
        assertTrue(c.complete(batch, true));
        // An empty batch at the current cursor completes true but saves nothing new, so 5 is the
        // only value saved.
        NotificationBatch same = b(5, 5);
        c.received(c.beginRead(), same);
        assertTrue(c.complete(same, true));
        assertEquals(List.of(5L), saved);
        assertEquals(5, c.beginRead().after());
    }

    @Test
    public void cursorIgnoresStaleReadsAndBatches() {
        NotificationCursor c = new NotificationCursor();
        Read stale = c.beginRead();
        // Failing the stale read a second time after a new read has begun does nothing, so the new
        // read stays in flight.
        c.failed(stale);
        Read read = c.beginRead();
        c.failed(stale);
        assertNull(c.beginRead());
        NotificationBatch batch = b(-1, 0);
        // Batches for a stale read are dropped with null.
        assertNull(c.received(stale, batch));
        c.received(read, batch);
        // release drops the read in flight, so the later complete returns false and the released
        // read's batch is refused. The cursor stays at -1.
        c.release();
        assertFalse(c.complete(batch, true));
        Read next = c.beginRead();
        c.release();
        assertNull(c.received(next, batch));
        assertEquals(-1, c.beginRead().after());
    }

    @Test
    public void reconnectBacksOffExponentiallyUpToAMinute() {
        NotificationReconnect r = new NotificationReconnect();
        assertFalse(r.recovered());
        // Each failure at 1 000 ms waits 5, 10, 20 and 40 seconds, after which the wait stays at
        // 60 seconds. One millisecond earlier, ready is still false.
        for (long delay : new long[]{5_000, 10_000, 20_000, 40_000, 60_000, 60_000, 60_000}) {
            r.failed(1_000);
            assertFalse(r.ready(1_000 + delay - 1));
            assertTrue(r.ready(1_000 + delay));
        }
        assertTrue(r.recovered());
        assertTrue(r.ready(0));
        // Once recovered() has reported true, the next failure waits 5 seconds again instead of
        // 60.
        r.failed(0);
        assertTrue(r.ready(5_000));
    }

    @Test
    public void sessionHonoursOnlyTheLatestBinding() {
        // Each start makes a new binding with a newer generation. Only the newest binding is
        // current and accepts commands.
        NotificationSession<String> s = new NotificationSession<>();
        assertThrows(IllegalArgumentException.class, () -> s.start(null));
        assertFalse(s.acceptsCommand(0));
        Binding<String> first = s.start("c"), second = s.start("c");
        assertFalse(s.isCurrent(first));
        // A binding built separately with the current generation is not current, so the check
        // compares the binding itself and not just its generation.
        assertFalse(s.isCurrent(new Binding<>("c", second.generation())));
        assertFalse(s.acceptsCommand(first.generation()));
        assertTrue(s.acceptsCommand(second.generation()));
        // Retiring a binding that has already been replaced returns false and leaves the current
        // binding in place.
        assertFalse(s.retire(first));
        assertSame(second, s.current());
        assertTrue(s.retire(second));
        assertFalse(s.acceptsCommand(second.generation()));
        Binding<String> third = s.start("d");
        // stop hands back the current binding once, and returns null after that.
        assertSame(third, s.stop());
        assertNull(s.stop());
    }
}
