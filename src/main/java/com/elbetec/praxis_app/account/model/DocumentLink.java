/*
 * Two public strings with no constructor, so both start null.
 */
package com.elbetec.praxis_app.account.model;

/** An extra document of a contract: its title and PDF address. */
public class DocumentLink {
    public String name;
    public String url;
}
