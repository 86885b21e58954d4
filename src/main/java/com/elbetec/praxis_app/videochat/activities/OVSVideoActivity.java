package com.elbetec.praxis_app.videochat.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elbetec.praxis_app.telemed.OVSObject;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.videochat.fragments.CallFragment;
import com.elbetec.praxis_app.videochat.server.OVSService;
import com.elbetec.praxis_app.videochat.server.OVSServiceDelegate;

import app.core.Res;
import app.core.ServiceLocator;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The call screen of the in-app video consultation, opened from the lobby when the patient takes
 * the doctor's call. It accepts the call on the server, answers the doctor's offer, trades
 * candidates over {@link OVSService}'s session channel and hosts the controls of
 * {@link CallFragment}. The call ends on hang-up (the session is closed on the server) or when the
 * doctor leaves; a held call is noted in the OVS logbook, if one is registered.
 */
public class OVSVideoActivity extends Activity implements OVSServiceDelegate, CallFragment.OnCallEvents {
    private static final String TAG = "OVSVideoActivity";

    private static final String[] MANDATORY_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private OVSService ovsService;
    private PeerConnection peerConnection;
    private boolean micEnabled = true;
    private boolean callEnded = false;
    /** Set when the doctor's description arrives: from then on the call is held. */
    private Date callStart;

    /**
     * Camera and microphone, both needed before the lobby opens.
     */
    public static String[] getMandatoryPermissions() {
        return MANDATORY_PERMISSIONS.clone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Where the doctor's video would be drawn, with the call controls above it.
        FrameLayout rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);
        FrameLayout controls = new FrameLayout(this);
        controls.setId(View.generateViewId());
        rootView.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootView);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(controls.getId(), new CallFragment()).commit();
        }

        this.peerConnection = new PeerConnection(candidate -> this.ovsService.sendCandidate(candidate));

        this.ovsService = ServiceLocator.getInstance().getService(OVSService.class);
        this.ovsService.delegate = this;
        this.ovsService.doAcceptCall();
    }

    @Override
    protected void onDestroy() {
        if (!this.callEnded) {
            this.onCallHangUp();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.onCallHangUp();
    }

    /**
     * Closes the media side once and notes the held call.
     */
    private void endCall() {
        if (this.callEnded) {
            return;
        }
        this.callEnded = true;
        this.peerConnection.close();
        if (this.callStart != null) {
            saveDuration(this.callStart, new Date());
        }
    }

    /**
     * Adds {"startdate","enddate"} (UTC, as the LZD writes its times) to the entries the
     * TeleMedReceiver sends to the LZD.
     */
    static void saveDuration(Date start, Date end) {
        OVSObject ovs = TeleMedOVSService.loadOVSLogbook();
        if (ovs == null) {
            return;
        }
        try {
            JSONObject durations = ovs.getDurations().isEmpty() ? new JSONObject() : new JSONObject(ovs.getDurations());
            JSONArray entries = durations.optJSONArray("entries");
            if (entries == null) {
                entries = new JSONArray();
                durations.put("entries", entries);
            }
            JSONObject entry = new JSONObject();
            entry.put("startdate", DateHelper.format(start, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
            entry.put("enddate", DateHelper.format(end, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
            entries.put(entry);
            ovs.setDurations(durations.toString());
            TeleMedOVSService.saveOVSLogbook(ovs);
        } catch (JSONException e) {
            Log.d(TAG, "cannot note the call in the ovs logbook: " + e.getMessage());
        }
    }

    // CallFragment.OnCallEvents

    @Override
    public void onCallHangUp() {
        Log.d(TAG, "hang up");
        if (!this.callEnded) {
            this.ovsService.doCloseSession();
        }
        endCall();
        finish();
    }

    @Override
    public void onCameraSwitch() {
        // No camera in the media-less stand-in: the controls only change their icon.
        Log.d(TAG, "switch camera");
    }

    @Override
    public boolean onToggleMic() {
        this.micEnabled = !this.micEnabled;
        Log.d(TAG, "microphone " + (this.micEnabled ? "on" : "off"));
        return this.micEnabled;
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
    }

    // OVSServiceDelegate: called on the socket's thread

    @Override
    public void onGotSessionDescription(SessionDescription description) {
        Log.d(TAG, "got remote description: " + description.type.canonicalForm());
        runOnUiThread(() -> {
            if (this.callEnded) {
                return;
            }
            if (this.callStart == null) {
                this.callStart = new Date();
            }
            this.peerConnection.setRemoteDescription(new LoggingSdpObserver("set remote"), description);
            if (description.type == SessionDescription.Type.OFFER) {
                this.peerConnection.createAnswer(new LoggingSdpObserver("create answer") {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        peerConnection.setLocalDescription(new LoggingSdpObserver("set local"), answer);
                        ovsService.sendSessionDescription(answer);
                    }
                });
            }
        });
    }

    @Override
    public void onGotCandidate(IceCandidate candidate) {
        runOnUiThread(() -> {
            if (!this.peerConnection.addIceCandidate(candidate)) {
                Log.d(TAG, "remote candidate not taken: " + candidate);
            }
        });
    }

    @Override
    public void onDoctorEndedCall() {
        runOnUiThread(() -> {
            endCall();
            Toast.makeText(this, Res.getString("ovs_video_call_ended"), Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    public void doCallBreak() {
        runOnUiThread(() -> {
            endCall();
            if (isFinishing()) {
                return;
            }
            new AlertDialog.Builder(this)
                    .setMessage(Res.getString("ovs_video_call_failed"))
                    .setPositiveButton(Res.getString("ok"), (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
        });
    }

    private static class LoggingSdpObserver implements SdpObserver {
        private final String step;

        LoggingSdpObserver(String step) {
            this.step = step;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, step + " failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, step + " failed: " + error);
        }
    }
}
