/*
 * Builds a list row showing a date and form name in a flexible column beside a 26dp square status
 * badge. setData resolves the form name as a string resource key and switches the badge between a
 * done and a pending look.
 */
package com.elbetec.praxis_app.lzd.postcovid;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EventCell extends CellWithMargin {

    private LayoutTextLabel dateLbl;
    private LayoutTextLabel formName;
    private LayoutTextLabel iconLbl;

    public EventCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);


        LayoutNode textCont = new LayoutNode();
        contLo.appendChild(textCont);
        textCont.setFlexDirection(YogaFlexDirection.COLUMN);
        textCont.setAlignItems(YogaAlign.STRETCH);
        // Takes all leftover row width so the badge stays at the right edge.
        textCont.setFlex(1f);
        textCont.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        textCont.appendChild(dateLbl);

        formName = new LayoutTextLabel(getContext());
        formName.applyStyles("label.gray");
        textCont.appendChild(formName);

        iconLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        iconLbl.setWidth(DensityUtils.dpToPxInt(26));
        iconLbl.setHeight(DensityUtils.dpToPxInt(26));
        // The badge has a fixed square size, so its glyph is centred in both directions.
        iconLbl.getTextView().setGravity(Gravity.CENTER);

    }

    public void setData(String date, String name, boolean done) {
        dateLbl.setText(date);

        // name is a resource key, not display text; the label shows its lookup.
        String name_str = Res.getString(name);
        formName.setText(name_str);

        // Done shows a check mark on green. Otherwise three middle dots on orange appear. White
        // text and the rounded style are applied on each call after the background is set.
        if(done) {
            iconLbl.setText("\u2713");
            iconLbl.view.setBackgroundColor(Color.parseColor("#36a140"));
        }
        else {
            iconLbl.setText("\u00b7\u00b7\u00b7");
            iconLbl.view.setBackgroundColor(Color.parseColor("#FF6700"));
        }
        iconLbl.getTextView().setTextColor(Color.WHITE);
        iconLbl.applyStyles("rounded.btn.textbold");
    }
}
