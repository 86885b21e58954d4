/*
 * A cell for one therapy phase: a header-style caption above a block of details text, separated by
 * a 5dp margin, in a column with 20dp vertical padding.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class TherapyPhaseCell  extends CellWithMargin {

    private LayoutTextLabel captionLbl;
    private LayoutTextLabel detailsLbl;

    public TherapyPhaseCell(Context context){
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setAlignItems(YogaAlign.STRETCH);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label.header1.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));
        contLo.appendChild(captionLbl);

        detailsLbl = new LayoutTextLabel(getContext());
        detailsLbl.applyStyles("label.black");
        contLo.appendChild(detailsLbl);

    }

    /**
     * Only the details text goes through StringHelper.htmlDecode; the caption is shown as given.
     * Both labels are flagged dirty so they are measured again.
     */
    public void setTexts(String caption, String details) {
        captionLbl.setText(caption);
        captionLbl.dirty();

        detailsLbl.setText(StringHelper.htmlDecode(details));
        detailsLbl.dirty();
    }

}
