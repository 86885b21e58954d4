/*
 * Plots one bar per event over a seven-day window and opens the event when its bar is tapped.
 * onDraw draws the axes and four grid lines labeled from AddEventActivity.durationSource. When
 * start_day is set, it also draws seven date ticks from that day. It then draws one bar per entry
 * in dates, with height taken from the event's rvalue and color from its ivalue. Each bar's
 * rectangle is stored with the event's uid and logbook id, and onTouchEvent hit-tests these stored
 * rectangles to start AddEventActivity for the bar tapped. dates must be set before the first
 * draw.
 */
package com.elbetec.praxis_app.lzd.rheuma.ui;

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

import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.utils.DateHelper;
import com.richpath.RichPath;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BarGraphView extends View
{
    private static final String TAG = "BarGraphView_Rheuma";

    /**
     * First of the seven days shown on the graph.
     */
    public Date start_day;

    /**
     * Map of date keys to Event objects, each drawn as a bar.
     */
    public LinkedHashMap<Date, Event> dates;

    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();
    private List<SVGPath> paths = new ArrayList<SVGPath>();

    public BarGraphView(Context context)
    {
        super(context);

        textPaint.setTypeface(ThemeManager.getInstance().getTypeface("Roboto-Regular"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DensityUtils.dpToPxInt(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        // padding_v is the left margin, which holds the duration labels; padding_h is the right
        // margin, as avail_w subtracts both.
        int padding_v = DensityUtils.dpToPxInt(50);
        int padding_h = DensityUtils.dpToPxInt(16);
        int padding_top = DensityUtils.dpToPxInt(20);
        int padding_bottom = DensityUtils.dpToPxInt(40);

        int avail_h = h - padding_top - padding_bottom;
        int avail_w = w - padding_v - padding_h;

        int _gray = Color.parseColor("#979797");

        paint.setColor(_gray);
        paint.setStrokeWidth(DensityUtils.getYdpiScale() + 2);

        // draw left bar
        canvas.drawLine(padding_v, padding_top, padding_v, padding_top + avail_h, paint);
        // draw bottom bar
        canvas.drawLine(padding_v, padding_top + avail_h, padding_v + avail_w, padding_top + avail_h, paint);

        for(int i = 1; i <= 4; i++)
        {
            // Grid line i lies i quarters above the baseline. For example, with avail_h 200 and
            // padding_top 20, i = 1 gives y 170 and i = 4 gives y 20, the top of the plot.
            int offset = padding_top + (int)((double)avail_h - 0.25 * (double)i * (double)avail_h);

            // draw horizontal lines

            paint.setColor(_gray);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());
            canvas.drawLine(padding_v, offset, padding_v + avail_w, offset, paint);

            // draw duration labels

            String dur = AddEventActivity.durationSource.get(i - 1);
            // durationSource needs at least four entries, since label i - 1 is placed beside grid
            // line i. Each label is right-aligned 5 dp left of the axis.
            float dur_w = textPaint.measureText(dur);
            canvas.drawText(dur,
                    padding_v - dur_w - DensityUtils.dpToPxInt(5),
                    offset + DensityUtils.dpToPxInt(4), textPaint);
        }

        // Thirteen steps hold seven bars, each one step wide, with one-step gaps between them: day
        // i covers steps 2i to 2i+1, and its tick sits at step 2i+0.5. For example, avail_w 650
        // gives stepsize 50, so day 3 spans 300 to 350 past padding_v.
        int stepsize = avail_w / 13;
        int peak_width = stepsize * 2;

        if(start_day != null)
        {
            int offset_x = padding_v + stepsize / 2;

            int line_end = padding_top + avail_h + DensityUtils.dpToPxInt(7);

            paint.setColor(_gray);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());

            for (int i = 0; i < 7; i++)
            {
                float x = offset_x + peak_width * i;
                float y = padding_top + avail_h;

                // draw vertical lines

                canvas.drawLine(x, y, x, line_end, paint);

                // draw date

                Date date = DateHelper.addDays(start_day, i);
                String ds = DateHelper.format(date, "dd.MM.",
                        DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                float str_w = textPaint.measureText(ds);

                canvas.drawText(ds, x - str_w/2, line_end + DensityUtils.dpToPxInt(10), textPaint);
            }
        }

        // Hit areas are rebuilt on every draw, so onTouchEvent only sees bars from the latest
        // frame.
        paths.clear();

        for(Date d : dates.keySet())
        {
            Event e = dates.get(d);

            // The whole-day offset from start_day selects the column, so only offsets 0 to 6 fall
            // under the labeled ticks.
            int diff = (int)DateHelper.getDateDiff(start_day, d, TimeUnit.DAYS);

            int stepsize_vertical = avail_h/4;

            // Each rvalue step adds one grid quarter: rvalue 0 fills one quarter and rvalue 3
            // reaches the top line. For example, avail_h 200 and rvalue 1 give a height of 100.
            int bar_h = (int) ((e.rvalue + 1) * stepsize_vertical);
            // The two half-steps cancel, so the bar's left edge is padding_v + diff * peak_width.
            // With a width of peak_width / 2, one step, the bar is centered on that day's tick.
            int bar_x = padding_v + stepsize / 2 + diff * (peak_width) - stepsize / 2;
            int bar_y = (padding_top + avail_h) - bar_h;

            // ivalue is used as an index into ScalaField.colors, so it must fall within that
            // list's range.
            paint.setColor(ScalaField.colors.get(e.ivalue.intValue()));
            paint.setStyle(Paint.Style.FILL);

            SVGPath p = new SVGPath();
            this.paths.add(p);

            Path path = new Path();
            path.addRect(bar_x, bar_y, bar_x + peak_width / 2, bar_y
                    + bar_h, Path.Direction.CW);
            p.path = new RichPath(path);
            p.properties = new HashMap<>();
            // The ids are stored as strings on the hit path so that a tap can rebuild the intent
            // without keeping the Event itself.
            p.properties.put("uid", e.uid.toString());
            p.properties.put("lid", e.logbook_id);

            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            performClick();

            for(SVGPath p : paths)
            {
                if (PathHitTester.instance.hitTest(p.path, event.getX(), event.getY()))
                {
                    Intent intent = new Intent(getContext(), AddEventActivity.class);
                    // uid was stored in its string form, so it must parse back as a long for the
                    // event_id extra.
                    intent.putExtra("event_id", Long.valueOf(p.properties.get("uid")));
                    intent.putExtra("logbook_id", p.properties.get("lid"));
                    getContext().startActivity(intent);

                    invalidate();

                    return true;
                }
            }
        }

        // Every event is consumed, including the down event, so the later lift is delivered to
        // this view.
        return true;
    }
}
