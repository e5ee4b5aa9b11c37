package com.velleno.eagle.util;

public class DoubleClickAble {
    private static final long INTERVAL_MS = 500;
    private static long lastClickTime;

    /** True when the previous call came less than half a second before. */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < INTERVAL_MS;
        lastClickTime = now;
        return fast;
    }
}
