package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * STAND-IN for WebRTC's PeerConnection (the native WebRTC library, and with it camera, microphone
 * and the media transport, is not served here). It keeps the offer/answer state of one call so the
 * signalling runs as with the real one, but carries no media: an answer is a session without media
 * sections, and setting the local description gathers a single host candidate on 127.0.0.1.
 * Callbacks run on the calling thread. The real one is made by PeerConnectionFactory; this one is
 * made directly.
 */
public class PeerConnection {

    /** The one callback of the real observer the app uses. */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
    }

    private final Observer observer;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private boolean closed = false;

    public PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            sdpObserver.onSetFailure("closed");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    /**
     * Takes no MediaConstraints, unlike the real createAnswer(SdpObserver, MediaConstraints).
     */
    public void createAnswer(SdpObserver sdpObserver) {
        if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        String sdp = "v=0\r\n"
                + "o=- " + Math.abs(new Random().nextLong()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n";
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            sdpObserver.onSetFailure("closed");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate(firstMid(), 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    }

    /** False while no remote description is set, as with the real one. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) {
            return false;
        }
        // Candidates are only stored; the real one hands them to ICE to check connectivity.
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        // Only sets a flag; the real close also shuts down the transports and media.
        closed = true;
    }

    private String firstMid() {
        if (remoteDescription != null) {
            for (String line : remoteDescription.description.split("\r?\n")) {
                if (line.startsWith("a=mid:")) {
                    return line.substring(6).trim();
                }
            }
        }
        return "0";
    }
}
