/*
 * Builds the emergency screen in code as a tree of Yoga LayoutNodes under the root inherited from
 * ToolbarActivity, and lays that tree out again whenever the base class reports a size. The
 * "app_var" resource picks the content. "kinat" gets three header-and-button pairs, each dialing a
 * number from resources. Every other variant gets a titled call button, link buttons that open
 * URLs, and a button that dials 112. Every dial uses ACTION_DIAL, which opens the dialer with the
 * number filled in and leaves placing the call to the user.
 */
package com.elbetec.praxis_app.emergency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ScrollView;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YTextIconButton;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EmergencyServiceActivity extends ToolbarActivity {


    /**
     * Appends the number to "tel:" unchanged, so "123" becomes "tel:123". No permission is needed,
     * because ACTION_DIAL only pre-fills the dialer.
     */
    private void call(String number){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Res.getString("app_name"));

        // The ScrollView lets content taller than the screen scroll. Flex 1 makes it fill the
        // space left under the toolbar.
        ScrollView scrollView = new ScrollView(this);
        LayoutNode scrollViewNode = new LayoutNode(scrollView);
        scrollViewNode.setFlex(1);
        scrollViewNode.setOverflow(YogaOverflow.SCROLL);
        root.appendChild(scrollViewNode);

        LayoutNode contentNode = new LayoutNode(this);
        contentNode.setFlex(1);
        // 20 dp is converted to pixels for the current density, and the same is done for every dp
        // size below.
        contentNode.setPadding(YogaEdge.VERTICAL, de.elbetec.libs.layout.DensityUtils.dpToPxInt(20));
        scrollViewNode.appendChild(contentNode);


        String app_var = Res.getString("app_var");
        // The variant is checked once in onCreate, so changing "app_var" needs a new activity to
        // take effect.
        if (app_var.equals("kinat")) {

            // Horizontal padding and centering are set on contentNode only in this branch. The
            // other branch sets them on its own actionsNode.
            contentNode.setPadding(YogaEdge.HORIZONTAL, de.elbetec.libs.layout.DensityUtils.dpToPxInt(16));
            contentNode.setAlignItems(YogaAlign.CENTER);

            LayoutTextLabel header_1_label = new LayoutTextLabel(this);
            header_1_label.applyStyles("label.darkColored");
            header_1_label.setText(Res.getString("emergency_header_1_desc"));
            header_1_label.setWidthPercent(100);
            // The label spans the full width but is capped at 360 dp on wide screens. The buttons
            // below are capped at 320 dp.
            header_1_label.setMaxWidth(de.elbetec.libs.layout.DensityUtils.dpToPxInt(360));
            header_1_label.setPadding(YogaEdge.BOTTOM, de.elbetec.libs.layout.DensityUtils.dpToPxInt(20));
            contentNode.appendChild(header_1_label);

            GreenButton button_1 = new GreenButton(this);
            button_1.setCaption(Res.getString("emergency_caption_1"));
            // The number is read from resources at click time, not while the button is built.
            button_1.setOnClickListener( clickedView ->{
                call(Res.getString("emergency_number_1"));
            });
            LayoutNode button_1Node = new LayoutNode(button_1);

            button_1Node.applyStyles(".darkBar.rounded");
            button_1Node.setWidthPercent(100);
            button_1Node.setMaxWidth(de.elbetec.libs.layout.DensityUtils.dpToPxInt(320));
            contentNode.appendChild(button_1Node);


            LayoutTextLabel header_2_label = new LayoutTextLabel(this);
            header_2_label.applyStyles("label.darkColored");
            header_2_label.setText(Res.getString("emergency_header_2_desc"));
            header_2_label.setWidthPercent(100);
            header_2_label.setMaxWidth(de.elbetec.libs.layout.DensityUtils.dpToPxInt(360));
            header_2_label.setPadding(YogaEdge.BOTTOM, de.elbetec.libs.layout.DensityUtils.dpToPxInt(20));
            // A 60 dp top margin separates this second group from the first button. The first
            // header has no such margin.
            header_2_label.setMargin(YogaEdge.TOP,de.elbetec.libs.layout.DensityUtils.dpToPxInt(60));
            contentNode.appendChild(header_2_label);

            GreenButton button_2 = new GreenButton(this);
            button_2.setCaption(Res.getString("emergency_caption_2"));
            button_2.setOnClickListener( clickedView ->{
                call(Res.getString("emergency_number_2"));
            });
            LayoutNode button_2Node = new LayoutNode(button_2);

            button_2Node.applyStyles(".darkBar.rounded");
            button_2Node.setWidthPercent(100);
            button_2Node.setMaxWidth(de.elbetec.libs.layout.DensityUtils.dpToPxInt(320));
            contentNode.appendChild(button_2Node);

            LayoutTextLabel header_3_label = new LayoutTextLabel(this);
            header_3_label.applyStyles("label.darkColored");
            header_3_label.setText(Res.getString("emergency_header_3_desc"));
            header_3_label.setWidthPercent(100);
            header_3_label.setMaxWidth(de.elbetec.libs.layout.DensityUtils.dpToPxInt(360));
            header_3_label.setPadding(YogaEdge.BOTTOM, de.elbetec.libs.layout.DensityUtils.dpToPxInt(20));
            // Same 60 dp gap as the second header, placed above the third group.
            header_3_label.setMargin(YogaEdge.TOP,de.elbetec.libs.layout.DensityUtils.dpToPxInt(60));
            contentNode.appendChild(header_3_label);

            GreenButton button_3 = new GreenButton(this);
            button_3.setCaption(Res.getString("emergency_caption_3"));
            button_3.setOnClickListener( clickedView ->{
                call(Res.getString("emergency_number_3"));
            });
            LayoutNode button_3Node = new LayoutNode(button_3);

            button_3Node.applyStyles(".darkBar.rounded");
            button_3Node.setWidthPercent(100);
            button_3Node.setMaxWidth(de.elbetec.libs.layout.DensityUtils.dpToPxInt(320));
            contentNode.appendChild(button_3Node);

        } else {

            // actionsNode groups only the title and the call button. Its 40 dp bottom padding sets
            // them apart from the link buttons, which go straight into contentNode.
            LayoutNode actionsNode = new LayoutNode();
            actionsNode.setAlignItems(YogaAlign.CENTER);
            actionsNode.setPadding(YogaEdge.HORIZONTAL, de.elbetec.libs.layout.DensityUtils.dpToPxInt(16));
            actionsNode.setPadding(YogaEdge.BOTTOM, de.elbetec.libs.layout.DensityUtils.dpToPxInt(40));
            contentNode.appendChild(actionsNode);

            LayoutTextLabel title = new LayoutTextLabel(this);
            title.applyStyles("label.darkColored");
            title.setText(Res.getString("emergency_title"));
            title.setWidthPercent(100);
            title.setMaxWidth(de.elbetec.libs.layout.DensityUtils.dpToPxInt(360));
            title.setPadding(YogaEdge.BOTTOM, de.elbetec.libs.layout.DensityUtils.dpToPxInt(20));
            actionsNode.appendChild(title);


            GreenButton callButton = new GreenButton(this);
            // The caption joins the literal digits with the localized "call" text. The number
            // actually dialed comes from R.string.emergency_number through Android's getString,
            // not from Res.
            callButton.setCaption("116 117 " + Res.getString("call"));
            callButton.setOnClickListener( clickedView ->{
                String number = getString(R.string.emergency_number);
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(Uri.parse("tel:" + number));
                startActivity(dial);
            });
            LayoutNode callButtonNode = new LayoutNode(callButton);

            callButtonNode.applyStyles(".darkBar.rounded");
            callButtonNode.setWidthPercent(100);
            callButtonNode.setMaxWidth(de.elbetec.libs.layout.DensityUtils.dpToPxInt(320));
            actionsNode.appendChild(callButtonNode);

            YTextIconButton practicesButton = new YTextIconButton(this);
            practicesButton.applyCaptionStyles("label.almostBlack");
            practicesButton.setCaption(Res.getString("emergency_service_oncall_practices"));
            practicesButton.setIcon("\ue8b6");
            practicesButton.applyIconStyles("label.icon.bigIcon.colored");
            practicesButton.setOnClickListener( clickedView ->{
                // Opens the resource URL with ACTION_VIEW, so any installed app that handles the
                // link can show it.
                String url = getString(R.string.emergency_oncall_practices);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            });
            LayoutNode practicesButtonNode = new LayoutNode(practicesButton);
            // The bottom margin equals DensityUtils.getYdpiScale(), giving a gap that scales with
            // the screen's vertical density.
            practicesButtonNode.setMargin(YogaEdge.BOTTOM, de.elbetec.libs.layout.DensityUtils.getYdpiScale());
            contentNode.appendChild(practicesButtonNode);


            YTextIconButton poisonButton = new YTextIconButton(this);
            poisonButton.applyCaptionStyles("label.almostBlack");
            poisonButton.applyIconStyles("label.icon.bigIcon.colored");
            poisonButton.setIcon("\ue88f");
            poisonButton.setCaption(Res.getString("emergency_service_poison"));
            poisonButton.setOnClickListener( clickedView ->{
                String url = getString(R.string.emergency_poison);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            });
            LayoutNode poisonButtonNode = new LayoutNode(poisonButton);
            poisonButtonNode.setMargin(YogaEdge.BOTTOM, de.elbetec.libs.layout.DensityUtils.getYdpiScale());

            // The poison button is built for every non-"kinat" variant but attached only when the
            // variant is not "hap".
            if(!Res.getString("app_var").equals("hap")){
                contentNode.appendChild(poisonButtonNode);
            }

            YTextIconButton emergency112Button = new YTextIconButton(this);
            emergency112Button.applyCaptionStyles("label.almostBlack");
            emergency112Button.applyIconStyles("label.icon.bigIcon.colored");
            emergency112Button.setIcon("\ue0b0");
            emergency112Button.setCaption(Res.getString("emergency_service_112"));
            emergency112Button.setOnClickListener( clickedView ->{
                // The number here is a literal, unlike the other dial buttons, which read theirs
                // from resources.
                String number = "112";
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(Uri.parse("tel:" + number));
                startActivity(dial);
            });
            LayoutNode emergency112ButtonNode = new LayoutNode(emergency112Button);
            contentNode.appendChild(emergency112ButtonNode);

        }

        attachLayoutListeners();

        // The finished tree's root view is added to fill the window in both directions.
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }




    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        // calculateLayout sizes the tree to the reported width and height, and apply then sets the
        // results on the views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        // Repeats the same two steps on every size change, so the layout follows the new
        // dimensions.
        root.calculateLayout(width, height);
        root.apply();
    }
}
