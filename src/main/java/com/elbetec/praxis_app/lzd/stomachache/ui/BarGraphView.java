/*
 * Draws a one-week bar chart. It lays out a y axis with ten labelled grid rows and, when start_day
 * is set, seven day labels starting at start_day. Each entry in dates becomes one filled bar whose
 * height and colour come from the event's intensity value. Every bar rectangle is kept in paths
 * with its event and logbook ids. When a finger lifts, onTouchEvent hit-tests those rectangles and
 * opens AddEventActivity for the first bar that was hit.
 */
package com.elbetec.praxis_app.lzd.stomachache.ui;

import geometry.PathHitTester;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import app.core.Res;

import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.richpath.RichPath;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

// This class will allow the rendering of a bar graph for Stomachache project
public class BarGraphView  extends View {
    private static final String TAG = "BarGraphView_Stomachache";
    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();
    /**
     * Bar rectangles from the last drawn frame, each tagged with its event ids. onDraw clears and
     * refills this list every time, and onTouchEvent reads it, so touches are tested against what
     * is currently on screen.
     */
    private List<SVGPath> paths = new ArrayList<>();

    public Date start_day;
    /**
     * Events keyed by their date; each entry becomes one bar. onDraw reads this map without a null
     * check, so it must be set before the view first draws.
     */
    public LinkedHashMap<Date, Event> dates;

    public BarGraphView(Context context) {
        super(context);

        textPaint.setTypeface(ThemeManager.getInstance().getTypeface("Roboto-Regular"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DensityUtils.dpToPxInt(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //obtain Canvas width and height
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // The stroke settings are reset on every draw because the bar loop at the end leaves the
        // shared paint in FILL mode with a bar colour.
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        // Left margin that holds the y labels; it is also the x position of the y axis.
        int statusbar = DensityUtils.dpToPxInt(30);
        int h_padding = DensityUtils.dpToPxInt(16);
        // Bottom
        int bottom = DensityUtils.dpToPxInt(20);

        // Canvas y grows downward, so "bottom" is the 20dp margin above the plot and "top" is the
        // y of the x axis, which leaves 40dp below the axis for the date labels. With 1 px per dp
        // and a 500 px canvas, drawWindowHeight is 440 and the axis sits at y 460.
        int drawWindowHeight = canvasHeight - (DensityUtils.dpToPxInt(40) + bottom);
        int top = bottom + drawWindowHeight;
        int drawWindowWidth = canvasWidth - (h_padding + statusbar);

        //x and y axes
        int color = Color.parseColor("#979797");
        paint.setColor(color);
        paint.setStrokeWidth(2 + DensityUtils.getYdpiScale());
        float x0 = statusbar;
        float x1 = statusbar ;
        float y1 = top;
        float y0 = bottom;
        canvas.drawLine(x0, y0, x1, y1, paint);
        canvas.drawLine(x0, y1, x0 + drawWindowWidth, y1, paint);

        // rows
        double ylabelStep = 0.1;
        for(int i = 1; i <= 10; i++)
        {
            // Row i sits i tenths of the plot height above the axis. With a height of 440 and a
            // margin of 20, i=1 gives y 416 and i=10 gives y 20, the top edge of the plot.
            int yLabel =  (int) (drawWindowHeight - drawWindowHeight * (ylabelStep * i)) + bottom;
            paint.setColor(color);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());

            canvas.drawLine(x0, yLabel, x0 + drawWindowWidth, yLabel, paint);

            String yLabelDraw = Res.formatString("lzd_stomachache_vas", new String[]{String.valueOf(i)});
            float textwidth = textPaint.measureText(yLabelDraw);
            float yFix = DensityUtils.dpToPxInt(4);
            // Each label is right-aligned 5dp left of the axis, and the 4dp yFix lowers its
            // baseline so the text sits beside its grid line.
            canvas.drawText(yLabelDraw, x0 - textwidth - DensityUtils.dpToPxInt(5),yLabel + yFix,textPaint);
        }

        // The width is split into 13 equal units: seven one-unit bars with six one-unit gaps
        // between them. A 390 px window gives deltaWidth 30, singleWidth 60 (one bar plus one gap)
        // and midpoint 15 (half a bar).
        int deltaWidth = drawWindowWidth / 13;
        int singleWidth = 2 * deltaWidth;
        int midpoint = deltaWidth / 2;

        // columns
        if(start_day!=null) {
            // The tick for day i is at x0 + midpoint + i*singleWidth, the horizontal centre of
            // that day's bar; with the numbers above, day 2 is at x0+135.
            int xLabel = (int) (x0 + midpoint);
            int fixy = DensityUtils.dpToPxInt(7);
            paint.setColor(color);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());
            for(int i = 0; i < 7; i++) {
                int xLabelFix = (int)(xLabel+(singleWidth*i));
                canvas.drawLine(xLabelFix, y1, xLabelFix,y1+fixy, paint);

                // The label for column i is start_day plus i days, formatted as dd.MM. in the
                // default time zone and centred under its tick.
                String xLabelDraw = DateHelper.format(DateHelper.addDays(start_day,i),"dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()
                );
                float textwidth = textPaint.measureText(xLabelDraw);
                float yFix = DensityUtils.dpToPxInt(10);
                canvas.drawText(xLabelDraw, xLabelFix-textwidth/2, y1 + fixy + yFix,textPaint);
            }
        }

        // Data hits: Paths
        paths.clear();
        Iterator<Date> keys = dates.keySet().iterator();
        while(keys.hasNext()) {

            Date key = keys.next();

            Event item = dates.get(key);
            // The column is the number of whole days between start_day and the event's date, so an
            // event on start_day itself lands in column 0.
            int col = (int) DateHelper.getDateDiff(start_day, key, TimeUnit.DAYS);

            int intensity = item.ivalue.intValue();
            // The midpoint is added and then subtracted, so the bar's left edge is x0 +
            // col*singleWidth; column 2 with the numbers above starts at x0+120.
            float xLabelFix = x0 + midpoint + col * singleWidth - midpoint;
            // drawWindowHeight/10 is integer division. With 440 px each intensity step is 44 px,
            // so intensity 7 gives h 308 and a bar top at 460-308=152, the same y as the seventh
            // grid row.
            float h = intensity * (drawWindowHeight / 10);
            float y = y1 - h;

            // The fill colour is looked up in ScalaField.colors by the same intensity value that
            // sets the height.
            paint.setColor(ScalaField.colors.get(item.ivalue.intValue()));
            paint.setStyle(Paint.Style.FILL);

            SVGPath path = new SVGPath();
            paths.add(path);
            Path p = new Path();
            // The rectangle is one unit wide and runs from the bar top down to the x axis. The
            // same Path is both drawn and kept for hit-testing.
            p.addRect(xLabelFix, y, xLabelFix + deltaWidth, y + h, Path.Direction.CW);
            path.path = new RichPath(p);
            path.properties = new HashMap<String, String>();
            // The ids are stored as strings; onTouchEvent parses uid back to a Long when it builds
            // the intent extra.
            path.properties.put("uid", item.uid.toString());
            path.properties.put("lid", item.logbook_id);
            canvas.drawPath(p, paint);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the finger-lift action is handled, so the hit test uses the position where the
        // touch ended.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            this.performClick();

            // Test each path
            for(SVGPath path : paths) {
                // Touch coordinates are view-local, which is the same coordinate space the canvas
                // used to build the paths.
                PathHitTester hitTester = PathHitTester.INSTANCE;
                boolean touch = hitTester.hitTest(path.path,event.getX(),event.getY());
                if(touch)  {

                    Intent i = new Intent(getContext(), AddEventActivity.class);
                    i.putExtra("event_id",Long.valueOf(path.properties.get("uid")));
                    i.putExtra("logbook_id",path.properties.get("lid"));
                    getContext().startActivity(i);

                    invalidate();

                    // Stopping at the first hit means a single tap opens at most one editor, even
                    // if bars overlap.
                    break;
                }
            }
        }

        // The method returns true for every action, including ACTION_DOWN, so the view keeps
        // receiving the gesture and the later ACTION_UP arrives.
        return true;

    }

}
