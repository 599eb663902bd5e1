/*
 * Tests AudioEffectNative's echo cancellation, gain control and noise suppression against effects
 * registered with Robolectric's ShadowAudioEffect: an effect starts only once a session id is set
 * and its type is offered, start and stop report success as booleans, and shutdown ends both.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.AudioEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectNativeTest {

    /**
     * Registers a descriptor whose type UUID is the given effect type, with a random
     * implementation UUID.
     */
    private static void offer(UUID type) {
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "effect", "test"));
    }

    @Test
    public void offeredEffectsStartOnTheSessionAndStop() {
        offer(AudioEffect.EFFECT_TYPE_AEC);
        offer(AudioEffect.EFFECT_TYPE_AGC);
        offer(AudioEffect.EFFECT_TYPE_NS);
        AudioEffectNative effects = new AudioEffectNative();
        // No session id yet, so even an offered effect does not start.
        assertFalse(effects.startEchoCancellation());

        effects.setAudioSessionId(7);
        assertTrue(effects.startEchoCancellation());
        assertTrue(effects.startAutomaticGainControl());
        assertTrue(effects.startNoiseSuppression());
        for (String field : new String[] {"mEchoCanceller", "mAutomaticGainControl", "mNoiseSuppressor"}) {
            assertTrue(ReflectionHelpers.<AudioEffect>getField(effects, field).getEnabled());
        }
        assertTrue(effects.stopEchoCancellation());
        assertTrue(effects.stopAutomaticGainControl());
        assertTrue(effects.stopNoiseSuppression());
        // Stopping an effect that is already stopped returns false.
        assertFalse(effects.stopNoiseSuppression());

        assertTrue(effects.startNoiseSuppression());
        // After shutdown neither stop nor a fresh start succeeds.
        effects.shutdown();
        assertFalse(effects.stopNoiseSuppression());
        assertFalse(effects.startNoiseSuppression());
    }

    @Test
    public void effectNotOfferedDoesNotStart() {
        AudioEffectNative effects = new AudioEffectNative();
        effects.setAudioSessionId(7);
        // Nothing is offered here, so each start fails even with a session id set.
        assertFalse(effects.hasEchoCancellation());
        assertFalse(effects.startEchoCancellation());
        assertFalse(effects.startAutomaticGainControl());
        assertFalse(effects.startNoiseSuppression());
    }
}
