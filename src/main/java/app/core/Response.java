/*
 * A keyed result carrying a Status and a mutable map of named values; set and withValues return
 * the same instance so calls can be chained.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public class Response {
    public String key;
    public Status status;
    public Map values;

    /**
     * Defaults to SUCCESS with a fresh empty HashMap.
     */
    public Response(String key) {
        this(key, Status.SUCCESS);
    }

    public Response(String key, Status status) {
        this(key, status, new HashMap());
    }

    public Response(String key, Status status, Map values) {
        this.key = key;
        this.status = status;
        this.values = values;
    }

    public Object lookup(String key) {
        return values.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T find(String key) {
        Object value = lookup(key);
        if (value != null) {
            return (T) value;
        }
        return null;
    }

    public Response set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * Replaces the map reference itself, so later set calls write into the caller's map.
     */
    public Response withValues(Map values) {
        this.values = values;
        return this;
    }

    public enum Status { ERROR, WAIT, SUCCESS, LOCK };
}
