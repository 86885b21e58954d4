/*
 * Renders a doctor's name, first address and, optionally, a bulleted employee list as yoga layout
 * nodes inside the container from CellWithMargin. The constructor builds the labels once, and
 * setDoctor refills them for each doctor. Unused parts are hidden by setting their display to NONE
 * rather than removing nodes. When the app_var resource is "kin", an extra right-aligned block
 * shows "U0" for doctors that have it; in other variants that label is never created.
 */
package com.elbetec.praxis_app.doctors.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core.Res;

import com.facebook.yoga.YogaDisplay;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;

import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import java.util.List;
import java.util.stream.Collectors;

public class DoctorCell extends CellWithMargin {
    private LayoutTextLabel u0;
    private LayoutNode additionalServicesLo;
    private TextView nameLbl;
    private TextView streetLbl;
    private TextView doctorList;
    private LayoutNode doctorListLo;

    public void setDoctor(DoctorShortInfo doc) {
        setDoctor(doc, false);
    }

    public void setDoctor(DoctorShortInfo doc, boolean displayMultiLevelList) {
        nameLbl.setText(doc.name);

        String street = doc.getFirstAddress();
        streetLbl.setText(street);

        // The list shows only when requested and there are at least two employees; for ["A", "B"]
        // the text is "• A" and "• B" on two lines.
        if (displayMultiLevelList && (doc.employees.size() > 1)) {
            List<String> mapped = doc.employees.stream().map(person -> "\u2022 " + person).collect(Collectors.toList());
            String formattedEmployees = String.join("\n", mapped);

            doctorList.setText(formattedEmployees);
            doctorList.setVisibility(View.VISIBLE);
            // Display is reset to FLEX because an earlier setDoctor call on the same cell may have
            // set it to NONE.
            doctorListLo.setDisplay(YogaDisplay.FLEX);
        } else {
            doctorListLo.setDisplay(YogaDisplay.NONE);
        }


        // The same app_var check as in the constructor guards u0, which exists only in the "kin"
        // variant and stays null otherwise.
        boolean U0 = Res.getString("app_var").equals("kin");
        if (U0) {
            if (doc.u0) {
                u0.setText("U0");
                additionalServicesLo.setDisplay(YogaDisplay.FLEX);
            } else {
                u0.setText("");
                additionalServicesLo.setDisplay(YogaDisplay.NONE);
            }
        }
    }

    public DoctorCell(Context ctx) {
        super(ctx);

        LayoutNode infoLo = new LayoutNode(ctx);
        contLo.appendChild(infoLo);

        infoLo.view.setBackgroundColor(0xFFFFFFFF);

        additionalServicesLo = new LayoutNode(ctx);
        boolean U0 = Res.getString("app_var").equals("kin");
        if (U0) {
            // The services block is attached to the container only in the "kin" variant; in other
            // variants the node is created but never attached.
            contLo.appendChild(additionalServicesLo);

            additionalServicesLo.view.setBackgroundColor(0xFFFFFFFF);
            u0 = new LayoutTextLabel(ctx);
            u0.setText("");
            u0.applyStyles("label.darkColored");
            u0.getTextView().setGravity(Gravity.RIGHT);

            LayoutNode u0Lo = new LayoutNode(u0.view);
            additionalServicesLo.appendChild(u0Lo);
        }

        nameLbl = new TextView(ctx);
        ThemeManager.getInstance().applyStyle(nameLbl, "label.header2.black");
        nameLbl.setText(".");
        LayoutNode nameLo = new LayoutNode(nameLbl);
        infoLo.appendChild(nameLo);

        streetLbl = new TextView(ctx);
        ThemeManager.getInstance().applyStyle(streetLbl, "label.grayLabel");
        streetLbl.setText(".");
        LayoutNode streetLo = new LayoutNode(streetLbl);
        infoLo.appendChild(streetLo);

        // This label gets no placeholder text; setDoctor hides its node unless the employee list
        // applies.
        doctorList = new TextView(ctx);
        ThemeManager.getInstance().applyStyle(doctorList, "label.grayLabel");
        doctorListLo = new LayoutNode(doctorList);
        infoLo.appendChild(doctorListLo);
    }
}
