/*
 * Fixed list cell with no data binding: a white container with a themed divider above a row that
 * shows a camera icon and the OVS_Section_name resource text.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.graphics.Color;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

public class OVSCell extends CellWithMargin {
    private static final String TAG = "OTV";

    private LayoutTextLabel cameraIcon;
    private LayoutTextLabel ovsTitle;
    private LayoutNode panel;

    public OVSCell(Context context) {
        super(context);

        contLo.view.setBackgroundColor(Color.WHITE);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(0));
        // BOTTOM overrides VERTICAL in Yoga, so the container gets 0 dp on top and 16 dp at the
        // bottom.
        contLo.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);

        LayoutNode divider = new LayoutNode(context);
        divider.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
        divider.setHeight(DensityUtils.getYdpiScale());
        ThemeManager.getInstance().applyStyle(divider.view, ".darkLine");
        contLo.appendChild( divider );

        panel = new LayoutNode(context);
        contLo.appendChild( panel );
        panel.configure( p -> {
            p.setFlexDirection( YogaFlexDirection.ROW);
            // Centering on the cross axis lines the icon and title up vertically when their
            // heights differ.
            p.setAlignItems(YogaAlign.CENTER);
            p.setFlexGrow(1);
        });

        cameraIcon = new LayoutTextLabel(context);
        cameraIcon.applyStyles("label.icon.colored");
        cameraIcon.setText("\ue04b");
        // The 10 dp right margin is the gap between icon and title.
        cameraIcon.setMargin( YogaEdge.RIGHT, DensityUtils.dpToPxInt(10) );
        panel.appendChild( cameraIcon );

        ovsTitle = new LayoutTextLabel(context);
        ovsTitle.setText(Res.getString("OVS_Section_name"));
        panel.appendChild(ovsTitle);
        ovsTitle.applyStyles("label.colored");
        // Flex 1 gives the title all the row width left over after the icon.
        ovsTitle.setFlex(1);



    }
}
