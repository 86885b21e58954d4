/*
 * A plain caption and address pair; both fields are public and may be changed after construction.
 */
package com.elbetec.praxis_app.account.model;

/** A web link of the practice, shown as a button with its caption. */
public class DoctorLink {
    public String caption;
    public String url;

    public DoctorLink(String caption, String url) {
        this.caption = caption;
        this.url = url;
    }
}
