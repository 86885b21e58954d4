/*
 * Draws a seven-day chart of values in l/min onto a canvas: background bands for the entries in
 * bestValues, a y axis with scaled grid lines and labels, a reference line per band, day ticks
 * under the x axis, and a polyline with markers through dates. Callers set the public fields
 * start_day, bestValues, dates and optionally max_value before the view draws, and onDraw
 * recomputes everything else each time. Both x mappings are the same: seconds since start_day
 * divided by 86400, times the pixel width of one day, plus the left padding and a 10dp inset.
 */
package com.elbetec.praxis_app.lzd.asthma.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class GraphView extends View {
    private static final String TAG = "GraphView";
    public List<Event> bestValues = new ArrayList<>();

    public Date start_day;
    /**
     * Lower bound for the value at the top of the y axis; the scale grows past it only when a best
     * value is larger.
     */
    public int max_value = 300;

    private Paint paint;
    private TextPaint tpaint;

    public LinkedHashMap<Date, Long> dates;

    public GraphView(Context context) {
        super(context);

        paint = new Paint();
        tpaint = new TextPaint();

        tpaint.setTypeface(ThemeManager.getInstance().getTypeface("Roboto-Regular"));
        tpaint.setAntiAlias(true);
        tpaint.setTextSize(DensityUtils.dpToPxInt(10));
        tpaint.setColor(Color.parseColor("#485465"));
        tpaint.setTextAlign(Paint.Align.LEFT);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    /**
     * Holds one reference line: the x range from begin to end, and the y offset below the plot top
     * at which it is drawn.
     */
    class HundertLine {
        public int begin=0;
        public int end=0;
        public int height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = this.getWidth();
        int h = this.getHeight();

        int lineheight = 0;
        //find greatest value from data
        for (Event dd : bestValues) {
            if(dd.ivalue > lineheight){
                lineheight = (int) (long) dd.ivalue;
            }
        }
        // lineheight is the value mapped to the top of the plot; for example, best values 250 and
        // 420 with max_value 300 give 420.
        lineheight = Math.max(max_value, lineheight);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3.f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        int leftPadding = DensityUtils.dpToPxInt(60);
        int rightPadding = DensityUtils.dpToPxInt(16);
        int topPadding = DensityUtils.dpToPxInt(20);
        int bottomPadding = DensityUtils.dpToPxInt(40);

        int topP = topPadding;
        h = h - bottomPadding - topP;
        int rightP = w - rightPadding;
        w = rightP - leftPadding;

        int offset = DensityUtils.dpToPxInt(10);

        // The pixel width of one day; for example, a 700px plot width minus two 10px insets gives
        // (700-20)/7 = 97.
        int single_day = (w - (offset * 2)) / 7;

        int lastPoint = 0;
        List<HundertLine> lines = new ArrayList<>();

        // Bands are laid right to left, each spanning from its event's x to the start of the band
        // drawn before it, beginning at the right edge. An event whose x lies right of that start
        // is skipped, and no more bands are drawn once one starts at or left of the axis.
        int prevBegin = leftPadding + w;
        for (Event dd : bestValues) {
            Date event_start = DateHelper.clearTime(dd.start);
            float value = (int) DateHelper.getDateDiff(start_day, event_start, TimeUnit.SECONDS);
            int begin = (int) (value/86400.f * single_day) + leftPadding + offset;

            if (begin <= prevBegin && prevBegin > leftPadding) {
                int bbegin = begin<leftPadding?leftPadding:begin;
                Log.d(TAG, "draw this: " + bbegin + " - " + prevBegin);

                float multi = (float) lineheight / (float) dd.ivalue;

                // full_height is the pixel height of this best value, h * ivalue / lineheight; for
                // example, h 400, ivalue 300 and lineheight 300 give 400, so the bands split at
                // 200px (50%) and 320px (80%) above the baseline.
                float full_height = h / multi;

                int per_50 = (int) (full_height * 0.5);
                int per_80 = (int) (full_height * 0.8);

                Log.d(TAG, "grp: p50: " + per_50);

                lastPoint = bbegin;
                HundertLine hl = new HundertLine();
                hl.begin = bbegin;
                hl.end = prevBegin;
                hl.height = (int) (h - full_height);
                lines.add(hl);

                paint.setColor(Color.parseColor("#44d0021b"));
                paint.setStyle(Paint.Style.FILL);
                // The three translucent bands cover 0 to 50%, 50 to 80%, and from 80% up to the
                // plot top.
                canvas.drawRect(lastPoint, (topP+h) - per_50, prevBegin, topP+h, paint);

                paint.setColor(Color.parseColor("#44ff9f3e"));
                canvas.drawRect(lastPoint, (topP+h) - per_80, prevBegin, (topP+h) - per_50, paint);

                paint.setColor(Color.parseColor("#4436a140"));
                canvas.drawRect(lastPoint, topP, prevBegin, (topP+h) - per_80, paint);

                prevBegin = begin;
            }
        }

        int line_col = Color.parseColor("#979797");

        paint.setColor(line_col);
        paint.setStrokeWidth(DensityUtils.getYdpiScale() + 2);
        canvas.drawLine(leftPadding, topP, leftPadding, topP+h, paint);
        canvas.drawLine(leftPadding, topP+h, rightP, topP+h, paint);

        // The grid step comes out as 25 below 200, 50 below 300, 75 below 400 and otherwise 100,
        // because each later check overwrites the earlier one.
        int maxSteps = 10;
        int stepLines = 75;
        if(lineheight < 400){
            stepLines = 75;
        }
        else{
            // divide by 100
            stepLines = 100;
        }
        if(lineheight < 300){
            // below 300: divide by 50
            stepLines = 50;
        }
        if(lineheight < 200){
            // below 200: divide by 25
            stepLines = 25;
        }
        int stepsv = (int) (lineheight / stepLines);

        // At most ten lines are drawn: the step is scaled by steps/10 and truncated to int by the
        // compound assignment. For example, lineheight 1500 gives 15 steps of 100, so the step
        // becomes 150 and ten lines run from 150 to 1500.
        if(stepsv > maxSteps){
            stepLines *= (stepsv / (double) maxSteps);
            stepsv = maxSteps;
        }

        for(int i=1; i <= stepsv; i++){
            int thisheight = stepLines * i;
            // Converts the value to a y offset from the plot top; for example, 150 with lineheight
            // 300 and h 400 gives 200.
            float percent = (h - ((h * (float) thisheight) / lineheight));
            float line = topP + percent;

            paint.setColor(line_col);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());
            canvas.drawLine(leftPadding, line, rightP, line, paint);

            String txt = (int)thisheight + " l/min";
            float txtwidth = tpaint.measureText(txt);
            // The label ends 5dp left of the axis and is shifted 4dp down so it sits roughly
            // centered on its line.
            canvas.drawText(txt, leftPadding - txtwidth - DensityUtils.dpToPxInt(5), (topP + percent) + DensityUtils.dpToPxInt(4), tpaint);
        }

        paint.setColor(Color.RED);
        paint.setStrokeWidth(DensityUtils.getYdpiScale());
        for(HundertLine hl:lines){
            int line = topP + hl.height;

            canvas.drawLine(hl.begin, line, hl.end, line, paint);
        }

        if(start_day != null){
            int days_left = leftPadding + offset;
            int days_bottom = topP+h + DensityUtils.dpToPxInt(7);
            paint.setColor(line_col);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());
            // Eight ticks, for i from 0 to 7, mark the boundaries of the seven days; each is
            // labelled with start_day plus i days as day.month.
            for(int i=0;i<=7;i++){
                int thisday = days_left + (single_day * i);
                canvas.drawLine(thisday, topP+h, thisday, days_bottom, paint);

                Date thisDate = DateHelper.addDays(start_day, i);
                String txt = DateHelper.format(thisDate, "dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                float txtwidth = tpaint.measureText(txt);
                canvas.drawText(txt, thisday - (txtwidth / 2), days_bottom + DensityUtils.dpToPxInt(10), tpaint);
            }
        }

        int dateColor = Color.parseColor("#454545");
        paint.setAntiAlias(true);
        paint.setColor(dateColor);
        paint.setStrokeWidth(DensityUtils.getYdpiScale() * 4);

        // Points are keyed by x, so two dates that land on the same pixel column keep only the
        // later y.
        LinkedHashMap<Integer, Integer> bests = new LinkedHashMap<>();
        Integer lastx = null;
        Integer lasty = null;

        // dates is iterated without a null check, so it must be set before the first draw;
        // segments join consecutive entries in insertion order.
        for (Date date : dates.keySet()) {
            long value = dates.get(date);

            float event_date = (int) DateHelper.getDateDiff(start_day, date, TimeUnit.SECONDS);
            event_date = (int) (event_date / 86400.f * (float) single_day) + leftPadding + offset;
            float event_value = (float) h - (int) ((value / ((float) lineheight)) * h) + topP;

            if (lastx != null) {
                canvas.drawLine(lastx, lasty, (int) event_date, (int) event_value, paint);
            }
            lastx = (int) event_date;
            lasty = (int) event_value;

            bests.put((int) event_date, (int) event_value);
        }

        // The markers are drawn after all segments, so each white-filled ring covers the line ends
        // beneath it.
        paint.setStrokeWidth(DensityUtils.getYdpiScale());
        for (Map.Entry<Integer, Integer> entry : bests.entrySet()) {
            int x = entry.getKey();
            int y = entry.getValue();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, DensityUtils.dpToPxInt(3), paint);

            paint.setColor(dateColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(x, y, DensityUtils.dpToPxInt(3), paint);
        }
    }
}
