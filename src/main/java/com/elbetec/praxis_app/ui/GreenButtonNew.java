/*
 * A themed button whose whole look comes from one base style name: the button uses the name
 * itself, its caption uses the name plus "_label", and the pressed look adds ".hover" to both. It
 * stacks a centred caption with a small indeterminate spinner placed over it. setBusy swaps the
 * caption for the spinner, setOn and setOff switch between the hover and normal styles, and
 * changeStyle swaps the base name and re-applies it through setOff.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.libs.layout.BaseButton;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

public class GreenButtonNew extends BaseButton {
    private final LayoutNode progress;
    protected final LayoutTextLabel label;

    /**
     * Base theme style name; every style string applied here is built from it, so changing it
     * without calling setOff leaves the old look on screen.
     */
    protected String originalStyle;

    public GreenButtonNew(Context context, String originalStyle) {
        super(context);

        this.originalStyle = originalStyle;
        applyStyles(this.originalStyle);
        // Clipping the view to its outline keeps children inside the button's rounded shape.
        view.setClipToOutline(true);

        setMinHeight(DensityUtils.dpToPxInt(46));
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);

        label = new LayoutTextLabel(context);
        label.applyStyles(this.originalStyle + "_label");
        appendChild(label);

        ProgressBar progressBar = new ProgressBar(context,null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);

        // mutate gives this spinner its own drawable, so the colour filter does not tint other
        // progress bars that share the same drawable.
        Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
        // The spinner takes its tint from the caption style's colour, so it matches the text it
        // replaces.
        progressDrawable.setColorFilter(
                ThemeManager.getInstance().getColor(this.originalStyle + "_label", "color"),
                android.graphics.PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(progressDrawable);

        progress = new LayoutNode(progressBar);
        appendChild(progress);
        // Absolute positioning takes the spinner out of the row layout, so it overlays the caption
        // and does not push it aside.
        progress.setPositionType(YogaPositionType.ABSOLUTE);

        progress.setWidth(DensityUtils.dpToPxInt(25));
        progress.setHeight(DensityUtils.dpToPxInt(25));
        // The left edge sits at 50% of the width, and the negative margin of 15dp then pulls the
        // 25dp-wide spinner back to roughly the centre.
        progress.setPositionPercent(YogaEdge.LEFT, 50);
        progress.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-15));
        progress.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(8));
        progress.hide();

        view.setElevation(DensityUtils.dpToPxInt(3));
    }

    public void changeStyle(String newStyle) {
        this.originalStyle = newStyle;
        setOff();
    }

    @Override
    public void dirty() {
        // Only the caption is marked dirty, so it gets measured again after its text or style
        // changes.
        label.dirty();
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);
        if (busy) {
            progress.show();
            // The caption is made transparent rather than removed, so the button keeps its width
            // while the spinner shows.
            label.view.setAlpha(0);
            view.setElevation(DensityUtils.dpToPxInt(1));
        }
        else {
            progress.hide();
            label.view.setAlpha(1);
            view.setElevation(DensityUtils.dpToPxInt(3));
        }
    }

    public void setCaption(String caption) {
        label.setText(caption);
        label.dirty();
    }

    @Override
    public void setOff() {
        applyStyles(this.originalStyle);
        label.applyStyles(this.originalStyle + "_label");

        view.setElevation(DensityUtils.dpToPxInt(3));

    }

    @Override
    public void setOn() {
        // A busy button keeps its normal style, so a press during loading shows no hover effect.
        if (isBusy)
            return;

        applyStyles(this.originalStyle + ".hover");
        label.applyStyles(this.originalStyle + "_label.hover");
        view.setElevation(DensityUtils.dpToPxInt(1));
    }

}
