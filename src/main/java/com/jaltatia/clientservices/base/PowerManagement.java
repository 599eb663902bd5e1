package com.jaltatia.clientservices.base;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jaltatia.clientservices.client.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * PowerManagement: WiFi lock management for network power requirements.
 */
public class PowerManagement {
    private static final String TAG = PowerManagement.class.getSimpleName() + ".";

    /**
     * This member variable use to run specific verbose logging while developing, for debugging
     */
    private static final boolean DEBUG_POWER_MANAGEMENT = false;

    /**
     * Stays null when App had no context at construction. In that case addNetworkPowerRequirement
     * always returns 0.
     */
    private WifiManager mWiFiManager = null;

    /* Set of wifi locks for network power management
     * Set key = unique lock handle, Value = wifi lock data
     */
    private final Map<Long, WifiLockData> mWiFiLockDataSet = new HashMap<Long, WifiLockData>();

    /*
     * Member variables managing wifi lock set
     */
    private long mLockHandle = 0;
    private int mHighPerformanceWifiLockActiveCount = 0;
    private int mHighPerformanceWifiLockAcquireCount = 0;
    private int mHighPerformanceWifiLockReleaseCount = 0;
    private int mNormalWifiLockActiveCount = 0;
    private int mNormalWifiLockAcquireCount = 0;
    private int mNormalWifiLockReleaseCount = 0;


    public PowerManagement() {

        Context context = App.getContext();
        if (context != null) {
            mWiFiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        }
    }
    /**
     * This method tries to get Wifi Lock. It wraps {@link WifiManager.WifiLock} functionality.
     * <p/>
     * @param highPerf                - if true then {@link WifiManager#WIFI_MODE_FULL_HIGH_PERF}
     *                                  else {@link WifiManager#WIFI_MODE_FULL} mode will be used
     *                                  for network power requirement.
     * @param wifiLockDescription     - Name of the requester, used for logging.
     *<p/>
     *@return A unique number that represents added NetworkPowerRequirement.
     * A 0 return value indicates that the lock was not acquired successfully.
     **/
    public long addNetworkPowerRequirement(boolean highPerf, String wifiLockDescription) {
        final String methodTag = TAG + "addNetworkPowerRequirement(): ";
        long returnHandle = 0;

        // A lock is only taken while the network type is LAN, meaning Wi-Fi or Ethernet. Otherwise
        // 0 is returned and nothing is recorded.
        if (NetworkUtil.getNetworkType() == NetworkType.LAN && mWiFiManager != null) {
            WifiManager.WifiLock wifiLock = mWiFiManager.createWifiLock(
                        highPerf ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL,
                        "JaltatiaClientServices");
            if (wifiLock != null) {
                // Not reference counted, so one release drops the lock whatever the number of
                // acquire calls. Each handle owns its own WifiLock object, which keeps handles
                // independent.
                wifiLock.setReferenceCounted(false);
            } else {
                Log.e(methodTag + "WifiLock creation failed.");
                return 0;
            }
            // If acquire is refused, 0 is returned and no handle or statistics are recorded.
            try {
                wifiLock.acquire();
            } catch (java.lang.UnsupportedOperationException exc) {
                Log.e(methodTag + "Cannot acquire lock with reason \"" + exc.getCause()
                        + "\" and message \"" + exc.getMessage() + "\".");
                return 0;
            }

            // Record the fact that this WifiLock was acquired. And generate signature for the call.
            synchronized (mWiFiLockDataSet) {
                // increase the Lock handle
                mLockHandle = mLockHandle + 1;

                returnHandle = mLockHandle;
                // add the wifi lock data to the set
                WifiLockData wifiLockData = new WifiLockData(wifiLock, highPerf,
                        wifiLockDescription);
                mWiFiLockDataSet.put(mLockHandle, wifiLockData);

                if (highPerf) {
                    // Update statistics.
                    mHighPerformanceWifiLockAcquireCount = mHighPerformanceWifiLockAcquireCount + 1;
                    mHighPerformanceWifiLockActiveCount = mHighPerformanceWifiLockActiveCount + 1;
                } else {
                    // Update statistics.
                    mNormalWifiLockAcquireCount = mNormalWifiLockAcquireCount + 1;
                    mNormalWifiLockActiveCount = mNormalWifiLockActiveCount + 1;
                }
            }

            // The counters are read after leaving the monitor, so the logged values may already
            // include other threads' changes.
            if (highPerf) {
                // logging
                Log.d(methodTag + "Acquire high performance wifi lock: handle = "
                        + returnHandle + " RequesterName = \"" + wifiLockDescription + "\""
                        + " AcquireCount = " + mHighPerformanceWifiLockAcquireCount +
                        " ActiveCount = "
                        + mHighPerformanceWifiLockActiveCount);
            } else {
                // logging
                Log.d(methodTag + "Acquire normal wifi lock: handle = " + returnHandle
                        + " RequesterName = \"" + wifiLockDescription + "\""
                        + " AcquireCount = " + mNormalWifiLockAcquireCount + " ActiveCount = "
                        + mNormalWifiLockActiveCount);
            }
        }
        return returnHandle;
    }

    /**
     * This method tries to release Wifi Lock. It wraps {@link WifiManager.WifiLock} functionality
     * <p/>
     * @param wifiLockHandle  - A handle of acquired WiFi lock
     **/
    public void removeNetworkPowerRequirement(long wifiLockHandle) {
        // for releasing the wifi lock
        // remove the wifiLock data from the set
        WifiLockData wifiLockData;
        boolean lockHasBeenReleased;

        synchronized (mWiFiLockDataSet) {
            // Only the map removal is locked; the release happens outside it. An unknown, failed
            // (0) or already-removed handle does nothing, so a repeated remove is harmless.
            wifiLockData = mWiFiLockDataSet.remove(wifiLockHandle);
        }

        if (wifiLockData != null) {
            // get the wifiLock from it
            WifiManager.WifiLock wifiLock = wifiLockData.getWifiLock();

            lockHasBeenReleased = false;
            if (wifiLock != null) {
                wifiLock.release();
                lockHasBeenReleased = true;
            }
            // Statistics change only when a lock object was actually released.
            if (lockHasBeenReleased) {
                boolean isHighPerformanceLock = wifiLockData.isHighPerformance();

                synchronized (mWiFiLockDataSet) {
                    if (isHighPerformanceLock) {
                        // Update statistics.
                        mHighPerformanceWifiLockReleaseCount = mHighPerformanceWifiLockReleaseCount + 1;
                        mHighPerformanceWifiLockActiveCount = mHighPerformanceWifiLockActiveCount - 1;
                    } else {
                        // Update statistics.
                        mNormalWifiLockReleaseCount = mNormalWifiLockReleaseCount + 1;
                        mNormalWifiLockActiveCount = mNormalWifiLockActiveCount - 1;
                    }
                }
            }
        }
    }

    /**
     * Lists every outstanding handle with its requester name and lock mode.
     */
    public void logNetworkPowerRequirementDataDetails() {
        StringBuilder logBuffer = new StringBuilder();
        logBuffer.append("NetworkPowerRequirement - Details of wifiLockDataSet: ");
        synchronized (mWiFiLockDataSet) {
            int wifiLockDataSetSize = mWiFiLockDataSet.size();
            logBuffer.append(" size = "); logBuffer.append(wifiLockDataSetSize);
            logBuffer.append(" [lockhandle name type] :");
            Set<Map.Entry<Long, WifiLockData>> entrySet = mWiFiLockDataSet.entrySet();
            for (Map.Entry<Long, WifiLockData> entry : entrySet) {
                logBuffer.append("[");
                logBuffer.append(entry.getKey());
                WifiLockData wifiLockData = entry.getValue();
                logBuffer.append(" \"");
                logBuffer.append(wifiLockData.getRequesterName());
                logBuffer.append("\" ");
                if (wifiLockData.isHighPerformance()) {
                    logBuffer.append(" HighPerf]");
                } else {
                    logBuffer.append(" Normal] ");
                }
            }
        }
        Log.d(logBuffer.toString());
    }


    // These data reflect the status of WiFi lock usage between periods of data requests.
    // Calls for getting NetworkPowerRequirement Usage data will also reset the data.
    public WifiLockUsageData getAndResetNetworkPowerRequirementUsageData() {
        final int HighPerformanceWifiLockActiveCount;
        final int NormalWifiLockActiveCount;
        final int HighPerformanceWifiLockAcquireCount;
        final int HighPerformanceWifiLockReleaseCount;
        final int NormalWifiLockAcquireCount;
        final int NormalWifiLockReleaseCount;

        // Snapshot and reset happen in one synchronized block, so no acquire or release is lost
        // between reading and zeroing.
        synchronized (mWiFiLockDataSet) {
            HighPerformanceWifiLockActiveCount = mHighPerformanceWifiLockActiveCount;
            NormalWifiLockActiveCount = mNormalWifiLockActiveCount;
            HighPerformanceWifiLockAcquireCount = mHighPerformanceWifiLockAcquireCount;
            HighPerformanceWifiLockReleaseCount = mHighPerformanceWifiLockReleaseCount;
            NormalWifiLockAcquireCount = mNormalWifiLockAcquireCount;
            NormalWifiLockReleaseCount = mNormalWifiLockReleaseCount;

            // Reset the counters ,so that the value returned are only since this last call
            mHighPerformanceWifiLockAcquireCount = 0;
            mHighPerformanceWifiLockReleaseCount = 0;
            mNormalWifiLockAcquireCount = 0;
            mNormalWifiLockReleaseCount = 0;
        }

        return new WifiLockUsageData(
                HighPerformanceWifiLockActiveCount, HighPerformanceWifiLockAcquireCount,
                HighPerformanceWifiLockReleaseCount, NormalWifiLockActiveCount,
                NormalWifiLockAcquireCount, NormalWifiLockReleaseCount);
    }
}
