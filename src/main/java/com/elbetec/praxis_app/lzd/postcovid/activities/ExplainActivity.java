/*
 * Shows a scrollable legend screen for the post-COVID logbook: a header and a white card with
 * three icon rows for "info", "complete" and "incomplete", built by a UIDelegate with the "lcv"
 * prefix. onCreate builds the whole node tree and attaches it as content. The layout callbacks
 * compute and apply the Yoga layout when the window size first becomes known and again when it
 * changes.
 */
package com.elbetec.praxis_app.lzd.postcovid.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.lzd.eczema.ui.UIDelegate;

import app.core.Res;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

public class ExplainActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.toolbar.setTitle(Res.getString("lzd_type_postcovid"));

        ScrollView scrollView = new ScrollView(this);
        // The container wraps a ScrollView; flex 1 with scroll overflow lets the content grow
        // taller than the screen and scroll.
        LayoutNode container = new LayoutNode(scrollView);
        container.setFlex(1);
        container.setOverflow(YogaOverflow.SCROLL);
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.STRETCH);
        this.root.appendChild(container);

        LayoutNode content = new LayoutNode(this);
        container.appendChild(content);

        UIDelegate uiDelegate = new UIDelegate(this, "lcv");
        LayoutNode header = uiDelegate.createHeader("lcv_legend_title");
        content.appendChild(header);

        // The white card grows to fill the height left below the header and has 16dp padding on
        // all sides.
        LayoutNode whiteCard = new LayoutNode(this);
        whiteCard.view.setBackgroundColor(Color.WHITE);
        whiteCard.configure((LayoutNode n) -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        });
        content.appendChild(whiteCard);

        // The three rows sit in one node with a 15dp bottom margin inside the card.
        LayoutNode contend = new LayoutNode(this);
        contend.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(15));
        // create rows
        contend.appendChild(uiDelegate.createRowWithIcon("info"));
        contend.appendChild(uiDelegate.createRowWithIcon("complete"));
        contend.appendChild(uiDelegate.createRowWithIcon("incomplete"));
        whiteCard.appendChild(contend);

        this.attachLayoutListeners();
        this.addContentView(this.root.view , new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);

        // Layout is computed here because the window size is first known at this point.
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);

        // re-apply layout on change open / close keyboard
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
