package org.webrtc;

import java.util.Locale;

/**
 * STAND-IN for WebRTC's SessionDescription (the native WebRTC library is not served here): an SDP
 * text with its type, as the signalling sends and receives it.
 */
public class SessionDescription {

    public enum Type {
        OFFER,
        PRANSWER,
        ANSWER,
        ROLLBACK;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
