/*
 * Stand-in for the Facebook sign-in SDK: only the members this app calls, not the real SDK.
 */
package com.facebook;

/**
 * A signed-in user's token. The current one is set by a successful login and cleared by logOut.
 */
public class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Null when nobody is signed in.
     */
    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * Null clears the current token.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }
}
