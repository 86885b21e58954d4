/*
 * A list row for one filled form. It carries the date text, form key and completeness flag and
 * passes them to an EventCell.
 */
package com.elbetec.praxis_app.lzd.aie;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.lzd.aie.ui.EventCell;

/**
 * List entry for one filled form of the fever/infection logbook: date, form and whether it is
 * complete.
 */
public class EventListInfo extends ListInfo {
    public String date;
    /** The form's key (Screening, FieberTb, Mb), also the string key of its title. */
    public String formName;
    public int intensity;
    public int intensityColor;
    public boolean isComplete;
    public Long event_id;

    public EventListInfo() {
        // The same type string as the asthma rows, so both share one row kind in a list.
        this.type = "logbook_type";
        // Both short and long taps are enabled.
        this.isClickable = true;
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new EventCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Only date, form key and completeness reach the cell; name, icon and the intensity fields
        // are not passed.
        if (view instanceof EventCell) {
            ((EventCell) view).setData(date, formName, isComplete);
        }
    }
}
