/*
 * Holds one headache event's list data. setupView fills an EventCell with the date, the duration,
 * and the icon and colour that ScalaField lists for the intensity.
 */
package com.elbetec.praxis_app.lzd.headache;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.lzd.headache.ui.EventCell;

/**
 * List entry for one headache event: date, duration and the intensity's scale icon and colour.
 */
public class EventListInfo extends ListInfo {
    public String date;
    public String duration;
    public long intensity;
    public Long event_id;

    public EventListInfo() {
        this.type = "logbook_type";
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
            // The same index picks both the icon and the colour, so intensity must already be a
            // valid index of both ScalaField lists.
            int i = (int) intensity;
            ((EventCell) view).setData(date, duration, ScalaField.icons.get(i), ScalaField.colors.get(i));
        }
    }
}
