/*
 * One list entry with a caption, a key and a checked flag, drawn by a CheckableCell.
 */
package com.elbetec.praxis_app.form.control.list;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * One entry of a list source: caption (name), key, and whether it is picked.
 */
public class CheckableListInfo extends ListInfo {

    public String key;
    /**
     * Shown only when setupView runs; changing it has no visible effect until the row is redrawn.
     */
    public boolean checked;

    public CheckableListInfo(String name, String key, boolean checked) {
        this.name = name;
        this.key = key;
        this.checked = checked;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new CheckableCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof CheckableCell) {
            CheckableCell cell = (CheckableCell) view;
            // Both the caption and the checked state are set on every bind, since a recycled cell
            // may still show another entry.
            cell.setName(name);
            cell.markActive(checked);
        }
    }
}
