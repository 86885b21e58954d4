/*
 * Fixed list cell with no data binding: a white container holding a themed divider and, below it,
 * a row with a calendar icon and a label whose text comes from the activity_otv_label resource.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.graphics.Color;

import app.core.Res;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

public class OTVCell extends CellWithMargin {
    private static final String TAG = "OTV";

    private LayoutTextLabel calendarIcon;
    private LayoutTextLabel otvTitle;
    private LayoutNode panel;

    public OTVCell(Context context) {
        super(context);

        contLo.view.setBackgroundColor(Color.WHITE);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(0));
        // Yoga lets the specific BOTTOM edge win over VERTICAL, leaving 0 dp at the top and 16 dp
        // at the bottom.
        contLo.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);

        LayoutNode divider = new LayoutNode(context);
        // The 16 dp bottom margin separates the line from the icon row beneath it.
        divider.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
        divider.setHeight(DensityUtils.getYdpiScale());
        ThemeManager.getInstance().applyStyle(divider.view, ".darkLine");
        contLo.appendChild( divider );

        panel = new LayoutNode(context);
        contLo.appendChild( panel );
        panel.configure( p -> {
            // No cross-axis alignment is set here, so icon and title use the row's default
            // alignment.
            p.setFlexDirection( YogaFlexDirection.ROW);
            p.setFlexGrow(1);
        });

        calendarIcon = new LayoutTextLabel(context);
        calendarIcon.applyStyles("label.icon.colored");
        calendarIcon.setText("\ue616");
        calendarIcon.setMargin( YogaEdge.RIGHT, DensityUtils.dpToPxInt(10) );
        panel.appendChild( calendarIcon );

        otvTitle = new LayoutTextLabel(context);
        otvTitle.setText(Res.getString("activity_otv_label"));
        panel.appendChild(otvTitle);
        otvTitle.applyStyles("label.colored");
        // Flex 1 lets the title take all row width left after the icon and its 10 dp margin.
        otvTitle.setFlex(1);



    }
}
