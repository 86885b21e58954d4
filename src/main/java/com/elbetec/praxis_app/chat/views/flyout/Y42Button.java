/*
 * Extends the library icon button with a second text label placed after the icon, so one button
 * shows an icon glyph and a caption. The text label is built in the constructor but joins the
 * layout only in onAttachToLayout. It is dimmed together with the press handling of the base
 * class.
 */
package com.elbetec.praxis_app.chat.views.flyout;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutTextLabel;

public class Y42Button extends IconButton {
    /**
     * Holds the readable text; the inherited captionLbl holds the icon glyph set through
     * setCaption.
     */
    protected  LayoutTextLabel captionLblText;

    public Y42Button(Context context) {
        super(context);
        // Styles the inherited caption as an icon-font label.
        captionLbl.applyStyles("label.icon.iconMaterial.colored");

        captionLblText = new LayoutTextLabel(getContext());
        captionLblText.applyStyles("label.colored");
        // The 10dp left margin separates the text from the icon.
        captionLblText.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        layout.setMinWidth(DensityUtils.dpToPxInt(360));
        layout.setJustifyContent(YogaJustify.FLEX_START);
        // Appended after super runs, so the text follows the base class's own children in the row.
        layout.appendChild(captionLblText);
    }

    @Override
    public void onDown() {
        super.onDown();
        // Half opacity while pressed; onUp restores full opacity.
        captionLblText.view.setAlpha(.5f);
    }

    @Override
    public void onUp() {
        super.onUp();
        captionLblText.view.setAlpha(1f);
    }

    /**
     * Can be called before attachment; the label keeps the text and shows it once onAttachToLayout
     * appends it.
     */
    public void setButtonText(String txt){
        captionLblText.setText(txt);
    }
}
