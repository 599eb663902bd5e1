package com.jaltatia.clientservices.provider.systemeventsmonitor;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * PCS Android System Event Monitoring class.
 *
 * <p>SystemEventsMonitorImpl monitors the Android system
 * events, like: application brought to background or foreground, user touches, device power off. It notifies the PCS Core
 * about these events through the native layer (JNI).</p>
 *
 * @see App
 */
class SystemEventsMonitorImpl implements Application.ActivityLifecycleCallbacks {

    /**
     * The time to delay the reporting to PCS core of application not being visible
     * to the user.  This delay allows for one activity to finish and another to
     * start (the logic will just skip reporting not visible...).  Increase the
     * delay to allow for activity transitions (and other stalls) that are longer
     * than this delay but do not want the app not visible.
     */
    private static final long DELAY_BEFORE_REPORTING_NOT_VISIBLE_MS = 5 * 1000;

    /**
    * Constants for the Device Power OFF intent received from various devices.
    */
    private static final String QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";

    /**
     * Storage used by the native layer.
     */
    private long mNativeStorage;

    /**
     * Handler that implements reporting application not visible to core delays.
     * NOTE:  This handler runs on the main looper (UI thread).
     */
    private final Handler mNotVisibleDelayHandler = new Handler(Looper.getMainLooper());
    /**
     * Runnable that will on delay notify application not visible.
     * Needs to be interrupted if the application becomes visible.
     */
    private Runnable mNotVisibleNotifier;

    /**
     * Flag set when the application is visible, false otherwise.
     */
    private boolean mVisible = true;

    /**
     * Flag set when the application is visible and the user is active, false otherwise;
     */
    private boolean mUserActive = true;

    /**
     * Flag indicating that the stop method has been called and that calls to native should be guarded.
     */
    private boolean mStopped = true;

    /**
     * Registered broadcast receiver to receive device power off events.
     */
    BroadcastReceiver mReceiver = null;

    /**
     * Class used to detect screen touches.
     * This class is attached to an invisible view added to each activity
     * and removed when the activity is destroyed or monitoring stops.
     */
    private class TouchNotifier implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            /*
             * Notify the user is active
             */
            if (mVisible && !mUserActive) {
                // The unlocked check above is only a quick filter; mStopped is read again under
                // the lock so nothing reaches native after stop().
                synchronized (SystemEventsMonitorImpl.this) {
                    // stops native calls when stopped to prevent un-triggered asynchronous touch events after activities are closed
                    if (!mStopped) {
                        Log.d("SystemEventsMonitorImpl.TouchNotifier.notifyUserActive()");
                        mUserActive = true;
                        SystemEventsMonitorImpl.this.nativeNotifyUserActive();
                    }
                }
            }

            // Returning false leaves the event unconsumed, so this view never changes how the app
            // reacts to touches.
            return false;
        }
    }

    /**
     * Keyed by activity instance, so each live activity, even of the same class, has its own
     * touch view, and destroying it removes only that one.
     */
    private final Map<Activity, View> mTouchDetectorViews =
            new HashMap<>();

    private void attachTouchDetectorViewIfNotPresent(final Activity ac) {
        /*
         * If the activity hasn't been seen yet, then there won't be any touch view
         */
        if (!mTouchDetectorViews.containsKey(ac)) {
            /*
             * Add an invisible View to the activity to watch for touches
             */
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    0,
                    0,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            // The zero-size window with FLAG_WATCH_OUTSIDE_TOUCH gets ACTION_OUTSIDE for touches
            // elsewhere on screen. FLAG_NOT_TOUCH_MODAL passes those touches on to the windows
            // behind, and FLAG_NOT_FOCUSABLE leaves input focus with the activity.
            final WindowManager wm = ac.getWindowManager();
            final View view = new View(ac);
            Log.d("SystemEventsMonitorImpl.attachTouchDetectorView(): Created view for activity " + ac.getClass());
            view.setOnTouchListener(new TouchNotifier());
            wm.addView(view, lp);

            mTouchDetectorViews.put(ac, view);
        }
        else {
            Log.d("SystemEventsMonitorImpl.attachTouchDetectorView(): Found existing view for activity " + ac.getClass());
        }
    }

    /**
     * @return true if the application is visible to the user, false otherwise
     */
    boolean isApplicationVisible() {
        // Starts true and becomes false only after the delayed not-visible report runs.
        return mVisible;
    }

    /**
     * Called to start us monitoring system state.
     */
    void start() {
        Log.w("SystemEventsMonitorImpl.start()");

        synchronized(this) {

            Application app = App.get();

            // With no Application, mStopped is left unchanged and nothing is registered.
            if (app == null) {
                return;
            }

            // Registered once, so the one unregister in stop() removes the callbacks.
            if (mStopped) {
                app.registerActivityLifecycleCallbacks(this);
            }
            mStopped = false;

            /*
             * Register for the device power off broadcasts.
             * Register the receiver only if it has not been already created.
             */
            if(mReceiver == null) {
                // Covers both the standard shutdown action and the quick-boot power-off action.
                // Because of the null check, repeated start() calls register the receiver only
                // once.
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
                intentFilter.addAction(QUICKBOOT_POWEROFF);
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        if (Intent.ACTION_SHUTDOWN.equals(action)
                                || QUICKBOOT_POWEROFF.equals(action)) {
                            Log.w("SystemEventsMonitorImpl.notifyDevicePowerOff()");
                            synchronized (SystemEventsMonitorImpl.this) {
                                if (!mStopped) {
                                    SystemEventsMonitorImpl.this.nativeNotifyDevicePowerOff();
                                }
                            }
                        }
                    }
                };
                app.registerReceiver(mReceiver, intentFilter);
            }
        }
    }

    /**
     * Called to stop us from monitoring system state.
     */
    void stop() {
        Log.w("SystemEventsMonitorImpl.stop()");

        synchronized(this) {

            Application app = App.get();

            if (app == null) {
                return;
            }

            mStopped = true;
            app.unregisterActivityLifecycleCallbacks(this);

            if (mNotVisibleNotifier != null) {
                // Cancels a pending report so nothing reaches native after stopping; mVisible
                // keeps its last value.
                mNotVisibleDelayHandler.removeCallbacks(mNotVisibleNotifier);
                mNotVisibleNotifier = null;
            }

            if (mReceiver != null) {
                app.unregisterReceiver(mReceiver);
                mReceiver = null;
            }

            // The views were added on the main thread by lifecycle callbacks, and they must be
            // removed on that same thread. Keeping all map access on the main thread lets the map
            // go without a lock.
            final Handler h = new Handler(Looper.getMainLooper());
            final Runnable r = new Runnable() {

                // Set when the Runnable is built inside stop(), using the application context
                // instead of any single activity.
                private final WindowManager mWindowManager = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);

                @Override
                public void run() {
                    for (final Map.Entry<Activity, View> entry : mTouchDetectorViews.entrySet()) {
                        final View view = entry.getValue();
                        mWindowManager.removeView(view);
                        Log.d("SystemEventsMonitorImpl.stop(): View removed from activity " + entry.getKey().getClass());
                    }

                    mTouchDetectorViews.clear();
                }
            };

            h.post(r);
        }
    }

    /*
     * Methods for the ActivityLifecycleCallbacks interface.
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d("SystemEventsMonitorImpl.onActivityCreated()");
        attachTouchDetectorViewIfNotPresent(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The entry is removed first, so an activity without a view only logs.
        final View view = mTouchDetectorViews.remove(activity);
        Log.d("SystemEventsMonitorImpl.onActivityDestroyed()");
        if (view != null) {
            final WindowManager windowManager = activity.getWindowManager();
            // Removed at once because the activity's window is being torn down.
            windowManager.removeViewImmediate(view);
            Log.d("SystemEventsMonitorImpl.onActivityDestroyed(): View removed from activity " + activity.getClass());
        }
        else {
            Log.d("SystemEventsMonitorImpl.onActivityDestroyed(): No view found for activity " + activity.getClass());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        Log.d("SystemEventsMonitorImpl.onActivityPaused()");

        // Pausing only schedules the not-visible report; a resume within the delay cancels it, so
        // switching between activities is never reported.
        notifyNotVisible();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

        Log.d("SystemEventsMonitorImpl.onActivityResumed()");

        attachTouchDetectorViewIfNotPresent(activity);
        // The touch view is attached first, so touches are caught as soon as the app is visible
        // again.
        notifyVisible(activity);
    }

    private void notifyVisible(final Activity activity) {
        Log.d("SystemEventsMonitorImpl.notifyVisible()");

        synchronized(this) {
            if (!mStopped) {
                if (mNotVisibleNotifier != null) {
                    mNotVisibleDelayHandler.removeCallbacks(mNotVisibleNotifier);
                    mNotVisibleNotifier = null;
                }

                // Only a change from not visible to visible is reported; resuming while still
                // visible makes no native call.
                if (!mVisible) {
                    mVisible = true;
                    SystemEventsMonitorImpl.this.nativeNotifyApplicationVisible();
                }
            }
        }
    }

    private void notifyNotVisible()  {
        Log.d("SystemEventsMonitorImpl.startNotVisibleNotifier()");

        synchronized(this) {
            if (!mStopped) {
                // Only one notifier can be pending. Further pauses neither queue another nor push
                // back the deadline, which stays 5000 ms after the first pause.
                if (mVisible && mNotVisibleNotifier == null) {
                    mNotVisibleNotifier = new Runnable() {
                        @Override
                        public void run() {
                            Log.d("SystemEventsMonitorImpl.mNotVisibleNotifier.run(): App is no longer visible");
                            // Runs on the main looper. Clearing mUserActive means the next touch
                            // reports user active again, and clearing mNotVisibleNotifier lets a
                            // later pause schedule a new report.
                            mVisible = false;
                            mUserActive = false;
                            mNotVisibleNotifier = null;

                            // stop() may have run after this was posted, so mStopped is checked
                            // again before calling native.
                            synchronized(SystemEventsMonitorImpl.this) {
                                if (!mStopped) {
                                    SystemEventsMonitorImpl.this.nativeNotifyApplicationNotVisible();
                                }
                            }
                        }
                    };
                    mNotVisibleDelayHandler.postDelayed(mNotVisibleNotifier, DELAY_BEFORE_REPORTING_NOT_VISIBLE_MS);
                }
            }
        }
    }

    /*
     * Native methods implemented in PCS Core to notify it about system events and mutable state.
     */

    private native void nativeNotifyApplicationVisible();
    private native void nativeNotifyApplicationNotVisible();
    private native void nativeNotifyUserActive();
    private native void nativeNotifyDevicePowerOff();
}
