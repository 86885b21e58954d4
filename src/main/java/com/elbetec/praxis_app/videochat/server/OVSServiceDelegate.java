/*
 * Callback contract an accepted call's owner implements: each method is a plain notification with
 * no return value, so the service never waits on an answer from the implementor.
 */
package com.elbetec.praxis_app.videochat.server;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * What {@link OVSService} reports for an accepted call: the session channel's signalling, the
 * doctor leaving, and an acceptance the server refused.
 */
public interface OVSServiceDelegate {
    void onGotSessionDescription(SessionDescription description);

    void onGotCandidate(IceCandidate candidate);

    void onDoctorEndedCall();

    void doCallBreak();
}
