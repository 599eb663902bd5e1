/*
 * Three static checks, each returning the platform effect class's isAvailable; the private
 * constructor prevents instances.
 */
package com.jaltatia.clientservices.media;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * Tells whether the device offers each microphone effect.
 */
final class WebRtcAudioEffects {
    private WebRtcAudioEffects() { }

    static boolean canUseAcousticEchoCanceler() {
        return AcousticEchoCanceler.isAvailable();
    }

    static boolean canUseAutomaticGainControl() {
        return AutomaticGainControl.isAvailable();
    }

    static boolean canUseNoiseSuppressor() {
        return NoiseSuppressor.isAvailable();
    }
}
