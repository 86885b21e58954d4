/*
 * Logbook screen whose start view is a BestValueView for the current logbook, with the toolbar
 * title taken from the lzd_asthma_best_value resource.
 */
package com.elbetec.praxis_app.lzd.asthma.activities;

import app.core.Res;

import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.asthma.BestValueView;

public class BestValueActivity extends LZD_LogbookActivity {

    @Override
    protected LZD_View createStartView() {
        this.toolbar.setTitle(Res.getString("lzd_asthma_best_value"));
        return new BestValueView(lb, this);
    }
}
