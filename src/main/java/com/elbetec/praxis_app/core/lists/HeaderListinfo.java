/*
 * Describes a non-clickable section header row for ListAdapter. It creates a HeaderCell and hands
 * it the title, the subtitle and the centring flag.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ui.HeaderCell;

/**
 * A header row: {@link #name} as its (upper-cased) title and {@link #subtitle} below it, either
 * left out when empty; centred after {@link #setCentered()}.
 */
public class HeaderListinfo extends ListInfo {
    public String subtitle = "";
    public boolean centered = false;

    public HeaderListinfo() {
        type = "header";
        // Header rows are not clickable.
        isClickable = false;
    }

    public HeaderListinfo(String name, String subtitle) {
        this();
        this.name = name;
        this.subtitle = subtitle;
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public HeaderListinfo setCentered() {
        centered = true;
        return this;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new HeaderCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Guards against a recycled view of another type; such a view is left untouched.
        if (view instanceof HeaderCell) {
            HeaderCell cell = (HeaderCell) view;
            cell.setTexts(name, subtitle);
            cell.alignCenter(centered);
        }
    }
}
