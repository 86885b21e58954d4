/*
 * The OTV row: its only work is creating an OTVCell under the type "otv".
 */
package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.OTVCell;

/**
 * The online appointment (OTV) row of the home tab.
 */
public class ListInfoOTV extends ListInfo {
    public ListInfoOTV() {
        type = "otv";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new OTVCell(parent.getContext());
    }

    /**
     * The cell takes no data from this row, so nothing is bound.
     */
    @Override
    public void setupView(View view) {
    }
}
