/*
 * A mutable value holder; both flags start false, so a new property reads as a fresh remote value.
 */
package com.elbetec.praxis_app.account.model;

/**
 * One account setting (a key/value kept on the backend under {@code patient_api/v1/settings}),
 * as published by AccountPropertiesSource: {@code cached} when it was answered from the local
 * cache, {@code failed} when the remote query failed and the value is the default.
 */
public class AccountProperty {
    public String key;
    public String value;
    public boolean cached;
    public boolean failed;

    /**
     * Leaves cached and failed to be set by the publisher.
     */
    public AccountProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
