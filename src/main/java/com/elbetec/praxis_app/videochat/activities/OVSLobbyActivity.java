package com.elbetec.praxis_app.videochat.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.utils.HeadsUpNotificationService;
import com.elbetec.praxis_app.videochat.server.OVSService;
import com.elbetec.praxis_app.videochat.server.OVSServiceLobbyDelegate;

import app.core.Res;
import app.core.ServiceLocator;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

/**
 * Waiting room of the in-app video consultation. It connects {@link OVSService} (which enters the
 * lobby channel on the server's welcome), shows whether the doctor is online, and rings when the
 * doctor calls. Accepting opens {@link OVSVideoActivity}, which accepts the call on the server;
 * declining tells the server and keeps waiting.
 */
public class OVSLobbyActivity extends ToolbarActivity implements OVSServiceLobbyDelegate {
    private static final String TAG = "OVSLobbyActivity";
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    private OVSService ovsService;
    private LayoutTextLabel statusLabel;
    private LayoutNode rootCallRoom;
    private Ringtone ringtone;
    private Vibrator vibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The doctor may call while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.toolbar.setTitle(Res.getString("OVS_Section_name"));

        this.root.appendChild(this.createLobbyView());

        this.rootCallRoom = this.createCallRoomView();
        this.rootCallRoom.setPositionType(YogaPositionType.ABSOLUTE);
        this.rootCallRoom.setPosition(YogaEdge.TOP, 0);
        this.rootCallRoom.setPosition(YogaEdge.LEFT, 0);
        this.rootCallRoom.setWidthPercent(100);
        this.rootCallRoom.setHeightPercent(100);
        this.rootCallRoom.hide();
        this.root.appendChild(this.rootCallRoom);

        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        this.ovsService = ServiceLocator.getInstance().getService(OVSService.class);
        this.ovsService.lobbyDelegate = this;
        // Connection errors arrive as message texts.
        Disposable errors = this.ovsService.getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> this.setStatus(Res.getString("ovs_lobby_connection_error") + "\n" + message));
        this.disposables.add(errors);

        this.attachLayoutListeners();
        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

        // A ringing push for the lobby is answered by this screen.
        stopService(new Intent(this, HeadsUpNotificationService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the lobby shows, a video-call push does not ring over it (GcmMessagingService).
        MyApplication.instance.isOVSLobbyVisible = true;
        int notificationId = getIntent().getIntExtra("notificationId", -1);
        if (notificationId != -1) {
            NotificationManagerCompat.from(this).cancel(notificationId);
        }
        // Back from the call, the lobby takes the server's messages again.
        this.ovsService.lobbyDelegate = this;
        if (!this.ovsService.isConnected && !this.ovsService.isConnecting) {
            this.setStatus(Res.getString("ovs_lobby_connecting"));
            // nv-websocket's connect blocks until the handshake is done: not on the main thread.
            new Thread(this.ovsService::connect, "ovs-connect").start();
        }
    }

    @Override
    protected void onPause() {
        MyApplication.instance.isOVSLobbyVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopRingAndVibrate();
        if (this.ovsService.lobbyDelegate == this) {
            this.ovsService.disconnect();
        }
        super.onDestroy();
    }

    private LayoutNode createLobbyView() {
        LayoutNode content = new LayoutNode(this);
        content.setFlex(1.0f);
        content.setFlexDirection(YogaFlexDirection.COLUMN);
        content.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));

        LayoutTextLabel header = new LayoutTextLabel(this);
        content.appendChild(header);
        header.setText(Res.getString("ovs_lobby_header").toUpperCase());
        header.applyStyles("label.colored");
        header.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        LayoutNode card = new LayoutNode(this);
        content.appendChild(card);
        card.view.setBackgroundColor(Color.WHITE);
        card.setFlexDirection(YogaFlexDirection.COLUMN);
        card.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        card.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));

        LayoutTextLabel info = new LayoutTextLabel(this);
        card.appendChild(info);
        info.setText(Res.getString("ovs_lobby_info"));
        info.applyStyles("label");
        info.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));

        this.statusLabel = new LayoutTextLabel(this);
        card.appendChild(this.statusLabel);
        this.statusLabel.applyStyles("label");

        return content;
    }

    /**
     * Full-screen ringing view with a decline and an accept button, shown while the doctor calls.
     */
    private LayoutNode createCallRoomView() {
        LayoutNode view = new LayoutNode(this);
        view.setFlexDirection(YogaFlexDirection.COLUMN);
        view.setAlignItems(YogaAlign.CENTER);
        view.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        view.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(48));
        view.applyStyles(".label.ovsCallBackground");
        // Taps must not reach the lobby below.
        view.view.setClickable(true);

        LayoutTextLabel title = new LayoutTextLabel(this);
        view.appendChild(title);
        title.applyStyles("label.header1.whiteColored.centered");
        title.setText(Res.getString("ovs_lobby_call"));

        LayoutNode buttons = new LayoutNode(this);
        view.appendChild(buttons);
        buttons.setFlexDirection(YogaFlexDirection.ROW);
        buttons.setWidthPercent(64);
        buttons.setJustifyContent(YogaJustify.SPACE_BETWEEN);

        LayoutNode decline = this.createCallButton("drawable.red", 135, Res.getString("OVS_action_deny"));
        buttons.appendChild(decline);
        decline.children.get(0).view.setOnClickListener(v -> {
            Log.d(TAG, "do call decline");
            stopRingAndVibrate();
            this.rootCallRoom.hide();
            this.refreshLayout();
            this.ovsService.doDeclineCall();
        });

        LayoutNode accept = this.createCallButton("drawable.green", 0, Res.getString("OVS_action_answer"));
        buttons.appendChild(accept);
        accept.children.get(0).view.setOnClickListener(v -> {
            Log.d(TAG, "do call accept");
            stopRingAndVibrate();
            this.rootCallRoom.hide();
            this.refreshLayout();
            startActivity(new Intent(this, OVSVideoActivity.class));
        });

        return view;
    }

    /**
     * A round 56dp button with the phone glyph (turned by rotation) and a caption below it.
     */
    private LayoutNode createCallButton(String colorStyle, float rotation, String caption) {
        LayoutNode column = new LayoutNode(this);
        column.setAlignItems(YogaAlign.CENTER);

        View colorSource = new View(this);
        ThemeManager.getInstance().applyStyle(colorSource, colorStyle);
        ShadowImage shape = new ShadowImage();
        shape.borderRadius = DensityUtils.dpToPxInt(28);
        shape.borderWidth = 0;
        if (colorSource.getBackground() instanceof ColorDrawable) {
            shape.backgroundColor = ((ColorDrawable) colorSource.getBackground()).getColor();
        }

        LayoutNode button = new LayoutNode(this);
        column.appendChild(button);
        button.view.setBackground(shape);
        button.setJustifyContent(YogaJustify.CENTER);
        button.setAlignItems(YogaAlign.CENTER);
        button.setHeight(DensityUtils.dpToPxInt(56));
        button.setWidth(DensityUtils.dpToPxInt(56));

        LayoutTextLabel icon = new LayoutTextLabel(this);
        button.appendChild(icon);
        icon.setText("\ue0cd");
        icon.setHeight(DensityUtils.dpToPxInt(28));
        icon.setWidth(DensityUtils.dpToPxInt(28));
        icon.view.setRotation(rotation);
        ThemeManager.getInstance().applyStyle(icon.view, "label.icon.bigIcon.white");

        LayoutTextLabel label = new LayoutTextLabel(this);
        column.appendChild(label);
        label.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        label.setText(caption);
        label.applyStyles(".label.centered.white");

        return column;
    }

    private void setStatus(String text) {
        this.statusLabel.setText(text);
        this.statusLabel.dirty();
        this.refreshLayout();
    }

    private void refreshLayout() {
        int w = this.root.view.getWidth();
        int h = this.root.view.getHeight();
        if (w > 0 && h > 0) {
            onLayoutChange(w, h);
        }
    }

    private void startRingAndVibrate() {
        if (this.ringtone == null) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri != null) {
                this.ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            }
        }
        if (this.ringtone != null && !this.ringtone.isPlaying()) {
            this.ringtone.play();
        }
        if (this.vibrator != null) {
            long[] pattern = {100, 800, 800, 800, 800, 800, 800, 800, 800, 800};
            this.vibrator.vibrate(VibrationEffect.createWaveform(pattern, 2));
        }
    }

    private void stopRingAndVibrate() {
        if (this.ringtone != null && this.ringtone.isPlaying()) {
            this.ringtone.stop();
        }
        if (this.vibrator != null) {
            this.vibrator.cancel();
        }
    }

    // OVSServiceLobbyDelegate: called on the socket's thread

    @Override
    public void onPing() {
        this.ovsService.doPong();
    }

    @Override
    public void onUpdateRequired() {
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(Res.getString("update_required"))
                    .setMessage(Res.getString("update_required_message"))
                    .setPositiveButton(Res.getString("ok"), (dialog, which) -> finish())
                    .show();
        });
    }

    @Override
    public void onDoctorOnline() {
        runOnUiThread(() -> this.setStatus(Res.getString("ovs_lobby_doctor_online")));
    }

    @Override
    public void onDoctorOffline() {
        runOnUiThread(() -> {
            // A doctor who went offline no longer calls.
            if (!this.rootCallRoom.isHidden()) {
                stopRingAndVibrate();
                this.rootCallRoom.hide();
            }
            this.setStatus(Res.getString("ovs_lobby_doctor_offline"));
        });
    }

    @Override
    public void onDoctorCall() {
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            this.rootCallRoom.show();
            this.refreshLayout();
            startRingAndVibrate();
        });
    }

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
