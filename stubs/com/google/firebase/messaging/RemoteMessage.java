package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: a push as a Bundle, like the real one. "from" and
 * "google.sent_time" (a long, ms) are the sender and time; every other String entry is data.
 */
public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public long getSentTime() {
        return bundle.getLong("google.sent_time", 0L);
    }
}
