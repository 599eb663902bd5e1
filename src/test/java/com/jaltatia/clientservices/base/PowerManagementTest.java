/*
 * Tests PowerManagement's Wi-Fi locks: on a LAN network each power requirement gets a handle
 * backed by a Wi-Fi lock, removing the handle releases it, and the usage report splits its counts
 * into high-performance and normal requirements. The network is planted with NetworkUtilTest's
 * helpers before each PowerManagement is built.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PowerManagementTest {

    /**
     * Reads the private mWiFiLockDataSet map, keyed by handle, to reach the WifiLock behind a
     * handle.
     */
    @SuppressWarnings("unchecked")
    private static WifiManager.WifiLock lockOf(PowerManagement pm, long handle) throws Exception {
        Field set = PowerManagement.class.getDeclaredField("mWiFiLockDataSet");
        set.setAccessible(true);
        return ((Map<Long, WifiLockData>) set.get(pm)).get(handle).getWifiLock();
    }

    @Test
    public void wifiLockIsHeldOnLanAndReleasedByHandle() throws Exception {
        NetworkUtilTest.setActiveNetwork(NetworkUtilTest.network(ConnectivityManager.TYPE_WIFI, "WIFI", "", true));
        PowerManagement pm = new PowerManagement();

        // true asks for a high-performance lock; each requirement gets its own non-zero handle.
        long highPerf = pm.addNetworkPowerRequirement(true, "call");
        long normal = pm.addNetworkPowerRequirement(false, "chat");
        assertTrue(highPerf != 0 && normal != 0 && highPerf != normal);
        WifiManager.WifiLock lock = lockOf(pm, highPerf);
        assertTrue(lock.isHeld());
        pm.logNetworkPowerRequirementDataDetails();

        pm.removeNetworkPowerRequirement(highPerf);
        // Removing the same handle twice counts only one release, as the report below shows.
        pm.removeNetworkPowerRequirement(highPerf);
        assertFalse(lock.isHeld());

        // The chat requirement is still held, so the normal counts show one active, one acquired
        // and none released.
        WifiLockUsageData data = pm.getAndResetNetworkPowerRequirementUsageData();
        assertEquals(0, data.highPerformanceActiveCount);
        assertEquals(1, data.highPerformanceAcquireCount);
        assertEquals(1, data.highPerformanceReleaseCount);
        assertEquals(1, data.normalActiveCount);
        assertEquals(1, data.normalAcquireCount);
        assertEquals(0, data.normalReleaseCount);

        // After a reset the acquire count starts again at zero while the active count carries
        // over.
        data = pm.getAndResetNetworkPowerRequirementUsageData();
        assertEquals(1, data.normalActiveCount);
        assertEquals(0, data.normalAcquireCount);
    }

    @Test
    public void noWifiLockOffLan() {
        // On mobile (WAN) no lock is taken: the handle is 0 and no acquire is counted.
        NetworkUtilTest.setActiveNetwork(NetworkUtilTest.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE", true));
        PowerManagement pm = new PowerManagement();
        assertEquals(0, pm.addNetworkPowerRequirement(true, "call"));
        assertEquals(0, pm.getAndResetNetworkPowerRequirementUsageData().highPerformanceAcquireCount);
    }
}
