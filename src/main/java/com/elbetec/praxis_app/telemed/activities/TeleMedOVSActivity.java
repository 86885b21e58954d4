/*
 * Confirmation screen for an OVSObject passed in the intent under "ovsObject". It shows a header
 * and a description card. Its toolbar button saves the object to the logbook, calls
 * scheduleTeleMedmanually, returns result code 1 and closes.
 */
package com.elbetec.praxis_app.telemed.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManagerFactory;
import com.elbetec.praxis_app.telemed.OVSObject;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import app.core.Res;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class TeleMedOVSActivity extends ToolbarActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.toolbar.setTitle(Res.getString("ovs_service_name"));

        final YToolbarTextButton saveButton = new YToolbarTextButton(this);
        saveButton.setCaption(Res.getString("next"));
        this.toolbar.addRightButton(saveButton);
        // The object is read from the intent at click time, not in onCreate. The logbook is saved
        // before the scheduler call, and the result is set before finish so the caller receives
        // it.
        saveButton.setOnClickListener((v) -> {
            final OVSObject object = (OVSObject) this.getIntent().getExtras().getSerializable("ovsObject");
            TeleMedOVSService.saveOVSLogbook(object);
            SchedulerManagerFactory.getInstance().getSchedulerManager(this).scheduleTeleMedmanually();
            Log.d(this.TAG, "saved logbook: " + object.getType());
            // Result code 1 matches the value that TeleMedActivity's onActivityResult looks for.
            TeleMedOVSActivity.this.setResult(1);
            TeleMedOVSActivity.this.finish();
        });

        // inflate layout

        final ScrollView scrollView = new ScrollView(this);
        final LayoutNode scrollNode = new LayoutNode(scrollView);
        // Flex 1 lets the scroll area fill the remaining height of the root.
        scrollNode.setFlex(1.0f);

        this.root.appendChild(scrollNode);

        final LayoutNode contentNode = new LayoutNode(this);

        scrollNode.appendChild(contentNode);

        final LayoutTextLabel headerLabel = new LayoutTextLabel(this);
        contentNode.appendChild(headerLabel);

        // The labelled blocks only group and scope the setup steps; no break refers to them.
        headerKidLabel:
        {

            headerLabel.setText(Res.getString("ovs_service_header").toUpperCase());
            headerLabel.applyStyles("label.colored");
            headerLabel.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
            headerLabel.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(16));
            headerLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        }

        card:
        {

            final LayoutNode card = new LayoutNode(this);

            // Column direction for the header and card, set before the layout is calculated.
            contentNode.setFlexDirection(YogaFlexDirection.COLUMN);
            contentNode.appendChild(card);

            card.view.setBackgroundColor(Color.WHITE);
            card.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
            card.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));
            card.setFlexDirection(YogaFlexDirection.COLUMN);
            card.setAlignItems(YogaAlign.CENTER);

            final LayoutNode cardContent = new LayoutNode(this);
            card.appendChild(cardContent);
            // Full width capped at 400dp; the card's centre alignment keeps the capped column in
            // the middle.
            cardContent.setWidthPercent(100.0f);
            cardContent.setMaxWidth(DensityUtils.dpToPxInt(400));
            cardContent.setFlexDirection(YogaFlexDirection.COLUMN);
            cardContent.setAlignItems(YogaAlign.STRETCH);

            final LayoutTextLabel descLabel = new LayoutTextLabel(this);
            cardContent.appendChild(descLabel);
            descLabel.setText(Res.getString("ovs_service_desc"));
            // Plain "label" style, unlike the coloured header.
            descLabel.applyStyles("label");

        }

        this.attachLayoutListeners();

        // add root view to this view

        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Recomputes and applies the Yoga layout for the new size, on the first pass and on every
     * later change.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

}
