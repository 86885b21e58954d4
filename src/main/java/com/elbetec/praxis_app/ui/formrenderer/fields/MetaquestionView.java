/*
 * Renders a read-only block made of a bold or styled caption, one clickable label per link when
 * the field is a CaptionField2, and a gray subtitle that is hidden when empty. The constructor
 * builds and styles this column once. applyField fills in the caption and subtitle text, and only
 * when enableOnEvents is true.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.forms.fields.CaptionField2;

import java.util.Map;

public class MetaquestionView extends FieldView {

    private final LayoutTextLabel captionLbl;
    private final LayoutTextLabel subcaptionLbl;
    public MetaquestionView(FormField f, Context context) {
        super(f, context);

        LayoutNode row = new LayoutNode(context);
        row.view.setBackgroundColor(Color.WHITE);
        row.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        row.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));
        row.setFlexDirection(YogaFlexDirection.COLUMN);
        row.setAlignItems(YogaAlign.STRETCH);
        appendChild(row);

        captionLbl = new LayoutTextLabel(context);
        // A headerstyle of "normal" maps to plain black, any other value is used as a style name
        // as it stands, and without the property the caption is bold.
        if (f.properties.containsKey("headerstyle")) {
            String style = f.properties.get("headerstyle");
            if (style.equals("normal")) {
                captionLbl.applyStyles("label.black");
            } else {
                captionLbl.applyStyles(style);
            }
        } else {
            captionLbl.applyStyles("label.black.textbold");
        }
        captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        row.appendChild(captionLbl);

        if (f instanceof CaptionField2) {
            // Each entry maps a URL to its visible text. Links appear between caption and subtitle
            // in the map's iteration order, and a tap opens the URL through Utils.openWebsite.
            for (Map.Entry<String, String> entry : ((CaptionField2)f).links.entrySet()) {
                String linkURL = entry.getKey();
                String linkText = entry.getValue();
                LayoutTextLabel linkLbl = new LayoutTextLabel(context);
                linkLbl.applyStyles("label.link.textbold");
                linkLbl.setText(linkText);
                row.appendChild(linkLbl);
                linkLbl.getTextView().setOnClickListener(v -> Utils.openWebsite(v, linkURL));
                // The negative 8 dp top margin pulls each link up against the caption's 8 dp
                // bottom margin.
                linkLbl.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(-8));
            }
        }

        subcaptionLbl = new LayoutTextLabel(context);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        row.appendChild(subcaptionLbl);


    }

    @Override
    public void applyField(boolean force, boolean enableOnEvents) {
        super.applyField(force, enableOnEvents);
        FormField f = getField();
        if (f != null) {
            if (enableOnEvents) {
                captionLbl.setText(f.title);
                // Turns the patterns Linkify.ALL covers in the title, such as web addresses, email
                // addresses and phone numbers, into tappable links.
                Linkify.addLinks(captionLbl.getTextView(), Linkify.ALL);
                captionLbl.dirty();
                // An empty subtitle takes the label out of the layout with display NONE, so no
                // empty gap is left.
                if (!f.subtitle.isEmpty()) {
                    subcaptionLbl.setDisplay(YogaDisplay.FLEX);
                    subcaptionLbl.setText(f.subtitle);
                    subcaptionLbl.dirty();
                } else {
                    subcaptionLbl.setDisplay(YogaDisplay.NONE);
                }
            }
        }
    }

}
