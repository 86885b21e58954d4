/*
 * Builds an outlined, button-style CaptionedPanel and adds its layout node to the given parent. It
 * returns the panel so the caller can set its caption and handlers.
 */
package com.elbetec.praxis_app.utils;

import android.graphics.Color;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.core.views.ShadowImage;

import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.ThemeManager;

public class UIUtils {
    /**
     * The border shares the caption's theme color and has a 5 dp corner radius and a width from
     * getYdpiScale; margin and padding are in dp converted to pixels.
     */
    public static CaptionedPanel createAttachmentBtn(LayoutNode parent) {
        CaptionedPanel editImageBtn = new CaptionedPanel(parent.getContext());
        ShadowImage bg = new ShadowImage();
        bg.backgroundColor = Color.TRANSPARENT;
        bg.borderColor = ThemeManager.getInstance().getColor("label.darkColored", "color");
        bg.borderRadius = DensityUtils.dpToPxInt(5);
        bg.borderWidth = DensityUtils.getYdpiScale();

        editImageBtn.applyCaptionStyles("label.darkColored");
        editImageBtn.setBackground(bg);
        LayoutNode editImageBtnLayout = editImageBtn.getLayout();
        editImageBtnLayout.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        editImageBtnLayout.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));
        editImageBtnLayout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        parent.appendChild(editImageBtnLayout);

        return editImageBtn;
    }
}
