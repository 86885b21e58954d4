/*
 * Builds a caption banner: a column layout node with the caption background style, holding one
 * white header label whose text is HTML-decoded. The constructor creates and attaches the label.
 * setMainColor and setCaptionToCenter then restyle the banner or recenter that label, so they work
 * only after construction.
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import com.elbetec.praxis_app.utils.StringHelper;

@SuppressWarnings("deprecation")
public class CaptionBlock extends LayoutNode {

    private static final String TAG = "CaptionBlock:";

    private LayoutTextLabel captionLbl;

    /**
     * The argument goes to applyStyles as a style name, not a parsed color, and is applied on top
     * of the caption style the constructor set.
     */
    public void setMainColor(String mainColor) {
        applyStyles(mainColor);
    }

    public void setMainColor() {
        setMainColor("coronaBaby-background-maincaption");
    }

    public CaptionBlock(Context context, String bodyText) {
        super(context);
        Log.d(TAG, "draw caption block with content " + bodyText);

        setFlexDirection(YogaFlexDirection.COLUMN);
        this.applyStyles("coronaBaby-background-caption");

        captionLbl = new LayoutTextLabel(context);
        captionLbl.setText(StringHelper.htmlDecode(bodyText));
        captionLbl.applyStyles("label.header1.white");
        captionLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        captionLbl.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
        this.appendChild(captionLbl);
    }

    /**
     * Centers the label node within the column and the text within its TextView, then flags the
     * label dirty so the next layout takes in the change.
     */
    public void setCaptionToCenter() {
        this.captionLbl.setAlignSelf(YogaAlign.CENTER);
        this.captionLbl.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        this.captionLbl.dirty();
    }
}
