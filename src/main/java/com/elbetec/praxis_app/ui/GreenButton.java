/*
 * A captioned panel styled as a dark, rounded bar with a white centred header caption and a raised
 * shadow. Pressing it dims the caption and lowers the shadow; releasing restores both.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.ThemeManager;

public class GreenButton extends CaptionedPanel {
    public GreenButton(Context context) {
        super(context);

        ThemeManager.getInstance().applyStyle(this, ".darkBar.rounded");
        captionLbl.applyStyles("label.header2.centered.whiteColored");

        setElevation(DensityUtils.dpToPxInt(3));
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        // The layout node is only available once the panel is attached, so the minimum height is
        // set here and not in the constructor.
        layout.setMinHeight(DensityUtils.dpToPxInt(40));
    }

    @Override
    public void onDown() {
        // The 3dp elevation drops to 1dp while pressed, and the caption goes to half opacity as
        // press feedback.
        captionLbl.view.setAlpha(0.5f);
        setElevation(DensityUtils.dpToPxInt(1));
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1f);
        setElevation(DensityUtils.dpToPxInt(3));
    }
}
