/*
 * A reminder row that creates a DataUpdateCell and lets the cell draw itself from this row.
 */
package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.DataUpdateCell;

/**
 * The reminder row asking to review stored data; {@link #type} names the kind of data
 * ("data_update", "insurance_data_update") and keys the cell's texts and preferences.
 */
public class ListInfoUpdateData extends ListInfo {
    public ListInfoUpdateData() {
        // Not clickable as a whole row; any interaction is left to the cell's own views.
        isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new DataUpdateCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Passes the whole row, so the cell can read type and any other field itself.
        if (view instanceof DataUpdateCell) {
            ((DataUpdateCell) view).setViews(this);
        }
    }
}
