package com.jaltatia.sonic;

/**
 * Sonic signal logging, passed on to android.util.Log.
 */
final class Log {
    private static final String TAG = "JaltatiaSonic";

    private Log() { }

    static void LOGI(String message) {
        android.util.Log.i(TAG, message);
    }

    static void LOGE(String message) {
        android.util.Log.e(TAG, message);
    }
}
