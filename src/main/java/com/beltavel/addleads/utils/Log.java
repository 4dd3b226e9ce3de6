package com.beltavel.addleads.utils;

/**
 * Hands log calls on to android.util.Log. AbbyInstance imports it, and SessionHandler, which sits
 * in this package and does not import android.util.Log, uses it as well.
 */
public class Log {

    private Log() {
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
