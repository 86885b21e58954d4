/*
 * Draws the paths from "homoFoot.svg" as a foot location picker that can be flipped horizontally.
 * onDraw scales each path to the view width, mirrors it when mirrored is set, fills "shape" paths
 * and colours "button" paths by whether their value is in values. onTouchEvent hit-tests buttons
 * and toggles their value in the same set. The mirrored flag also selects which property key gives
 * a button's value, in both drawing and touch handling.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import geometry.PathHitTester;

import android.annotation.SuppressLint;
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

public class RheumaFootView extends SVGView {
    
    private Paint paint;
    public Set<String> values;
    /**
     * Set through RheumaFootControl.setField from the field. It controls both the flip and the
     * "val" / "val_m" key choice.
     */
    public boolean mirrored;
    
    public RheumaFootView(Context context) {
        super(context, "homoFoot.svg");
        
        this.paint = new Paint();
        this.values = new HashSet<>();
        this.mirrored = false;
        
    }
    
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // A view 576px wide gives sf = 2.0. When mirrored, the x scale becomes -2.0 and the shift
        // by getWidth() brings the flipped paths back into view.
        float sf = (float) this.getWidth() / (float) 288f;
        
        paint.setColor(Color.BLACK);
        // The stroke width is set once here, and every button outline below uses it.
        paint.setStrokeWidth(DensityUtils.getYdpiScale());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        for (SVGPath svgp : this.paths) {
            
            // mirrored paths are flipped horizontally and shifted back into view
            if (this.mirrored) {
                svgp.path.setScaleX(-sf);
                svgp.path.setTranslationX(this.getWidth());
            } else {
                svgp.path.setScaleX(sf);
            }
            
            svgp.path.setScaleY(sf);
            
            if (svgp.type.equals("shape")) {
                paint.setColor(RheumaRouter.shapeColor);

                canvas.drawPath(svgp.path, paint);
            } else if (svgp.type.equals("button")) {
                
                // Mirrored drawing reads "val_m", so the same drawn button stands for a different
                // value string. onTouchEvent makes the same key choice, which keeps drawing and
                // toggling consistent.
                String k = "val";
                if (this.mirrored)
                    k = "val_m";
                
                paint.setStyle(Paint.Style.FILL);
                
                String val = svgp.properties.get(k);
                
                if (values.contains(val)) {
                    paint.setColor(RheumaRouter.checkedColor);
                } else {
                    paint.setColor(RheumaRouter.uncheckedColor);
                }
                
                canvas.drawPath(svgp.path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(RheumaRouter.lineColor);
                canvas.drawPath(svgp.path, paint);
                
            }
            
        }
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
{
    // Every event is consumed so that ACTION_UP reaches the view. The first button hit in path
    // order toggles its value and redraws; shapes never react.
    if (event.getAction() == MotionEvent.ACTION_UP) {
        this.performClick();
        
        for (SVGPath path : this.paths) {
            if (path.type.equals("button")) {
                if (PathHitTester.INSTANCE.hitTest(path.path, event.getX(), event.getY())) {
                    String k = "val";
                    if (this.mirrored)
                        k = "val_m";
                    
                    String val = path.properties.get(k);
                    
                    if (values.contains(val)) {
                        values.remove(val);
                    } else {
                        values.add(val);
                    }
                    
                    this.invalidate();
                    return true;
                    
                }
            }
            
        }
        
    }
    
    return true;
    }
    
    
}
