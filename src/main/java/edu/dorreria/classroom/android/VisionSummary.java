/*
 * Formats a coverage fraction between 0 and 1 as a one-decimal percentage.
 */
package edu.dorreria.classroom.android;

import java.util.Locale;

final class VisionSummary {
    private VisionSummary() {}

    /** 返回用户可读的百分比；非有限值或越界值表示统计不可用。 */
    static String percentage(Object coverage) {
        if (!(coverage instanceof Number)) return "无有效数据";
        double value = ((Number) coverage).doubleValue();
        if (!Double.isFinite(value) || value < 0 || value > 1) return "无有效数据";
        // The value is scaled before formatting, so 0.1234 gives 12.3%.
        return String.format(Locale.CHINA, "%.1f%%", value * 100);
    }
}
