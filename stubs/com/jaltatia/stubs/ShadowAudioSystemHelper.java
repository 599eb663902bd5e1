/*
 * Stand-in for the native core's side of the sonic signal player. Under Robolectric it takes
 * AudioSystemHelper's JNI call, records it and logs it.
 */
package com.jaltatia.stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.jaltatia.sonic.AudioSystemHelper", isInAndroidSdk = false)
public class ShadowAudioSystemHelper {
    /** The isSuccess value of each onPlaySonicSignalFinishedJNI call, oldest first. */
    public static final List<Boolean> finished = new ArrayList<>();

    @Implementation
    protected static void onPlaySonicSignalFinishedJNI(boolean isSuccess) {
        Log.i("NativeCore", "onPlaySonicSignalFinishedJNI(" + isSuccess + ")");
        finished.add(isSuccess);
    }
}
