/*
 * Shows a fixed, scrollable legend explaining the eczema questionnaires, built entirely in
 * onCreate from text keys resolved by a UIDelegate with the "ecz" prefix. A ScrollView node holds
 * one container column. Each section of that column is a header followed by a white, padded block.
 * The sections are a legend with icon rows, then POEM with its answer options and score bands,
 * then ILQ, then CDLQI with its score bands, then NT. Layout is recalculated on the first layout
 * pass and on each size change.
 */
package com.elbetec.praxis_app.lzd.eczema.activities;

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

import app.core.Res;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class ExplainActivity extends ToolbarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The soft keyboard stays hidden; this screen has no input fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbar.setTitle(Res.getString("lzd_type_eczema"));

        // The scroll node flexes to fill the root and stretches its children to full width, so the
        // sections scroll vertically as one column.
        ScrollView scrollView = new ScrollView(this);
        LayoutNode scroller = new LayoutNode(scrollView);

        scroller.setFlex(1);
        scroller.setOverflow(YogaOverflow.SCROLL);
        scroller.setFlexDirection(YogaFlexDirection.COLUMN);
        scroller.setAlignItems(YogaAlign.STRETCH);

        root.appendChild(scroller);
        LayoutNode container = new LayoutNode(this);
        scroller.appendChild(container);

        // All headers, paragraphs and rows below take their text from keys passed to this
        // delegate. The on-screen order is the order in which the nodes are appended.
        UIDelegate delegate = new UIDelegate(this, "ecz");

        container.appendChild(delegate.createHeader("ecz_legend_title"));

        LayoutNode generalContainer = new LayoutNode(this);
        generalContainer.view.setBackgroundColor(Color.WHITE);

        // Every white section block uses the same flexGrow of 1 and 16 dp padding on all sides.
        generalContainer.configure(n -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        });
        container.appendChild(generalContainer);


        // The first legend group has one icon row for each form (POEM, ILQ, CDLQI, NT), followed
        // by a 20 dp gap.
        LayoutNode subheader = new LayoutNode(this);
        generalContainer.appendChild(subheader);
        subheader.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(20));

        subheader.appendChild(delegate.createRowWithIcon("poem"));
        subheader.appendChild(delegate.createRowWithIcon("ilq"));
        subheader.appendChild(delegate.createRowWithIcon("cdlqi"));
        subheader.appendChild(delegate.createRowWithIcon("nt"));

        // The second legend group has icon rows for info, init and score, followed by a 15 dp gap.
        LayoutNode container2 = new LayoutNode(this);

        container2.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(15));

        container2.appendChild(delegate.createRowWithIcon("info"));
        container2.appendChild(delegate.createRowWithIcon("init"));
        container2.appendChild(delegate.createRowWithIcon("score"));

        generalContainer.appendChild(container2);


        container.appendChild(delegate.createHeader("ecz_poem_title"));


        LayoutNode poemContainer = new LayoutNode(this);
        poemContainer.view.setBackgroundColor(Color.WHITE);

        poemContainer.configure(n -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        });
        container.appendChild(poemContainer);


        // The intro1 variable is reused for the POEM intro paragraph and the two subheads that
        // follow it; each node is appended before the variable is reassigned.
        LayoutNode intro1 = delegate.createParagraph("ecz_poem_intro");
        poemContainer.appendChild(intro1);


        intro1 = delegate.createSubhead("ecz_poem_atp_subhead");
        poemContainer.appendChild(intro1);

        // This group lists the POEM answer options as short-form rows, from "no days" to "every
        // day" plus "no answer", followed by a 10 dp gap.
        LayoutNode poemContainer3 = new LayoutNode(this);
        poemContainer3.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));


        poemContainer3.appendChild(delegate.createRowWithShortForm("poem_nodays"));
        poemContainer3.appendChild(delegate.createRowWithShortForm("poem_2days"));
        poemContainer3.appendChild(delegate.createRowWithShortForm("poem_4days"));
        poemContainer3.appendChild(delegate.createRowWithShortForm("poem_6days"));
        poemContainer3.appendChild(delegate.createRowWithShortForm("poem_everyday"));
        poemContainer3.appendChild(delegate.createRowWithShortForm("poem_noanswer"));

        poemContainer.appendChild(poemContainer3);

        intro1 = delegate.createSubhead("ecz_poem_total_subhead");

        poemContainer.appendChild(intro1);

        // This group lists the POEM total score bands as short-form rows, ending with a row for no
        // points.
        LayoutNode poemContainer2 = new LayoutNode(this);
        poemContainer2.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));



        poemContainer2.appendChild(delegate.createRowWithShortForm("poem_2points"));
        poemContainer2.appendChild(delegate.createRowWithShortForm("poem_7points"));
        poemContainer2.appendChild(delegate.createRowWithShortForm("poem_16points"));
        poemContainer2.appendChild(delegate.createRowWithShortForm("poem_24points"));
        poemContainer2.appendChild(delegate.createRowWithShortForm("poem_28points"));
        poemContainer2.appendChild(delegate.createRowWithShortForm("poem_nopoints"));

        poemContainer.appendChild(poemContainer2);


        container.appendChild(delegate.createHeader("ecz_ilq_title"));



        LayoutNode ilqContainer = new LayoutNode(this);
        ilqContainer.view.setBackgroundColor(Color.WHITE);

        ilqContainer.configure(n -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        });
        // The ILQ section only has an intro paragraph.
        ilqContainer.appendChild(delegate.createParagraph("ecz_ilq_intro"));
        container.appendChild(ilqContainer);

        container.appendChild(delegate.createHeader("ecz_cdlqi_title"));


        LayoutNode cdlqiContainer = new LayoutNode(this);
        cdlqiContainer.view.setBackgroundColor(Color.WHITE);

        cdlqiContainer.configure(n -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        });
        container.appendChild(cdlqiContainer);

        LayoutNode cdlqIntro = delegate.createParagraph("ecz_cdlqi_intro");
        cdlqiContainer.appendChild(cdlqIntro);


        cdlqIntro = delegate.createSubhead("ecz_cdlqi_total_subhead");
        cdlqiContainer.appendChild(cdlqIntro);

        // This group lists the CDLQI total score bands as five short-form rows, followed by a 10
        // dp gap.
        LayoutNode cdlqiContainer2 = new LayoutNode(this);
        cdlqiContainer2.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));



        cdlqiContainer2.appendChild(delegate.createRowWithShortForm("cdlqi_1points"));
        cdlqiContainer2.appendChild(delegate.createRowWithShortForm("cdlqi_6points"));
        cdlqiContainer2.appendChild(delegate.createRowWithShortForm("cdlqi_12points"));
        cdlqiContainer2.appendChild(delegate.createRowWithShortForm("cdlqi_18points"));
        cdlqiContainer2.appendChild(delegate.createRowWithShortForm("cdlqi_30points"));

        cdlqiContainer.appendChild(cdlqiContainer2);

        container.appendChild(delegate.createHeader("ecz_nt_title"));


        LayoutNode ntContainer = new LayoutNode(this);
        ntContainer.view.setBackgroundColor(Color.WHITE);

        ntContainer.configure(n -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        });
        // The NT section, like ILQ, only has an intro paragraph.
        ntContainer.appendChild(delegate.createParagraph("ecz_nt_intro"));
        container.appendChild(ntContainer);



        // The root view is attached at full size once the whole tree is built.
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
