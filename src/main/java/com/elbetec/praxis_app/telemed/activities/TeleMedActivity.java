/*
 * Serves both as a row in the services list and as the telemedicine screen. As a list item it
 * describes one entry and, on tap, asks the hosting fragment for the QR scanning permissions. As a
 * screen it builds a scrollable Yoga layout with a header label, a white card of link-enabled text
 * and a button that starts TeleMedQRCodeActivity with request code 100. When that request comes
 * back with result code 1, the screen returns 1 to its own caller and closes.
 */
package com.elbetec.praxis_app.telemed.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.StringHelper;

import app.core.Res;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import links.LinkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry screen for the telemedicine service: an info card with links and a button that opens the
 * QR code scanner. Also its row in the services tab, which asks for the camera first: the tab
 * opens this screen once the request with code 1244 is granted.
 */
public class TeleMedActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Request code for the permission request made from the list row. The result is delivered to
     * the fragment passed to onItemClick.
     */
    public final static int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1244;

    private final String TAG = "TeleMedActivity";

    /**
     * Builds one entry per call, naming this class so the list can open it. The entry's name is
     * the same key this screen uses for its title.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo li = new ListInfo();
        li.icon = "\ue412";
        li.name = "telemed_service_name";
        li.group = "general_services_group";
        li.classname = getClass().getName();
        list.add(li);
        return list;
    }

    /**
     * Returns true unconditionally, with no check of state or permissions.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        fragment.requestPermissions(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
    }

    /**
     * Long presses do nothing.
     */
    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Request code 100 is the scanner started by the button below. Only result code 1 is
        // passed on; any other result leaves this screen open.
        if (requestCode == 100 && resultCode == 1) {
            this.setResult(1);
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // keep the soft keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.toolbar.setTitle(Res.getString("telemed_service_name"));

        // inflate layout

        final ScrollView scrollView = new ScrollView(this);
        final LayoutNode scrollNode = new LayoutNode(scrollView);
        scrollNode.setFlex(1.0f);
        scrollNode.setOverflow(YogaOverflow.SCROLL);
        scrollNode.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollNode.setAlignItems(YogaAlign.STRETCH);

        this.root.appendChild(scrollNode);

        final LayoutNode node = new LayoutNode(this);
        node.setOverflow(YogaOverflow.SCROLL);
        // 40dp of bottom padding leaves space below the button at the end of the scroll area.
        node.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(40));

        scrollNode.appendChild(node);

        final LayoutTextLabel headerLabel = new LayoutTextLabel(this);
        node.appendChild(headerLabel);

        headerLabel.setText(Res.getString("telemed_subview_header").toUpperCase());
        headerLabel.applyStyles("label.colored");
        headerLabel.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        headerLabel.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(16));
        headerLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        final LayoutNode card = new LayoutNode(this);

        // Set after the header was appended; it only has to be in place before the layout is
        // calculated.
        node.setFlexDirection(YogaFlexDirection.COLUMN);
        node.appendChild(card);

        card.view.setBackgroundColor(Color.WHITE);
        card.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        card.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));
        card.setFlexDirection(YogaFlexDirection.COLUMN);
        card.setAlignItems(YogaAlign.CENTER);

        final LayoutNode cardContent = new LayoutNode(this);
        card.appendChild(cardContent);
        // Full width up to 400dp. Where the card has more room than that, the text column stays
        // 400dp and the card's centre alignment keeps it in the middle.
        cardContent.setWidthPercent(100.0f);
        cardContent.setMaxWidth(DensityUtils.dpToPxInt(400));
        cardContent.setFlexDirection(YogaFlexDirection.COLUMN);
        cardContent.setAlignItems(YogaAlign.STRETCH);

        final LayoutTextLabel infoLabel = new LayoutTextLabel(this);
        infoLabel.applyStyles("label.black");
        cardContent.appendChild(infoLabel);
        // detectLinks prepares the links in the info text, and makeLinksClickable lets the label
        // react to taps on them.
        infoLabel.setText(StringHelper.detectLinks(Res.getString("telemed_subview_infotext")));

        // make linkify possible
        LinkUtils.makeLinksClickable(infoLabel.getTextView());

        // Holds the button, with 16dp of side padding.
        final LayoutNode container = new LayoutNode();
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

        node.appendChild(container);

        // green button to open the QR code scanner

        final GreenButton button = new GreenButton(this);
        container.appendChild(button.getLayout());
        button.setCaption(Res.getString("telemed_qr_scan_button"));
        // Full width capped at 360dp, centred, 20dp below the card.
        button.getLayout().setMaxWidth(DensityUtils.dpToPxInt(360));
        button.getLayout().setWidthPercent(100.0f);
        button.getLayout().setAlignSelf(YogaAlign.CENTER);
        button.getLayout().setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
        // Request code 100 ties this launch to the check in onActivityResult.
        button.setOnClickListener((v) -> TeleMedActivity.this.startActivityForResult(new Intent(this, TeleMedQRCodeActivity.class), 100));

        this.attachLayoutListeners();

        // add root view to this view

        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Recomputes the Yoga layout for the given size and applies it to the views; onLayoutChange
     * does the same on later size changes.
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

    /**
     * onStart and onStop only call super.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
