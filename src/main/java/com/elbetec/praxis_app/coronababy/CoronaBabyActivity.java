/*
 * Shows an info page whose content is picked by the DATA_SRC string extra. The extra selects the
 * toolbar title: a fixed title when it contains "jufaby", the resource title otherwise. It also
 * names the page that an InfoViewCb loads into a scrolling Yoga layout under root. Nothing is
 * positioned until the size callbacks run root.calculateLayout and root.apply. Internal "xml"
 * links in InfoViewCb start this activity again with a new DATA_SRC, so each such link opens a new
 * instance.
 */
package com.elbetec.praxis_app.coronababy;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;

import de.elbetec.libs.layout.LayoutNode;

import app.core.Res;

public class CoronaBabyActivity extends ToolbarActivity {

    private static final String TAG = "cb:";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the page opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The extra may be missing; in that case the default title is used and the later
        // fallback to "coronababymain" applies.
        if(getIntent().getStringExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC") != null && getIntent().getStringExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC").contains("jufaby")){
            toolbar.setTitle("Unterstützung für junge Familien");
        }else{
            toolbar.setTitle(Res.getString("corona_baby_service_name"));
        }
        root.view.setBackgroundColor(Color.WHITE);

        ScrollView scrollView = new ScrollView(this);
        // The ScrollView is wrapped in a LayoutNode so Yoga can size it; flex 1 lets it fill the
        // space left in root, with its children stretched to full width.
        LayoutNode scrollView_yNode = new LayoutNode(scrollView);
        scrollView_yNode.setFlex(1);
        scrollView_yNode.setOverflow(YogaOverflow.SCROLL);
        scrollView_yNode.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollView_yNode.setAlignItems(YogaAlign.STRETCH);
        root.appendChild(scrollView_yNode);

        // Single child of the scroll node; the info page is added inside it.
        LayoutNode containerNodeY = new LayoutNode(this);
        containerNodeY.setOverflow(YogaOverflow.SCROLL);
        scrollView_yNode.appendChild(containerNodeY);

        String dataSrc = getIntent().getStringExtra("com.elbetec.praxis_app.instance.activities.extra.DATA_SRC");
        Log.d("dataSrc", String.valueOf(dataSrc));
        // An empty string is treated like a missing extra, so both end up loading the
        // "coronababymain" page.
        if(dataSrc == null || dataSrc.isEmpty()) dataSrc = "coronababymain";
        // Passing true makes loadFile render elements marked hidden="true" as well.
        containerNodeY.appendChild(new InfoViewCb(this, dataSrc, true));
        attachLayoutListeners();
        // root.view is added only after the whole node tree is built, so the first layout pass
        // sees every child.
        this.addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // calculateLayout computes positions for the given size and apply copies them onto the
        // Android views; without apply the computed layout is never shown.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        // Runs the same two steps on every size change, such as rotation, so the layout follows
        // the new width and height.
        root.calculateLayout(width, height);
        root.apply();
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
