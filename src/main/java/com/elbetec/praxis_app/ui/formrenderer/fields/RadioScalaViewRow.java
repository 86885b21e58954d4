/*
 * Builds one tappable option for a scale: an icon glyph followed by a text. The option's key and
 * val stay public so the owning view can match a row against the field value and display its val.
 * setActive swaps the icon between two glyphs to show the selected or unselected state.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton1;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class RadioScalaViewRow extends YButton1 {

    public String key;
    public String val;

    private LayoutTextLabel iconLbl, descLbl;

    /**
     * Scale rows show the key, not the val, as their visible text.
     */
    public RadioScalaViewRow(String key, String val, Context context) {
        this(key, val, context, true);
    }

    public RadioScalaViewRow(String key, String val, Context context, boolean forScala) {
        super(context);

        this.key = key;
        this.val = val;

        setFlexDirection(YogaFlexDirection.ROW);
        // FLEX_START aligns the icon and text at the top; the text's 4dp top margin then lowers it
        // slightly against the icon.
        setAlignItems(YogaAlign.FLEX_START);

        setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(2));

        iconLbl = new LayoutTextLabel(context);
        iconLbl.applyStyles("label.icon.bigIcon.iconCamera.darkColored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(3));
        appendChild(iconLbl);

        descLbl = new LayoutTextLabel(context);
        descLbl.applyStyles("label.black");
        descLbl.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(4));

        if (forScala) {
            descLbl.setText(this.key);
        } else {
            descLbl.setText(this.val);
        }
        appendChild(descLbl);

        // Starts with the same glyph that setActive(true) shows.
        iconLbl.setText("\ue823");
    }

    /**
     * The only change of state is the icon glyph; key, val and the text stay as set in the
     * constructor.
     */
    public void setActive(boolean active) {
        if (active) {
            iconLbl.setText("\ue823");
        } else {
            iconLbl.setText("\ue805");
        }
    }
}
