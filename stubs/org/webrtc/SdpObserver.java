package org.webrtc;

/**
 * STAND-IN for WebRTC's SdpObserver (the native WebRTC library is not served here): the outcome
 * of creating or setting a session description.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
