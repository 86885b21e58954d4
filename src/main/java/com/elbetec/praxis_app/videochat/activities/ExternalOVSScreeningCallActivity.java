/*
 * Shows a full-screen incoming video consultation call that appears over the lock screen and rings
 * and vibrates until the user answers, declines, or ten minutes pass. onCreate reads the call url
 * and token from the intent, starts the ringtone and vibration, builds the view with
 * createCallRoomView, fills in the doctor's name from the account source, and schedules the
 * timeout. Decline and timeout send a close notice through notTakeCall on a background thread,
 * then stop ringing and remove the task. Answer stops ringing, opens the url in a browser when one
 * is given, and removes the task, first asking to dismiss the keyguard if the phone is locked. Rx
 * subscriptions are collected in the inherited disposables set.
 */
package com.elbetec.praxis_app.videochat.activities;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.utils.HeadsUpNotificationService;

import app.core.Res;
import app.core.ServiceLocator;
import io.reactivex.rxjava3.disposables.Disposable;
import json.FormValuesBuilder;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import java.util.concurrent.TimeUnit;

public class ExternalOVSScreeningCallActivity extends ToolbarActivity {
    private static final String TAG = "ExternalOVSScreeningCallActivity";
    /**
     * Kept as a field so updateUI can replace the heading text once the account with the doctor
     * arrives.
     */
    private LayoutTextLabel doctornameCall;
    /**
     * Request code for the system overlay-permission screen, matched again in onActivityResult.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    /**
     * Null until onCreate has built the call view; onWindowFocusChanged returns early while it is
     * null.
     */
    private LayoutNode rootCallRoom;
    /**
     * Holds the default ringtone, or stays null when the device reports no default ringtone uri.
     */
    private Ringtone ringtoneManager;
    private Vibrator vibrator;
    /**
     * Set from intent extras in onCreate and possibly null; url is opened on answer, token goes
     * into the close-notice path.
     */
    private String url;
    private String token;

    /**
     * Builds a full-size column holding the heading and then a row with two 56dp round buttons,
     * each with a caption under it: decline on the left and answer on the right. vStack and
     * viewClone are only other names for view, so every child is appended to the same root node.
     */
    private LayoutNode createCallRoomView() {
        LayoutNode view = new LayoutNode(this);
        LayoutNode viewClone;

        LayoutNode vStack;

        view.setPositionType(YogaPositionType.RELATIVE);
        view.setFlexDirection(YogaFlexDirection.COLUMN);
        view.setAlignItems(YogaAlign.STRETCH);
        view.setHeightPercent(100);
        view.setWidthPercent(100);
        view.applyStyles(".label.ovsCallBackground");

        vStack = view;

        // vStack is the same node as view, so this replaces the STRETCH alignment set above with
        // CENTER.
        vStack.setAlignItems(YogaAlign.CENTER);
        vStack.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));

        viewClone = vStack;
        // Instantiating a node.

        LayoutNode layoutNode2 = new LayoutNode(this);

        vStack.appendChild(layoutNode2);

        layoutNode2.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(32));
        layoutNode2.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(32));

        doctornameCall = new LayoutTextLabel(this);
        layoutNode2.appendChild(doctornameCall);
        doctornameCall.applyStyles("label.header1.whiteColored.centered");
        // Placeholder heading shown until updateUI puts in the doctor's name.
        doctornameCall.setText("VIDEOSPRECHSTUNDE\n\nIhre \u00c4rztin / Ihr Arzt ruft Sie gerade an");

        // Instantiating a node.
        LayoutNode layoutNode3 = new LayoutNode(this);

        // viewClone is also the root, so the button row becomes the root's second child, below the
        // heading.
        viewClone.appendChild(layoutNode3);

        layoutNode3.setFlexDirection(YogaFlexDirection.ROW);
        layoutNode3.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(32));
        layoutNode3.setFlex(0);
        layoutNode3.setHeightPercent(100);
        // The 180dp bottom padding, together with FLEX_END alignment, lifts the buttons above the
        // bottom edge of the row.
        layoutNode3.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(180));
        layoutNode3.setWidthPercent(64);
        layoutNode3.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        layoutNode3.setAlignItems(YogaAlign.FLEX_END);

        // Instantiating a node.
        LayoutNode layoutNode4 = new LayoutNode(this);

        layoutNode3.appendChild(layoutNode4);
        layoutNode4.setPadding(YogaEdge.RIGHT, DensityUtils.dpToPxInt(16));
        layoutNode4.setAlignItems(YogaAlign.CENTER);

        // This view is never attached; it only takes the themed color so it can be read back
        // below. The cast needs the "drawable.red" style to give it a plain ColorDrawable
        // background.
        View layoutNode5Button = new View(this);
        ThemeManager.getInstance().applyStyle(layoutNode5Button, "drawable.red");

        ShadowImage layoutNode5DrawableShadow = new ShadowImage();
        // A radius of 28dp is half the 56dp button size, so the shadow background draws a circle.
        layoutNode5DrawableShadow.borderRadius = DensityUtils.dpToPxInt(28);
        layoutNode5DrawableShadow.borderWidth = 0;
        layoutNode5DrawableShadow.backgroundColor = ((ColorDrawable) layoutNode5Button.getBackground()).getColor();

        LayoutTextLabel brightness_05_ = new LayoutTextLabel(this);
        brightness_05_.setText("\ue0cd");
        brightness_05_.setHeight(DensityUtils.dpToPxInt(28));
        brightness_05_.setWidth(DensityUtils.dpToPxInt(28));
        // Same glyph as the answer button, turned 135 degrees to set the decline button apart.
        brightness_05_.view.setRotation(135);
        ThemeManager.getInstance().applyStyle(brightness_05_.view, "label.icon.bigIcon.white");

        // Instantiating a node.
        LayoutNode layoutNode8 = new LayoutNode(this);

        layoutNode8.appendChild(brightness_05_);

        layoutNode4.appendChild(layoutNode8);

        layoutNode8.view.setBackground(layoutNode5DrawableShadow);
        layoutNode8.setJustifyContent(YogaJustify.CENTER);
        layoutNode8.setAlignItems(YogaAlign.CENTER);
        int buttonSizeCall = 56;
        layoutNode8.setHeight(DensityUtils.dpToPxInt(buttonSizeCall));
        layoutNode8.setWidth(DensityUtils.dpToPxInt(buttonSizeCall));

        // Decline: sends a "denied" close notice, then stops ringing and closes the task.
        layoutNode8.view.setOnClickListener(v -> {
            Log.d(TAG,"do call decline");
            // notTakeCall runs in map on the io scheduler; stopping the ring and finishing run on
            // the main thread. The error branch does the same cleanup, so the screen closes even
            // when sending fails.
            Disposable subscription = Observable.just("cancel_call")
                    .subscribeOn(Schedulers.io())
                    .map((String v2) -> {
                        notTakeCall("denied", token);
                        return v2;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((String d) -> {
                        stopRingAndVibrate();
                        finishAndRemoveTask();
                    }, (Throwable e) -> {
                        Log.d(TAG, String.valueOf(e.getMessage()));
                        stopRingAndVibrate();
                        finishAndRemoveTask();
                    });
            this.disposables.add(subscription);

        });

        LayoutTextLabel pause = new LayoutTextLabel(this);
        layoutNode4.appendChild(pause);
        pause.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        pause.setText(Res.getString("OVS_action_deny"));

        pause.applyStyles(".label.centered.white");

        LayoutNode layoutNode13 = new LayoutNode(this);
        layoutNode3.appendChild(layoutNode13);
        layoutNode13.setPadding(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        layoutNode13.setAlignItems(YogaAlign.CENTER);

        // Same color-reading step as the decline button, using the green style.
        View layoutNode14Button = new View(this);

        ThemeManager.getInstance().applyStyle(layoutNode14Button, "drawable.green");

        ShadowImage layoutNode14DrawableShadow = new ShadowImage();
        layoutNode14DrawableShadow.borderRadius = DensityUtils.dpToPxInt(28);
        layoutNode14DrawableShadow.borderWidth = 0;
        layoutNode14DrawableShadow.backgroundColor = ((ColorDrawable) layoutNode14Button.getBackground()).getColor();

        LayoutTextLabel call = new LayoutTextLabel(this);
        call.setText("\ue0cd");
        call.setHeight(DensityUtils.dpToPxInt(28));
        call.setWidth(DensityUtils.dpToPxInt(28));
        ThemeManager.getInstance().applyStyle(call.view, "label.icon.bigIcon.white");

        // Instantiating a node.
        LayoutNode layoutNode17 = new LayoutNode(this);

        layoutNode17.appendChild(call);

        layoutNode13.appendChild(layoutNode17);

        layoutNode17.view.setBackground(layoutNode14DrawableShadow);

        layoutNode17.setJustifyContent(YogaJustify.CENTER);
        layoutNode17.setAlignItems(YogaAlign.CENTER);
        layoutNode17.setHeight(DensityUtils.dpToPxInt(buttonSizeCall));
        layoutNode17.setWidth(DensityUtils.dpToPxInt(buttonSizeCall));

        // Answer: when the keyguard is locked, the work moves into the dismiss callback. If the
        // user cancels the unlock, nothing happens and the phone keeps ringing, so the button can
        // be pressed again.
        layoutNode17.view.setOnClickListener(v -> {
            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (myKM.isKeyguardLocked()) {
                Toast.makeText(this, "Entsperren Sie Ihr Handy bitte, um in den Warteraum zu gelangen.", Toast.LENGTH_LONG).show();
                myKM.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissError() {
                        // On a dismiss error the ringing stops, but the activity stays open.
                        super.onDismissError();
                        stopRingAndVibrate();
                    }

                    @Override
                    public void onDismissCancelled() {
                    }

                    @Override
                    public void onDismissSucceeded() {
                        Log.d(TAG,"do call accept");
                        stopRingAndVibrate();
                        // With no url the screen just closes without opening anything.
                        if (url != null && !url.isEmpty()) {
                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // NEW_TASK keeps the browser out of this task, which
                            // finishAndRemoveTask removes right after.
                            browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(browser);
                            } catch (ActivityNotFoundException e) {
                                Log.d(TAG, "No application can handle the link");
                            }
                        }
                        finishAndRemoveTask();
                    }
                });
            } else {
                // Unlocked phone: the same steps as onDismissSucceeded, run at once.
                Log.d(TAG, "do call accept");
                stopRingAndVibrate();
                if (this.url != null && !this.url.isEmpty()) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
                    browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(browser);
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "No application can handle the link");
                    }
                }
                finishAndRemoveTask();
            }
        });

        final LayoutTextLabel scanner1 = new LayoutTextLabel(this);
        layoutNode13.appendChild(scanner1);
        scanner1.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        scanner1.setText(Res.getString("OVS_action_answer"));
        scanner1.applyStyles(".label.centered.white");

        return view;
    }

    /**
     * Posts {"close_reason": value} to the close-notice endpoint for the given token and does not
     * wait for the response. Success and failure are only logged. In this file it is called with
     * "denied" on decline and "timeout" after ten minutes.
     */
    public static void notTakeCall(String value, String token) {
        String bodyJson;

        bodyJson = FormValuesBuilder.object()
                .put("close_reason", value)
                .getJson().toString();
        // A null token becomes empty so the path never holds the text "null"; the path then has
        // two slashes in a row.
        if(token == null) {
            token = "";
        }
        String url = "https://consultation.example/patients/" + token + "/close_notice";
        NetworkManager.createRequest().method("post").rawBody(bodyJson).url(url).useCallback(new NetworkManager.Callback() {
            @Override
            public void onFailure(Exception ex) {
                Log.d(TAG, String.valueOf(ex.getMessage()));
            }
            @Override
            public void onResponse(String result) {
                Log.d(TAG, result.toString());
            }
        }).perform();
    }

    /**
     * Reads the root view's current size and runs the same layout pass as a real size change.
     */
    private void refreshLayout() {
        int rootViewWidth, rootViewHeight;

        rootViewWidth = this.root.view.getWidth();
        rootViewHeight = this.root.view.getHeight();
        onLayoutChange(rootViewWidth, rootViewHeight);
    }

    /**
     * Can be called more than once: the ringtone is stopped only while it plays, and vibration is
     * cancelled whenever the vibrator exists.
     */
    private void stopRingAndVibrate() {
        if (ringtoneManager != null && ringtoneManager.isPlaying()) {
            Log.d(TAG, "STOP IT!");
            this.ringtoneManager.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Skips accounts that are not ready or have no doctor, repeating the readiness filter from
     * onCreate. dirty() marks the label so the new, longer text is measured again.
     */
    private void updateUI(Account account) {
        if (!account.isReady) {
            return;
        }
        if(account.doctor == null) {
            return;
        }
        if(this.doctornameCall != null) {
            this.doctornameCall.setText("VIDEOSPRECHSTUNDE\n\n" + account.doctor.name + "\nruft Sie gerade an");
            this.doctornameCall.dirty();
        }
    }

    /**
     * If this package cannot draw overlays, opens the system settings page for it.
     * onActivityResult calls this again while permission is still missing, so the user is sent
     * back until it is granted.
     */
    public void checkPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (!Settings.canDrawOverlays(this)) {
                checkPermission();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();

        // Lets the call show over the lock screen, turn the display on and keep it on while
        // ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        );

        Intent intent = getIntent();
        // Either extra may be missing; a null url means answering only closes the screen, and a
        // null token is handled in notTakeCall.
        this.url = intent.getStringExtra("external_vs_url");
        this.token = intent.getStringExtra("external_vs_token");

        this.toolbar.setDisplayHomeAsUpEnabled(false);
        this.toolbar.setTitle(Res.getString("app_name"));

        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // If there is no default ringtone uri, nothing rings, and nothing vibrates either, because
        // vibration starts only inside the ringtone branch.
        if (this.ringtoneManager == null) {
            Uri getRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (getRingtone != null) {
                this.ringtoneManager = RingtoneManager.getRingtone(getApplicationContext(), getRingtone);
            }
        }
        if (this.ringtoneManager != null) {
            if (!this.ringtoneManager.isPlaying()) {
                this.ringtoneManager.play();
                // Waveform timings alternate off and on, starting with off: wait 100ms, vibrate
                // 800ms, pause 800ms and so on. Repeat index 2 loops from the third entry, as
                // 800ms off/on pairs, until stopRingAndVibrate cancels it.
                long[] pattern = {100, 800, 800, 800, 800, 800, 800, 800, 800, 800};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 2));
            }
        }

        // The call view is placed absolutely at the top left at full size, so it covers the whole
        // root.
        this.rootCallRoom = this.createCallRoomView();
        this.rootCallRoom.show();
        this.rootCallRoom.setPositionType(YogaPositionType.ABSOLUTE);
        this.rootCallRoom.setPosition(YogaEdge.TOP, 0);
        this.rootCallRoom.setPosition(YogaEdge.LEFT, 0);
        this.rootCallRoom.setWidthPercent(100);
        this.rootCallRoom.setHeightPercent(100);

        this.root.appendChild(this.rootCallRoom);

        // Only ready accounts get through, and updates are moved to the main thread before the
        // label is touched.
        AccountSource accountSb = ServiceLocator.getInstance().getService(AccountSource.class);
        Disposable dis = accountSb.getSubject()
                .filter((Account account) -> account.isReady)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(account -> this.updateUI(account));
        this.disposables.add(dis);

        // Timeout for video call service
        Disposable subscription = Observable.just("timeout")
                .subscribeOn(Schedulers.io())
                .delay(600, TimeUnit.SECONDS)
                .map(val -> {
                    notTakeCall("timeout", token);
                    return val;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(val -> {
                    stopRingAndVibrate();
                    finishAndRemoveTask();
                });
        this.disposables.add(subscription);

        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called directly because rootCallRoom now exists, so the immersive flags apply at once
        // and do not wait for a focus event.
        onWindowFocusChanged(true);
        this.attachLayoutListeners();
        // Layout listeners are attached before the root view is added, so the first layout pass
        // reaches onFirstLayoutPass.
        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

        // Stops the heads-up notification service once the full call screen is showing.
        Intent i = new Intent(this, HeadsUpNotificationService.class);
        stopService(i);
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Computes the Yoga layout for the given size and then applies the frames to the Android
        // views; onLayoutChange repeats this on resize.
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // -1 means the extra is absent; otherwise the notification that launched this screen is
        // removed.
        int notificationId = intent.getIntExtra("notificationId", -1);
        if (notificationId != -1) {
            NotificationManagerCompat.from(this).cancel(notificationId);
        }
    }

    @Override
    public void onDestroy() {
        // Stops ringing before the base class tears down, so sound and vibration do not outlive
        // the screen.
        stopRingAndVibrate();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus can change before onCreate has built the call view; then there is nothing to
        // style.
        if (this.rootCallRoom == null) {
            return;
        }

        Log.d(TAG, "onWindowFocusChanged");

        // Immersive sticky mode hides the status and navigation bars, but only while focused and
        // while the call view is shown.
        if (hasFocus && !this.rootCallRoom.isHidden()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
