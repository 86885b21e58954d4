/*
 * A mutable token record with value equality over all five fields.
 */
package com.elbetec.praxis_app.account.model;

import java.util.Objects;

/**
 * An OAuth token of the backend ({@code patient_api/v1/oauth/token}): access and refresh token,
 * type, lifetime in seconds ({@code expires_in}) and creation time in unix seconds
 * ({@code created_at}).
 */
public class AuthToken {
    public String accessToken;
    public String refreshToken;
    public String tokenType;
    public int expireIn;
    public long createdAt;

    /** True once created_at + expires_in (seconds) lies in the past. */
    public boolean isExpired() {
        // The int lifetime is widened to long before the sum; with created_at 1000 and expires_in
        // 3600 the token counts as expired from second 4600 on, the boundary included.
        return System.currentTimeMillis() / 1000L >= createdAt + expireIn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuthToken)) return false;
        AuthToken t = (AuthToken) o;
        // Objects.equals lets any of the three strings be null on both sides.
        return expireIn == t.expireIn && createdAt == t.createdAt
                && Objects.equals(accessToken, t.accessToken)
                && Objects.equals(refreshToken, t.refreshToken)
                && Objects.equals(tokenType, t.tokenType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessToken, refreshToken, tokenType, expireIn, createdAt);
    }
}
