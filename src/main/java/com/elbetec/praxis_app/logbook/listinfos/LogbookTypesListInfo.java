/*
 * A checkable list row for one logbook type: createView builds a LogbookTypeCell, and setupView
 * gives it a localized label and the current checked state.
 */
package com.elbetec.praxis_app.logbook.listinfos;

import android.view.View;
import android.view.ViewGroup;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.ui.LogbookTypeCell;

public class LogbookTypesListInfo extends ListInfo {
    /**
     * Pushed into the cell only when setupView runs, so a change must be followed by another
     * setupView to show.
     */
    public Boolean checked = false;

   public LogbookTypesListInfo() {
        this.type = "logbook_type";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new LogbookTypeCell(parent.getContext());
   }

    @Override
    public void setupView(View v) {
        if (v instanceof LogbookTypeCell) {
            LogbookTypeCell c = (LogbookTypeCell)v;
            // The string resource key is the name plus a suffix, e.g. name "abc" looks up
            // "abc_logbook_type".
            c.setText(Res.getString(this.name + "_logbook_type"));
            c.setChecked(checked);
        }
    }
}
