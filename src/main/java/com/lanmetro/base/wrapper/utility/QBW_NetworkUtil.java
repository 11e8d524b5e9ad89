package com.lanmetro.base.wrapper.utility;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network state as the login and transfer code asks for it. Connective types as
 * QCL_NetworkCheck: 0 none, 1 other, 2 Wi-Fi/LAN, 3 mobile.
 */
public class QBW_NetworkUtil {

    /** Re-reads the connection state (call when connectivity changed). */
    public static void updateNetworkInfo(Context context) {
        QCL_NetworkCheck.networkIsAvailable(context);
    }

    public static boolean networkIsAvailable(Context context) {
        return QCL_NetworkCheck.networkIsAvailable(context);
    }

    /** Whether a network was there at the last check. */
    public static boolean isAvailable() {
        return QCL_NetworkCheck.getConnectiveType() != QCL_NetworkCheck.TYPE_NONE;
    }

    /** The connective type found at the last check. */
    public static int getConnectiveType() {
        return QCL_NetworkCheck.getConnectiveType();
    }

    /**
     * A QGenie box is its own Wi-Fi access point: it is reached on that link even when the
     * device reports no network, so only other servers need the network check.
     */
    public static boolean needCheckNetwork(QCL_Server server) {
        return server == null || !server.isQGenie();
    }

    /** This device's first non-loopback address of the family asked for, "" when there is none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4 && isIPv4) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && !isIPv4) {
                        String ip = address.getHostAddress();
                        int zone = ip.indexOf('%');
                        return (zone < 0 ? ip : ip.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }
}
