/*
 * Reports the device's network state through the system ConnectivityManager and classifies it as
 * LAN for Wi‑Fi or Ethernet, WAN for any other connected type, or NONE. getNetworkType() with no
 * arguments prefers the network bound to the process, if any, and then hands the resulting
 * NetworkInfo to the one-argument overload. When no NetworkInfo exists and Build.MODEL is "sdk",
 * both the connectivity check and the type lookup report a connection. It also formats type and
 * extra-info strings and lists the device's routable IP addresses.
 */
package com.jaltatia.clientservices.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network Utility Interface for Network Utilities (Network connectivity)
 */
public final class NetworkUtil {
    private static final String NETWORK_TYPE_WIFI = "WIFI";

    private NetworkUtil() {
        // empty
    }

    /**
     * Check if Network is available or not.
     */
    public static boolean isConnectedToNetwork() {
        // App.getContext() is dereferenced directly, so the application context must already be
        // set when this is called.
        ConnectivityManager cm = (ConnectivityManager)App.getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // A null NetworkInfo means there is no active network.
        if (networkInfo == null) {
            // Emulator non-stop use.
            if (Build.MODEL.equals("sdk")) {
                return true;
            }
            else {
                return false;
            }
        }

        return networkInfo.isConnected();
    }

    public static String getNetworkTypeName(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return "";
        }
        String pNetworkTypeName = networkInfo.getTypeName();
        String pNetworkTypeSubName = networkInfo.getSubtypeName();
        // For example, type "MOBILE" with subtype "LTE" gives "MOBILE[LTE]", while a blank subtype
        // such as "  " gives just "MOBILE".
        if (pNetworkTypeSubName != null && !pNetworkTypeSubName.trim().isEmpty()) {
            return pNetworkTypeName + "[" + pNetworkTypeSubName + "]";
        }
        else {
            return pNetworkTypeName;
        }
    }

    public static String getNetworkName(NetworkInfo networkInfo) {
        String pNetworkName = "";
        if (networkInfo == null) {
            return pNetworkName;
        }
        // getExtraInfo() may return null, which is mapped to "" so callers never receive null.
        pNetworkName = networkInfo.getExtraInfo();
        if (pNetworkName != null) {
            return pNetworkName;
        }
        return "";
    }

    public static NetworkType getNetworkType(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            // Emulator non-stop use.
            if (Build.MODEL.equals("sdk")) {
                return NetworkType.LAN;
            }
            else {
                return NetworkType.NONE;
            }

        }
        // A NetworkInfo that exists but is not connected counts as NONE.
        if (networkInfo.isConnected()) {
            int type = networkInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    return NetworkType.LAN;
                default:
                    return NetworkType.WAN;
            }
        }
        return NetworkType.NONE;
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager)App.getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // check if the NetworkInfo is bound to a network interface
        Network network = null;
        // API 23 and later ask for the network bound to this process, and API 21–22 use the older
        // static call; below API 21 network stays null and the active network's info is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            network = cm.getBoundNetworkForProcess();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            network = ConnectivityManager.getProcessDefaultNetwork();
        }
        // The SDK check is repeated because getNetworkInfo(Network) is only available from API 21.
        if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // need the info associated with this specific interface
            networkInfo = cm.getNetworkInfo(network);
        }
        return getNetworkType(networkInfo);
    }

    /**
     * Check whether the given string is a valid IPv4 address or not
     */
    public static boolean isIPv4Address(String address) {

        String[] ipTokens = address.split("\\.");
        if (ipTokens.length != 4) {
            return false;
        }
        for (String ipToken : ipTokens) {
            int i;
            try {
                i = Integer.parseInt(ipToken);
            } catch (NumberFormatException e) {
                return false;
            }
            if (i < 0 || i > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return an array of IP address. IPv6 addresses will have
     * any zone id removed. Loopback and link local addresses are skipped.
     */
    public static ArrayList<String> getIPAddressesToken() {
        ArrayList<String> ipAddresses = new ArrayList<String>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ifc : interfaces) {
                List<InetAddress> addresses = Collections.list(ifc.getInetAddresses());
                for (InetAddress addr : addresses) {
                    String sAddr = addr.getHostAddress();
                    // Upper-casing only changes IPv6 hex digits; IPv4 strings come out unchanged.
                    String upCaseAddr = sAddr.toUpperCase();
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        if (isIPv4Address(upCaseAddr)) {
                            ipAddresses.add(upCaseAddr);
                        } else {
                            // For example, "2001:DB8::1%WLAN0" is cut to "2001:DB8::1"; an address
                            // without '%' is added whole.
                            int delim = upCaseAddr.indexOf('%'); // drop IPv6 zone id suffix
                            ipAddresses.add(delim < 0 ? upCaseAddr : upCaseAddr.substring(0, delim));
                        }
                    } else {
                        Log.println(Log.DEBUG, "JaltatiaClientServices",
                                "Ignoring loopback or link local IP address " + upCaseAddr);
                    }
                }
            }
        } catch (SocketException ex) {
        } catch (NullPointerException e) {
        }
        // If enumerating interfaces throws, the addresses gathered before the failure are
        // returned, possibly none.
        return ipAddresses;
    }
}
