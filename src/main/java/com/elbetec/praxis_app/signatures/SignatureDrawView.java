/*
 * Collects every stroke into one Path. Touch events add segments and invalidate, and onDraw
 * strokes the whole path. clear resets the path, so a redraw shows an empty area.
 */
package com.elbetec.praxis_app.signatures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The area a signature is drawn on with a finger: black strokes on a transparent ground, so an
 * untouched view draws nothing; {@link #clear()} wipes it.
 */
public class SignatureDrawView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public SignatureDrawView(Context context) {
        super(context);
        // Set to fill a LinearLayout parent.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A width in pixels, not dp, so strokes look thinner on dense screens.
        paint.setStrokeWidth(5f);
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Actions other than down, move and up reach default and return false, for example cancel
        // or a second pointer.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // a dot for a tap
                path.lineTo(x + 0.1f, y + 0.1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points the system batched since the last event are added first, so a fast stroke
                // follows the finger instead of jumping to the latest point.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                return false;
        }
        invalidate();
        // Returning true for ACTION_DOWN is what makes the view receive the following move and up
        // events.
        return true;
    }
}
