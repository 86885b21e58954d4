package icons;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.ThemeManager;

/**
 * A drawable showing one glyph of the Material icon font, centred in a square of the text size.
 */
public class IconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int size;

    public IconDrawable() {
        paint.setTypeface(ThemeManager.getInstance().getTypeface("MaterialIcons-Regular"));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /** The glyph's size in dp; also the drawable's intrinsic width and height. */
    public void setTextSize(float sizeDp) {
        size = Math.round(DensityUtils.dpToPx(sizeDp));
        paint.setTextSize(size);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float y = b.exactCenterY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, b.exactCenterX(), y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
