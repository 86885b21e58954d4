/*
 * Gives list section headers their own cell type, adding nothing to TitledCell but the constructor
 * that passes the context on.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.elbetec.libs.common.list.views.TitledCell;

/**
 * The app's header cell for list sections: title above subtitle (PABasicHeader rows).
 */
public class PABasicHeaderCell extends TitledCell {
    public PABasicHeaderCell(Context context) {
        super(context);
    }
}
