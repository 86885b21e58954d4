/*
 * Builds a tappable white row with two stacked text labels on the left and a fixed-width icon
 * glyph on the right, laid out as Yoga flexbox nodes. The children are created in
 * onAttachToLayout, so setLabels works only after that has run; before it, the label fields are
 * still null.
 */
package com.elbetec.praxis_app.lzd.asthma.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemedTouchView;

public class AsthmaPFButton extends ThemedTouchView {

    private LayoutTextLabel nameLbl;
    private LayoutTextLabel captionLbl;

    public AsthmaPFButton(Context context) {
        super(context);
    }
    @Override
    public void onAttachToLayout() {
        this.setBackgroundColor(0xFFFFFFFF);

        layout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        layout.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);


        // This column takes all the width the icon leaves over (flex 1) and stacks the upper label
        // above the lower one.
        LayoutNode contLo = new LayoutNode();
        layout.appendChild(contLo);
        contLo.setFlex(1.f);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setAlignItems(YogaAlign.STRETCH);



        LayoutTextLabel d = new LayoutTextLabel(getContext());
        nameLbl = d;
        d.applyStyles("label.date");
        d.setText("");
        contLo.appendChild(d);


        LayoutTextLabel dt = new LayoutTextLabel(getContext());
        captionLbl = dt;
        dt.applyStyles("label.black");
        dt.setText("");
        contLo.appendChild(dt);

        LayoutTextLabel iconLbl = new LayoutTextLabel(getContext());
        this.iconLbl = iconLbl;
        iconLbl.applyStyles("label.icon.bigIcon.darkGray");
        iconLbl.setText("\ue315");
        layout.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        // The -16dp right margin cancels the 16dp horizontal padding, so the icon sits flush with
        // the row's right edge.
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-16));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
    }

    private LayoutTextLabel iconLbl;
    /**
     * The first argument goes to the lower label and the second to the upper one.
     */
    public void setLabels(String label1, String label2) {
        captionLbl.setText(label1);
        nameLbl.setText(label2);
    }
}
