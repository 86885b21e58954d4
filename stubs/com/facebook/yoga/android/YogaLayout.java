package com.facebook.yoga.android;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Yoga's Android YogaLayout, which is not served. The app uses it only for its
 * LayoutParams (given to addView/addContentView) and as a plain container type.
 */
public class YogaLayout extends FrameLayout {
    /**
     * Children are placed as a FrameLayout places them, not through a Yoga tree as in Yoga's
     * YogaLayout.
     */
    public YogaLayout(Context context) {
        super(context);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
