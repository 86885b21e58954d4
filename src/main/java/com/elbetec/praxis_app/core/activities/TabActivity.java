/*
 * Runs the app's main tabbed screen. It builds a toolbar, a scrollable TabLayout and a ViewPager
 * whose pages come from DefaultTabsProvider through PageViewAdapter, and mounts them in the
 * inherited root layout node. On creation it uses the last known account if it is ready, or
 * reloads the account once a connection exists, and onAccReady then routes the user to relogin,
 * legacy token exchange, email confirmation or patient and insurance data entry. Rx subscriptions
 * on AppMessageService, KeystoreService and the connection state do their work off the main thread
 * and post results back to it; most are added to the inherited disposables collection. Boolean
 * fields keep each dialog to one showing per activity instance. Logout paths clear the application
 * and restart at LaunchActivityII, and may first export the key QR code as a PNG to share.
 */
package com.elbetec.praxis_app.core.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.android.YogaLayout;
import com.google.android.material.tabs.TabLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.InsuranceFactory;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.core.adapters.DefaultTabsProvider;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.DrJane;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.elbetec.praxis_app.videochat.activities.OVSVideoActivity;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import app.storage.PreferenceStore;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.ThemeManager;
import network.ApiClient;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TabActivity extends ToolbarActivity {

    /**
     * Public so that code outside this class can reach the pager; the delayed tab selection in
     * onCreate also switches pages through it.
     */
    public ViewPager pager;
    TabLayout tabLayout;
    PageViewAdapter pageViewAdapter;
    protected static final String TAG = "tab:";
    /**
     * Supplies the tab fragments and titles; filter() recomputes which tabs apply to the current
     * account, and pageViewAdapter.notifyDataSetChanged() must follow each call so the pager picks
     * up the change.
     */
    private DefaultTabsProvider tabs_provider;
    /**
     * Set once the CANNOTDECRYPT popup has been opened; nothing in this class resets it, so that
     * popup opens at most once per activity instance.
     */
    private boolean keyMissingPopupAlreadyDisplayed = false;
    /**
     * Set when a just-created key event arrives while the activity is not resumed; onResume shows
     * the popup and clears the flag.
     */
    private boolean needToDisplayJustCreatedPopup = false;
    /**
     * This flag and the four below keep their dialogs to one showing per activity instance; each
     * is set right after its dialog is shown, whatever the user then picks.
     */
    private boolean vsPermissionsDialogShown = false;
    private boolean fullScreenPermissionDialogShown = false;
    private boolean ovsInternalPermissionDialogShown = false;
    private boolean pushPermissionDialogShown = false;
    private boolean exchangeLegTokenDialogShown = false;
    /**
     * Kept after the first logout dialog is built, and never set back to null here, so later
     * logoutPrep calls that have a QR code do not stack a second dialog.
     */
    androidx.appcompat.app.AlertDialog.Builder logoutDialog;
    /**
     * Static, so it is shared by every instance in the process; getAndSet in
     * checkIfCreateLoginNeeded lets only the first caller through.
     */
    private static AtomicBoolean isLoginDialogShown = new AtomicBoolean(false);

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int PUSH_PERMISSION_REQUEST_CODE = 1234; // Request code, z. B. für Callback

    /**
     * Requested only on API 33 and higher, where posting notifications needs a runtime grant.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * accountListener is disposed in onDestroy because it is not added to disposables;
     * insurancesDisposable is kept so a new insurance check can cancel the one still running.
     */
    private Disposable accountListener, insurancesDisposable;

    /**
     * Runs once an account is ready and again on each "ovs_changed" feature event. It asks for the
     * notification permission first, then, for ready accounts that allow OVS, offers the
     * full-screen intent setting and the OVS call permissions, each dialog gated by its own flag.
     */
    private void askNeededPermissions(Account acc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);

            // This preference is not set to true in this class; the ovs_changed handler in
            // onCreate resets it to false, so that event lets the request below run again.
            boolean user_declined_push = PreferenceStore.getDefaultPreferences().getBoolean("user_declined_push", false);
            boolean enabled = manager.areNotificationsEnabled();

            // The request goes out only while notifications are off and no decline is stored; the
            // outcome is only logged in onRequestPermissionsResult.
            if (!enabled && !user_declined_push) {
                requestPermissions(PERMISSIONS, PUSH_PERMISSION_REQUEST_CODE);
            }
        }

        // Skip the remaining permission checks if the user declined the OVS permissions
        boolean user_declined_ovs_permission = PreferenceStore.getDefaultPreferences().getBoolean("user_declines_ovs_permisson", false);
        // The preference is written by the "Später" button further down, so one decline suppresses
        // both OVS dialogs on every later call, while the notification request above still runs.
        if (user_declined_ovs_permission) return;

        // Both OVS checks apply only to ready accounts whose isOVSAllowed is set.
        if (acc.isReady && acc.isOVSAllowed) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The SDK check comes first because canUseFullScreenIntent exists only from API 34, so
            // on older devices it is never called.
            if (Build.VERSION.SDK_INT >= 34 && !notificationManager.canUseFullScreenIntent()
                    && !fullScreenPermissionDialogShown) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(Res.getString("permissions_needed"))
                        .setMessage(Res.getString("fullscreen_intent_permissions"))
                        .setNegativeButton(Res.getString("vs_permissions_decline"), null)
                        .setPositiveButton(Res.getString("grant_permissions"), (dialog, which) -> {
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                            // A "package" URI with this app's package name makes the settings
                            // screen open for this app instead of a list of apps.
                            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(settingsIntent);
                        })
                        .show();
                fullScreenPermissionDialogShown = true;
            }

            Doctor dr = acc.doctor;
            // The OVS dialog needs all of these: a doctor is set, the doctor is not on the new
            // OVS, MyApplication does not report the mandatory video permissions as granted, the
            // app variant is not "hap", and the dialog has not yet been shown by this instance.
            if (dr != null && !dr.hasNewOVS
                    && !MyApplication.instance.isPermitted(OVSVideoActivity.getMandatoryPermissions())
                    && !Res.getString("app_var").equals("hap")
                    && !ovsInternalPermissionDialogShown) {

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(Res.getString("ovs_internal_permissions"));
                // The result for this request code arrives in onRequestPermissionsResult, which
                // acts only on PUSH_PERMISSION_REQUEST_CODE, so this grant is not followed up
                // here.
                builder.setPositiveButton(Res.getString("Erteilen"),
                        (dialog, which) -> requestPermissions(
                                OVSVideoActivity.getMandatoryPermissions(), 1236));
                builder.setNegativeButton(Res.getString("Später"),
                        (dialog, which) -> {
                            // store decline
                            PreferenceStore.getDefaultPreferences().edit().putBoolean("user_declines_ovs_permisson", true).apply();
                            // Cancelling only closes the dialog; the stored decline above is what
                            // has lasting effect.
                            dialog.cancel();
                        });
                builder.show();
                ovsInternalPermissionDialogShown = true;
            }
        }
    }

    /**
     * Shows a dialog whose only button ends the process; the static flag allows at most one such
     * dialog per process, even across several instances of this activity.
     */
    private void checkIfCreateLoginNeeded() {
        if (isLoginDialogShown.getAndSet(true)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Res.getString("set_pass_error_message"));
        builder.setTitle(Res.getString("set_pass_error"));
        builder.setPositiveButton(Res.getString("close_app"), (dialog, id) -> {
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OVSLobbyActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            // The confirmation dialog is shown only if the overlay permission was actually granted
            // on return from the settings screen.
            if (Settings.canDrawOverlays(this)) {
                if (!vsPermissionsDialogShown) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage(Res.getString("vs_permissions_dialog"));

                    builder.setPositiveButton(Res.getString("ok"),
                            (dialog, which) -> dialog.cancel());

                    builder.show();
                    vsPermissionsDialogShown = true;
                }
            }
        } else if (requestCode == PatientDataInputActivity.FORCE_ADD_PATIENT) {
            // Any result other than 322 reopens the add-patient screen for result again, so this
            // loop ends only when that screen returns 322.
            if (resultCode != 322) {
                goToAddPatientActivity();
            }
        } else if (requestCode == PatientDataInputActivity.FORCE_ADD_INSURANCE_NR) {
            // The follow-up screen is started without a request code, so no further result comes
            // back here and this branch retries only once.
            if (resultCode != 322) {
                Toast.makeText(this, "Bitte fügen Sie die Versichertennumer hinzu", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, SettingsPatientsActivity.class));
            }
        } else if (requestCode == SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL_REQUEST_CODE) {
            // The email screen is reopened only while the HARD_FORCE_CONFIRM_EMAIL preference is
            // true; otherwise closing it ends the loop.
            if (PreferenceStore.getDefaultPreferences().getBoolean(SettingsChangeMailActivity.HARD_FORCE_CONFIRM_EMAIL, false)) {
                if (resultCode != SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL_RESULT_CODE) {
                    Log.d(TAG, "goToConfirmEmail onActivityResult");
                    goToConfirmEmail();
                }
            }
        }
    }

    private void goToAddPatientActivity() {
        Toast.makeText(this, "Bitte fügen Sie mindestens ein Patientenprofil hinzu", Toast.LENGTH_LONG).show();
        // Started for result with FORCE_ADD_PATIENT so that onActivityResult can reopen it until
        // the patient is added.
        startActivityForResult(new Intent(this, PatientDataInputActivity.class), PatientDataInputActivity.FORCE_ADD_PATIENT);
    }

    private void goToConfirmEmail() {
        Toast.makeText(this, Res.getString("confirm_email_warning"), Toast.LENGTH_LONG).show();
        Intent intent = (new Intent(this, SettingsChangeMailActivity.class));
        // The request code goes both into the extra and into startActivityForResult;
        // onActivityResult then compares the returned result code with
        // FORCE_CONFIRM_EMAIL_RESULT_CODE.
        intent.putExtra(SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL_REQUEST, SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL_REQUEST_CODE);
        startActivityForResult(intent, SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL_REQUEST_CODE);
    }

    private void goToEditPatientActivity(String patientId) {
        Toast.makeText(this, Res.getString("insurance_update"), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, PatientDataInputActivity.class);
        intent.putExtra("extra_children", patientId);
        intent.putExtra("update_insurance_required", true);
        // Started without a request code, so no result for the edit screen is handled here.
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setDisplayHomeAsUpEnabled(false);
        String app_name = Res.getString("app_name");

        toolbar.setTitle(app_name);

        toolbar.setHeight(DensityUtils.dpToPxInt(44));

        tabs_provider = new DefaultTabsProvider();

        tabLayout = new TabLayout(this);
        // Scrollable mode lets tabs keep their natural width and scroll sideways instead of being
        // squeezed to fit the screen.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setSelectedTabIndicatorColor(0xffffffff);
        tabLayout.setTabTextColors(ColorStateList.valueOf(0xffffffff));
        tabLayout.setElevation(DensityUtils.dpToPxInt(4));
        ThemeManager.getInstance().applyStyle(tabLayout, ".darkBar");

        LayoutNode df = new LayoutNode(tabLayout);
        root.appendChild(df);
        df.setHeight(DensityUtils.dpToPxInt(38));

        pager = new ViewPager(this);
        // Keeps up to 10 pages on each side of the current one alive, so tab fragments are not
        // torn down and rebuilt while the user swipes.
        pager.setOffscreenPageLimit(10);
        pager.setPageMargin(20);
        // Views created in code have no id by default; the pager gets a fixed id so its state and
        // its fragment pages can be tied to a view.
        pager.setId(122);

        LayoutNode pagerNode = new LayoutNode(pager);
        root.appendChild(pagerNode);
        // Flex 1 gives the pager all the height that is left under the 38 dp tab strip.
        pagerNode.setFlex(1f);

        pageViewAdapter = new PageViewAdapter(tabs_provider, getSupportFragmentManager());
        pager.setAdapter(pageViewAdapter);

        // Called after setAdapter so the tabs are built from the adapter's page titles.
        tabLayout.setupWithViewPager(pager);

        String tab_to_select = getIntent().getStringExtra("tab_to_open");
        Log.d(TAG, "tab_to_select: " + tab_to_select);
        if (tab_to_select != null) {

            // The selection is posted 200 ms later so the adapter's pages exist first. The loop
            // compares fragment identity: if the tag maps to the fragment at index 2,
            // setCurrentItem(2) is called; an unknown tag gives f == null and the loop does not
            // run.
            pager.postDelayed(() -> {
                Fragment f = this.pageViewAdapter.tabsProvider.getFragmentByTag(tab_to_select);
                for (int i = 0; f != null && i < this.pageViewAdapter.getCount(); i++)
                    if (this.pageViewAdapter.getItem(i) == f) pager.setCurrentItem(i);
            }, 200);

            // This flag is read only when "tab_to_open" is also present in the intent.
            if (getIntent().getBooleanExtra("clear_notifications", false)) {
                NotificationBuilder.getInstance().clearMessages();
            }
        }

        var accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        var authToken = ServiceLocator.getInstance().getService(AuthTokenService.class).getAuthToken();

        Log.d(TAG, "registering to events in Tabs");
        Account account = accountSource.lastKnownAccount;

        // A ready account is handled at once; otherwise the account is reloaded once the
        // connection observable reports a connection.
        if (account.isReady) {
            onAccReady(account, authToken);

        } else {
            Log.d(TAG, "acc is NOT ready");
            // Each connection-state emission either throws while offline, which ends this
            // subscription in the error dialog with no later retry, or reloads the account through
            // reloadRX. The network work runs on the io scheduler and the result is handled on the
            // main thread.
            final var connection = ServiceLocator.getInstance().getService(ApiClient.class)
                    .observeConnectionState()
                    .flatMap(connectionState -> {
                        if (!connectionState.isConnected()) {
                            Log.e(TAG, "no internet, emitting error");
                            throw new RuntimeException(Res.getString("error_no_internet_connection"));
                        }
                        return ServiceLocator.getInstance().getService(AccountSource.class).reloadRX();
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        // The account is read again from AccountSource after the reload instead of
                        // from the emitted result; a missing or still unready account leads to
                        // logoutPrep.
                        Account acc = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
                        if (acc != null && acc.isReady) {
                            onAccReady(acc, authToken);
                        } else {
                            logoutPrep("acc_not_ready_onCreate_TabActivity");
                        }
                    }, throwable -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(Res.getString(throwable.getMessage()));
                        builder.setNegativeButton(R.string.dialog_ok, null);
                        builder.show();
                    });

            disposables.add(connection);
        }

        // Handles only "account" events, on the main thread; the message decides the action, and
        // several checks below can run for one event, except after account_deleted, which returns
        // early.
        accountListener = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .filter(event -> event.type.equals("account"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appMessageEvent -> {
                    Log.d(TAG, "accountListener: AppMessageService: " + appMessageEvent.message);
                    if (appMessageEvent.message.equals("account_deleted")) {

                        // All application state is cleared and LaunchActivityII starts in a new
                        // task, so this activity's task, and the back stack with it, is gone.
                        MyApplication.instance.clear();

                        Intent intent = new Intent(this, LaunchActivityII.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return;
                    }
                    if (appMessageEvent.message.equals("account_reloaded")) {

                        Account acc = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
                        if (acc.isReady) {
                            // A reload that is still ready only refreshes the visible tabs; an
                            // unready one goes through logoutPrep with its reason string.
                            tabs_provider.filter();
                            pageViewAdapter.notifyDataSetChanged();
                        } else {
                            logoutPrep("acc_not_ready_account_reloaded_TabActivity");
                        }
                    }
                    if (appMessageEvent.message.equals("401_error")) {
                        // Checks the account captured when onCreate ran; only when that has no
                        // legacy token is the current account read again, leading to relogin if it
                        // is ready and to logoutPrep otherwise. SINGLE_TOP avoids a second
                        // ReloginActivity if one is already on top.
                        if (account.token == null || account.token.isEmpty()) {
                            Account acc = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
                            if (acc.isReady) {
                                Intent intent = new Intent(this, ReloginActivity.class);
                                intent.putExtra("pa_logout_reason", appMessageEvent.description);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else {
                                logoutPrep(appMessageEvent.description);
                            }
                        }
                    }
                    // A 410 opens BackendInfoActivity and leaves this activity running; a 503 also
                    // passes the description and finishes this activity.
                    if (appMessageEvent.message.equals("410_error")) {
                        Intent intent = new Intent(this, BackendInfoActivity.class);
                        intent.putExtra("error_code", appMessageEvent.message);
                        startActivity(intent);
                    }
                    if (appMessageEvent.message.equals("503_error")) {
                        Intent intent = new Intent(this, BackendInfoActivity.class);
                        intent.putExtra("error_code", appMessageEvent.message);
                        intent.putExtra("error_message", appMessageEvent.description);
                        startActivity(intent);
                        finish();
                    }
                }, throwable -> Log.d(TAG, "some error by app messages: " + throwable.getMessage()),
                        () -> Log.d(TAG, "account properties listener finished"));

        setupKeystoreEvents();
        attachLayoutListeners();

        this.addContentView(root.view,
                new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The string only seeds the chain so that getLastReadyAccount runs on the io scheduler,
        // and it names the event if that fails.
        final var nullAsObs = "permission_check";
        Disposable permissionDisposable = Observable.just(nullAsObs)
                .subscribeOn(Schedulers.io())
                .flatMap(val -> ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(acc -> askNeededPermissions(acc), throwable -> {
                    final var firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                    firebaseService.logEvent(nullAsObs, "error", throwable.getMessage());
                    Log.e(TAG, "error by get account subject: " + throwable.getMessage());
                });
        disposables.add(permissionDisposable);

        // Watches every app message but lets only the feature event "ovs_changed" through: it
        // clears the stored push decline and emits the last known account, so askNeededPermissions
        // runs again; every other event maps to an empty observable.
        Disposable accountDisposable = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .subscribeOn(Schedulers.io())
                .flatMap(appMessageEvent -> {
                    Log.d(TAG, "appMessageEvent.type: " + appMessageEvent.type);
                    if (appMessageEvent.type.equals("feature")) {
                        Log.d(TAG, "appMessageEvent.message: " + appMessageEvent.message);
                        if (appMessageEvent.message.equals("ovs_changed")) {
                            PreferenceStore.getDefaultPreferences().edit().putBoolean("user_declined_push", false).apply();
                            return Observable.just(ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount);
                        }
                    }
                    return Observable.empty();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(acc -> askNeededPermissions(acc), throwable ->
                        Log.e(TAG, "error by updating account in praxisfragment: " + throwable.getMessage()),
                        () -> {});
        disposables.add(accountDisposable);

        // isDrJane runs on the io scheduler and the dialog is built on the main thread; the dialog
        // appears only when it returns true and offers a single button that closes it.
        Disposable rootDisposable = Observable.just("detect_root")
                .subscribeOn(Schedulers.io())
                .map((tag) -> {
                    return (new DrJane(this).isDrJane());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((isDrJane) -> {
                    if (isDrJane) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle(Res.getString("device_security_hint_title"));
                        builder.setMessage(Res.getString("device_rooted_hint"));
                        builder.setPositiveButton(Res.getString("Einverstanden"),
                                (dialog, which) -> dialog.cancel());
                        builder.show();
                    }
                });

        disposables.add(rootDisposable);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                Log.d(TAG, "selected tab: " + getTabsProvider(TabActivity.this).getTabTitle(i));
                // The title is compared with the literal "Chat"; selecting that tab starts
                // AppMessageService.sync().
                if (getTabsProvider(TabActivity.this).getTabTitle(i).equals("Chat")) {
                    ServiceLocator.getInstance().getService(AppMessageService.class).sync();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The value is written only when the stored one differs, so the preference is not written
        // again on every launch.
        if (9104 != PreferenceStore.getDefaultPreferences().getInt("pa_older_version", 0)) {
            PreferenceStore.getDefaultPreferences().edit().putInt("pa_older_version", 9104).apply();
        }
    }

    /**
     * Refreshes the tabs, marks accountOnStart, then picks exactly one gate: relogin, legacy token
     * exchange, email confirmation or patient checks. encryptPrivateKeysIfNeeded runs after
     * whichever branch was taken, even after starting ReloginActivity.
     */
    private void onAccReady(Account account, AuthToken token) {
        Log.d("AccountSource", "acc is ready in TabActivity");
        tabs_provider.filter();
        pageViewAdapter.notifyDataSetChanged();
        if (!ServiceLocator.getInstance().getService(AppMessageService.class).accountOnStart) {
            ServiceLocator.getInstance().getService(AppMessageService.class).accountOnStart = true;
        }
        boolean legacyTokenExchanged = PreferenceStore.getDefaultPreferences().getBoolean("exchange_legacyToken_success", false);
        // With no auth token: a stored exchange success or an empty legacy token leads to relogin;
        // a legacy token that was never exchanged leads to the exchange below. With an auth token
        // present, the email and patient checks follow instead.
        if (token == null && (legacyTokenExchanged || account.token == null || account.token.isEmpty())) {
            Intent intent = new Intent(this, ReloginActivity.class);
            // Clearing the task and finishing stops the user from going back to the tabs without
            // logging in again.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (token == null) {
            // exchange the legacy token of the account for a new auth token
            Disposable exchangeDisposable = ServiceLocator.getInstance().getService(AuthTokenService.class)
                    .exchangeLegacyTokenForNew(account.token)
                    .map(response -> {
                        // Success counts only if the service now also holds an auth token; every
                        // other response is forced to ERROR so the subscriber handles both failure
                        // kinds the same way.
                        if (response.status == Response.Status.SUCCESS
                                && ServiceLocator.getInstance().getService(AuthTokenService.class).getAuthToken() != null) {
                            // Clearing the legacy token and storing the success flag mean a later
                            // start with no auth token goes to relogin instead of trying the
                            // exchange again.
                            account.token = "";
                            PreferenceStore.getDefaultPreferences().edit().putBoolean("exchange_legacyToken_success", true).apply();
                            Log.d(TAG, "exchange the legacyToken for new SUCCESS");
                            return response;
                        }
                        response.status = Response.Status.ERROR;
                        return response;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        if (response.status == Response.Status.ERROR) {
                            // lookup("code") is cast to Integer; a 404 clears all state and
                            // restarts at LaunchActivityII, while other errors show a dialog whose
                            // OK ends the process.
                            Integer code = (Integer) response.lookup("code");
                            if (code != null && code.intValue() == 404) {
                                MyApplication.instance.clear();
                                Intent intent = new Intent(this, LaunchActivityII.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (!exchangeLegTokenDialogShown) {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                                builder.setTitle("CELT Fehler");
                                builder.setMessage(Res.getString("cannot_exchange_legacy_token"));
                                builder.setPositiveButton(Res.getString("ok"), (dialog, which) -> {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    dialog.cancel();
                                });
                                builder.show();
                                exchangeLegTokenDialogShown = true;
                            }
                        }
                    }, throwable -> {
                        // A stream error shows its raw message with an OK button that only closes
                        // the dialog; the activity stays open.
                        Log.e(TAG, "error by exchanging legacy token: " + throwable.getMessage());
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("CELT Fehler");
                        builder.setMessage(throwable.getMessage());
                        builder.setPositiveButton(R.string.dialog_ok, null);
                        builder.show();
                    });
            disposables.add(exchangeDisposable);
        } else if (!account.isVerified) {
            goToConfirmEmail();
        } else if (Res.getString("app_var").equals("hap") || Res.getString("app_var").equals("kin")) {
            // && binds tighter than ||, so this reads as: no patients, or exactly one patient that
            // is null or has an empty ID. Two patients go to the insurance check even if one has
            // an empty ID.
            if (account.patients.size() < 1 || account.patients.size() == 1
                    && (account.patients.get(0) == null || account.patients.get(0).ID.isEmpty())) {
                goToAddPatientActivity();
            } else {
                checkIfInsuranceNumberNeeded(account);
            }
        }
        // Runs after every branch above, including the ones that start another activity.
        ServiceLocator.getInstance().getService(CryptoService.class).encryptPrivateKeysIfNeeded();
    }

    /**
     * Looks for the first patient whose insurance data must be completed and opens that patient's
     * edit screen; the "kin_at" variant skips the check entirely.
     */
    private void checkIfInsuranceNumberNeeded(Account acc) {
        if(Res.getString("app_var").equals("kin_at")) return;
        // A previous insurance check is removed and disposed before a new one starts.
        if (insurancesDisposable != null) {
            disposables.remove(insurancesDisposable);
            if (!insurancesDisposable.isDisposed()) insurancesDisposable.dispose();
        }
        // This static flag is set before Insurance.getObservable() is subscribed.
        InsuranceFactory.patientInsurance = true;
        insurancesDisposable = Insurance.getObservable()
                .map((List<Insurance> ins) -> {
                    // Patients are checked in list order and the first decision ends the scan. A
                    // null birthday, or a birth less than 28 days ago, returns "" and skips all
                    // later patients: born 10 days ago, birthday plus 28 days is 18 days ahead of
                    // now.
                    for (var child : acc.patients) {
                        Date birthday = child.getBirthdayAsDate();
                        if (birthday == null) return "";
                        // a patient younger than 28 days ends the check
                        boolean can_edit = DateHelper.addDays(birthday, 28).after(new Date());
                        if (can_edit) return "";
                        // An empty insurance id, or either of the two listed ids, sends the
                        // patient to editing whatever the insurance number is.
                        if (child.insuranceId == null || child.insuranceId.isEmpty())
                            return child.ID;
                        if (child.insuranceId.equals("218")  || child.insuranceId.equals("210"))
                            return child.ID;
                        // With an empty insurance number, editing is required only if a listed
                        // insurance has the same id and its isPrivate string equals "false"; an id
                        // with no listed insurance passes.
                        if (child.insuranceNumber.isEmpty()) {
                            for (var ins_data : ins) {
                                if (ins_data.id.equals(child.insuranceId)) {
                                    if (ins_data.isPrivate.equals("false")) {
                                        return child.ID;
                                    }
                                }
                            }
                        }
                    }
                    return "";
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((child_id) -> {
                    // An empty string means no patient needs an update.
                    if (!child_id.isEmpty()) {
                        goToEditPatientActivity(child_id);
                    }
                });

        disposables.add(insurancesDisposable);
    }

    /**
     * Subscribes to keystore state changes to show the key popups, and starts a periodic remote
     * key check that runs only while connected.
     */
    private void setupKeystoreEvents() {
        Disposable keystoreDisposable = ServiceLocator.getInstance().getService(KeystoreService.class).getSubject()
                .distinctUntilChanged((previous, current) -> previous.state == current.state)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Computed for each event; only the just-created popup depends on it.
                    boolean active = getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
                    Log.d(TAG, "KeystoreService: got keystore event! active? " + active);
                    KeystoreService.State state = event.state;
                    if (state == KeystoreService.State.OK) {
                        Log.d(TAG, "KeystoreService: state OK");
                        // The OK state opens the security key screen until the
                        // "qrcode_already_saved" preference is true.
                        if (!PreferenceStore.getDefaultPreferences().getBoolean("qrcode_already_saved", false)) {
                            showCreatedKeyPopup();
                        }
                    } else if (state == KeystoreService.State.OKOLD) {
                        Log.d(TAG, "KeystoreService: state OKOLD");
                        if (event.justCreated) {
                            Log.d(TAG, "KeystoreService: showing just created key popup");
                            // When not resumed, the popup is deferred to onResume, so it does not
                            // open behind another screen.
                            if (active) {
                                showJustCreatedKeyPopup();
                            } else {
                                needToDisplayJustCreatedPopup = true;
                            }
                            // Set for every just-created key, whether the popup was shown now or
                            // deferred.
                            PreferenceStore.getDefaultPreferences().edit().putBoolean("lzd_sync_required", true).apply();
                        } else {
                            needToDisplayJustCreatedPopup = false;
                        }
                    } else if (state == KeystoreService.State.CORRUPT) {
                        Log.d(TAG, "KeystoreService: state CORRUPT");
                    } else if (state == KeystoreService.State.CORRUPTOLD) {
                        Log.d(TAG, "KeystoreService: state CORRUPTOLD");
                    } else if (state == KeystoreService.State.CANNOTDECRYPT) {
                        Log.d(TAG, "KeystoreService: state CANNOTDECRYPT");
                        if (!keyMissingPopupAlreadyDisplayed) {
                            keyMissingPopupAlreadyDisplayed = true;
                            Log.d(TAG, "displaying popup");
                            showSecurityKeyMissingPopup();
                        }
                    } else if (state == KeystoreService.State.CANNOTDECRYPTOLD) {
                        Log.d(TAG, "KeystoreService: state CANNOTDECRYPTOLD");
                    } else if (state == KeystoreService.State.SECRETKEYMISSING) {
                        Log.d(TAG, "KeystoreService: state SECRETKEYMISSING");
                    } else if (state == KeystoreService.State.SECRETKEYPRESENT) {
                        Log.d(TAG, "KeystoreService: state SECRETKEYPRESENT");
                    }
                }, throwable -> {
                    ServiceLocator.getInstance().getService(FirebaseService.class)
                            .logEvent("setupKeystoreEvents", "error", throwable.getMessage());
                    Log.e(TAG, "error by keystore: " + throwable.getMessage());
                });
        disposables.add(keystoreDisposable);

        // check the remote key status periodically while there is a connection
        Disposable remoteStatusDisposable = ServiceLocator.getInstance().getService(ApiClient.class)
                .observeConnectionState()
                .switchMap(connectionState -> {
                    if (connectionState.isConnected()) {
                        return Observable.interval(3, 60, TimeUnit.SECONDS);
                    } else {
                        return Observable.never();
                    }
                })
                .throttleFirst(59, TimeUnit.SECONDS)
                .subscribe(tick -> ServiceLocator.getInstance().getService(KeystoreService.class).checkRemoteStatus(),
                        throwable -> Log.e(TAG, "error in reachability service: " + throwable.getMessage()));
        disposables.add(remoteStatusDisposable);
    }

    private void showCreatedKeyPopup() {
        Intent intent = new Intent(this, SettingsSecurityKeyActivity.class);
        // REORDER_TO_FRONT brings an existing instance of the key screen forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void showJustCreatedKeyPopup() {
        KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
        if (keystoreService != null) {
            // The popup opens only if a QR code can be made; the local and remote status checks
            // run either way and can emit new keystore events to the subscriber above.
            if (keystoreService.keyAsQRCode() != null) {
                startActivity(new Intent(this, KeyCreatedPopupActivity.class));
            }
            keystoreService.checkStatus();
            keystoreService.checkRemoteStatus();
        }
    }

    private void showSecurityKeyMissingPopup() {
        startActivity(new Intent(this, KeyMissingPopupActivity.class));
    }

    /**
     * The result returns to onActivityResult under the overlay request code, where the
     * confirmation dialog is shown once the permission is granted.
     */
    public void checkPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Bitte aktivieren Sie diese Funktion für die App " + Res.getString("app_name"), Toast.LENGTH_LONG)
                    .show();
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())),
                    OVSLobbyActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Clears state, restarts LaunchActivityII in a new task, logs the attempt with the app's
     * foreground state and reason, and finishes this activity.
     */
    private void logOut(String reason) {
        MyApplication.instance.clear();
        Intent intent = new Intent(this, LaunchActivityII.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        String appState = MyApplication.instance.isAppInForeground() ? "foreground" : "background";
        ServiceLocator.getInstance().getService(FirebaseService.class).logLogoutAttempt(appState, reason);
        finish();
    }

    /**
     * If a secure key exists and yields a QR code, the user is asked to save it before logging
     * out; with no key, or no QR code, logout happens at once. The dialog's only button exports
     * and then logs out.
     */
    private void logoutPrep(String reason) {
        KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
        Bitmap qrCode;
        if (keystoreService != null && keystoreService.secureKey != null) {
            qrCode = keystoreService.keyAsQRCode();
        } else {
            qrCode = null;
        }
        if (qrCode != null) {
            if (logoutDialog == null) {
                logoutDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                logoutDialog.setMessage(Res.getString("forced_logout_confirm") + " " + Res.getString("saving_key_available"));
                logoutDialog.setPositiveButton("Sicherungsschlüssel speichern & ausloggen", (dialog, which) -> {
                    exportQrcodeBeforeLogout(qrCode, reason);
                    dialog.cancel();
                });
                logoutDialog.show();
            }
        } else {
            logOut(reason);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "on pause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult is called");
        // Only the notification request is examined, and its outcome is only logged.
        if (requestCode == PUSH_PERMISSION_REQUEST_CODE) {
            Log.d(TAG, "onRequestPermissionsResult: result for PUSH PERMISSON");
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult: PUSH PERMISSON granted");
            } else {
                Log.d(TAG, "onRequestPermissionsResult: PUSH PERMISSON denied");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the just-created key popup that was deferred while the activity was not resumed.
        if (needToDisplayJustCreatedPopup) {
            Log.d(TAG, "KeystoreService: needToDisplayJustCreatedPopup onResume");
            showJustCreatedKeyPopup();
            needToDisplayJustCreatedPopup = false;
        }
    }

    /**
     * Scales the QR bitmap, writes it as a PNG into the app cache, and offers it through a share
     * chooser. Logout follows in every outcome: after the share once the one-item stream
     * completes, or after the error toast.
     */
    private void exportQrcodeBeforeLogout(Bitmap bmp, String reason) {
        if (bmp == null) {
            Toast.makeText(this, "Kein Sicherungsschlüssel vorhanden", Toast.LENGTH_LONG).show();
            return;
        }
        Disposable exportQrcodeBeforeLogoutDisposable = Observable.just(bmp)
                .subscribeOn(Schedulers.io())
                .map(bitmap -> {
                    // Scaling by 10 turns 50x50 into 500x500; filtering is off so the QR modules
                    // keep sharp edges instead of being blurred.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 10, bitmap.getHeight() * 10, false);
                    return scaledBitmap;
                })
                .map(bitmap -> {
                    File cachePath = new File(getCacheDir(), "images");
                    if (!cachePath.exists()) {
                        // The "images" folder under the cache directory is created on first use.
                        cachePath.mkdirs(); // create folder if not exists
                    }
                    try {
                        final String FILE_NAME = String.format("%s_Sicherungschluessel.png", Utils.normalizeGermanString(Res.getString("app_name"), true));
                        File imagePath = new File(cachePath, FILE_NAME);
                        FileOutputStream stream = new FileOutputStream(imagePath);
                        // PNG is lossless, so the quality value 90 has no effect on the result.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                        stream.flush();
                        stream.close();
                        // The authority must match a FileProvider declared in the manifest, or
                        // getUriForFile throws.
                        return FileProvider.getUriForFile(TabActivity.this, "com.elbetec.praxis_app.kin.fileprovider", imagePath);
                    } catch (IOException e) {
                        Log.e(TAG, "Error saving QRCode: " + e.getMessage());
                        // Rethrowing hands the failure to the error handler below, which shows a
                        // toast and still logs out.
                        throw e;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    // Runs after onNext has started the chooser, so logout and finish follow right
                    // after the share dialog opens.
                    logOut(reason);
                })
                .subscribe(contentUri -> {
                    if (contentUri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        // Grants the receiving app read access to the content URI, which it could
                        // not open otherwise.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType("image/png");
                        Toast.makeText(this, "Bitte Sicherungsschlüssel speichern", Toast.LENGTH_LONG).show();
                        startActivity(Intent.createChooser(shareIntent, null));
                    } else {
                        Toast.makeText(this, "Kein Sicherungsschlüssel vorhanden", Toast.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    Toast.makeText(this, "Kein Sicherungsschlüssel vorhanden", Toast.LENGTH_LONG).show();
                    logOut(reason);
                });
        disposables.add(exportQrcodeBeforeLogoutDisposable);
    }

    @Override
    protected void onLayoutChange(int newWidth, int newHeight) {
        super.onLayoutChange(newWidth, newHeight);
        root.calculateLayout(newWidth, newHeight);
        root.apply();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Static accessor used by the anonymous page listener to reach the tabs provider.
     */
    static DefaultTabsProvider getTabsProvider(TabActivity closure) {
        return closure.tabs_provider;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "UNregistering in Tabs");
        // accountListener is not in disposables, so it is disposed here explicitly before the
        // superclass teardown.
        if (accountListener != null && !accountListener.isDisposed()) {
            accountListener.dispose();
        }
        super.onDestroy();
    }

}
