/*
 * Shows a caption label centered in a row layout, alongside a busy flag that callers set and read.
 * setCaption fills the label, upper-casing by default, and marks it dirty; onAttachToLayout
 * centers it on both axes and appends it to the layout.
 */
package de.elbetec.libs.layout;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

public class CaptionedPanel extends ThemedTouchView {
    /**
     * Field initializers run after the super constructor returns, so getContext() already yields
     * the constructor's context here.
     */
    protected LayoutTextLabel captionLbl = new LayoutTextLabel(getContext());
    protected Boolean busy = false;

    public void setCaption(String lbl) {
        this.setCaption(lbl, true);
        this.captionLbl.dirty();
    }

    public void setCaption(String lbl, Boolean upper) {

        // A null flag throws on unboxing, and toUpperCase uses the default locale.
        if (upper) {
            captionLbl.setText(lbl.toUpperCase());
        } else {
            captionLbl.setText(lbl);
        }

        this.captionLbl.dirty();
    }

    public CaptionedPanel(Context context) {
        super(context);
    }

    public void applyCaptionStyles(String style) {
        captionLbl.applyStyles(style);
    }

    public String getCaptionLbl() {
        return (String) captionLbl.getTextView().getText();
    }

    public Boolean isBusy() {
        return busy;
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setJustifyContent(YogaJustify.CENTER);

        layout.appendChild(captionLbl);
    }

    public void setBusy(Boolean busy) {
        this.busy = busy;
    }
}
