/*
 * Builds a 320 by 140 dp green tile with two centered labels. The first is the caller's text,
 * HTML-decoded, in black. The second is fixed and reads "KoKis / Frühe Hilfen" with a ">>" marker
 * on the next line. CustomKokis creates one and attaches its click listener.
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import com.elbetec.praxis_app.utils.StringHelper;

@SuppressWarnings("deprecation")
public class KokisButton extends LayoutNode {

    private static final String TAG = "KokisButton:";
    public KokisButton(Context context, String bodyText) {
        super(context);
        Log.d(TAG, "draw video block with text " + bodyText);

        setWidth(DensityUtils.dpToPxInt(320));
        setHeight(DensityUtils.dpToPxInt(140));
        // The 10 dp bottom margin keeps space between this tile and the row of ellipses below it
        // in CustomKokis.
        setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        applyStyles("videoblock");
        setFlexDirection(YogaFlexDirection.COLUMN);

        applyStyles("coronaBaby-background-green");

        LayoutTextLabel text = new LayoutTextLabel(context);
        // Decoding turns the "<br>" in the CustomKokis text into a line break.
        text.setText(StringHelper.htmlDecode(bodyText));
        text.applyStyles("label.header1.black");
        text.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        text.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(10));
        this.appendChild(text);

        LayoutTextLabel kokis = new LayoutTextLabel(context);
        // This fixed text is set without decoding, so it uses a plain "\n" for the break rather
        // than markup.
        kokis.setText("KoKis / Frühe Hilfen\n>>");
        kokis.applyStyles("kokis");
        kokis.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        this.appendChild(kokis);
    }
}
