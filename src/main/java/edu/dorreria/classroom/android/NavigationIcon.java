/*
 * Strokes a small line icon chosen by a kind string, drawn on a 24-by-24 design grid that is
 * scaled to the drawable's bounds. Several kinds share one shape, and any kind not listed gets a
 * default shape. Colour, alpha and colour filter all act on the single stroke paint, so every
 * shape follows them.
 */
package edu.dorreria.classroom.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** 按名称绘制对应的线性导航图标。 */
final class NavigationIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String kind;

    NavigationIcon(String kind, int color) {
        this.kind = kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units and scales with the canvas, so bounds 48 pixels wide give a
        // stroke of about 3.4 pixels.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        // The save/restore pair keeps the translation and scaling below from leaking into the
        // caller's later drawing.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Width and height are scaled separately, so bounds that are not square stretch the icon.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        switch (kind) {
            // This shape is the same clock as the one drawn for "历史" below.
            case "记录" -> {
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawLine(12, 6, 12, 12, paint);
                canvas.drawLine(12, 12, 17, 14, paint);
            }
            case "消息", "互动", "提问", "回应" -> {
                canvas.drawRoundRect(3, 4, 21, 18, 4, 4, paint);
                canvas.drawLine(6, 18, 6, 22, paint);
                canvas.drawLine(6, 22, 11, 18, paint);
                canvas.drawLine(7, 9, 17, 9, paint);
                canvas.drawLine(7, 13, 14, 13, paint);
            }
            case "采集", "AI" -> {
                canvas.drawRoundRect(3, 6, 21, 20, 3, 3, paint);
                canvas.drawCircle(12, 13, 4, paint);
                canvas.drawLine(8, 3, 16, 3, paint);
            }
            case "历史" -> {
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawLine(12, 6, 12, 12, paint);
                canvas.drawLine(12, 12, 17, 14, paint);
            }
            case "设置", "版本" -> {
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawPoint(12, 7, paint);
                canvas.drawLine(12, 11, 12, 17, paint);
            }
            case "我的" -> {
                canvas.drawCircle(12, 7, 3.3f, paint);
                canvas.drawArc(5, 12, 19, 24, 180, 180, false, paint);
            }
            case "密码" -> {
                canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
                canvas.drawArc(8, 2, 16, 15, 180, 180, false, paint);
                canvas.drawLine(12, 14, 12, 17, paint);
            }
            case "报告", "趋势" -> {
                canvas.drawLine(3, 3, 3, 21, paint);
                canvas.drawLine(3, 21, 21, 21, paint);
                // A new Path is built on every draw for this chart shape.
                Path path = new Path();
                path.moveTo(6, 16);
                path.lineTo(11, 10);
                path.lineTo(15, 13);
                path.lineTo(21, 5);
                canvas.drawPath(path, paint);
            }
            case "标记" -> {
                canvas.drawCircle(12, 9, 5, paint);
                canvas.drawLine(12, 14, 12, 21, paint);
                canvas.drawLine(8, 21, 16, 21, paint);
            }
            // A right-pointing chevron made of two strokes.
            case "箭头" -> { canvas.drawLine(9, 5, 16, 12, paint); canvas.drawLine(16, 12, 9, 19, paint); }
            // Any kind not matched above, null excepted since switching on null throws, falls back
            // to this shape.
            default -> {
                canvas.drawRoundRect(3, 4, 21, 20, 2, 2, paint);
                canvas.drawLine(12, 4, 12, 20, paint);
                canvas.drawLine(6, 8, 9, 8, paint);
                canvas.drawLine(15, 8, 18, 8, paint);
            }
        }
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reported as translucent because the strokes cover only part of the bounds and the alpha can
     * change.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
