/*
 * Draws a hand outline from an SVG asset and lets the user toggle regions by tapping them. onDraw
 * scales each parsed path to the view width and fills "shape" paths in the outline color. It fills
 * each "button" path in the checked or unchecked color, depending on whether its value is in
 * values, then strokes its outline. onTouchEvent toggles the value of the first button path hit
 * when the finger lifts, then redraws. Both methods read the "val" property, or "val_m" when
 * mirrored, so a mirrored hand reads and writes its own values.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import geometry.PathHitTester;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGView;

import de.elbetec.libs.layout.DensityUtils;

import java.util.HashSet;
import java.util.Set;

public class RheumaHandView extends SVGView
{
    private Paint paint = new Paint();

    public Set<String> values = new HashSet<String>();

    public boolean mirrored = false;

    public RheumaHandView(Context context)
    {
        super(context, "homoHand.svg");
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The paths use a 276-unit-wide coordinate space; for example, a 552 px wide view gives a
        // scale of 2.
        float scale = getWidth() / 276.f;

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(DensityUtils.getYdpiScale());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        for(SVGPath p : paths)
        {
            // Mirroring negates the horizontal scale and shifts the path by the view width, which
            // flips the drawing left to right.
            if(mirrored)
            {
                p.path.setScaleX(-scale);
                p.path.setTranslationX(getWidth());
            }
            else
            {
                p.path.setScaleX(scale);
            }

            p.path.setScaleY(scale);

            if(p.type.equals("shape"))
            {
                paint.setColor(RheumaRouter.shapeColor);
                canvas.drawPath(p.path, paint);
            }
            else if(p.type.equals("button"))
            {
                String val = "val";

                if(mirrored)
                    val += "_m";
                // The fill style is set again here because the previous button's outline pass left
                // the paint in STROKE.
                paint.setStyle(Paint.Style.FILL);

                String pval = p.properties.get(val);

                // A button whose value is in the set is drawn in the checked color, so the picture
                // always reflects the current contents of values.
                if(values.contains(pval))
                {
                    paint.setColor(RheumaRouter.checkedColor);
                }
                else
                {
                    paint.setColor(RheumaRouter.uncheckedColor);
                }
                canvas.drawPath(p.path, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(RheumaRouter.lineColor);
                canvas.drawPath(p.path, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the finger lift toggles a region. Other actions still return true below, so the
        // view keeps receiving the gesture until the lift.
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            performClick();

            for(SVGPath p : paths)
            {
                if(p.type.equals("button"))
                {
                    if (PathHitTester.instance.hitTest(p.path, event.getX(), event.getY()))
                    {
                        String val = "val";

                        if(mirrored)
                            val += "_m";

                        String pval = p.properties.get(val);

                        // Each tap flips membership: the first tap adds the value and a second tap
                        // removes it.
                        if(values.contains(pval))
                        {
                            values.remove(pval);
                        }
                        else
                        {
                            values.add(pval);
                        }

                        invalidate();

                        // Returning at the first hit means that where buttons overlap, only the
                        // one earliest in paths order is toggled.
                        return true;
                    }
                }
            }
        }

        return true;
    }
}
