package com.jaltatia.clientservices.media;

import android.util.Log;

/**
 * Base class that logs under the client services tag. Callers pass only the end of a message:
 * the class name and the calling method's name go in front, e.g.
 * "AudioEffectNative.hasEchoCancellation = true".
 */
abstract class Logger {
    private static final String TAG = com.jaltatia.clientservices.client.Log.TAG;

    protected void logD(String message) {
        Log.d(TAG, prefix() + message);
    }

    protected void logI(String message) {
        Log.i(TAG, prefix() + message);
    }

    protected void logE(String message) {
        Log.e(TAG, prefix() + message);
    }

    // Frame 0 is this method, 1 the logX method and 2 its caller.
    private String prefix() {
        String method = new Throwable().getStackTrace()[2].getMethodName();
        return getClass().getSimpleName() + "." + method + " ";
    }
}
