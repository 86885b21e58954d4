/*
 * Builds a fixed-size green tile with a dark blue title above a black body label, both centered,
 * for the JufabyHelper menu. The caller attaches the click listener.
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
public class JufabyButton extends LayoutNode {

    private static final String TAG = "KokisButton:";
    public JufabyButton(Context context, String titleText, String bodyText) {
        super(context);
        Log.d(TAG, "draw video block with text " + bodyText);

       // 320 by 140 dp, with a 10 dp bottom margin so stacked tiles keep a gap between them.
       setWidth(DensityUtils.dpToPxInt(320));
        setHeight(DensityUtils.dpToPxInt(140));
       setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        applyStyles("videoblock");
        setFlexDirection(YogaFlexDirection.COLUMN);

        applyStyles("coronaBaby-background-green");

        LayoutTextLabel title = new LayoutTextLabel(context);
        // The title is set raw, so markup would show literally. Only the body goes through
        // StringHelper.
        title.setText(titleText);
        title.applyStyles("jufaby-darkblue-title");
        // The title has only a top margin of 10 dp, while the body below gets 10 dp on every side.
        title.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        title.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        this.appendChild(title);

        LayoutTextLabel text = new LayoutTextLabel(context);
        // JufabyHelper passes plain text with "\n" breaks here rather than markup, e.g.
        // "(Unterstützung für Eltern,\n Kinder & Jugendliche)".
        text.setText(StringHelper.htmlDecode(bodyText));
        text.applyStyles("label.header1.black");
        text.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        text.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(10));
        this.appendChild(text);
    }
}
