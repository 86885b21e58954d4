/*
 * Custom view that draws the paths loaded from "homoDots.svg" and treats them as a tappable
 * location picker. onDraw scales every path to the view width and colours it by type. A "button"
 * path is filled as checked or unchecked depending on whether its "val" is in values. A "link"
 * path is shown checked when RheumaRouter reports a matching selection for that hand or foot.
 * onTouchEvent toggles button values or opens the hand or foot screen for a link, so both methods
 * rely on the same shared values set.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import geometry.PathHitTester;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGView;

import json.JsonConverter;

import de.elbetec.libs.layout.DensityUtils;

import java.util.HashSet;
import java.util.Set;

public class HomoDotsView extends SVGView {
    
    private Paint paint;
    /**
     * Public so that HomoDotsControl can swap in the field's set; toggles here change whichever
     * set was last assigned.
     */
    public Set<String> values;
    
    public HomoDotsView(Context context) {
        super(context, "homoDots.svg");
        
        this.paint = new Paint();
        this.values = new HashSet<>();
        
    }
    
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Path coordinates are multiplied by width / 263, so a view 526px wide gives sf = 2.0.
        float sf = (float) this.getWidth() / (float) 263f;

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3f);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        
        // Only the types "shape", "button" and "link" are drawn; paths of any other type are
        // skipped.
        for (SVGPath svgp : this.paths) {
            svgp.path.setScaleY(sf);
            svgp.path.setScaleX(sf);
            paint.setStyle(Paint.Style.FILL);

            if (svgp.type.equals("shape")) {
                paint.setColor(RheumaRouter.shapeColor);
                canvas.drawPath(svgp.path, paint);
            } else if (svgp.type.equals("button")) {
                // A button is filled by membership in values, then outlined.
                String val = svgp.properties.get("val");
    
                if (values.contains(val)) {
                    paint.setColor(RheumaRouter.checkedColor);
                } else {
                    paint.setColor(RheumaRouter.uncheckedColor);
                }
    
                canvas.drawPath(svgp.path, paint);
    
                // The outline pass switches the shared paint to stroke with a line width from
                // DensityUtils.getYdpiScale(). That is why the FILL style is reset at the top of
                // each iteration.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(RheumaRouter.lineColor);
                paint.setStrokeWidth(DensityUtils.getYdpiScale());
                canvas.drawPath(svgp.path, paint);
            } else if (svgp.type.equals("link")) {
    
                // A link starts unchecked and turns checked when its "val" is "rh", "lh", "lf" or
                // "rf" and the matching RheumaRouter check is true for values. Any other "val"
                // stays unchecked.
                String val = svgp.properties.get("val");
                paint.setColor(RheumaRouter.uncheckedColor);
    
                if (val.equals("rh") && RheumaRouter.hasRightHand(values)) {
                    paint.setColor(RheumaRouter.checkedColor);
                }
    
                if (val.equals("lh") && RheumaRouter.hasLeftHand(values)) {
                    paint.setColor(RheumaRouter.checkedColor);
                }
    
                if (val.equals("lf") && RheumaRouter.hasLeftFoot(values)) {
                    paint.setColor(RheumaRouter.checkedColor);
                }
    
                if (val.equals("rf") && RheumaRouter.hasRightFoot(values)) {
                    paint.setColor(RheumaRouter.checkedColor);
                }
    
                canvas.drawPath(svgp.path, paint);
    
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(RheumaRouter.lineColor);
                paint.setStrokeWidth(DensityUtils.getYdpiScale());
                canvas.drawPath(svgp.path, paint);
            }
        }
        
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every event is consumed. Returning true for ACTION_DOWN is what keeps the later
        // ACTION_UP of the gesture coming to this view, and only the UP is acted on.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.performClick();

            // The first path in list order that contains the touch point wins, and the method
            // returns at once, so overlapping paths never both react.
            for (SVGPath path : this.paths) {
                if (path.type.equals("button")) {
                    // Hit testing uses the same path objects whose scale onDraw sets, so touches
                    // line up with what was last drawn.
                    if (PathHitTester.INSTANCE.hitTest(path.path, event.getX(), event.getY())) {
                        String val = path.properties.get("val");
        
                        // A button tap toggles its value: a tap on a checked value removes it, and
                        // a second tap adds it back.
                        if (values.contains(val)) {
                            values.remove(val);
                        } else {
                            values.add(val);
                        }
        
                        this.invalidate();
                        return true;
        
                    }
                } else if (path.type.equals("link")) {
                    if (PathHitTester.INSTANCE.hitTest(path.path, event.getX(), event.getY())) {
                        String val = path.properties.get("val");
    
                        Log.d("HOMODOTS", "link clicked: " + val);
                        
                        // The current values go to the child screen as JSON. "lh" and "lf" are
                        // sent with mirrored true, "rh" and "rf" with false.
                        JsonConverter jsonConverter = new JsonConverter();
                        String valuesJson = jsonConverter.toJson(values);
                        Intent intent = null;

                        if (val.equals("rh")) {
                            intent = new Intent(getContext(), RheumaHandActivity.class);
                            intent.putExtra("values", valuesJson);
                            intent.putExtra("mirrored", false);
                        } else if (val.equals("lh")) {
                            intent = new Intent(getContext(), RheumaHandActivity.class);
                            intent.putExtra("values", valuesJson);
    
                            intent.putExtra("mirrored", true);
    
                        } else if (val.equals("lf")) {
                            intent = new Intent(getContext(), RheumaFootActivity.class);
                            intent.putExtra("values", valuesJson);
                            intent.putExtra("mirrored", true);
                        } else if (val.equals("rf")) {
                            intent = new Intent(getContext(), RheumaFootActivity.class);
                            intent.putExtra("values", valuesJson);
                            intent.putExtra("mirrored", false);
                        }

                        // A link with any other "val" builds no intent, but the tap is still
                        // consumed.
                        if (intent != null) {
                            Log.d("HOMODOTS", "starting from activity: " + getContext().getClass().getName());
                            // The context must be a HomoDotsActivity, or the cast throws. Request
                            // code 1 is the code that HomoDotsActivity.onActivityResult checks
                            // for.
                            HomoDotsActivity activity = (HomoDotsActivity) getContext();
                            activity.startActivityForResult(intent, 1);
                        }

                        return true;
                    }
                }
            }
        
        }
        
        return true;
    }
    
    
}
