/*
 * Keeps one process-wide snapshot of the active network. Each check that takes a Context rebuilds
 * the snapshot from ConnectivityManager, and the Context-free getters only read it, so they report
 * whatever the last refresh found. It also answers whether an IPv4 address lies in a subnet of the
 * device's own interfaces, by comparing masked 32-bit values.
 */
package com.lanmetro.common.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetro.debugtools.DebugLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's connection state. Connective types: 0 none, 1 other, 2 Wi-Fi or Ethernet (LAN), 3 mobile.
 * The checks that take a Context refresh the state; the ones without read the last result.
 */
public class QCL_NetworkCheck {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_OTHER = 1;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_MOBILE = 3;

    /**
     * Both start as no connection and stay that way until the first refresh with a non-null
     * Context. A refresh that throws keeps whatever it had not yet overwritten.
     */
    private static volatile int sConnectiveType = TYPE_NONE;
    private static volatile boolean sAvailable = false;

    /** Refreshes the state; true when a network is connected. */
    public static boolean networkIsAvailable(Context context) {
        refresh(context);
        return sAvailable;
    }

    /**
     * Same result as networkIsAvailable, including its refresh.
     */
    public static boolean isNetworkAvailable(Context context) {
        return networkIsAvailable(context);
    }

    public static int getConnectiveType(Context context) {
        refresh(context);
        return sConnectiveType;
    }

    /** The type found by the last check. */
    public static int getConnectiveType() {
        return sConnectiveType;
    }

    /** True when the last check found a mobile-data connection. */
    public static boolean is3GConnected() {
        // Reads only the snapshot, so it stays false until a Context-taking check has run.
        return sAvailable && sConnectiveType == TYPE_MOBILE;
    }

    /** True when ip lies in the subnet of one of the device's own network interfaces (loopback counts). */
    public static boolean sameDomain(String ip) {
        if (ip == null || ip.trim().isEmpty()) {
            return false;
        }
        try {
            // For a literal, getByName only parses it; a host name here may cost a DNS lookup.
            InetAddress target = InetAddress.getByName(ip.trim());
            if (target.isLoopbackAddress()) {
                return true;
            }
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) {
                    continue;
                }
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    InetAddress own = ia.getAddress();
                    // Only IPv4 pairs are compared, because samePrefix reads exactly four bytes.
                    // An IPv6 target therefore returns true only through the loopback check.
                    if (own == null || !(own instanceof Inet4Address) || !(target instanceof Inet4Address)) {
                        continue;
                    }
                    if (samePrefix(own.getAddress(), target.getAddress(), ia.getNetworkPrefixLength())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    private static boolean samePrefix(byte[] a, byte[] b, int prefixLength) {
        // A prefix outside 1..32 falls back to 24, which gives the mask 255.255.255.0.
        if (prefixLength <= 0 || prefixLength > 32) {
            prefixLength = 24;
        }
        int value1 = ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
        int value2 = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        // -1 >>> n keeps the low 32-n bits set, and its complement keeps the top n bits: for 24
        // that is 0x000000FF, so the mask is 0xFFFFFF00. 32 is handled on its own because Java
        // shifts an int by n mod 32, so -1 >>> 32 would stay -1 and the mask would become 0.
        int mask = prefixLength == 32 ? -1 : ~(-1 >>> prefixLength);
        return (value1 & mask) == (value2 & mask);
    }

    private static void refresh(Context context) {
        if (context == null) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // No active network, or one that is not yet connected, clears both fields.
            if (info == null || !info.isConnected()) {
                sAvailable = false;
                sConnectiveType = TYPE_NONE;
                return;
            }
            sAvailable = true;
            // Ethernet is grouped with Wi-Fi as LAN, and WiMAX and DUN are grouped with mobile.
            // Any other platform type still counts as available, as TYPE_OTHER.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    sConnectiveType = TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_WIMAX:
                    sConnectiveType = TYPE_MOBILE;
                    break;
                default:
                    sConnectiveType = TYPE_OTHER;
                    break;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
