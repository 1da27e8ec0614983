package com.lorvorio.xmini.utils;

import android.widget.Toast;

import com.lorvorio.xmini.XminiApplication;

/**
 * Short toasts on the application context.
 */
public class ToastUtils {

    public static void showShort(String msg) {
        Toast.makeText(XminiApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
