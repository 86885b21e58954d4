/*
 * Captioned panel shown as a centered 40 by 40 dp icon. Its caption fades to half opacity while
 * pressed and returns to full opacity on release.
 */
package de.elbetec.libs.layout;

import android.content.Context;

import com.facebook.yoga.YogaJustify;

public class IconButton extends CaptionedPanel {
    public IconButton(Context context) {
        super(context);

        applyCaptionStyles("label.iconMaterial.bigIcon.colored");
    }


    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        // At density 2, 40 dp becomes 80 px.
        this.layout.setWidth(DensityUtils.dpToPxInt(40));
        this.layout.setHeight(DensityUtils.dpToPxInt(40));
        this.layout.setJustifyContent(YogaJustify.CENTER);
    }


    @Override
    public void onUp() {
        this.captionLbl.view.setAlpha(1f);
    }


    @Override
    public void onDown() {
        this.captionLbl.view.setAlpha(0.5f);

    }
}
