/*
 * A row in a group of sibling ChatMarkButtons that act like radio buttons: caption on the left,
 * check icon on the right. Tapping an unchecked button clears every ChatMarkButton in the same
 * parent, checks itself, and, if the parent is a ChatMarkButtonContainer, hands that container its
 * colour and label. setData supplies the caption and that colour and label pair.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.BaseButton;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import io.reactivex.rxjava3.disposables.Disposable;

public class ChatMarkButton extends BaseButton {

    private final LayoutTextLabel checkIcon;
    private LayoutTextLabel captionLbl;
    /**
     * Stored only to be handed to the container on tap; it does not change how the button looks.
     */
    private String color;
    private String label;
    private boolean checked = false;

    public ChatMarkButton(Context context) {
        super(context);

        configure(layoutNode -> {
            layoutNode.setMinHeight(DensityUtils.dpToPxInt(32));
            layoutNode.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));

            layoutNode.setFlexDirection(YogaFlexDirection.ROW);
            layoutNode.setAlignItems(YogaAlign.CENTER);
        });

        captionLbl = new LayoutTextLabel(context);
        captionLbl.applyStyles("label.black");

        captionLbl.configure(layoutNode -> {
            layoutNode.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
            layoutNode.setFlex(1.0f);
        });

        appendChild(captionLbl);

        checkIcon = new LayoutTextLabel(context);
        checkIcon.applyStyles("label.icon.iconCamera.bigIcon.darkColored");

        appendChild(checkIcon);

        // Empty text is the unchecked state; setChecked swaps in the icon text when checked.
        checkIcon.setText("");

        checkIcon.configure(layoutNode -> {
            layoutNode.setWidth(DensityUtils.dpToPxInt(24));
            layoutNode.setHeight(DensityUtils.dpToPxInt(24));
        });


        // A tap on an already checked button does nothing, so the container is not told twice. The
        // loop also meets this button itself, which is then checked again just after.
        Disposable disposable = onClick().subscribe(m -> {
            if (!checked) {
                for (LayoutNode child : ChatMarkButton.this.getParentYLayout().getChildren()) {
                    if (child instanceof ChatMarkButton) {
                        ((ChatMarkButton) child).setChecked(false);
                    }
                }

                setChecked(true);

                if (ChatMarkButton.this.getParentYLayout() instanceof ChatMarkButtonContainer) {
                    ((ChatMarkButtonContainer) ChatMarkButton.this.getParentYLayout()).setData(color, label);
                }
            }
        });

        // Adding the subscription to the base button's disposables ties its lifetime to the
        // button's other subscriptions.
        disposables.add(disposable);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;

        if (checked) {
            checkIcon.setText("\ue81d");
        } else {
            checkIcon.setText("");
        }
    }

    public void setData(String color, String label) {
        this.color = color;
        this.label = label;

        captionLbl.setText(label);
    }
}
