/*
 * The practice row keeps weak links in both directions. createView registers each new PraxisCell
 * with the fragment, and setupView gives the cell this row and its open flag before reloadDoctor.
 * setOpen records the state here and mirrors it on the fragment when the fragment is still alive.
 */
package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.home.views.PraxisCell;

import java.lang.ref.WeakReference;

/**
 * The practice row of the home tab: a {@link PraxisCell} that keeps its open state across list
 * rebuilds and is registered with the fragment, which reloads it when the account changes.
 */
public class ListInfoPraxis extends ListInfo {
    /**
     * A weak reference, so the row does not keep the fragment alive; every use checks for null.
     */
    public WeakReference<PraxisFragment> wFragment;
    /**
     * A boxed Boolean: setOpen accepts null, and setupView then copies null onto the cell.
     */
    private Boolean open = false;

    public ListInfoPraxis() {
        type = "praxis";
        isClickable = false;
    }

    /**
     * Only the stored flag changes here; an already drawn cell is not redrawn.
     */
    public void setOpen(Boolean open) {
        this.open = open;
        PraxisFragment fragment = wFragment != null ? wFragment.get() : null;
        if (fragment != null) {
            fragment.praxisCellOpen = open;
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        PraxisCell cell = new PraxisCell(parent.getContext());
        // A cell made while the fragment is gone is simply not registered.
        PraxisFragment fragment = wFragment != null ? wFragment.get() : null;
        if (fragment != null) {
            // The fragment reaches its cells through weak references, so it does not keep
            // discarded cells in memory.
            fragment.wCells.add(new WeakReference<>(cell));
        }
        return cell;
    }

    @Override
    public void setupView(View view) {
        if (view instanceof PraxisCell) {
            PraxisCell cell = (PraxisCell) view;
            // The row and open state must be set before reloadDoctor so the reload sees them.
            cell.listInfo = new WeakReference<>(this);
            cell.open = open;
            cell.reloadDoctor();
        }
    }
}
