/*
 * Shows a scrollable information page about the eczema logbook, made of four subhead and paragraph
 * pairs. It is also the first step of a forced setup flow. When the intent sets isForceInit, the
 * header becomes the welcome variant and a Next button appears. Next opens InitFormActivity for
 * the POEM form with the same logbook id, then closes this screen. The UIDelegate is created with
 * the "lcv" prefix, and layout is recalculated on the first pass and on size changes.
 */
package com.elbetec.praxis_app.lzd.eczema.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.lzd.eczema.ui.UIDelegate;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import app.core.Res;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

public class InfoActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // isForceInit decides both whether the Next button is added and which header key is used.
        boolean isForceInit = getIntent().getBooleanExtra("isForceInit", false);
        toolbar.setTitle(Res.getString("lzd_type_eczema"));

        UIDelegate delegate = new UIDelegate(this, "lcv");

        if (isForceInit) {

            YToolbarTextButton nextBtn = new YToolbarTextButton(this);
            nextBtn.setCaption(Res.getString("next"));
            toolbar.addRightButton(nextBtn);
            nextBtn.setOnClickListener((v) -> {

                // The logbook id is read from the intent when Next is clicked and passed on
                // unchanged.
                String logbookId2 = getIntent().getStringExtra("logbook_id");
                Intent intent = new Intent(InfoActivity.this, InitFormActivity.class);

                intent.putExtra("logbook_id", logbookId2);
                // The forced flow always starts with the POEM form and keeps isForceInit set for
                // the next screen.
                intent.putExtra("formName", "POEM");
                intent.putExtra("isForceInit", true);
                startActivity(intent);
                // Finishing removes this page from the back stack, so going back from the form
                // does not return here.
                finish();
            });

        }

        // The scroll node fills the root and stretches the white content column to full width.
        ScrollView scrollView = new ScrollView(this);
        LayoutNode scroller = new LayoutNode(scrollView);

        scroller.setFlex(1);
        scroller.setOverflow(YogaOverflow.SCROLL);
        scroller.setFlexDirection(YogaFlexDirection.COLUMN);
        scroller.setAlignItems(YogaAlign.STRETCH);

        root.appendChild(scroller);

        LayoutNode container = new LayoutNode(this);
        container.view.setBackgroundColor(Color.WHITE);


        scroller.appendChild(container);


        container.appendChild(delegate.createHeader(
           isForceInit ? "ecz_info_header_welcome" : "ecz_info_header_about"));

        LayoutNode generalContainer = new LayoutNode(this);
        generalContainer.view.setBackgroundColor(Color.WHITE);

        generalContainer.configure(n -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        });

        container.appendChild(generalContainer);




        // The four subhead and paragraph pairs appear in the order they are appended.
        generalContainer.appendChild(delegate.createSubhead("ecz_info_what_subhead"));
        generalContainer.appendChild(delegate.createParagraph("ecz_info_what"));

        generalContainer.appendChild(delegate.createSubhead("ecz_info_who_subhead"));
        generalContainer.appendChild(delegate.createParagraph("ecz_info_who"));

        generalContainer.appendChild(delegate.createSubhead("ecz_info_why_subhead"));
        generalContainer.appendChild(delegate.createParagraph("ecz_info_why"));

        generalContainer.appendChild(delegate.createSubhead("ecz_info_how_subhead"));
        generalContainer.appendChild(delegate.createParagraph("ecz_info_how"));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


    }

    /**
     * onStart and onStop only call the base class.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The Yoga layout is recalculated for the given size and applied to the views, both on the
        // first pass and on later size changes.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
