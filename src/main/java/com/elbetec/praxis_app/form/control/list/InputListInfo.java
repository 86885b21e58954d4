/*
 * A non-clickable row whose InputCell lets the user type a new list entry. The cell receives the
 * adapter and the placeholder text each time it is bound.
 */
package com.elbetec.praxis_app.form.control.list;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;

import java.lang.ref.WeakReference;

/**
 * The row that adds a typed entry to the list.
 */
public class InputListInfo extends ListInfo {

    /**
     * Held weakly so the row does not keep the adapter alive; get() returns null once the adapter
     * has been collected.
     */
    public WeakReference<SourceAdapter> adapter;
    public String fieldPlaceholder;

    public InputListInfo() {
        // The row is not clickable; input happens inside the cell.
        isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new InputCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof InputCell) {
            InputCell cell = (InputCell) view;
            // Set on every bind because a recycled cell may belong to another adapter.
            cell.adapter = adapter.get();
            cell.setPlaceholder(fieldPlaceholder);
        }
    }
}
