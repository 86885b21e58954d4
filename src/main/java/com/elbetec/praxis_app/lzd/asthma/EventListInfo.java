/*
 * A list row for one peak-flow measurement. setupView turns the percent of the best value into a
 * label and a zone colour, then hands these with date, time, name and icon to an EventCell.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.lzd.asthma.ui.EventCell;

/**
 * List entry for one peak-flow measurement: date, time of day, the value, and its share of the
 * best value in the zone colour of the graph (red below 50 %, orange to 80 %, green above).
 */
public class EventListInfo extends ListInfo {
    public String date;
    public String time;
    /** Percent of the best value, or -1 when there is none. */
    public long percent = -1;
    public Long event_id;

    public EventListInfo() {
        // The same type string as the fever/infection rows.
        this.type = "logbook_type";
        this.icon = "\ue5ca";
        this.isClickable = true;
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new EventCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof EventCell) {
            // Grey with an empty label marks a row that has no best value to compare with.
            String color = "#979797";
            String percentStr = "";
            // Zero counts as a real percentage; only a negative value, as with the default -1,
            // skips the label.
            if (percent >= 0) {
                percentStr = percent + " %";
                // Thresholds are checked from low to high: 49 gives red, 50 and 79 orange, 80 and
                // above green.
                color = percent < 50 ? "#d0021b" : percent < 80 ? "#ff9f3e" : "#36a140";
            }
            ((EventCell) view).setData(date, time, name, percentStr, icon, color);
        }
    }
}
