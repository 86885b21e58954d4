/*
 * Draws a bar chart of events over seven day slots starting at start_day, with three labelled grid
 * levels, and lets a tap on a bar open that event. onDraw lays out the axes, grid and day ticks,
 * then draws one rectangle per entry in dates and rebuilds the paths list with a hit area for each
 * bar, tagged with the event's uid and logbook id. onTouchEvent hit-tests those paths when the
 * finger lifts, so a tap only matches bars from the last draw. dates must be set before the first
 * draw.
 */
package com.elbetec.praxis_app.lzd.headache.ui;

import geometry.PathHitTester;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.utils.DateHelper;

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

public class BarGraphView extends View {

    private static final String TAG = "BarGraphView" + "_Headache";


    /**
     * Events to draw, keyed by day. Each key's distance in days from start_day picks its slot, and
     * onDraw iterates this map without a null check.
     */
    public LinkedHashMap<Date, Event> dates;
    public Date start_day;


    /* style */
    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();

    /**
     * One hit area per drawn bar, filled by onDraw and read by onTouchEvent.
     */
    private List<SVGPath> paths = new ArrayList<>();

    public BarGraphView(Context context) {
        super(context);

        Typeface tf = ThemeManager.getInstance().getTypeface("Roboto-Regular");
        textPaint.setTypeface(tf);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DensityUtils.dpToPxInt(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        setLayerType(LAYER_TYPE_SOFTWARE, paint);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width  = canvas.getWidth();
        int height = canvas.getHeight();

        /* plot space */
        int o_left = 50;
        int o_right = 16;
        int o_top = 20;
        int o_bottom = 40;

        /* line */
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        /* size */
        int plot_height = height - (DensityUtils.dpToPxInt(o_bottom) + DensityUtils.dpToPxInt(o_top));
        // Margins are in dp and converted on each use, so with 1x density and a 400 px canvas the
        // plot is 400 - 66 = 334 px wide.
        int plot_width = width - (DensityUtils.dpToPxInt(o_left) + DensityUtils.dpToPxInt(o_right));

        int color = Color.parseColor("#979797");

        /* Axis */
        paint.setColor(color);
        paint.setStrokeWidth(DensityUtils.getYdpiScale() + 2);
        canvas.drawLine(DensityUtils.dpToPxInt(o_left), DensityUtils.dpToPxInt(o_top), DensityUtils.dpToPxInt(o_left), DensityUtils.dpToPxInt(o_top) + plot_height, paint);
        canvas.drawLine(DensityUtils.dpToPxInt(o_left), DensityUtils.dpToPxInt(o_top) + plot_height, DensityUtils.dpToPxInt(o_left) +  plot_width ,DensityUtils.dpToPxInt(o_top) + plot_height, paint);


        /* Axis Labels Y */
        int num_labels = 3;
        // Grid lines sit at 1/3, 2/3 and 0.999 of the plot height above the axis, one per bar
        // height. Label i comes from durationSource entry i-1, so that list needs at least three
        // entries.
        double x_offset = 0.333;
        for(int i = 1; i <= num_labels; ++i) {
            int y = DensityUtils.dpToPxInt(o_top) + (int)((double)plot_height - (i * x_offset * (double)plot_height));
            paint.setColor(color);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());
            canvas.drawLine(DensityUtils.dpToPxInt(o_left), y, DensityUtils.dpToPxInt(o_left) + plot_width, y, paint);
            String label = AddEventActivity.durationSource.get(i-1);
            canvas.drawText(label, DensityUtils.dpToPxInt(o_left) - textPaint.measureText(label) - DensityUtils.dpToPxInt(5), y + DensityUtils.dpToPxInt(4), textPaint);
        }

        // Seven one-unit bars with one-unit gaps take 13 units. For plot_width 650: unit 50, slot
        // pitch 100, half unit 25.
        int spcing_x = plot_width / 13;
        int bar_width = spcing_x * 2;
        int bar_offset = spcing_x / 2;


        /* Axis Labels X */
        if(start_day != null) {
            // Ticks sit half a unit into each slot, the centre of its bar. For plot_width 650, day
            // i's tick is at o_left + 25 + 100*i.
            int first_date = DensityUtils.dpToPxInt(o_left) + bar_offset;
            int label_height = DensityUtils.dpToPxInt(7);
            paint.setColor(color);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());
            for (int i = 0; i < 7; ++i) {
                int x = first_date + (i * bar_width);
                int y = DensityUtils.dpToPxInt(o_top) + plot_height;
                canvas.drawLine(x, y, x, y + label_height, paint);
                Date cur_date = DateHelper.addDays(start_day, i);
                String day_str = DateHelper.format(cur_date, "dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                canvas.drawText(day_str, x - (textPaint.measureText(day_str) / 2.0f), y + label_height + DensityUtils.dpToPxInt(10), textPaint);
            }
        }


        // Cleared first so hit areas from earlier draws don't remain.
        paths.clear();

        Iterator<Date> it = dates.keySet().iterator();
        while(it.hasNext()) {
            Date key = it.next();
            Event event = dates.get(key);

            int days_diff = (int)DateHelper.getDateDiff(start_day, key, TimeUnit.DAYS);
            int h_frag = plot_height / 3;
            // rvalue 0, 1 or 2 fills one, two or three thirds. With plot_height 300 and rvalue 1,
            // the bar is 200 px tall.
            int fill_height = h_frag * (event.rvalue.intValue() + 1);

            // The -1 leaves the bar's bottom edge one pixel above the x-axis line.
            int cur_height = DensityUtils.dpToPxInt(o_top) + plot_height - fill_height - 1;

            // bar_offset cancels out, so the left edge is o_left + 100*days_diff for the example
            // above, and the 50 px bar is centred on its tick.
            int bar_x = DensityUtils.dpToPxInt(o_left) + bar_offset + (bar_width * days_diff) - bar_offset;

            paint.setColor(ScalaField.colors.get(event.ivalue.intValue()));
            paint.setStyle(Paint.Style.FILL);

            SVGPath p = new SVGPath();
            paths.add(p);
            android.graphics.Path path = new android.graphics.Path();
            path.addRect(bar_x, cur_height, bar_x + spcing_x, cur_height + fill_height, android.graphics.Path.Direction.CW);
            p.path = new com.richpath.RichPath(path);
            p.properties = new HashMap<>();
            // uid is kept as a string here and parsed back with Long.valueOf when the bar is
            // tapped.
            p.properties.put("uid", event.uid.toString());
            p.properties.put("lid", event.logbook_id);

            canvas.drawPath(path, paint);


        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only the finger lift navigates. Returning true for every action, including ACTION_DOWN,
        // keeps the rest of the gesture coming to this view.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            performClick();

            Iterator<SVGPath> it = paths.iterator();
            while(it.hasNext()) {
                SVGPath p = it.next();
                // The first path containing the tap opens AddEventActivity and the loop breaks, so
                // overlapping bars open only one event.
                if(PathHitTester.INSTANCE.hitTest(p.path, event.getX(), event.getY())) {

                    Intent intent = new Intent(getContext(), AddEventActivity.class);
                    intent.putExtra("event_id", Long.valueOf(p.properties.get("uid")));
                    intent.putExtra("logbook_id", p.properties.get("lid"));
                    getContext().startActivity(intent);

                    invalidate();
                    break;
                }
            }

            return true;
        }

        return true;
    }
}
