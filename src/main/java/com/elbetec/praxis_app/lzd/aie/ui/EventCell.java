/*
 * A list cell that shows a date line with a form-name line beneath it, and a small square icon
 * label on the right. The constructor builds this row once inside the inherited contLo container,
 * and either setData overload then overwrites the three labels' texts. The four-argument overload
 * takes the icon text and background colour from the caller. The three-argument one derives them
 * from a done flag and gives the form key "Mb" its own background, bold styles, shortened date and
 * fixed title.
 */
package com.elbetec.praxis_app.lzd.aie.ui;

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

    private LayoutTextLabel iconLbl;
    private LayoutTextLabel dateLbl;
    private LayoutTextLabel formName;

    public void setData(String date, String formName, String icon, int bgcolor)
    {
        dateLbl.setText(date);
        // Translates the key in place; because the parameter shadows the field, the label is then
        // reached through this.formName.
        formName = Res.getString(formName);
        this.formName.setText(formName);
        iconLbl.setText(icon);
        iconLbl.getTextView().setTextColor(Color.WHITE);
        iconLbl.view.setBackgroundColor(bgcolor);
        iconLbl.applyStyles("rounded.btn.textbold");
    }

    public void setData(String date, String formName, boolean done)
    {

        // Translated up front for every form; the "Mb" branch below replaces the result with its
        // fixed title.
        String formNameText = Res.getString(formName);

        // the monthly report is recognised by its untranslated key
        if(formName.equals("Mb")) {
            contLo.view.setBackgroundColor(Color.parseColor("#ffffc5"));
            dateLbl.applyStyles("label.black.bold");
            this.formName.applyStyles("label.black.bold");
            // Drops the first three characters of longer dates, so a string shaped like dd.MM.yyyy
            // becomes MM.yyyy; dates of six characters or fewer are shown unchanged.
            if(date.length()>6){
                date = date.substring(3);

            }
            formNameText = "Monatsbericht";
        }

        dateLbl.setText(date);
        this.formName.setText(formNameText);
        // A done entry gets a check mark and the other an ellipsis of middle dots, each on its own
        // fixed background colour.
        if(done)
        {
            iconLbl.setText("\u2713");
            iconLbl.view.setBackgroundColor(Color.parseColor("#36a140"));
        }
        else
        {
            iconLbl.setText("\u00b7\u00b7\u00b7");
            iconLbl.view.setBackgroundColor(Color.parseColor("#FF6700"));
        }
        iconLbl.getTextView().setTextColor(Color.WHITE);
        iconLbl.applyStyles("rounded.btn.textbold");
    }

    public EventCell(Context context)
    {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode labelBox = new LayoutNode();
        contLo.appendChild(labelBox);
        labelBox.setFlexDirection(YogaFlexDirection.COLUMN);
        labelBox.setAlignItems(YogaAlign.STRETCH);
        labelBox.setFlex(1);
        // The negative vertical margin pulls the two stacked labels slightly past the row's top
        // and bottom padding.
        labelBox.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        labelBox.appendChild(dateLbl);

        formName = new LayoutTextLabel(getContext());
        formName.applyStyles("label.gray");
        labelBox.appendChild(formName);

        iconLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        // The negative right margin lets the icon reach slightly into the right edge, while the
        // left margin keeps it apart from the text column.
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        iconLbl.setWidth(DensityUtils.dpToPxInt(26));
        iconLbl.setHeight(DensityUtils.dpToPxInt(26));
        // Centres the glyph inside the fixed 26dp square.
        iconLbl.getTextView().setGravity(Gravity.CENTER);
    }
}
