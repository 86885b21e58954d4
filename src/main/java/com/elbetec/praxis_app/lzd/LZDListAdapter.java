/*
 * An adapter that builds its rows from a logbook. createLZDListInfo decides whether a ranges row
 * exists, and reload puts it first, hands the list to the base adapter and signals the change.
 * Subclasses can override createLZDListInfo or extend reload to add event rows after it.
 */
package com.elbetec.praxis_app.lzd;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of a logbook's events; a logbook linked to the LZD server gets a first row with its
 * long-term ranges.
 */
public class LZDListAdapter extends ListAdapter {

    /** The ranges row, or null when the logbook is not linked or has no ranges. */
    protected ListInfo createLZDListInfo(Logbook logbook) {
        // A logbook for which isPaedexpert is false never gets the row, whatever ranges it has.
        if (!logbook.isPaedexpert()) {
            return null;
        }
        List<Logbook.LZDRange> ranges = logbook.getLZDRanges();
        // An empty range list gives no row at all rather than an empty one.
        if (ranges.isEmpty()) {
            return null;
        }
        LZDRangeListInfo info = new LZDRangeListInfo();
        // The row holds the logbook's list itself, not a copy.
        info.ranges = ranges;
        return info;
    }

    /** Shows the logbook's rows: here only the ranges row; each logbook type adds its events. */
    public void reload(Logbook logbook) {
        // A fresh list each time, so rows from an earlier reload never remain.
        List<ListInfo> rows = new ArrayList<>();
        ListInfo lzd = createLZDListInfo(logbook);
        if (lzd != null) {
            rows.add(lzd);
        }
        // setItems replaces all rows before notifyDataSetChanged, so the redraw sees only the new
        // rows.
        setItems(rows);
        notifyDataSetChanged();
    }
}
