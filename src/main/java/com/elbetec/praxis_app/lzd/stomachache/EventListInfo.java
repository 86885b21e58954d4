/*
 * Describes one stomach-ache logbook row for the list: it holds the values that EventsAdapter
 * fills in and, when asked, creates the row's cell and pushes those values into it.
 */
package com.elbetec.praxis_app.lzd.stomachache;

import android.view.View;
import android.view.ViewGroup;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.lzd.stomachache.ui.EventCell;

public class EventListInfo extends ListInfo {
    public String date;
    public String time;
    public int intensity;
    public double medication;
    public Long event_id;

    public EventListInfo() {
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
            EventCell eventCell = (EventCell) view;

            // intensity indexes both ScalaField lists, so it must be a valid position in each.
            int color = ScalaField.colors.get(intensity);
            String icon = ScalaField.icons.get(intensity);
            String medString = "";
            // Only a medication value of exactly 1.0 shows the medication text; any other value
            // leaves it empty.
            if (medication == 1.0) medString = Res.getString("lzd_stomachache_medication");

            eventCell.setData(date, time, medString, icon, color);
        }
    }
}
