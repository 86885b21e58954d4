/*
 * One sleep event for the list. It holds begin, end and the phase as text, and setupView formats
 * the date and time in the default time zone and picks the phase icon and colour from
 * PhaseControl.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.lzd.schlaf.ui.EventCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.TimeZone;

/**
 * List entry for one sleep phase: its day, its time (a span for phases with an end) and the
 * phase's icon and colour.
 */
public class EventListInfo extends ListInfo {
    public Long event_id;
    public Date begin;
    public Date end;
    /** The phase number 0..4 as text. */
    public String phase = "";

    public EventListInfo() {
        this.type = "logbook_type";
        this.isClickable = true;
        this.isLongClickable = true;
    }

    /** The phase number, or -1 when the event has none. */
    public int getPhase() {
        // Both the default empty phase and any non-numeric text give -1.
        try {
            return Integer.parseInt(phase);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        return new EventCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof EventCell) {
            int p = getPhase();
            String date = DateHelper.format(begin, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            String time = DateHelper.format(begin, "HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            // Spans show begin - end, for example 22:15 - 06:40. Because hasDuration is false only
            // for 0 and 4, a phase of -1 also counts as a span here, so end is formatted for it as
            // well.
            if (DayGroup.hasDuration(p)) {
                time += " - " + DateHelper.format(end, "HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            }
            // A phase outside the icon list gets no icon and the grey 0xff979797 instead of a
            // phase colour.
            boolean known = p >= 0 && p < PhaseControl.icons.size();
            ((EventCell) view).setData(date, time, known ? PhaseControl.icons.get(p) : "",
                    known ? PhaseControl.colors.get(p) : 0xff979797);
        }
    }
}
