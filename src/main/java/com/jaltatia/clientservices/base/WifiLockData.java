package com.jaltatia.clientservices.base;

import android.net.wifi.WifiManager.WifiLock;

/**
 * One held Wi-Fi lock of PowerManagement, with its mode and the name of its requester.
 */
public class WifiLockData {
    private final WifiLock mWifiLock;
    private final boolean mHighPerformance;
    private final String mRequesterName;

    public WifiLockData(WifiLock wifiLock, boolean highPerformance, String requesterName) {
        mWifiLock = wifiLock;
        mHighPerformance = highPerformance;
        mRequesterName = requesterName;
    }

    public WifiLock getWifiLock() {
        return mWifiLock;
    }

    public boolean isHighPerformance() {
        return mHighPerformance;
    }

    public String getRequesterName() {
        return mRequesterName;
    }
}
