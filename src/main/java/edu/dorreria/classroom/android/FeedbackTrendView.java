/*
 * Draws a line chart of per-minute counts for each feedback category across 60 minutes, all on one
 * vertical scale set by the series maximum. The constructor fixes the series, the category count
 * and the two time labels once. onDraw then insets a plot area by margins scaled to screen density
 * and draws three grid lines and the axis text. For each category it traces a path through all 60
 * minutes, then draws a dot on each minute whose count is above zero.
 */
package edu.dorreria.classroom.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

/** 绘制各类反馈每分钟次数的折线图；时间由下方的开始与结束时刻表达。 */
public final class FeedbackTrendView extends View {
    /**
     * Line colour per category, indexed by category number, so the category count must not exceed
     * this array's length of 4.
     */
    static final int[] COLORS = {
        0xFF266647, 0xFF405DAF, 0xFF775B21, 0xFF9D473B
    };
    private final FeedbackSeries series;
    private final int categories;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path();
    private final float density;
    private final String startLabel;
    private final String endLabel;

    public FeedbackTrendView(Context context) {
        // With no series given, the view builds an empty one anchored at the current time.
        this(context, FeedbackSeries.from(Collections.emptyList(), System.currentTimeMillis()));
    }

    FeedbackTrendView(Context context, FeedbackSeries series) {
        this(context, series, 4);
    }

    FeedbackTrendView(Context context, FeedbackSeries series, int categories) {
        super(context);
        this.series = series;
        this.categories = categories;
        density = getResources().getDisplayMetrics().density;
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());
        // startMinute counts minutes since the epoch, so multiplying by 60000 gives epoch
        // milliseconds. The end label is 59 minutes later, the last plotted minute, so a start of
        // 09:00 yields an end of 09:59.
        startLabel = time.format(Instant.ofEpochMilli(series.startMinute * 60000L));
        endLabel = time.format(Instant.ofEpochMilli((series.startMinute + 59L) * 60000L));
        setContentDescription("每分钟反馈次数折线图；下方文字分别列出投入、困惑、无聊和求助总次数。");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = 28f * density;
        float top = 22f * density;
        float right = getWidth() - 8f * density;
        float bottom = getHeight() - 32f * density;
        float width = right - left;
        float height = bottom - top;
        // Clamped to at least 1, so the y scaling below never divides by zero when every count is
        // zero.
        int peak = Math.max(1, series.maximum());
        paint.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
        paint.setStrokeWidth(density);
        paint.setColor(0xFF5C6D83);
        canvas.drawText("次 / 分钟", 0f, 14f * density, paint);

        for (int i = 0; i <= 2; i++) {
            // i runs 0, 1, 2, which places grid lines at the top, the middle and the bottom of the
            // plot area.
            float y = top + height * i / 2f;
            paint.setColor(0xFFE3E8EE);
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setColor(UiKit.MUTED);
        canvas.drawText(Integer.toString(peak), 0f, top + 5f * density, paint);
        canvas.drawText("0", 0f, bottom, paint);
        canvas.drawText(startLabel, left, getHeight() - 6f * density, paint);
        canvas.drawText(endLabel, getWidth() - paint.measureText(endLabel),
            getHeight() - 6f * density, paint);

        for (int c = 0; c < categories; c++) {
            paint.setColor(COLORS[c]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            // The single Path is reused for every category, so it must be cleared before each
            // trace.
            line.reset();
            for (int minute = 0; minute < 60; minute++) {
                // Minutes 0 to 59 are spread over the width so that minute 0 sits on the left edge
                // and minute 59 on the right.
                float x = left + width * minute / 59f;
                // A count equal to peak reaches the top and zero sits on the bottom; with height
                // 200, peak 4 and count 1, the point is 50 above the bottom.
                float y = bottom - height * series.count(c, minute) / peak;
                if (minute == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            canvas.drawPath(line, paint);
            // Dots are filled; the loop switches back to STROKE and resets the width at the start
            // of the next category.
            paint.setStyle(Paint.Style.FILL);
            for (int minute = 0; minute < 60; minute++) {
                if (series.count(c, minute) > 0) {
                    float x = left + width * minute / 59f;
                    float y = bottom - height * series.count(c, minute) / peak;
                    canvas.drawCircle(x, y, 2.5f * density, paint);
                }
            }
        }
    }
}
