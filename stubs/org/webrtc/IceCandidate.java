package org.webrtc;

/**
 * STAND-IN for WebRTC's IceCandidate (the native WebRTC library is not served here): one
 * connectivity candidate as the signalling carries it.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        // The real toString also appends serverUrl and the adapter type.
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
