package com.jaltatia.sonic;

import android.content.Context;

/**
 * Keeps the application context for the sonic signal player. The application sets it on start.
 */
public final class SonicApp {
    private static Context sContext;

    private SonicApp() { }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
