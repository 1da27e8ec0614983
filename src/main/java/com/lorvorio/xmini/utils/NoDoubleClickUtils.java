/*
 * Rejects clicks that come within 3000 ms of the previous call, tracked in one shared timestamp.
 */
package com.lorvorio.xmini.utils;

/**
 * 禁止重复点击
 */
public class NoDoubleClickUtils {
    //上次点击的时间
    private static long lastClickTime;

    //连续点击的间隔时间 单位：ms
    private final static int SPACE_TIME = 3000;

    public synchronized static boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        boolean isClick;
        if (currentTime - lastClickTime > SPACE_TIME) {
            isClick = false;
        } else {
            isClick = true;
        }
        // Updated on every call: calls at 0, 2000 and 4000 ms give false, true, true.
        lastClickTime = currentTime;
        return isClick;
    }
}
