/*
 * Stand-in for the native core's side of the system events monitor. Under Robolectric it takes
 * SystemEventsMonitorImpl's four JNI calls, records them by name and logs them.
 */
package com.jaltatia.stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.jaltatia.clientservices.provider.systemeventsmonitor.SystemEventsMonitorImpl",
        isInAndroidSdk = false)
public class ShadowSystemEventsMonitorImpl {
    /** The name of each native method called, oldest first. */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void nativeNotifyApplicationVisible() {
        record("nativeNotifyApplicationVisible");
    }

    @Implementation
    protected void nativeNotifyApplicationNotVisible() {
        record("nativeNotifyApplicationNotVisible");
    }

    @Implementation
    protected void nativeNotifyUserActive() {
        record("nativeNotifyUserActive");
    }

    @Implementation
    protected void nativeNotifyDevicePowerOff() {
        record("nativeNotifyDevicePowerOff");
    }

    private static void record(String call) {
        Log.i("NativeCore", call + "()");
        calls.add(call);
    }
}
