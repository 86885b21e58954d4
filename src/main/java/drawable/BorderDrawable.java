/*
 * Draws a rounded background with an optional border. The public fields are read on every draw, so
 * a change shows after the view is invalidated. A border width of 0 draws the fill only.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded rectangle fill with an optional border, for views styled by ThemeManager. The border
 * is drawn inside the bounds.
 */
public class BorderDrawable extends Drawable {
    public int backgroundColor;
    public int borderColor;
    public float cornerRadius;
    public float borderWidth;

    /**
     * One paint, reconfigured for the fill and then for the stroke in every draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The drawable-level alpha, combined with each color's own alpha.
     */
    private int alpha = 255;

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // Multiplies the color's alpha by the drawable's, e.g. color alpha 200 with setAlpha(128)
        // gives round(200 × 128 / 255) = 100.
        paint.setAlpha(Math.round(paint.getAlpha() * alpha / 255f));
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        if (borderWidth > 0) {
            // A stroke is centred on its path, so insetting by half the width keeps the border
            // inside the bounds; a width of 4 insets by 2 on each side.
            float half = borderWidth / 2;
            rect.inset(half, half);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            paint.setAlpha(Math.round(paint.getAlpha() * alpha / 255f));
            // The radius shrinks by the same half so the stroke's outer edge follows the fill's
            // corner; it is clamped at 0 once the border is wider than twice the radius.
            canvas.drawRoundRect(rect, Math.max(0, cornerRadius - half), Math.max(0, cornerRadius - half), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter sits on the shared paint, so it tints both the fill and the border.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, because the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
