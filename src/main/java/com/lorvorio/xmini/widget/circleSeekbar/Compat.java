package com.lorvorio.xmini.widget.circleSeekbar;

import android.view.View;

/**
 * Relative (start/end) padding of a view, which the dial uses to find its centre.
 */
public class Compat {

    public static int getPaddingStart(View view) {
        return view.getPaddingStart();
    }

    public static int getPaddingEnd(View view) {
        return view.getPaddingEnd();
    }
}
