/*
 * Builds a tile with the same size and backgrounds as JufabyButton but swaps the roles of its
 * labels. The title gets the black header style and HTML decoding, and the body gets the dark blue
 * title style and is set raw. JufabyHelper uses it to split one phrase over two labels:
 * "Rufnummern für den" above "akuten Notfall".
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.view.Gravity;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import com.elbetec.praxis_app.utils.StringHelper;

@SuppressWarnings("deprecation")
public class JufabyEmergencyButton extends LayoutNode {

    private static final String TAG = "KokisButton:";
    public JufabyEmergencyButton(Context context, String titleText, String bodyText) {
        super(context);

       setWidth(DensityUtils.dpToPxInt(320));
        setHeight(DensityUtils.dpToPxInt(140));
       setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        applyStyles("videoblock");
        setFlexDirection(YogaFlexDirection.COLUMN);

        applyStyles("coronaBaby-background-green");

        LayoutTextLabel title = new LayoutTextLabel(context);
        title.setText(StringHelper.htmlDecode(titleText));
        title.applyStyles("label.header1.black");
        title.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        // The 30 dp top margin, against 10 dp in JufabyButton, pushes the two lines further down
        // the 140 dp tile. The body label has no margin and sits directly under the title.
        title.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(30));
        this.appendChild(title);

        LayoutTextLabel text = new LayoutTextLabel(context);
        // Set without htmlDecode, so any markup here would show as literal text.
        text.setText(bodyText);
        text.applyStyles("jufaby-darkblue-title");
        text.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        this.appendChild(text);
    }
}
