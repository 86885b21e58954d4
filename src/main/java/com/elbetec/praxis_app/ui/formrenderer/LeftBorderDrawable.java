/*
 * Paints a thin left rule as a view background, reading its width and colour from public fields on
 * each draw.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Background that draws only a vertical line of borderWidth pixels in borderColor along the left
 * edge of its bounds.
 */
public class LeftBorderDrawable extends Drawable {
    /**
     * Changing these fields does not redraw by itself; the new values apply at the next draw.
     */
    public int borderWidth = 1;
    public int borderColor = 0xFFCCCCCC;

    private final Paint paint = new Paint();

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.FILL);
        // Covers the full height of the bounds from the left edge to left plus borderWidth; the
        // rest stays unpainted.
        canvas.drawRect(b.left, b.top, b.left + borderWidth, b.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because most of the bounds are left unpainted, so what lies behind shows
        // through.
        return PixelFormat.TRANSLUCENT;
    }
}
