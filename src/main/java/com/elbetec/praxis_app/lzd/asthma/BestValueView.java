/*
 * Shows an explanatory screen for a logbook: a scrollable white panel holding a header and body
 * text from the lzd_asthma_bestvalue resource keys. The constructor only passes the logbook and
 * activity to the LZD_View base. The layout tree is built in onAttachToLayout, after the base has
 * run its own attach step, and hangs off the inherited layout node.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ScrollView;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.List;

public class BestValueView extends LZD_View {
    private EditText bestValueField;
    public BestValueView(Logbook logbook, LZD_LogbookActivity activity) {
        super(logbook, activity);
    }

    @Override
    public List<MenuItemDesc> getOptionMenuItems() {
        // Builds on the base view's menu item list.
        List<MenuItemDesc> menuItems = super.getOptionMenuItems();
        MenuItemDesc menuItemDesc = new MenuItemDesc();
        menuItemDesc.caption = Res.getString("save");
        menuItemDesc.id = 100;
        return menuItems;
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // Lets the root node fill the space it is given, so the scroll node below, also flex 1,
        // can take the whole remaining height.
        layout.setFlex(1);

        ScrollView scrollView = new ScrollView(getContext());
        LayoutNode scrollLayout = new LayoutNode(scrollView);
        layout.appendChild(scrollLayout);
        scrollLayout.setFlex(1);
        // Content taller than the visible area scrolls inside the Android ScrollView instead of
        // being clipped.
        scrollLayout.setOverflow(YogaOverflow.SCROLL);
        scrollLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayout.setAlignItems(YogaAlign.STRETCH);

        // A ScrollView takes only one direct child, so all the content sits in this single column
        // node.
        LayoutNode scrollableContent = new LayoutNode(getContext());
        scrollLayout.appendChild(scrollableContent);
        scrollableContent.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollableContent.setAlignItems(YogaAlign.STRETCH);

        LayoutNode contLo = new LayoutNode(getContext());
        contLo.view.setBackgroundColor(Color.WHITE);
        scrollableContent.appendChild(contLo);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));
        contLo.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        // Centring in the padded white panel places the width-capped column in the middle on wide
        // screens.
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode maxWidthLayout = new LayoutNode(getContext());
        contLo.appendChild(maxWidthLayout);
        // Full width, capped at 400dp: on a narrow screen the column spans the panel, on a wider
        // one it stops at 400dp.
        maxWidthLayout.setWidthPercent(100);
        maxWidthLayout.setMaxWidth(DensityUtils.dpToPxInt(400));
        maxWidthLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        maxWidthLayout.setAlignItems(YogaAlign.STRETCH);


        LayoutTextLabel lbl = new LayoutTextLabel(getContext());
        maxWidthLayout.appendChild(lbl);
        lbl.setText(Res.getString("lzd_asthma_bestvalue_header"));
        lbl.applyStyles("label.header1.black");
        lbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        lbl = new LayoutTextLabel(getContext());
        maxWidthLayout.appendChild(lbl);
        lbl.setText(Res.getString("lzd_asthma_bestvalue_text"));
        lbl.applyStyles("label");

    }


}
