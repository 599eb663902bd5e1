/*
 * Tests SystemEventsMonitorImpl through ShadowSystemEventsMonitorImpl, which records each native
 * notification by name in a static list. The monitor gives each resumed activity a zero-width
 * touch view, reports not visible only after activities stay paused a while, reports visible on
 * resume, turns touches into user-active and a shutdown broadcast into power-off; stop ends all of
 * this.
 */
package com.jaltatia.clientservices.provider.systemeventsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.stubs.ShadowSystemEventsMonitorImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsMonitorImplTest {

    /**
     * Advances the main looper's clock, running the delayed tasks that fall due.
     */
    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void reportsVisibilityTouchesAndPowerOffUntilStopped() {
        // The recorded list is static, so it is emptied before each test.
        ShadowSystemEventsMonitorImpl.calls.clear();
        SystemEventsMonitorImpl monitor = new SystemEventsMonitorImpl();
        monitor.start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().resume();
        Map<Activity, View> views = ReflectionHelpers.getField(monitor, "mTouchDetectorViews");
        View touchView = views.get(activity.get());
        assertNotNull(touchView);
        assertEquals(0, touchView.getLayoutParams().width);
        assertNotNull(touchView.getParent());

        activity.pause();
        // A 4000 ms pause reports nothing, and the 2000 ms after resume add nothing either, so
        // resuming cancels the pending not-visible report.
        idleFor(4000);
        activity.resume();
        idleFor(2000);
        assertTrue(ShadowSystemEventsMonitorImpl.calls.isEmpty());
        assertTrue(monitor.isApplicationVisible());

        activity.pause();
        // Staying paused 5000 ms is enough for the not-visible report; resume reports visible at
        // once, without idling.
        idleFor(5000);
        assertFalse(monitor.isApplicationVisible());
        activity.resume();
        assertTrue(monitor.isApplicationVisible());

        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        touchView.dispatchTouchEvent(touch);
        // The same touch sent twice yields one user-active report.
        touchView.dispatchTouchEvent(touch);

        App.get().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // idleFor(0) lets the queued broadcast run before the calls are checked.
        idleFor(0);
        assertEquals(Arrays.asList("nativeNotifyApplicationNotVisible", "nativeNotifyApplicationVisible",
                "nativeNotifyUserActive", "nativeNotifyDevicePowerOff"), ShadowSystemEventsMonitorImpl.calls);

        monitor.stop();
        activity.pause();
        App.get().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // After stop, a pause long enough to report and another shutdown add nothing; the map is
        // emptied and the touch view detached.
        idleFor(6000);
        assertEquals(4, ShadowSystemEventsMonitorImpl.calls.size());
        assertTrue(views.isEmpty());
        assertNull(touchView.getParent());
    }

    @Test
    public void secondInstanceOfAnActivityGetsItsOwnTouchView() {
        ShadowSystemEventsMonitorImpl.calls.clear();
        SystemEventsMonitorImpl monitor = new SystemEventsMonitorImpl();
        monitor.start();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().resume();
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().resume();
        Map<Activity, View> views = ReflectionHelpers.getField(monitor, "mTouchDetectorViews");
        // A second activity instance gets its own entry, and the paused first keeps its view.
        View touchView = views.get(second.get());
        assertNotNull(touchView);
        assertNotNull(views.get(first.get()));

        second.pause();
        // With both activities paused 5000 ms, not-visible is reported, followed by visible on the
        // second's resume and user-active for a touch on its view.
        idleFor(5000);
        second.resume();
        touchView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Arrays.asList("nativeNotifyApplicationNotVisible", "nativeNotifyApplicationVisible",
                "nativeNotifyUserActive"), ShadowSystemEventsMonitorImpl.calls);
        monitor.stop();
        idleFor(0);
    }
}
