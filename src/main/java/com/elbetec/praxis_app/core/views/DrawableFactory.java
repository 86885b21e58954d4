/*
 * Draws a drawable into a bitmap once per key and keeps that bitmap for all later callers, through
 * one process-wide instance. The callback is consulted only on a cache miss. Because a hit ignores
 * the callback, the key must encode everything that changes the image, including its size.
 */
package com.elbetec.praxis_app.core.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders drawables into bitmaps once and keeps them by key, so list cells share one bitmap.
 */
public class DrawableFactory {

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Asked only when the key is not cached yet. */
    public interface RenderCallback {
        Drawable onNeedDrawable();

        Size onNeedSize();
    }

    private static final DrawableFactory instance = new DrawableFactory();
    /**
     * Nothing in this class removes entries, so each key's bitmap stays for the life of the
     * instance.
     */
    private final Map<String, Bitmap> cache = new HashMap<>();

    public static DrawableFactory getInstance() {
        return instance;
    }

    /**
     * synchronized so that two threads asking for the same missing key do not both render it.
     */
    public synchronized Bitmap renderCachedBitmap(String key, RenderCallback callback) {
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            Size size = callback.onNeedSize();
            // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1
            // pixel. Example: size 0x40 yields a 1x40 bitmap.
            bitmap = Bitmap.createBitmap(Math.max(1, size.width), Math.max(1, size.height), Bitmap.Config.ARGB_8888);
            Drawable drawable = callback.onNeedDrawable();
            // Bounds use the requested size, not the clamped one, so a zero-sized drawable draws
            // nothing into the 1-pixel bitmap.
            drawable.setBounds(0, 0, size.width, size.height);
            drawable.draw(new Canvas(bitmap));
            cache.put(key, bitmap);
        }
        return bitmap;
    }
}
