package com.jaltatia.clientservices.base;

import android.app.Application;
import android.content.Context;

import com.jaltatia.sonic.SonicApp;

/**
 * The application, created by Android from the manifest. The services read it through get() and
 * getContext(), which return null until onCreate has run.
 */
public class App extends Application {
    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SonicApp.setContext(this);
    }

    public static App get() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance == null ? null : sInstance.getApplicationContext();
    }
}
