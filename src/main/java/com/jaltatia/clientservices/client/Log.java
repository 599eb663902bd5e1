package com.jaltatia.clientservices.client;

/**
 * Client services logging, passed on to android.util.Log under one tag.
 */
public final class Log {
    public static final String TAG = "JaltatiaClientServices";

    private Log() { }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
