/*
 * A list cell showing one block of note text in a column container with 20dp vertical padding,
 * with the text run through StringHelper.htmlDecode.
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

public class NoteCell extends CellWithMargin {

    private LayoutTextLabel noteLbl;


    public NoteCell(Context context){
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setAlignItems(YogaAlign.STRETCH);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));

        noteLbl = new LayoutTextLabel(getContext());
        noteLbl.applyStyles("label.black");
        contLo.appendChild(noteLbl);

    }

    /**
     * The label is flagged dirty after the text changes so the next layout pass measures it again.
     */
    public void setText(String text) {
        noteLbl.setText(StringHelper.htmlDecode(text));
        noteLbl.dirty();
    }
}
