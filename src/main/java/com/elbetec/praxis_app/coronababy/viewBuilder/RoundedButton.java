/*
 * Builds a green rounded button 90% as wide as its parent and at least 60 dp tall, holding one
 * centered black label. The constructor builds the label. setBtnColor and setTextWhite restyle the
 * button and label afterwards, so they need that label to exist.
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import com.elbetec.praxis_app.utils.StringHelper;

@SuppressWarnings("deprecation")
public class RoundedButton extends LayoutNode {

    /**
     * Created in the constructor and kept so setTextWhite can restyle it later.
     */
    private LayoutTextLabel btnText;
    private static final String TAG = "RoundedButton:";

    public RoundedButton(Context context, String bodyText, boolean assureTabs) {
        super(context);
        Log.d(TAG, "draw rounded button with content " + bodyText);

        this.setWidthPercent(90);
        // A minimum rather than a fixed height, so a label that wraps onto more lines can make the
        // button taller.
        this.setMinHeight(DensityUtils.dpToPxInt(60));
        this.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
       this.applyStyles("rounded.btn");
        this.setFlexDirection(YogaFlexDirection.COLUMN);
        this.setJustifyContent(YogaJustify.CENTER);
        this.setAlignSelf(YogaAlign.CENTER);

        this.applyStyles("coronaBaby-background-green");
        btnText = new LayoutTextLabel(context);

        // With assureTabs, "\n" becomes "<br />" before HTML decoding so breaks survive. Without
        // it, the text is set as given, markup included.
        if (assureTabs) {
            this.btnText.setText(StringHelper.htmlDecode(bodyText.replace("\n", "<br />")));
        } else {
            this.btnText.setText(bodyText);
        }

        this.btnText.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        btnText.applyStyles("label.header1.black");
        btnText.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(10));
        this.appendChild(btnText);
    }

    public void setBtnColor(String color) {
        // Color.parseColor accepts strings such as "#800000" and throws IllegalArgumentException
        // on an unrecognized one, before the background changes.
        int colorInt = Color.parseColor(color);
        this.view.setBackgroundColor(colorInt);
        // The rounded style is applied again after the background color is set.
        this.applyStyles("rounded.btn");
    }

    public void setTextWhite() {
        btnText.applyStyles("label.header1.white");
    }

}
