package com.lorvorio.xmini.utils;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook sign-in for one activity. The activity must pass its onActivityResult on to
 * getCallbackManager(), which hands the answer to the callback given to login.
 */
public class FbLoginUtils {

    private Activity mActivity;
    private CallbackManager mCallbackManager;

    public FbLoginUtils(Activity activity) {
        mActivity = activity;
        mCallbackManager = CallbackManager.Factory.create();
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    /**
     * Opens the sign-in screen asking for the public profile and the e-mail address.
     */
    public void login(FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(mCallbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(mActivity,
                Arrays.asList("public_profile", "email"));
    }
}
