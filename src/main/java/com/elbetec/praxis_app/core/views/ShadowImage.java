/*
 * A drawable that paints a filled rounded rectangle and, optionally, a rounded outline in the same
 * shape. Both passes reuse one Paint, switching style, colour and alpha between them. The
 * drawable's own alpha scales each colour's alpha rather than replacing it.
 */
package com.elbetec.praxis_app.core.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A background drawable: a rounded rectangle filled with {@link #backgroundColor} and, when
 * {@link #borderWidth} is above 0, outlined in {@link #borderColor}.
 */
public class ShadowImage extends Drawable {
    /**
     * ARGB colour; its alpha channel is kept and combined with the drawable alpha.
     */
    public int backgroundColor = 0;
    public int borderColor = 0;
    public float borderRadius = 0;
    public float borderWidth = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawable-level alpha, 0 to 255; 255 leaves the colours' own alpha unchanged.
     */
    private int alpha = 255;

    @Override
    public void draw(Canvas canvas) {
        // Rebuilt from getBounds on every draw, so it follows size changes.
        RectF rect = new RectF(getBounds());
        float inset = borderWidth / 2f;
        // A stroke is centred on its path, so insetting by half its width keeps the outline inside
        // the bounds. Example: borderWidth 4 insets each side by 2. The fill uses the same inset
        // rectangle.
        rect.inset(inset, inset);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // setColor also sets the alpha, so setAlpha must come after it. Example: colour alpha 200
        // and drawable alpha 128 give round(200 * 128 / 255) = 100.
        paint.setAlpha(Math.round(android.graphics.Color.alpha(backgroundColor) * alpha / 255f));
        canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);

        if (borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            paint.setAlpha(Math.round(android.graphics.Color.alpha(borderColor) * alpha / 255f));
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the colours and rounded corners may leave pixels
        // uncovered or partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
