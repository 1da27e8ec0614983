/*
 * Stand-in for the Facebook sign-in SDK: only the members this app calls, not the real SDK.
 */
package com.facebook;

/**
 * A sign-in failure.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
