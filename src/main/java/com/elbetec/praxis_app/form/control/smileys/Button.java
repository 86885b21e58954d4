/*
 * Shows a small captioned tile with an icon glyph in the caption label and a short description
 * beneath it. The constructor styles both labels. onAttachToLayout sizes the tile and pins the
 * description over its lower part. The setters then change only the text and colours.
 */
package com.elbetec.praxis_app.form.control.smileys;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class Button extends CaptionedPanel {

    private LayoutTextLabel descriptionLbl;

    public Button(Context context) {
        super(context);

        captionLbl.applyStyles("label.iconCamera.iconSmiley");
        descriptionLbl = new LayoutTextLabel(getContext());
        descriptionLbl.applyStyles("label.verysmall.centered.gray01");

        // Turned off so that children drawn beyond the tile's bounds are not cut off.
        setClipChildren(false);
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        layout.setHeight(DensityUtils.dpToPxInt(70));
        layout.setWidth(DensityUtils.dpToPxInt(60));
        layout.setAlignItems(YogaAlign.FLEX_START);
        layout.setPositionType(YogaPositionType.RELATIVE);
        // The description label is appended only on attach. Its absolute offsets below are
        // measured from this node, because the tile is RELATIVE-positioned.
        layout.appendChild(descriptionLbl);

        descriptionLbl.setPositionType(YogaPositionType.ABSOLUTE);
        descriptionLbl.setPosition(YogaEdge.LEFT, DensityUtils.dpToPxInt(0));
        descriptionLbl.setPosition(YogaEdge.RIGHT, DensityUtils.dpToPxInt(0));
        descriptionLbl.setPosition(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(0));
        // With top at 40dp and bottom at 0 inside the 70dp-high tile, the description fills the
        // lowest 30dp across the full 60dp width.
        descriptionLbl.setPosition(YogaEdge.TOP, DensityUtils.dpToPxInt(40));
    }

    public void setColor(int color) {
        captionLbl.getTextView().setTextColor(color);
    }

    public void setDescription(String desc) {
        descriptionLbl.setText(desc);
    }

    public void setIcon(String icon) {
        captionLbl.setText(icon);
    }

    public void setTextColor(int color) {
        descriptionLbl.getTextView().setTextColor(color);
    }
}
