/*
 * Builds a 4 by 60 grid of counts, one row per entry of CODES and one column per minute, from raw
 * events or pre-counted buckets. The window ends at the minute of the latest timestamp, or of
 * nowMillis when the list is empty, and reaches 59 minutes back; older entries and unknown codes
 * are dropped.
 */
package edu.dorreria.classroom.android;

import java.util.List;

/** Per-minute feedback counts for a fixed window of 60 minutes. */
final class FeedbackSeries {
    /**
     * Row order of counts; the code argument of total and count is an index into this array.
     */
    static final String[] CODES = {"ENGAGED", "CONFUSED", "BORED", "NEED_HELP"};
    final long startMinute;
    private final int[][] counts = new int[CODES.length][60];

    private FeedbackSeries(long startMinute) {
        this.startMinute = startMinute;
    }

    static FeedbackSeries from(List<Event> events, long nowMillis) {
        // Example: a latest event at 3,600,000 ms is minute 60, so startMinute is 1 and an event
        // at 30,000 ms maps to column -1 and is skipped.
        long endMinute = events.stream().mapToLong(Event::timeMillis).max().orElse(nowMillis) / 60_000L;
        FeedbackSeries series = new FeedbackSeries(endMinute - 59L);
        for (Event event : events) {
            long minute = event.timeMillis() / 60_000L - series.startMinute;
            if (minute < 0 || minute >= 60) continue;
            for (int index = 0; index < CODES.length; index++) {
                if (CODES[index].equals(event.code())) series.counts[index][(int) minute]++;
            }
        }
        return series;
    }

    static FeedbackSeries fromBuckets(List<Bucket> buckets, long nowMillis) {
        long endMinute = buckets.stream().mapToLong(Bucket::timeMillis).max().orElse(nowMillis) / 60_000L;
        FeedbackSeries series = new FeedbackSeries(endMinute - 59L);
        for (Bucket bucket : buckets) {
            long minute = bucket.timeMillis() / 60_000L - series.startMinute;
            // Negative counts are skipped; buckets sharing a code and minute add up.
            if (minute < 0 || minute >= 60 || bucket.count() < 0) continue;
            for (int index = 0; index < CODES.length; index++) {
                if (CODES[index].equals(bucket.code())) series.counts[index][(int) minute] += bucket.count();
            }
        }
        return series;
    }

    int total(int code) {
        return java.util.Arrays.stream(counts[code]).sum();
    }

    int maximum() {
        // Returns 0 when every cell is zero; the grid always has 240 cells, so the fallback of 1
        // is never used.
        return java.util.Arrays.stream(counts).flatMapToInt(java.util.Arrays::stream).max().orElse(1);
    }

    int count(int code, int minute) {
        return counts[code][minute];
    }

    record Bucket(long timeMillis, String code, int count) {}

    record Event(long timeMillis, String code) {}
}
