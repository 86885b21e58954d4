/*
 * A non-clickable row that only adds a fixed 20dp vertical gap to a list.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import de.elbetec.libs.layout.DensityUtils;

/**
 * An empty row that only makes a gap between two parts of a list.
 */
public class SpacerListinfo extends ListInfo {

    public SpacerListinfo() {
        type = "spacer";
        isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        View gap = new View(parent.getContext());
        // Uses AbsListView.LayoutParams, the params type list views expect for their rows, so the
        // height holds.
        gap.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPxInt(20)));
        return gap;
    }

    /**
     * Nothing to fill: the gap looks the same for every row.
     */
    @Override
    public void setupView(View view) {
    }
}
