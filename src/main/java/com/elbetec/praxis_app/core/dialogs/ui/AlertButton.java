/*
 * A row-laid-out, vertically centred button holding a single text label. Enabled and disabled
 * states switch the label between the alertbutton and alertbutton.disabled styles. The on state
 * shows the label at half opacity and the off state restores full opacity.
 */
package com.elbetec.praxis_app.core.dialogs.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.BaseButton;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class AlertButton extends BaseButton {
    protected final LayoutTextLabel label;

    public AlertButton(Context context) {
        super(context);
        setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(15));
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);

        label = new LayoutTextLabel(context);
        label.applyStyles("alertbutton");
        appendChild(label);
    }

    public void setCaption(String c) {
        label.setText(c);
        // Marking the label dirty makes the layout measure it again, so a longer or shorter
        // caption resizes the button.
        label.dirty();
    }

    @Override
    public void setEnabled() {
        super.setEnabled();
        label.applyStyles("alertbutton");
    }

    @Override
    public void setDisabled() {
        super.setDisabled();
        label.applyStyles("alertbutton.disabled");
    }

    @Override
    public void setOn() {
        super.setOn();
        label.view.setAlpha(0.5f);
    }

    @Override
    public void setOff() {
        super.setOff();
        label.view.setAlpha(1.f);
    }
}
