/*
 * A list row that offers adding a logbook: createView builds an AddLogbookCell, and setupView puts
 * the localized label and a fixed icon glyph on it.
 */
package com.elbetec.praxis_app.logbook.listinfos;

import android.view.View;
import android.view.ViewGroup;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.ui.AddLogbookCell;

public class AddLogbookListInfo extends ListInfo {
    public AddLogbookListInfo() {
        this.type = "add_logbook";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new AddLogbookCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
        // Views of any other class are left untouched, so a recycled view of the wrong type shows
        // stale content.
        if (v instanceof AddLogbookCell) {
            AddLogbookCell c = (AddLogbookCell)v;
            c.setText(Res.getString(this.name));
            c.setIcon("\ue148");
        }
    }
}
