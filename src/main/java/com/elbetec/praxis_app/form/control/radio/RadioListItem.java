/*
 * Draws a radio-style row as a Yoga row: an icon glyph in a 32dp column followed by a flexible
 * text label. onAttachToLayout creates both children, so setChecked and setCaption work only after
 * the view is attached. setChecked swaps the glyph and its color style.
 */
package com.elbetec.praxis_app.form.control.radio;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemedTouchView;

public class RadioListItem extends ThemedTouchView {
    private LayoutTextLabel label;
    private LayoutTextLabel icon;
    private Boolean checked = false;
    public String value;
    public String caption;

    public RadioListItem(Context context) {
        super(context);
    }

    @Override
    public void onAttachToLayout() {
        LayoutNode node = getLayout();

        node.setFlexDirection(YogaFlexDirection.ROW);
        node.setAlignItems(YogaAlign.FLEX_START);
        node.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(3));

        // This local shadows the field, which is assigned once the icon is configured.
        LayoutTextLabel icon = new LayoutTextLabel(getContext());
        node.appendChild(icon);
        icon.applyStyles("label.icon.iconMaterial.darkColored");
        icon.setText("\uE836");
        icon.setWidth(DensityUtils.dpToPxInt(32));
        icon.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(7));
        this.icon = icon;

        LayoutTextLabel label = new LayoutTextLabel(getContext());
        node.appendChild(label);
        label.applyStyles("label");

        label.setFlex(1f);
        label.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(2));

        this.label = label;
    }

    /**
     * Checked uses the dark style and unchecked the light gray one; the glyph set at attach time
     * matches the unchecked glyph but keeps the dark style until setChecked is called.
     */
    public void setChecked(Boolean checked) {
        this.checked = checked;
        if (checked) {
            icon.setText("\uE837");
            icon.applyStyles("label.icon.iconMaterial.darkColored");
        }
        else {
            icon.setText("\uE836");
            icon.applyStyles("label.icon.iconMaterial.lightGray");
        }
    }

    public void setCaption(String caption) {
        this.caption = caption;
        label.setText(caption);
    }
}
