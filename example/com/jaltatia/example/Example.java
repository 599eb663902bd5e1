/*
 * Exercises the client services in one Robolectric test and prints what each one reports. Wake
 * locks, network state and Wi-Fi locks are driven through their public APIs. The audio effects,
 * the sonic player and the system events monitor are loaded by class name and driven through the
 * reflective call helper, so members that are not public can still be invoked. Device state that
 * the services read, such as the active network and the available audio effects, is set on
 * Robolectric's shadows before the matching calls. Timed work runs by advancing the main looper's
 * clock with idleFor rather than by sleeping.
 */
package com.jaltatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.base.CpuWakeLock;
import com.jaltatia.clientservices.base.NetworkUtil;
import com.jaltatia.clientservices.base.PowerManagement;
import com.jaltatia.clientservices.base.WakeLockUsageData;
import com.jaltatia.clientservices.base.WifiLockUsageData;
import com.jaltatia.clientservices.collaboration.contentsharing.ContentSharingOpenGLRenderer;
import com.jaltatia.clientservices.collaboration.drawing.Line2D;
import com.jaltatia.clientservices.collaboration.drawing.Segment2D;
import com.jaltatia.stubs.ShadowAudioSystemHelper;
import com.jaltatia.stubs.ShadowSystemEventsMonitorImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;

/**
 * Does the native core's part: calls each job's entry point as the core would, through reflection
 * where the entry point is not public, and prints what comes back. Run under Robolectric with
 * mvn test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Searches only the methods declared on the target's own class, not inherited ones, and takes
     * the first one whose name and parameter count match. Overloads with the same count are not
     * told apart, and getDeclaredMethods returns them in no fixed order. When the target is a
     * Class, the method is invoked with a null receiver, so it must be static.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        // Reached when no declared method has this name and arity, even if a superclass declares
        // one.
        throw new NoSuchMethodException(method);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due within that span,
     * including delayed posts.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        // CPU wake lock and its usage report
        long first = CpuWakeLock.acquireWakeLock("example");
        // Both handles come from the same name, and the first is released on its own, so isHeld is
        // read while the second is still outstanding.
        long second = CpuWakeLock.acquireWakeLock("example");
        CpuWakeLock.releaseWakeLock(first);
        System.out.println("wake lock: handles " + first + ", " + second + "; held after one release: " + CpuWakeLock.isHeld());
        CpuWakeLock.releaseWakeLock(second);
        // Read only after both releases, so the whole acquire/release sequence above falls inside
        // this report.
        WakeLockUsageData wake = CpuWakeLock.getAndResetWakeLockUsageData();
        System.out.println("wake lock usage: active " + wake.activeCount + ", acquires " + wake.acquireCount
                + ", releases " + wake.releaseCount + ", segments " + wake.activeSegments + ", " + wake.activeTimeMs + " ms");

        // Network state, on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        // ShadowNetworkInfo.newInstance takes no type name, so the field is written directly,
        // giving getNetworkTypeName something to return for this instance.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Makes the Wi-Fi info the active network of the shadowed ConnectivityManager, so the
        // NetworkUtil queries below see it.
        shadowOf((ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        System.out.println("network: connected " + NetworkUtil.isConnectedToNetwork() + ", type "
                + NetworkUtil.getNetworkType() + ", name " + NetworkUtil.getNetworkTypeName(wifi));

        // Local addresses
        System.out.println("addresses: " + NetworkUtil.getIPAddressesToken() + "; 10.1.2.3 is IPv4: "
                + NetworkUtil.isIPv4Address("10.1.2.3") + ", 10.1.2 is IPv4: " + NetworkUtil.isIPv4Address("10.1.2"));

        // Wi-Fi lock for network power
        PowerManagement power = new PowerManagement();
        // The returned handle is what removeNetworkPowerRequirement takes back. The usage report
        // is fetched after the removal, so both the acquire and the release fall inside it.
        long wifiLock = power.addNetworkPowerRequirement(true, "example");
        power.logNetworkPowerRequirementDataDetails();
        power.removeNetworkPowerRequirement(wifiLock);
        WifiLockUsageData wifiUsage = power.getAndResetNetworkPowerRequirementUsageData();
        System.out.println("wifi lock: handle " + wifiLock + ", high performance acquires "
                + wifiUsage.highPerformanceAcquireCount + ", releases " + wifiUsage.highPerformanceReleaseCount);

        // Distance from (6,3) to the line and to the segment (0,0)-(4,0)
        PointF point = new PointF(6, 3);
        // The point lies past the segment's end (4,0). Its distance to the infinite line y = 0 is
        // just 3, while the nearest point of the segment is the end itself, at hypot(2, 3) = √13 ≈
        // 3.61.
        System.out.println("distance: line " + new Line2D(0, 0, 4, 0).distance(point)
                + ", segment " + new Segment2D(0, 0, 4, 0).distance(point));

        // Microphone effects, on a device that offers echo cancellation only
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "echo canceller", "example"));
        // No constructor arguments are passed, and every method is reached through call(), so it
        // does not matter whether they are public.
        Object effects = ReflectionHelpers.callConstructor(
                Class.forName("com.jaltatia.clientservices.media.AudioEffectNative"));
        call(effects, "setAudioSessionId", 1);
        // Only an echo-cancellation descriptor was registered above, so the two starts run against
        // a device that lists just one of the two effects.
        System.out.println("audio effects: echo cancellation " + call(effects, "startEchoCancellation")
                + ", noise suppression " + call(effects, "startNoiseSuppression"));
        call(effects, "shutdown");

        // Sonic signal, a quarter second of 16-bit mono PCM at 8000 Hz
        ByteBuffer wav = ByteBuffer.allocate(44 + 4000).order(ByteOrder.LITTLE_ENDIAN);
        // Canonical 44-byte header: RIFF size 36 + 4000 is the file length minus 8, then PCM
        // format 1, one channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2 and 16 bits.
        // The 4000 data bytes are 2000 samples, which is 0.25 s, left as allocate's zeros.
        wav.put("RIFF".getBytes()).putInt(36 + 4000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(4000);
        Class<?> sonic = Class.forName("com.jaltatia.sonic.AudioSystemHelper");
        // The receiver is a Class, so call() invokes the static method. wav.capacity() is 4044,
        // the whole buffer with its header.
        Object played = call(sonic, "playSonicSignal", wav.array(), wav.capacity(), 50f, false);
        // 300 ms exceeds the 250 ms signal, so looper tasks due by its end have run before the
        // finished flag is read.
        idleFor(300);
        System.out.println("sonic signal: result " + played + ", native side told finished: "
                + ShadowAudioSystemHelper.finished);

        // System events, reported to the native core's stand-in
        Object monitor = ReflectionHelpers.callConstructor(Class.forName(
                "com.jaltatia.clientservices.provider.systemeventsmonitor.SystemEventsMonitorImpl"));
        // Started before the activity exists, so the resume and pause below happen while it is
        // monitoring.
        call(monitor, "start");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().resume().pause();
        // Gives the monitor five seconds of looper time, so delayed work it posted on the pause
        // runs before visibility is read.
        idleFor(5000);
        System.out.println("system events: visible after pause " + call(monitor, "isApplicationVisible"));
        // Back in the foreground before the shutdown broadcast. idleFor(0) then runs the tasks
        // already queued on the main looper, such as the broadcast delivery, without moving the
        // clock.
        activity.resume();
        App.get().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idleFor(0);
        call(monitor, "stop");
        // Read after stop, so it holds every call recorded during the run.
        System.out.println("system events: native core told " + ShadowSystemEventsMonitorImpl.calls);

        // Content sharing, with the GL thread's calls made here
        GLSurfaceView view = new GLSurfaceView(App.getContext());
        // The constructor installs the renderer on the view in RENDERMODE_WHEN_DIRTY, so nothing
        // draws until the calls below.
        ContentSharingOpenGLRenderer renderer = new ContentSharingOpenGLRenderer(view);
        // The renderer's code never reads the GL10 or EGLConfig arguments and calls GLES20
        // directly, so nulls are enough when driving it from the test thread.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1000, 1000);
        // A frame of a new size reaches the layer's listener through setFrame.
        renderer.setContentFrame(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        renderer.setCursorPosition(100, 100);
        renderer.setPaused(true);
        // This is the first draw, so mLastFrameTime is still 0 and the plane is handed a duration
        // of 0.
        renderer.onDrawFrame(null);
        Object content = ReflectionHelpers.getField(renderer, "mLayer");
        System.out.println("content sharing: 1920x1080 shown on 1000x1000 at x " + ReflectionHelpers.getField(content, "m_x")
                + ", y " + ReflectionHelpers.getField(content, "m_y") + ", " + ReflectionHelpers.getField(content, "m_width")
                + "x" + ReflectionHelpers.getField(content, "m_height"));
    }
}
