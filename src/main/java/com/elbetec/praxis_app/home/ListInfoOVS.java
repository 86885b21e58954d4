/*
 * The OVS row: it creates an OVSCell under the type "ovs" and carries only the isExternal flag.
 */
package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.OVSCell;

/**
 * The video consultation (OVS) row of the home tab; {@link #isExternal} picks the external
 * provider's token flow over the in-app lobby.
 */
public class ListInfoOVS extends ListInfo {
    public boolean isExternal = false;

    public ListInfoOVS() {
        type = "ovs";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new OVSCell(parent.getContext());
    }

    /**
     * No data is passed to the cell here; isExternal is read elsewhere.
     */
    @Override
    public void setupView(View view) {
    }
}
