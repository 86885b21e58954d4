/*
 * Holds values that cannot change after construction, except mobileId, which setMobileId may
 * replace.
 */
package com.elbetec.praxis_app.account;

/**
 * The stored sign-in of the legacy (pre-OAuth) backend: user id, user token and the id of this
 * device's mobile record. Any of them may be null when the user never signed in.
 */
public class UserCredentials {
    private final String userId;
    private final String token;
    /**
     * Not final, unlike the other two, so it can be filled in later through setMobileId.
     */
    private String mobileId;

    public UserCredentials(String userId, String token, String mobileId) {
        this.userId = userId;
        this.token = token;
        this.mobileId = mobileId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }
}
