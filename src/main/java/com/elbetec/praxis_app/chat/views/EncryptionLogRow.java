/*
 * Draws one entry of an encryption log: small text filling the row, with a 15dp icon label at its
 * right, both aligned to the top. setText, setIcon and setLogLevel change the two labels in place;
 * the getters read their current text back.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.services.CryptoService;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EncryptionLogRow extends LayoutNode {

    private LayoutTextLabel label;
    private LayoutTextLabel iconLbl;

    public EncryptionLogRow(Context context) {
        super(context);

        setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(2));
        setFlexDirection(YogaFlexDirection.ROW);
        // FLEX_START keeps the icon at the top when the text takes several lines.
        setAlignItems(YogaAlign.FLEX_START);

        label = new LayoutTextLabel(context);
        label.applyStyles("label.small");

        appendChild(label);

        // Flex 1 lets the text take all width left of the fixed-size icon, with a 5dp gap between
        // them.
        label.configure(layoutNode -> {
            layoutNode.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(5));
            layoutNode.setFlex(1.0f);
        });

        iconLbl = new LayoutTextLabel(context);
        iconLbl.applyStyles("label.icon.smallIcon");
        iconLbl.setWidth(DensityUtils.dpToPxInt(15));
        iconLbl.setHeight(DensityUtils.dpToPxInt(15));

        appendChild(iconLbl);
    }

    public String getIcon() {
        return iconLbl.getText();
    }

    public String getText() {
        return label.getText();
    }

    public void setIcon(String icon) {
        iconLbl.setText(icon);
    }

    /**
     * ERROR turns both text and icon red, SUCCESS turns only the icon green, and any other level
     * leaves the current styles as they are.
     */
    public void setLogLevel(CryptoService.LogLevel l) {
        if (l == CryptoService.LogLevel.ERROR) {
            label.applyStyles("label.small.iconRed");
            iconLbl.applyStyles("label.icon.smallIcon.iconRed");
        } else if (l == CryptoService.LogLevel.SUCCESS) {
            iconLbl.applyStyles("label.icon.smallIcon.iconGreen");
        }
    }

    public void setText(String t) {
        label.setText(t);
        // dirty() forces a new measure, since new text can change the row's height.
        label.dirty();
    }
}
