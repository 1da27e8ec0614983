/*
 * Stand-in for the Facebook sign-in SDK: only the members this app calls, not the real SDK.
 */
package com.facebook;

/**
 * Told how a sign-in ended: with a result, cancelled by the user, or failed.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
