/*
 * A single event object posted on the app's message bus, filled by chained setters that each
 * return the same instance.
 */
package com.elbetec.praxis_app.core.events;

/**
 * A message on the app's event bus (AppMessageService): what happened ({@link #message}), its
 * area ({@link #type}, e.g. "account", "push", "lb"), an optional code and a description.
 * Built fluently: {@code new AppMessageEvent("patient_saved").type("patient")}.
 */
public class AppMessageEvent {
    public String message;
    /**
     * These three start as "" so toString never prints "null" for them unless a setter passes
     * null.
     */
    public String type = "";
    public String code = "";
    public String description = "";

    public AppMessageEvent(String message) {
        this.message = message;
    }

    public AppMessageEvent type(String type) {
        this.type = type;
        return this;
    }

    public AppMessageEvent code(String code) {
        this.code = code;
        return this;
    }

    public AppMessageEvent desc(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String toString() {
        // Example: new AppMessageEvent("saved").type("patient").code("1") prints
        // AppMessageEvent{patient/saved, code=1, }.
        return "AppMessageEvent{" + type + "/" + message + ", code=" + code + ", " + description + "}";
    }
}
