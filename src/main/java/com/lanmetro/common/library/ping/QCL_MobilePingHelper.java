/*
 * Logs whether the Wi-Fi gateway answers a reachability check. doPing returns at once and runs the
 * check on a new thread, because isReachable can block for up to TIMEOUT_MS. The result goes only
 * to the debug log, so nothing is returned to the caller.
 */
package com.lanmetro.common.library.ping;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.lanmetro.debugtools.DebugLog;

import java.net.InetAddress;

/**
 * Checks, for the debug log, whether the local network itself answers (pings the Wi-Fi gateway) when a cloud
 * connection could not be set up.
 */
public class QCL_MobilePingHelper {

    /**
     * Wait handed to isReachable: 3000 ms.
     */
    private static final int TIMEOUT_MS = 3000;

    public static void doPing(Context context) {
        if (context == null) {
            return;
        }
        // The thread holds the application context when there is one, so a running check does not
        // keep an Activity alive.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread("QCL_MobilePingHelper") {
            @Override
            public void run() {
                try {
                    WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                    DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
                    // A gateway of 0 means DHCP reported none, for example when the device is not
                    // on Wi-Fi.
                    if (dhcp == null || dhcp.gateway == 0) {
                        DebugLog.log("[Ping] no Wi-Fi gateway to ping");
                        return;
                    }
                    int g = dhcp.gateway;
                    // DhcpInfo keeps the IPv4 address with the first octet in the lowest byte, so
                    // 0x0101A8C0 gives the bytes 192, 168, 1, 1, which is 192.168.1.1.
                    byte[] address = {(byte) (g & 0xff), (byte) ((g >> 8) & 0xff), (byte) ((g >> 16) & 0xff), (byte) ((g >> 24) & 0xff)};
                    InetAddress gateway = InetAddress.getByAddress(address);
                    long start = System.currentTimeMillis();
                    // The logged time covers only this blocking call and is written only when the
                    // gateway answered.
                    boolean reachable = gateway.isReachable(TIMEOUT_MS);
                    DebugLog.log("[Ping] gateway " + gateway.getHostAddress() + (reachable ? " answered in " + (System.currentTimeMillis() - start) + "ms" : " did not answer"));
                } catch (Exception e) {
                    // Any failure here is only logged and does not reach the caller.
                    DebugLog.log(e);
                }
            }
        }.start();
    }
}
