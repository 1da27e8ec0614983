/*
 * Stand-in for the Facebook sign-in SDK: only the members this app calls, not the real SDK.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * What a successful sign-in returns.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
