package com.lorvorio.xmini.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every text view of a screen the app's typeface. The app ships no font file, so this is
 * the system sans-serif.
 */
public class FontManger {

    /**
     * Walks root and all its descendants; TextView covers EditText and Button as well.
     */
    public static void changeFonts(ViewGroup root, Activity activity) {
        Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            } else if (view instanceof ViewGroup) {
                changeFonts((ViewGroup) view, activity);
            }
        }
    }
}
