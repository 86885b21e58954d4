/*
 * Draws a sleep chart: a time-of-day scale with five labelled gridlines, seven date ticks from
 * start_day, and a coloured bar for each event on each calendar day it covers. The caller sets the
 * public fields events and start_day before the view draws, and onDraw reads both on every pass.
 * Width is split into thirteen equal columns, two per day with the bar in the first, and height
 * maps minutes since midnight, with midnight at the bottom and 24:00 at the top.
 */
package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;

import app.core.Res;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BarsGraphView extends View {
    private static final String TAG = "BarsGraphView_Schlaf";
    /**
     * Gridline labels from bottom to top; onDraw reads indexes 0 to 4, so the list needs at least
     * five entries.
     */
    private static List<String> dayList = new ArrayList<>();

    static {
        dayList.add(Res.getString("lzd_schlaf_graph_0"));
        dayList.add(Res.getString("lzd_schlaf_graph_1"));
        dayList.add(Res.getString("lzd_schlaf_graph_2"));
        dayList.add(Res.getString("lzd_schlaf_graph_3"));
        dayList.add(Res.getString("lzd_schlaf_graph_4"));
    }

    private TextPaint textPaint;
    public List<Event> events;
    public Date start_day;

    private Paint paint = new Paint();


    public BarsGraphView(Context context) {
        super(context);
        textPaint = new TextPaint();
        textPaint.setTypeface(ThemeManager.getInstance().getTypeface("Roboto-Regular"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DensityUtils.dpToPxInt(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3.f);
        paint.setStyle(Paint.Style.STROKE);

        float x = DensityUtils.dpToPxInt(50); //Platz für Text links
        float x1 = DensityUtils.dpToPxInt(16); //padding rechts
        float y = DensityUtils.dpToPxInt(20); //Höhe abzüglich text 24 Uhr
        float y1 = DensityUtils.dpToPxInt(40); //Platz für Wochentage
        // Plot height between the top margin y and the bottom band y1 kept for dates; the plot's
        // bottom edge is y + h_des_diag.
        float h_des_diag = (h - y) - y1; //reine Höhe des Diagramms

        float w_ohne_title = (w - x1) - x; //reine Breite

        int color_gridline = Color.parseColor("#979797");

        //draw coordsystem
        paint.setColor(color_gridline);
        paint.setStrokeWidth(DensityUtils.getYdpiScale() + 2);

        canvas.drawLine(x, y, x, (y + h_des_diag), paint);
        canvas.drawLine(x, (y + h_des_diag), (x + w_ohne_title), (y + h_des_diag), paint);

        //draw 5 lines
        for (int i = 0; i <= 4; i++) {
            // Gridlines sit at quarters of the plot height, counted up from the bottom, i.e. every
            // six hours of the 24-hour scale.
            float y2 = (float) ((y + h_des_diag) - i * (0.25) * h_des_diag);
            paint.setColor(color_gridline);
            paint.setStrokeWidth(DensityUtils.getYdpiScale());
            canvas.drawLine(x, y2, x + w_ohne_title, y2, paint);
            Float f = (Float) (textPaint.measureText(dayList.get(i)));
            String f2 = dayList.get(i);
            canvas.drawText(f2,
                    (x - f) - DensityUtils.dpToPxInt(5),
                    y2 + DensityUtils.dpToPxInt(4),
                    textPaint);
        }

        // Thirteen columns hold seven days because the last day needs only its bar column: day i's
        // bar spans columns 2i to 2i+1, so day 6 ends at column 13.
        float x2 = w_ohne_title / 13; // Breite einer Spalte
        float x3 = x2 * 2; // Breite eines Tages
        float x4 = x2 / 2; // Breite halbe Spalte

        if (start_day != null) {
            // Centre of day 0's bar column, so each tick and date label sits under that day's bar.
            float x5 = x + x4;
            float height = DensityUtils.dpToPxInt(7); // Länge der Datumsstriche
            paint.setColor(color_gridline);
            paint.setStrokeWidth((DensityUtils.getYdpiScale()));

            for (int i = 0; i < 7; i++) {

                canvas.drawLine(x5 + (i * x3), y + h_des_diag, x5 + (i * x3), (y + h_des_diag) + height, paint);
                String date = DateHelper.format(DateHelper.addDays(start_day, i), "dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                Float f3 = (Float) textPaint.measureText(date);
                canvas.drawText(date, (x5 - f3 / 2) + (i * x3), ((y + h_des_diag) + height) + DensityUtils.dpToPxInt(10), textPaint);
            }
        }

        float renderHeight = h_des_diag;
        // Pixels per minute of a day; e.g. a 288 px plot gives 0.2.
        double factor = renderHeight / (24 * 60);
        for (Event event : events) {
            int color = 0;
            try {
                // typ is "schlaf_" and the phase index into PhaseControl.colors; non-numeric or
                // out-of-range phases skip the event entirely.
                int color_indicator = Integer.valueOf(event.typ.replace("schlaf_", ""));
                color = PhaseControl.colors.get(color_indicator);
            } catch (Exception ex) {
                continue;
            }
            //calculate ranges
            Date mstart = event.start;
            Date mfinish = event.finish;
            Date mtmp0 = DateHelper.clearTime(mstart);
            // Segments run from midnight of the start day up to the midnight after the finish day.
            Date mend = DateHelper.addDays(DateHelper.clearTime(mfinish), 1);
            do {
                // The two x4 terms cancel, leaving x plus the whole days from start_day times the
                // day width.
                float orig_x = x + x4 // offset
                        + DateHelper.getDateDiff(start_day, mtmp0, TimeUnit.DAYS) * x3 // day
                        - x4;
                Date mtmp1 = DateHelper.addDays(mtmp0, 1);
                // Clamp the segment to this day: later days start at their midnight and the last
                // day stops at mfinish. E.g. 22:00 to 06:00 next day draws 120 minutes from minute
                // 1320, then 360 minutes from minute 0, then stops as mtmp0 reaches mend.
                if (DateHelper.getDateDiff(mtmp0, mstart, TimeUnit.MINUTES) < 0) {
                    mstart = mtmp0;
                }
                if (DateHelper.getDateDiff(mfinish, mtmp1, TimeUnit.MINUTES) >= 0) {
                    mtmp1 = mfinish;
                }

                double orig_y = DateHelper.getDateDiff(mtmp0, mstart, TimeUnit.MINUTES) * factor;
                double size_y = DateHelper.getDateDiff(mstart, mtmp1, TimeUnit.MINUTES) * factor;
                // A segment of at most one minute is drawn as 15 minutes so it stays visible.
                if (size_y <= factor) { size_y = 15 * factor;  }

                // Counted up from the bottom edge, so later start minutes draw higher.
                float rect_start_y = (float)(y + renderHeight - orig_y - size_y); //Ganz unten in der Graphik
                float rect_stop_x = orig_x + x2;
                float rect_stop_y = (float)(rect_start_y + size_y);
                paint.setColor(color);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(orig_x,rect_start_y, rect_stop_x, rect_stop_y,paint);

                // next day segment
                mtmp0 = DateHelper.addDays(mtmp0, 1);
            } while (DateHelper.getDateDiff(mtmp0, mend, TimeUnit.MINUTES) > 0);
        }
    }

}
