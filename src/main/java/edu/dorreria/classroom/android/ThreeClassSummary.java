/*
 * Turns loosely typed report values into a summary only when they agree. The three class counts
 * must sum to the classified count, classified plus unknown must equal the total, and coverage
 * must equal classified over total. Any inconsistency yields null instead of a partial summary.
 */
package edu.dorreria.classroom.android;

/** Validates the counts and coverage before anything is rendered as a classroom count. */
record ThreeClassSummary(int engaged, int confused, int bored, int unknown,
                         int total, int classified, Double coverage) {
    static ThreeClassSummary read(Object engaged, Object confused, Object bored, Object unknown,
                                  Object total, Object classified, Object coverage) {
        int e = count(engaged), c = count(confused), b = count(bored), u = count(unknown);
        int all = count(total), known = count(classified);
        if (e < 0 || c < 0 || b < 0 || u < 0 || all < 0 || known < 0
                || e + c + b != known || known + u != all) return null;
        // An empty total must come with no coverage, since the ratio would be undefined.
        if (all == 0) return coverage == null ? new ThreeClassSummary(e, c, b, u, all, known, null) : null;
        // For example, counts of 2, 1 and 1 with one unknown give 4 of 5 classified, so coverage
        // must lie within 1e-6 of 0.8.
        if (!(coverage instanceof Number ratio) || !Double.isFinite(ratio.doubleValue())
                || Math.abs(ratio.doubleValue() - (double) known / all) > 1e-6) return null;
        return new ThreeClassSummary(e, c, b, u, all, known, ratio.doubleValue());
    }

    private static int count(Object value) {
        if (!(value instanceof Number number)) return -1;
        double decimal = number.doubleValue();
        // -1 marks a rejected value: non-numbers, NaN, infinity, negatives, fractions such as 2.5,
        // and anything above 360.
        return !Double.isFinite(decimal) || decimal < 0 || decimal > 360 || decimal != Math.rint(decimal)
                ? -1 : (int) decimal;
    }
}
