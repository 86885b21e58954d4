/*
 * Shows a backend error screen built from two intent extras: the error code selects the header and
 * body resource strings, and an optional message appears beneath them in red. Codes "410_error"
 * and "503_error" each add one button, the first opening this app's store page, the second ending
 * the app's process; any other code shows text only. The Yoga layout is recomputed on the first
 * pass and on each size change.
 */
package com.elbetec.praxis_app.account.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class BackendInfoActivity extends ToolbarActivity {

    /**
     * Intent extra keys: callers put the error code string and an optional free-text message under
     * these names.
     */
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String error = getIntent().getStringExtra(EXTRA_ERROR_CODE);
        String message = getIntent().getStringExtra(EXTRA_ERROR_MESSAGE);

        // A missing code becomes empty so the equals checks below cannot throw
        // NullPointerException and concatenation does not insert the text "null".
        if (error == null) {
            error = "";
        }

        ScrollView scrollView = new ScrollView(this);
        LayoutNode sv = new LayoutNode(scrollView);
        root.appendChild(sv);

        LayoutNode pageNode = new LayoutNode(this);
        pageNode.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(30));
        pageNode.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(20));
        pageNode.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));

        sv.appendChild(pageNode);

        LayoutTextLabel header = new LayoutTextLabel(this);
        // Example: error "503_error" reads the resource "header_503_error" and shows it
        // upper-cased; the body below uses "body_503_error".
        header.setText(Res.getString("header_" + error).toUpperCase());
        header.applyStyles("label.colored");
        header.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
        header.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(30));
        pageNode.appendChild(header);

        LayoutTextLabel body = new LayoutTextLabel(this);
        body.setText(Res.getString("body_" + error));
        body.applyStyles("label.black");
        body.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
        pageNode.appendChild(body);

        // Only a non-empty message adds the red label; null and an empty string show nothing.
        if ((message != null) && !message.isEmpty()) {

            LayoutTextLabel msg = new LayoutTextLabel(this);
            msg.setText(message);
            msg.applyStyles("label.red");
            msg.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
            msg.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
            pageNode.appendChild(msg);

        }

        // The two codes are distinct strings, so at most one button is added.
        if (error.equals("410_error")) {

            GreenButton stoppBtn = new GreenButton(this);
            stoppBtn.setCaption(Res.getString("to_google_play"), false);

            LayoutNode stoppBtN = stoppBtn.getLayout();
            stoppBtN.setAlignSelf(YogaAlign.CENTER);
            stoppBtN.setWidthPercent(100);
            stoppBtN.setMaxWidth(DensityUtils.dpToPxInt(360));
            stoppBtN.setHeight(DensityUtils.dpToPxInt(46));
            stoppBtN.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(30));
            pageNode.appendChild(stoppBtN);

            // The listener sits on the layout node's view; the market: URI opens the Play Store
            // app, and when no activity can handle it startActivity throws
            // ActivityNotFoundException and the same page opens as a web URL instead.
            stoppBtN.view.setOnClickListener((View v) -> {
                final String appPackageName = getPackageName();
                Log.d("gotoplay", "appPackageName: " + appPackageName);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });

        }

        if (error.equals("503_error")) {

            GreenButton stoppBtn = new GreenButton(this);
            stoppBtn.setCaption(Res.getString("close_app"), false);

            LayoutNode stoppBtN = stoppBtn.getLayout();
            stoppBtN.setAlignSelf(YogaAlign.CENTER);
            stoppBtN.setWidthPercent(100);
            stoppBtN.setMaxWidth(DensityUtils.dpToPxInt(360));
            stoppBtN.setHeight(DensityUtils.dpToPxInt(46));
            stoppBtN.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(30));
            pageNode.appendChild(stoppBtN);

            stoppBtN.view.setOnClickListener((View v) -> {
                // Ends this app's own process at once, without finishing the activity first.
                android.os.Process.killProcess(android.os.Process.myPid());
            });

        }

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        // Recomputes the Yoga layout of the whole tree for the new size and applies it; both
        // overrides do the same, so rotation or resizing lays the page out again.
        super.onFirstLayoutPass(w, h);

        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);

        root.calculateLayout(w, h);
        root.apply();
    }

}
