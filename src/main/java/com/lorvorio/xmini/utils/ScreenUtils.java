package com.lorvorio.xmini.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Screen density conversion and the app's version name.
 */
public class ScreenUtils {

    /**
     * Converts dp to pixels for the screen's density, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The versionName of this app's package, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
