/*
 * A full-screen overlay node, hidden at construction, that dims its owner and centres a white
 * frame holding a title, body text, an optional custom layout, a progress spinner and a row of
 * buttons. Callers fill the public fields and then call setStyle, which copies them into the child
 * nodes and picks either the spinner or a button set; setStyle never changes the overlay's own
 * display, so showing it is up to the caller. Each button hides the overlay, re-applies the
 * owner's layout and pushes an Action into alert.subject.
 */
package com.elbetec.praxis_app.core.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.ProgressBar;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.core.dialogs.Alert;
import com.elbetec.praxis_app.core.dialogs.ui.AlertButton;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import app.core.CompositeDisposable;

public class AlertView extends LayoutNode {
    /**
     * BUSY shows only the spinner, ALERT only the OK button, CONFIRM the cancel and confirm
     * buttons.
     */
    public enum Style {
        BUSY,
        ALERT,
        CONFIRM
    }

    /**
     * One value per button; the clicked button's value is passed to alert.subject.onNext.
     */
    public enum Action {
        OK,
        CANCEL,
        CONFIRM
    }

    /**
     * Holds the three button click subscriptions for as long as this view exists.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final LayoutNode frame;
    private final LayoutTextLabel titleLbl;
    private final LayoutTextLabel textLbl;
    private final LayoutNode customLayoutContainer;
    private final LayoutNode progressBar;
    private final LayoutNode buttonsRow;
    private final AlertButton cancelButton;
    private final AlertButton okButton;
    private final AlertButton confirmButton;

    /**
     * Supplies the subject that receives each Action and the confirm-enabled flag read by
     * setStyle; when null, clicks only hide the overlay.
     */
    public Alert alert;
    /**
     * Read only by setStyle, so changes take effect on its next call; null hides the title label.
     */
    public String title;
    public String text;
    public LayoutNode customLayout;
    /**
     * Null keeps whatever caption the button already has, so a custom caption set earlier survives
     * until another non-null value replaces it.
     */
    public String okLabel;
    public String cancelLabel;
    public String confirmLabel;

    public AlertView(Context ctx) {
        super(ctx);
        // Alpha 100 of 255 on black, so content behind the overlay stays visible but dimmed.
        this.view.setBackgroundColor(Color.argb(100, 0,0,0));
        // Absolute positioning with 0 on every edge stretches the overlay over the owner's whole
        // area.
        this.setPositionType(YogaPositionType.ABSOLUTE);
        this.setFlex(1f);
        this.setPosition(YogaEdge.ALL, 0f);
        this.setDisplay(YogaDisplay.NONE);
        this.setAlignItems(YogaAlign.CENTER);
        this.setJustifyContent(YogaJustify.CENTER);
        this.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        this.frame = new LayoutNode(ctx);
        this.appendChild(this.frame);
        ShadowImage bg = new ShadowImage();
        bg.backgroundColor = Color.WHITE;
        bg.borderRadius = DensityUtils.dpToPxInt(20);
        this.frame.view.setBackground(bg);
        this.frame.setWidthPercent(100);
        // Width is the full padded width but capped: on a 300dp-wide owner, 16dp padding per side
        // leaves 268dp, while on a 600dp owner the frame stops at 360dp.
        this.frame.setMaxWidth(DensityUtils.dpToPxInt(360));
        this.frame.setMinHeight(DensityUtils.dpToPxInt(100));
        this.frame.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
        this.frame.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
        this.titleLbl = new LayoutTextLabel(ctx);
        this.frame.appendChild(this.titleLbl);
        this.titleLbl.applyStyles("label.header1.black.centered");
        this.titleLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        this.textLbl = new LayoutTextLabel(ctx);
        this.frame.appendChild(this.textLbl);
        this.textLbl.applyStyles("label.almostblack.centered");
        this.customLayoutContainer = new LayoutNode();
        this.frame.appendChild(customLayoutContainer);
        ProgressBar loading = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLarge);
        loading.setIndeterminate(true);
        this.progressBar = new LayoutNode(loading);
        // Lets the layout measure the native ProgressBar, which is not a LayoutNode itself.
        this.progressBar.setMeasureFunction(new LayoutNode.MeasureFunction(loading));
        this.progressBar.setAlignSelf(YogaAlign.CENTER);
        this.progressBar.setWidth(DensityUtils.dpToPxInt(40));
        this.progressBar.setHeight(DensityUtils.dpToPxInt(40));
        this.progressBar.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        // Shown only when setStyle receives BUSY.
        this.progressBar.setDisplay(YogaDisplay.NONE);
        this.frame.appendChild(this.progressBar);
        this.buttonsRow = new LayoutNode(ctx);
        this.frame.appendChild(this.buttonsRow);
        this.buttonsRow.setFlexDirection(YogaFlexDirection.ROW);
        this.buttonsRow.setJustifyContent(YogaJustify.SPACE_AROUND);
        this.buttonsRow.setAlignItems(YogaAlign.STRETCH);
        this.buttonsRow.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        this.buttonsRow.setMinHeight(DensityUtils.dpToPxInt(40));
        // The negative bottom margin pulls the buttons 5dp into the frame's 20dp bottom padding.
        this.buttonsRow.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(-5));
        this.buttonsRow.setDisplay(YogaDisplay.NONE);

        this.cancelButton = new AlertButton(ctx);
        // Default captions come from resources; setStyle replaces them only when the matching
        // label field is non-null.
        this.cancelButton.setCaption(Res.getString("cancel"));
        this.buttonsRow.appendChild(this.cancelButton);
        this.disposables.add(this.cancelButton.onClick().subscribe(b -> {
            // Hiding alone would not redraw, so the owner's children are re-applied; the owner
            // must be a LayoutNode or the cast throws.
            this.setDisplay(YogaDisplay.NONE);
            ((LayoutNode)getOwner()).applyToChildren();
            if (this.alert != null) {
                this.alert.subject.onNext(Action.CANCEL);
            }
        }));

        this.okButton = new AlertButton(ctx);
        this.okButton.setCaption(Res.getString("OK"));
        this.buttonsRow.appendChild(this.okButton);
        this.disposables.add(this.okButton.onClick().subscribe(b -> {
            this.setDisplay(YogaDisplay.NONE);
            ((LayoutNode)getOwner()).applyToChildren();
            if (this.alert != null) {
                this.alert.subject.onNext(Action.OK);
            }
        }));

        this.confirmButton = new AlertButton(ctx);
        this.confirmButton.setCaption(Res.getString("confirm"));
        this.buttonsRow.appendChild(this.confirmButton);
        this.disposables.add(this.confirmButton.onClick().subscribe(b -> {
            // Unlike OK and cancel, confirm emits before hiding, so subscribers run while the
            // overlay is still displayed.
            if (this.alert != null) {
                this.alert.subject.onNext(Action.CONFIRM);
            }
            this.setDisplay(YogaDisplay.NONE);
            ((LayoutNode)getOwner()).applyToChildren();
        }));
    }

    /**
     * setStyle overwrites this state from alert.isConfirmButtonEnabled whenever alert is non-null.
     */
    public void setConfirmButtonEnabled(boolean enabled) {
        if (enabled) {
            this.confirmButton.enable();
        } else {
            this.confirmButton.disable();
        }
    }

    public void setStyle(Style style) {
        if (this.title != null) {
            this.titleLbl.setText(this.title);
            // Marks the label for re-measuring, since its size depends on the new text.
            this.titleLbl.dirty();
            this.titleLbl.setDisplay(YogaDisplay.FLEX);
        } else {
            this.titleLbl.setDisplay(YogaDisplay.NONE);
        }

        if (this.text != null) {
            this.textLbl.setText(this.text);
            this.textLbl.dirty();
            this.textLbl.setDisplay(YogaDisplay.FLEX);
        } else {
            this.textLbl.setDisplay(YogaDisplay.NONE);
        }

        if (this.okLabel != null) {
            this.okButton.setCaption(this.okLabel);
        }

        if (this.cancelLabel != null) {
            this.cancelButton.setCaption(this.cancelLabel);
        }

        if (this.confirmLabel != null) {
            this.confirmButton.setCaption(this.confirmLabel);
        }
        if (this.customLayout != null) {
            // Clearing first keeps at most one custom layout in the container across repeated
            // calls.
            this.customLayoutContainer.removeChildren();
            this.customLayoutContainer.appendChild(this.customLayout);
            this.customLayoutContainer.setDisplay(YogaDisplay.FLEX);
        } else {
            this.customLayoutContainer.removeChildren();
            this.customLayoutContainer.setDisplay(YogaDisplay.NONE);
        }
        // Without an alert, the confirm button keeps its previous enabled state.
        if (this.alert != null) {
            if (this.alert.isConfirmButtonEnabled) {
                this.confirmButton.enable();
            } else {
                this.confirmButton.disable();
            }
        }

        // A null style matches no branch and leaves spinner and button visibility as the last call
        // set them.
        if (style == Style.BUSY) {
            this.progressBar.setDisplay(YogaDisplay.FLEX);
            this.buttonsRow.setDisplay(YogaDisplay.NONE);
        } else if (style == Style.ALERT) {
            this.progressBar.setDisplay(YogaDisplay.NONE);
            this.buttonsRow.setDisplay(YogaDisplay.FLEX);
            this.cancelButton.setDisplay(YogaDisplay.NONE);
            this.confirmButton.setDisplay(YogaDisplay.NONE);
            this.okButton.setDisplay(YogaDisplay.FLEX);
        } else if (style == Style.CONFIRM) {
            this.progressBar.setDisplay(YogaDisplay.NONE);
            this.buttonsRow.setDisplay(YogaDisplay.FLEX);
            this.cancelButton.setDisplay(YogaDisplay.FLEX);
            this.confirmButton.setDisplay(YogaDisplay.FLEX);
            this.okButton.setDisplay(YogaDisplay.NONE);
        }
    }

}
