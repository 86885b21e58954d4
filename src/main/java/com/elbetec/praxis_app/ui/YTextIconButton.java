package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.HapticFeedbackConstants;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemedTouchView;

/**
 * A touchable row with a white background that holds an icon label and a caption label, styled
 * separately by callers. The labels are created in the constructor but only added to the layout in
 * onAttachToLayout, since the layout node does not exist before then. Pressing the row dims the
 * caption and gives haptic feedback; releasing restores full opacity.
 */
public class YTextIconButton extends ThemedTouchView {

    protected LayoutTextLabel iconLbl;
    protected LayoutTextLabel captionLbl;

    public YTextIconButton(Context context)
    {
        super(context);

        setBackgroundColor(Color.WHITE);

        iconLbl = new LayoutTextLabel(getContext());
        // The icon's fixed 32dp width keeps captions aligned across rows that use different
        // glyphs.
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        captionLbl = new LayoutTextLabel(getContext());
        // flex 1 lets the caption fill the rest of the row after the icon and its 10dp margin.
        captionLbl.setFlex(1);
    }

    public void applyCaptionStyles(String styles)
    {
        captionLbl.applyStyles(styles);
    }

    public void applyIconStyles(String styles)
    {
        iconLbl.applyStyles(styles);
    }

    public String getCaption() {
        // Reads the text back from the label's underlying TextView, so it returns whatever was
        // last set, including text set outside setCaption.
        return captionLbl.getTextView().getText().toString();
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        layout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        // The icon is appended first, which places it to the left of the caption in the row.
        layout.appendChild(iconLbl);
        layout.appendChild(captionLbl);
    }

    @Override
    public void onDown() {
        captionLbl.view.setAlpha(0.8f);
        // Haptic feedback is given on touch-down, so the vibration comes with the press rather
        // than the release.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1f);
    }

    public void setCaption(String text)
    {
        captionLbl.setText(text);
        captionLbl.dirty();
    }

    public void setIcon(String text)
    {
        iconLbl.setText(text);
        iconLbl.dirty();
    }
}
