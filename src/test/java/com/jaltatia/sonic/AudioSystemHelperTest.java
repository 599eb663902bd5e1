/*
 * Tests AudioSystemHelper's sonic signal player by calling its private static playSonicSignal and
 * stopPlaySonicSignal through reflection, with ShadowAudioSystemHelper recording each finish
 * callback. Playing raises the ring stream volume and turns the speakerphone on; when playback
 * ends both are restored and one success is reported; a bad WAV header fails before any of this.
 */
package com.jaltatia.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.jaltatia.stubs.ShadowAudioSystemHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioSystemHelperTest {
    private AudioManager am;

    /** A WAV of 16-bit mono PCM: 8000 samples a second, half a second long. */
    public static byte[] wav() {
        // A 44-byte header then 8000 bytes of zero samples; at 2 bytes a sample that is 4000
        // samples, 0.5 s at 8000 Hz.
        int sampleRate = 8000;
        int dataSize = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + data, fmt chunk size 16, format 1 (PCM), one
        // channel, sample rate, byte rate rate × 2, block align 2 at offset 32, 16 bits, then the
        // data size.
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return b.array();
    }

    private static int play(byte[] wav, float volume, boolean loop) throws Exception {
        java.lang.reflect.Method play = AudioSystemHelper.class.getDeclaredMethod("playSonicSignal",
                byte[].class, int.class, float.class, boolean.class);
        play.setAccessible(true);
        // Passes the whole array length and returns the SonicResult ordinal the native caller
        // would get.
        return (Integer) play.invoke(null, wav, wav.length, volume, loop);
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Known start state: ring volume 2, speaker off, no finish calls recorded.
        am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        am.setSpeakerphoneOn(false);
        ShadowAudioSystemHelper.finished.clear();
    }

    @Test
    public void playsAtTheAskedVolumeThenRestoresAndReports() throws Exception {
        assertEquals(SonicResult.SUCCESS.ordinal(), play(wav(), 50, false));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(am.isSpeakerphoneOn());

        // 600 ms passes the 500 ms clip, so playback has ended and the finish has run.
        idleFor(600);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(Collections.singletonList(true), ShadowAudioSystemHelper.finished);
    }

    @Test
    public void loopPlaysUntilStopped() throws Exception {
        assertEquals(SonicResult.SUCCESS.ordinal(), play(wav(), 0, true));
        // Volume 0 sets the ring stream to its maximum; after 1600 ms, over three clip lengths,
        // the loop has reported no finish.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), am.getStreamVolume(AudioManager.STREAM_RING));
        idleFor(1600);
        assertTrue(ShadowAudioSystemHelper.finished.isEmpty());

        java.lang.reflect.Method stop = AudioSystemHelper.class.getDeclaredMethod("stopPlaySonicSignal");
        stop.setAccessible(true);
        stop.invoke(null);
        idleFor(600);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(Collections.singletonList(true), ShadowAudioSystemHelper.finished);
    }

    @Test
    public void brokenHeaderFails() throws Exception {
        byte[] wav = wav();
        wav[0] = 'X';
        assertEquals(SonicResult.FAILED.ordinal(), play(wav, 50, false));
        byte[] inconsistent = wav();
        // Offset 32 is block align, and 4 no longer matches one 16-bit channel; the 20-byte copy
        // ends inside the fmt chunk.
        inconsistent[32] = 4;
        assertEquals(SonicResult.FAILED.ordinal(), play(inconsistent, 50, false));
        assertEquals(SonicResult.FAILED.ordinal(), play(Arrays.copyOf(wav(), 20), 50, false));
        // Failed plays leave the ring volume untouched.
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
    }
}
