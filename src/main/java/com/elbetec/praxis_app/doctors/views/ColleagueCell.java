/*
 * Renders one colleague's name in a single styled label appended to the container layout that
 * CellWithMargin provides.
 */
package com.elbetec.praxis_app.doctors.views;

import android.content.Context;
import android.widget.TextView;

import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.ThemeManager;

public class ColleagueCell extends CellWithMargin {
    private TextView colleaugeLbl;

    public ColleagueCell(Context ctx) {
        super(ctx);

        colleaugeLbl = new TextView(ctx);
        ThemeManager.getInstance().applyStyle(colleaugeLbl, ".colleague.black");
        // A placeholder dot stays shown until setDoctor replaces it with the colleague's name.
        colleaugeLbl.setText(".");

        LayoutNode colleagueLo = new LayoutNode(colleaugeLbl);
        contLo.appendChild(colleagueLo);
    }

    public void setDoctor(Colleague doc) {
        colleaugeLbl.setText(doc.name);
    }
}
