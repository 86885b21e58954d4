/*
 * Shows one HTML string resource as scrollable text below a toolbar. onCreate derives both
 * resource keys from the extra, then builds a ScrollView that holds a padded container with a
 * single label and fills that label. The layout callbacks then size the tree to the content area.
 */
package com.elbetec.praxis_app.core.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;

import app.core.Res;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

/**
 * A text page of the app ("about", terms, a study's info, ...): the extra "view_url" names it.
 * Its text is the string of that name (HTML), its title the string "<view_url>_title" (else the
 * app's name).
 */
public class TextViewActivity extends ToolbarActivity {

    public static final String EXTRA_VIEW_URL = "view_url";

    LayoutTextLabel textLbl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String page = getIntent().getStringExtra(EXTRA_VIEW_URL);
        // A missing extra is read as "", so the keys become "" and "_title"; where no such key
        // exists, the title is the app name and the text is empty.
        if (page == null) {
            page = "";
        }

        // For example, view_url "about" reads the title from "about_title" and the body from
        // "about".
        String titleKey = page + "_title";
        toolbar.setTitle(Res.hasKey(titleKey) ? Res.getString(titleKey) : Res.getString("app_name"));
        toolbar.setDisplayHomeAsUpEnabled(true);

        ScrollView scrollView = new ScrollView(this);
        LayoutNode scroll = new LayoutNode(scrollView);
        scroll.setFlex(1);
        root.appendChild(scroll);

        LayoutNode container = new LayoutNode(this);
        scroll.appendChild(container);
        // 16 dp is converted to pixels for the density of the device.
        container.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));

        textLbl = new LayoutTextLabel(this);
        container.appendChild(textLbl);
        textLbl.applyStyles("label");
        String html = Res.hasKey(page) ? Res.getString(page) : "";
        // FROM_HTML_MODE_COMPACT separates block elements by single line breaks.
        textLbl.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        // LinkMovementMethod makes the links in the HTML tappable.
        textLbl.getTextView().setMovementMethod(LinkMovementMethod.getInstance());

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int layoutWidth, int layoutHeight) {
        super.onFirstLayoutPass(layoutWidth, layoutHeight);
        // The tree is laid out again for each new size of the content area, for example after a
        // rotation.
        root.calculateLayout(layoutWidth, layoutHeight);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int layoutWidth, int layoutHeight) {
        super.onLayoutChange(layoutWidth, layoutHeight);
        // Same steps as the first pass, so the text reflows to the new width.
        root.calculateLayout(layoutWidth, layoutHeight);
        root.apply();
    }
}
