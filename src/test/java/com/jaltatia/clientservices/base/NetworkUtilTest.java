/*
 * Tests NetworkUtil against network states planted in Robolectric's ConnectivityManager shadow:
 * the active network's type maps to LAN, WAN or NONE, type names gain a bracketed subtype, local
 * addresses are filtered, and IPv4 strings are validated. The two helpers are package-visible so
 * PowerManagementTest can plant the same states.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    /**
     * Replaces the active network for every later NetworkUtil call in this test; null leaves no
     * active network at all.
     */
    static void setActiveNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) App.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * ShadowNetworkInfo.newInstance takes state, type, subtype 0, available and connected but no
     * names, so the type and subtype names are written into NetworkInfo's private fields.
     */
    static NetworkInfo network(int type, String typeName, String subTypeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subTypeName);
        return info;
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        // Wi-Fi counts as LAN and mobile as WAN, and a mobile network with subtype LTE is named
        // "MOBILE[LTE]".
        setActiveNetwork(network(ConnectivityManager.TYPE_WIFI, "WIFI", "", true));
        assertEquals(NetworkType.LAN, NetworkUtil.getNetworkType());
        assertTrue(NetworkUtil.isConnectedToNetwork());

        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE", true);
        setActiveNetwork(mobile);
        assertEquals(NetworkType.WAN, NetworkUtil.getNetworkType());
        assertEquals("MOBILE[LTE]", NetworkUtil.getNetworkTypeName(mobile));

        setActiveNetwork(null);
        assertEquals(NetworkType.NONE, NetworkUtil.getNetworkType());
        assertFalse(NetworkUtil.isConnectedToNetwork());
    }

    @Test
    public void networkInfoEdgeCases() {
        // Ethernet is LAN too, but a Wi-Fi network that is not connected gives NONE, so the
        // connection state counts as well as the type; an empty subtype adds no brackets.
        assertEquals(NetworkType.LAN, NetworkUtil.getNetworkType(
                network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", "", true)));
        assertEquals(NetworkType.NONE, NetworkUtil.getNetworkType(
                network(ConnectivityManager.TYPE_WIFI, "WIFI", "", false)));
        assertEquals("", NetworkUtil.getNetworkTypeName(null));
        assertEquals("WIFI", NetworkUtil.getNetworkTypeName(
                network(ConnectivityManager.TYPE_WIFI, "WIFI", "", true)));
        assertEquals("", NetworkUtil.getNetworkName(null));
    }

    @Test
    public void addressesLeaveOutLoopbackAndLinkLocal() throws Exception {
        ArrayList<String> expected = new ArrayList<>();
        // The expectation is built from the host's own interfaces in the same order: loopback and
        // link-local addresses dropped, text upper-cased, and any IPv6 zone suffix from '%' onward
        // removed.
        for (NetworkInterface ifc : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(ifc.getInetAddresses())) {
                if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                    expected.add(addr.getHostAddress().toUpperCase().replaceAll("%.*", ""));
                }
            }
        }
        ArrayList<String> addresses = NetworkUtil.getIPAddressesToken();
        assertEquals(expected, addresses);
        assertFalse(addresses.contains("127.0.0.1"));
        for (String address : addresses) {
            assertFalse(address.contains("%"));
        }
    }

    @Test
    public void ipv4Validation() {
        // A valid address needs four dot-separated decimal parts, each at most 255; three parts,
        // 256, a letter or IPv6 text all fail.
        assertTrue(NetworkUtil.isIPv4Address("192.168.0.255"));
        assertFalse(NetworkUtil.isIPv4Address("192.168.0"));
        assertFalse(NetworkUtil.isIPv4Address("192.168.0.256"));
        assertFalse(NetworkUtil.isIPv4Address("192.168.x.1"));
        assertFalse(NetworkUtil.isIPv4Address("2001:DB8::1"));
    }
}
