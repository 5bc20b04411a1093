/*
 * Plain JUnit checks of the value rules behind summaries, the feedback chart and update entries,
 * with no Android runtime. ThreeClassSummary.read and UpdateRelease.validate take loosely typed
 * values and either accept them or refuse, by returning null or throwing IOException respectively.
 * FeedbackSeries turns timestamped events or buckets into per-minute counts over a sixty-minute
 * window.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;

import edu.dorreria.classroom.android.FeedbackSeries.Bucket;
import edu.dorreria.classroom.android.FeedbackSeries.Event;
import java.io.IOException;
import java.util.List;
import org.junit.Test;

public class SummaryRulesTest {
    /**
     * Sixty-four lowercase hex characters, the shape a SHA-256 entry must have.
     */
    private static final String SHA = "0123456789abcdef".repeat(4);

    /**
     * Fixes the middle three counts at 1, 0 and 1, so for a consistent read the first count plus 2
     * must equal the total.
     */
    private static ThreeClassSummary read(Object e, Object t, Object known, Object coverage) {
        return ThreeClassSummary.read(e, 1, 0, 1, t, known, coverage);
    }

    @Test
    public void summaryAcceptsConsistentWholeCounts() {
        // Whole numbers are accepted in any numeric type (2.0, a Long, a float), and coverage is
        // known divided by total: 3 / 4 = 0.75.
        assertEquals(new ThreeClassSummary(2, 1, 0, 1, 4, 3, 0.75), read(2.0, 4L, 3, 0.75f));
        assertNotNull(ThreeClassSummary.read(0, 0, 0, 0, 0, 0, null));
        // A total of 360 is accepted, while the same shape with a total of 361 is refused below.
        assertNotNull(ThreeClassSummary.read(358, 1, 0, 1, 360, 359, 359 / 360.0));
        // Coverage within 5e-7 of known / total passes, but 2e-6 off fails below.
        assertNotNull(read(2, 4, 3, 0.75 + 5e-7));
    }

    @Test
    public void summaryRejectsInvalidCounts() {
        for (Object bad : new Object[]{null, "2", 2.5, Double.NaN}) {
            assertNull(String.valueOf(bad), read(bad, 4, 3, 0.75));
        }
        assertNull(read(-1, 1, 0, 0.0));
        assertNull(ThreeClassSummary.read(359, 1, 0, 1, 361, 360, 360 / 361.0));
        assertNull(read(2, 4, 4, 1.0));
        assertNull(read(2, 5, 3, 0.6));
    }

    @Test
    public void summaryRejectsCoverageNotMatchingCounts() {
        // With a total of zero the coverage must be absent, so 0.0 is refused.
        assertNull(ThreeClassSummary.read(0, 0, 0, 0, 0, 0, 0.0));
        for (Object bad : new Object[]{null, "0.75", Double.NaN, 0.75 + 2e-6, 0.7}) {
            assertNull(String.valueOf(bad), read(2, 4, 3, bad));
        }
    }

    @Test
    public void visionPercentageWithinZeroToOne() {
        assertEquals("12.3%", VisionSummary.percentage(0.1234));
        assertEquals("0.0%", VisionSummary.percentage(0));
        assertEquals("100.0%", VisionSummary.percentage(1.0));
        for (Object bad : new Object[]{null, "0.5", Double.NaN, -0.01, 1.01}) {
            assertEquals("无有效数据", VisionSummary.percentage(bad));
        }
    }

    @Test
    public void eventWindowEndsAtLatestEvent() {
        // Times are in milliseconds. The latest event, 3,600,000 ms, is minute 60, so the window
        // spans minutes 1 to 60 and slot 59 is minute 60. The asserted counts place engaged at
        // class 0, confused at 1 and need-help at 3, and the unknown code is not counted.
        FeedbackSeries s = FeedbackSeries.from(List.of(new Event(3_600_000, "ENGAGED"),
                new Event(30_000, "CONFUSED"), new Event(3_599_999, "NEED_HELP"),
                new Event(3_599_000, "NEED_HELP"), new Event(3_600_000, "UNKNOWN")), 0);
        // The confused event at 30 s falls in minute 0, before the window, so total(1) is 0. Both
        // need-help events fall in minute 59 (slot 58), which gives the maximum of 2.
        assertEquals(1, s.startMinute);
        assertEquals(1, s.count(0, 59));
        assertEquals(2, s.count(3, 58));
        assertEquals(0, s.total(1));
        assertEquals(2, s.maximum());
        // With no events the window ends at the given time: 7,200,000 ms is minute 120, so the
        // window starts at minute 61.
        FeedbackSeries empty = FeedbackSeries.from(List.of(), 7_200_000);
        assertEquals(61, empty.startMinute);
        assertEquals(0, empty.maximum());
    }

    @Test
    public void bucketsAddUpAndSkipNegativeOrOld() {
        FeedbackSeries s = FeedbackSeries.fromBuckets(List.of(new Bucket(3_600_000, "BORED", 3),
                new Bucket(3_600_500, "BORED", 4), new Bucket(3_540_000, "BORED", -9),
                new Bucket(59_999, "BORED", 5), new Bucket(3_600_000, "X", 8)), 0);
        // The two bored buckets in minute 60 add to 7. The negative count, the minute-0 bucket and
        // the unknown code are all left out.
        assertEquals(7, s.count(2, 59));
        assertEquals(7, s.total(2));
        assertEquals(7, s.maximum());
        assertEquals(61, FeedbackSeries.fromBuckets(List.of(), 7_200_000).startMinute);
    }

    @Test
    public void updateReleaseAcceptsValidEntry() throws IOException {
        UpdateRelease r = UpdateRelease.validate(7L, "1.2.3.4", UpdateRelease.MAX_APK_BYTES, SHA);
        assertEquals(new UpdateRelease(7, "1.2.3.4", 67_108_864L, SHA), r);
        // The download path is built from the version code, and newerThan is strict.
        assertEquals("/downloads/guanke-7.apk", r.apkPath());
        assertTrue(r.newerThan(6));
        assertFalse(r.newerThan(7));
        // A 30-character version name is accepted; the 31-character one below is refused.
        assertNotNull(UpdateRelease.validate(Integer.MAX_VALUE, "1." + "0".repeat(28), 1, SHA));
    }

    @Test
    public void updateReleaseRejectsInvalidFields() {
        Object[][] bad = {
            {0, "1.0", 1L, SHA}, {Integer.MAX_VALUE + 1L, "1.0", 1L, SHA}, {1.0, "1.0", 1L, SHA},
            {1, "1.0", 0L, SHA}, {1, "1.0", UpdateRelease.MAX_APK_BYTES + 1, SHA}, {1, "1.0", null, SHA},
            {1, "1", 1L, SHA}, {1, "1.2.3.4.5", 1L, SHA}, {1, "1." + "0".repeat(29), 1L, SHA}, {1, 1.0, 1L, SHA},
            {1, "1.0", 1L, SHA.toUpperCase()}, {1, "1.0", 1L, SHA.substring(1)}, {1, "1.0", 1L, null},
        };
        for (Object[] f : bad) {
            assertThrows(java.util.Arrays.toString(f), IOException.class,
                    () -> UpdateRelease.validate(f[0], f[1], f[2], f[3]));
        }
    }
}
