package com.lorvorio.xmini;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lorvorio.xmini.utils.LogUtils;

/**
 * The application: keeps the application context for static helpers, starts Fresco for the song
 * covers and reports screens and actions for analytics.
 */
public class XminiApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        Fresco.initialize(this);
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Reports that a screen was shown. Analytics has no service here: this stand-in only logs the
     * screen name.
     */
    public void sendSession(String screen) {
        LogUtils.d("analytics", "session: " + screen);
    }

    /**
     * Reports a user action. Analytics has no service here: this stand-in only logs the category
     * and action.
     */
    public void sendActionEvent(String category, String action) {
        LogUtils.d("analytics", "event: " + category + " / " + action);
    }
}
