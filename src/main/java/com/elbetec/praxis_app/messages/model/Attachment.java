/*
 * An immutable pair of a file name and a download URL, both set in the constructor.
 */
package com.elbetec.praxis_app.messages.model;

/**
 * A file attached to a message: its file name and the URL it is downloaded from.
 */
public class Attachment {

    private final String name;
    private final String url;

    public Attachment(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
