/*
 * Builds a text block with 20 dp side margins, 8 dp vertical margins and the black label style. It
 * shows the text either as given or as decoded HTML.
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

import com.elbetec.praxis_app.utils.StringHelper;
import text.TextStyler;

public class Paragraph extends LayoutTextLabel {

    private static final String TAG = "Paragraph:";

    public Paragraph(Context context, String bodyText, boolean assureTabs) {
        super(context);
        Log.d(TAG, "draw paragraph block with content " + bodyText);

        this.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
        this.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(8));

        // With assureTabs, each "\n" becomes "<br />" before decoding, so line breaks in the input
        // are kept as HTML breaks, and TextStyler then works on the resulting TextView. Otherwise
        // the raw text is set.
        if (assureTabs) {
            setText(StringHelper.htmlDecode(bodyText.replace("\n", "<br />")));
            TextStyler.apply(this.getTextView());
        } else {
            setText(bodyText);
        }

        this.applyStyles("label.black");
    }
}
