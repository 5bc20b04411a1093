/*
 * Paints a decorative card: a diagonal green gradient fills a rounded rectangle. Then, clipped to
 * that same shape, it draws a faint corner circle, three wing-shaped outlines and a vertical
 * stroke near the right edge. Everything is drawn into one offscreen layer at the drawable's
 * alpha, so setAlpha fades every part together. A filter passed to setColorFilter reaches only the
 * shared paint.
 */
package edu.dorreria.classroom.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws a restrained observatory silhouette. */
final class ObservatoryDrawable extends Drawable {
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    ObservatoryDrawable(float radius) { this.radius = radius; }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int layer = canvas.saveLayerAlpha(new RectF(bounds), alpha);
        paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.FILL);
        // The shader overrides the white color, whose opaque alpha keeps the gradient fully
        // opaque. It must be cleared before the later draws, which would otherwise pick up the
        // gradient too.
        paint.setShader(new LinearGradient(0, 0, bounds.width(), bounds.height(), 0xFF233E30, 0xFF4D6A4A, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, paint);
        paint.setShader(null);
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(bounds), radius, radius, Path.Direction.CW);
        // Clipping to the same rounded shape keeps the circle, wings and line inside the card's
        // corners.
        canvas.clipPath(clip);
        // The circle is centred on the top-right corner with a radius of 0.8 times the height, so
        // only its lower-left part shows inside the clip.
        paint.setColor(0x12DEEDB6); canvas.drawCircle(bounds.right, bounds.top, bounds.height() * .8F, paint);
        paint.setColor(0x28E2EDCC); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
        float cx = bounds.right - bounds.width() * .12F, cy = bounds.centerY();
        for (int row = 0; row < 3; row++) {
            // For a height of 100 the three rows sit 25 above, 7 above and 11 below the centre.
            // The wing sizes are fixed pixels and do not scale with the bounds.
            float y = cy + bounds.height() * (-.25F + row * .18F), x = cx;
            Path wing = new Path();
            wing.moveTo(x, y + 20);
            wing.quadTo(x - 44, y - 30, x - 58, y - 10);
            wing.quadTo(x - 52, y + 18, x, y + 20);
            canvas.drawPath(wing, paint);
        }
        canvas.drawLine(cx, cy - bounds.height() * .45F, cx, bounds.bottom, paint);
        canvas.restore();
        // Pops the clip, then composites the layer at the saved alpha.
        canvas.restoreToCount(layer);
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public int getAlpha() { return alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
