package com.lanmetro.common.library.util;

import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmail.R;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Shared rules about NAS addresses: default ports, what kind of address a host is (LAN IP, cloud name, DDNS),
 * device names taken from cloud names, and the same-NAS check after a login.
 */
public class QCL_QNAPCommonResource {

    public static final String SYSTEM_PORT_SSL_OFF = "8080";
    public static final String SYSTEM_PORT_SSL_ON = "443";
    public static final int SYSTEM_PORT_SSL_OFF_INT = 8080;
    public static final int SYSTEM_PORT_SSL_ON_INT = 443;
    /** Second port tried when the default port is unanswered and auto port is on. */
    public static final String SYSTEM_PORT_SSL_OFF_RETRY = "5000";
    public static final String SYSTEM_PORT_SSL_ON_RETRY = "5001";

    /** The label every cloud DDNS name holds ("device" + this + "com", or .cn / test sites). */
    private static final String CLOUD_DOMAIN_KEY = ".myqnapcloud.";
    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
    private static final Pattern DEVICE_NAME = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9-]*$");

    /** Port hint for the port fields, e.g. "Default: 443". */
    public static String getHintPortText(Context context, boolean ssl) {
        String port = ssl ? SYSTEM_PORT_SSL_ON : SYSTEM_PORT_SSL_OFF;
        if (context == null) {
            return port;
        }
        return context.getString(R.string.qcl_default_port_hint, port);
    }

    /**
     * Drops what was learned about the old address of a server whose host was changed: LAN IPs,
     * external IP, DDNS names, cloud name, device name and cloud link ids.
     */
    public static QCL_Server cleanSever(QCL_Server server, Context context) {
        if (server == null) {
            return null;
        }
        server.setLocalIP(new HashMap<String, String>());
        server.setExternalIP("");
        server.setAllDdnsToList(new ArrayList<String>());
        server.setMycloudnas("");
        server.setDeviceName("");
        server.setVlinkId("");
        server.setDeviceId("");
        return server;
    }

    /** The host as the user entered it, trimmed. */
    public static String getFullHostName(QCL_Server server) {
        if (server == null || server.getHost() == null) {
            return "";
        }
        return server.getHost().trim();
    }

    /**
     * The cloud device name of a server: its stored device name, else the first label of its host or of its
     * cloud name when that is a cloud DDNS name; "" when it has none (never null).
     */
    public static String getDeviceNameFromServer(QCL_Server server) {
        if (server == null) {
            return "";
        }
        if (!TextUtils.isEmpty(server.getDeviceName())) {
            return server.getDeviceName();
        }
        String name = getDeviceNameFromMyqnapcloudDDNS(server.getHost());
        if (name.isEmpty()) {
            name = getDeviceNameFromMyqnapcloudDDNS(server.getMycloudnas());
        }
        return name;
    }

    /** The name the cloud link service knows the NAS by ("" when the server has no cloud name). */
    public static String getVlinkHostName(QCL_Server server) {
        return getDeviceNameFromServer(server);
    }

    /** A cloud DDNS name -> its first label ("mynas"); anything that is not a cloud DDNS name -> "". */
    public static String getDeviceNameFromMyqnapcloudDDNS(String ddns) {
        if (!checkHasQNAPcloudName(ddns)) {
            return "";
        }
        String host = ddns.trim();
        return host.substring(0, host.indexOf('.'));
    }

    /** The first cloud DDNS name of the list, or "". */
    public static String getMyqnapcloudFromList(ArrayList<String> ddnsList) {
        if (ddnsList != null) {
            for (String ddns : ddnsList) {
                if (checkHasQNAPcloudName(ddns)) {
                    return ddns.trim();
                }
            }
        }
        return "";
    }

    /** True when the server knows a cloud name other than the host it was reached by, so that name is worth a try. */
    public static boolean needTryMyqnapcloudAgain(String host, String mycloudnas) {
        return checkHasQNAPcloudName(mycloudnas) && (host == null || !host.trim().equalsIgnoreCase(mycloudnas.trim()));
    }

    /** True for a cloud DDNS name (a host holding CLOUD_DOMAIN_KEY, not an IP). */
    public static boolean checkHasQNAPcloudName(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String h = host.trim().toLowerCase(Locale.US);
        int index = h.indexOf(CLOUD_DOMAIN_KEY);
        return index > 0 && !isIPAddress(h);
    }

    /** True for a cloud device name: a cloud DDNS name or a bare device name (no dots, not an IP). */
    public static boolean checkIsMyQNAPcloud(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String n = name.trim();
        return checkHasQNAPcloudName(n) || (DEVICE_NAME.matcher(n).matches() && !n.equalsIgnoreCase("localhost"));
    }

    /** True for a domain name that is neither an IP address nor a cloud name (a DDNS host). */
    public static boolean checkIsDDNS(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String h = host.trim();
        return h.contains(".") && !isIPAddress(h) && !checkHasQNAPcloudName(h);
    }

    /** True for an address of the local network: private, loopback or link-local IPs, and "localhost". */
    public static boolean checkIsLanIP(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String h = host.trim();
        if (h.equalsIgnoreCase("localhost")) {
            return true;
        }
        return checkIsLanExternalIP(h);
    }

    /** True when the text is an IP literal of a local network (private, loopback, link-local or unique local). */
    public static boolean checkIsLanExternalIP(String host) {
        if (TextUtils.isEmpty(host) || !isIPAddress(host.trim())) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(stripBrackets(host.trim()));
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
                return true;
            }
            if (address instanceof Inet6Address) {
                // unique local fc00::/7
                return (address.getAddress()[0] & 0xfe) == 0xfc;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * After a login, compares what the NAS reports (LAN IPs, cloud name) with what is stored for the server.
     * Returns "" when it is the same NAS or nothing is stored to compare, else the warning text to show.
     */
    public static String checkIsSameNAS(Context context, QCL_Server server, QCL_DomainIPList domainIPList) {
        if (server == null || domainIPList == null) {
            return "";
        }
        boolean hasStoredInfo = false;
        Map<String, String> localIP = server.getLocalIP();
        ArrayList<String> lanIPs = domainIPList.getLanIPs();
        if (localIP != null && localIP.size() > 0) {
            hasStoredInfo = true;
            if (lanIPs != null) {
                for (String ip : lanIPs) {
                    if (ip != null && localIP.containsValue(ip.trim())) {
                        return "";
                    }
                }
            }
        }
        String storedCloud = server.getMycloudnas();
        if (!TextUtils.isEmpty(storedCloud)) {
            hasStoredInfo = true;
            if (storedCloud.trim().equalsIgnoreCase(domainIPList.getMyCloudNas() == null ? "" : domainIPList.getMyCloudNas().trim())) {
                return "";
            }
        }
        if (!hasStoredInfo) {
            return "";
        }
        String name = TextUtils.isEmpty(server.getName()) ? server.getHost() : server.getName();
        return context != null ? context.getString(R.string.qcl_not_same_nas, name) : "not the same NAS: " + name;
    }

    /**
     * Prepares an HTTPS connection to a NAS: certificates are checked through CertificateHelper for the
     * server's unique id (accepted when the user trusted them); verifier null = the matching hostname check.
     */
    public static void setConnectionInfo(HttpsURLConnection connection, String serverUniqueId, boolean certificatePass, HostnameVerifier verifier) {
        if (connection == null) {
            return;
        }
        connection.setSSLSocketFactory(CertificateHelper.getSSLSocketFactory(serverUniqueId, certificatePass));
        connection.setHostnameVerifier(verifier != null ? verifier : CertificateHelper.getHostnameVerifier(serverUniqueId, certificatePass));
    }

    private static boolean isIPAddress(String host) {
        if (IPV4.matcher(host).matches()) {
            return true;
        }
        // an IPv6 literal has at least two colons (a host name has none, "host:port" one)
        String h = stripBrackets(host);
        return h.indexOf(':') != h.lastIndexOf(':') && h.matches("^[0-9A-Fa-f:.]+(%.+)?$");
    }

    private static String stripBrackets(String host) {
        if (host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }
}
