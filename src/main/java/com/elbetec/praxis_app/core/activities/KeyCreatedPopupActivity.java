/*
 * Builds a scrollable information screen out of layout nodes hung under the inherited root node,
 * with a header, an info panel holding a centered text and a red hint, and three actions: open the
 * security key settings, email the key, or close the screen. The email action runs one Rx chain.
 * It waits for a ready account, rejects an unverified one, checks the connection once and then
 * sends the key held by KeystoreService. A progress dialog shows while it runs, and an alert
 * reports the result or the error. Layout sizes are worked out when the first layout pass runs and
 * again on every layout change.
 */
package com.elbetec.praxis_app.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import network.ApiClient;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Uses the toolbar, the root node, the disposables container and the layout callbacks it inherits
 * from ToolbarActivity; onCreate fills root and adds its view as content at the end.
 */
public class KeyCreatedPopupActivity extends ToolbarActivity {

    protected static final String TAG = "tab:";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "KeyCreatedPopupActivity");

        toolbar.setTitle(Res.getString("security_key"));

        toolbar.setDisplayHomeAsUpEnabled(false);

        // content
        ScrollView scrollView = new ScrollView(this);
        // Giving the scroll node flex 1 lets it grow into the space left under root, so content
        // taller than the screen scrolls instead of being cut off.
        LayoutNode scroll = new LayoutNode(scrollView);
        scroll.setFlex(1);
        root.appendChild(scroll);

        LayoutNode container = new LayoutNode(this);
        scroll.appendChild(container);
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));

        LayoutTextLabel justCreatedHeader = new LayoutTextLabel(this);
        container.appendChild(justCreatedHeader);
        justCreatedHeader.applyStyles("label.colored.uppercased");
        justCreatedHeader.setText(Res.getString("ks_just_created_header"));
        justCreatedHeader.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        justCreatedHeader.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        LayoutNode infoPanel = new LayoutNode(this);
        container.appendChild(infoPanel);
        infoPanel.view.setBackgroundColor(Color.WHITE);
        infoPanel.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
        infoPanel.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

        LayoutTextLabel justCreatedInfotext = new LayoutTextLabel(this);
        infoPanel.appendChild(justCreatedInfotext);
        justCreatedInfotext.applyStyles("label.black.centered");
        justCreatedInfotext.setText(Res.getString("ks_just_created_infotext"));
        // Full width capped at 600 dp and centered: on a narrow phone the text fills the panel's
        // content width, while on a 900 dp wide tablet it stays 600 dp wide in the middle.
        justCreatedInfotext.setWidthPercent(100);
        justCreatedInfotext.setMaxWidth(DensityUtils.dpToPxInt(600));
        justCreatedInfotext.setAlignSelf(YogaAlign.CENTER);

        LayoutTextLabel justCreatedImportantHint = new LayoutTextLabel(this);
        infoPanel.appendChild(justCreatedImportantHint);
        justCreatedImportantHint.applyStyles("label.red");
        justCreatedImportantHint.setText(Res.getString("security_key_important_hint"));
        justCreatedImportantHint.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));

        LayoutNode buttonsPanel = new LayoutNode(this);
        container.appendChild(buttonsPanel);
        buttonsPanel.setAlignSelf(YogaAlign.CENTER);
        buttonsPanel.setWidthPercent(100);
        // Same capping for the buttons, at 392 dp, so they don't stretch across wide screens.
        buttonsPanel.setMaxWidth(DensityUtils.dpToPxInt(392));
        buttonsPanel.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        buttonsPanel.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
        buttonsPanel.setFlexDirection(YogaFlexDirection.COLUMN);

        GreenButton toKeyButton = new GreenButton(this);
        LayoutNode toKeyButtonLayout = new LayoutNode(toKeyButton);
        buttonsPanel.appendChild(toKeyButtonLayout);
        toKeyButtonLayout.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        toKeyButtonLayout.setDisplay(YogaDisplay.FLEX);
        toKeyButton.setCaption(Res.getString("ks_to_key"), false);
        toKeyButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsSecurityKeyActivity.class);
            // REORDER_TO_FRONT brings an existing settings activity instance forward rather than
            // stacking a new one; this screen is not finished, so it stays in the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        });

        GreenButton sendEmailButton = new GreenButton(this);
        LayoutNode sendEmailButtonLayout = new LayoutNode(sendEmailButton);
        buttonsPanel.appendChild(sendEmailButtonLayout);
        sendEmailButtonLayout.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        sendEmailButtonLayout.setDisplay(YogaDisplay.FLEX);
        sendEmailButton.setCaption(Res.getString("ks_send_email"), false);
        sendEmailButton.setOnClickListener(v -> {
            // The dialog is shown before subscribing, and both the success handler and the error
            // handler dismiss it, so it closes on every way the chain can end.
            ProgressDialog dialog = ProgressDialogHelper.show(this, Res.getString("progress_dialog_generic_message"));
            // The subscription goes into the inherited disposables container together with the
            // activity's other subscriptions.
            disposables.add(ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                    .subscribeOn(Schedulers.io())
                    .filter(u -> u.isReady)
                    .map(u -> {
                        // Accounts that are not ready were already dropped by the filter above. An
                        // unverified account throws here, which ends the chain in the error
                        // handler, and that handler shows this title and text joined by a newline.
                        if (u.isVerified) {
                            Log.d(TAG, "account is verified");
                        } else {
                            throw new Exception(Res.getString("ks_send_email_account_not_verified_title") + "\n" + Res.getString("ks_send_email_account_not_verified"));
                        }

                        return u;
                    })
                    .flatMap(u -> ServiceLocator.getInstance().getService(ApiClient.class)
                            .observeConnectionState().take(1).map(x -> {
                                // take(1) uses only the first emitted connection state, so a
                                // disconnected state fails at once with the no-internet message
                                // instead of waiting for the connection to come back.
                                Log.d(TAG, "got status: " + x.isConnected());

                                if (!x.isConnected()) {
                                    throw new RuntimeException(Res.getString("ks_no_internet"));
                                }

                                return u;
                            }))
                    .take(1)
                    .flatMap(keyUser -> {
                        // Because of the outer take(1), only the first account that passes both
                        // checks sends anything, and later emissions from the account subject
                        // cannot trigger a second send. The key sent is KeystoreService.secureKey,
                        // not anything taken from the account.
                        KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);

                        return ServiceLocator.getInstance().getService(AccountSource.class).sendSecurityKey(keystoreService.secureKey);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // observeOn above moves this onto the main thread, where dismissing the
                        // dialog and showing the alert have to run.
                        ProgressDialogHelper.dismiss(dialog);

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(v.getContext());
                        // SUCCESS shows the sent title and text joined by a newline; any other
                        // status shows response.key as the message.
                        String h = response.status == Response.Status.SUCCESS
                                ? Res.getString("ks_key_sent_title") + "\n" + Res.getString("ks_key_sent")
                                : response.key;
                        builder1.setMessage(h);
                        builder1.setPositiveButton(R.string.dialog_ok, (dialog1, id) ->
                                dialog1.dismiss());
                        builder1.show();
                    }, e -> {
                        ProgressDialogHelper.dismiss(dialog);

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(v.getContext());
                        // Reached by the unverified-account and no-internet exceptions and by any
                        // failure from sendSecurityKey; the alert shows the exception's message as
                        // it is.
                        builder1.setMessage(e.getMessage());
                        builder1.setPositiveButton(R.string.dialog_ok, (dialog1, id) ->
                                dialog1.dismiss());
                        builder1.show();
                    }));
        });

        CaptionedPanel skipUsingKeyButton = new CaptionedPanel(this);
        skipUsingKeyButton.setCaption(Res.getString("ks_skip_using_key"), false);
        skipUsingKeyButton.applyCaptionStyles("label.darkColored.centered");
        LayoutNode skipUsingKeyLayout = skipUsingKeyButton.getLayout();
        buttonsPanel.appendChild(skipUsingKeyLayout);
        skipUsingKeyLayout.setAlignSelf(YogaAlign.CENTER);
        skipUsingKeyLayout.setHeight(DensityUtils.dpToPxInt(40));
        skipUsingKeyLayout.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(5));
        skipUsingKeyLayout.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        // Closing this screen returns to whatever activity lies below it in the back stack.
        skipUsingKeyButton.setOnClickListener(v -> finish());

        // Called only once the whole node tree has been built, so the layout callbacks below work
        // on the complete tree.
        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int layoutWidth, int layoutHeight) {
        super.onFirstLayoutPass(layoutWidth, layoutHeight);

        // calculateLayout computes the node positions for the size passed in, and apply then
        // writes them onto the views; the views don't change until apply runs.
        root.calculateLayout(layoutWidth, layoutHeight);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int layoutWidth, int layoutHeight) {
        super.onLayoutChange(layoutWidth, layoutHeight);

        // The same recompute runs on each size change, such as a rotation, so the 600 dp and 392
        // dp caps and the centering are worked out again against the new width.
        root.calculateLayout(layoutWidth, layoutHeight);
        root.apply();
    }
}
