/*
 * One day of the sleep list. setDay stores the yyyyMMdd key and computes the per-phase texts once
 * through DayGroup.summary, and setupView later shows the date as dd.MM.yyyy with those texts in a
 * DayCell.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.lzd.schlaf.ui.DayCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.List;
import java.util.TimeZone;

/**
 * List entry for one day of the sleep logbook with the day's total per phase.
 */
public class DayListInfo extends ListInfo {
    /** The day as yyyyMMdd (the "day" extra of DayListActivity). */
    public String date;
    public List<String> values;

    public DayListInfo() {
        this.type = "logbook_type";
        // Only taps are enabled here; unlike the event entries, long press stays off.
        this.isClickable = true;
    }

    public void setDay(String day, DayGroup group) {
        this.date = day;
        // The day text is parsed as local midnight in the default time zone, and that moment
        // starts the day passed to summary. The totals therefore follow the device's zone.
        this.values = group.summary(DateHelper.parse(day, "yyyyMMdd", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
    }

    @Override
    public View createView(ViewGroup parent) {
        return new DayCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof DayCell) {
            // Parses the stored yyyyMMdd key again and formats it as dd.MM.yyyy for display.
            String shown = DateHelper.format(DateHelper.parse(date, "yyyyMMdd", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()),
                    "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            ((DayCell) view).setData(shown, values);
        }
    }
}
