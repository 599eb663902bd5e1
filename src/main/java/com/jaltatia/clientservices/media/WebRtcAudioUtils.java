package com.jaltatia.clientservices.media;

import android.os.Build;

/**
 * Platform version checks for the audio code.
 */
final class WebRtcAudioUtils {
    private WebRtcAudioUtils() { }

    static boolean runningOnJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
