/*
 * Adds a title label and a subtitle label, stacked in a column, to the content node of the base
 * cell. setTexts fills or hides them, and alignCenter switches both between a plain and a centered
 * style.
 */
package de.elbetec.libs.common.list.views;

import android.content.Context;
import android.graphics.Color;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public abstract class TitledCell extends BasicCell {

    private final LayoutTextLabel titleLbl;
    private final LayoutTextLabel subtitleLbl;

    /**
     * A null or empty text hides its label with display NONE, so the label takes no space instead
     * of showing an empty line. The title is shown in upper case.
     */
    public void setTexts(final String title,
                         final String subtitle) {
        if (title != null && !title.isEmpty()) {
            titleLbl.setDisplay(YogaDisplay.FLEX);
            titleLbl.setText(title.toUpperCase());
        } else {
            titleLbl.setDisplay(YogaDisplay.NONE);
        }
        titleLbl.dirty(); // marks label for relayout
        if (subtitle != null && !subtitle.isEmpty()) {
            subtitleLbl.setDisplay(YogaDisplay.FLEX);
            subtitleLbl.setText(subtitle);
        } else {
            subtitleLbl.setDisplay(YogaDisplay.NONE);
        }
        subtitleLbl.dirty();
    }

    /**
     * Both texts are looked up as resources named from the prefix, so prefix "intro" reads
     * "intro_cap" and "intro_desc".
     */
    public void setTexts(final String prefix) {
        setTexts(Res.getString(prefix + "_cap"),
                Res.getString(prefix + "_desc"));
    }

    public TitledCell(final Context context) {
        super(context);

        cont.setFlexDirection(YogaFlexDirection.COLUMN);
        cont.setAlignItems(YogaAlign.STRETCH);
        cont.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(25));
        cont.view.setBackgroundColor(Color.TRANSPARENT);

        titleLbl = new LayoutTextLabel(context);
        cont.appendChild(titleLbl);
        titleLbl.setFlex(1.0f);
        titleLbl.applyStyles("label.colored");

        subtitleLbl = new LayoutTextLabel(context);
        cont.appendChild(subtitleLbl);
        subtitleLbl.setFlex(1.0f);
        subtitleLbl.applyStyles("label.colored");
    }

    /**
     * The if unboxes centered, so it must not be null. Each call reapplies one style to both
     * labels.
     */
    public void alignCenter(final Boolean centered) {
        if (centered) {
            titleLbl.applyStyles("label.colored.centered");
            subtitleLbl.applyStyles("label.colored.centered");
        } else {
            titleLbl.applyStyles("label.colored");
            subtitleLbl.applyStyles("label.colored");
        }
    }
}
