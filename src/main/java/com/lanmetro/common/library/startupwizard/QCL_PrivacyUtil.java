package com.lanmetro.common.library.startupwizard;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

/**
 * Usage analytics of the login process and of cloud requests. No analytics service is contacted: each
 * event is written as one line into the app's debug log, which the user can send with a support ticket.
 */
public class QCL_PrivacyUtil {

    public static final int IP_TYPE_UNKNOWN = 0;
    public static final int IP_TYPE_LAN = 1;
    public static final int IP_TYPE_WAN = 2;
    public static final int IP_TYPE_CLOUD_NAME = 3;
    public static final int IP_TYPE_CLOUD_LINK = 4;
    public static final int IP_TYPE_DDNS = 7;

    /** The kind of address a login went to (one of the IP_TYPE_ values). */
    public static int getIPConnectType(String host) {
        if (host == null || host.isEmpty()) {
            return IP_TYPE_UNKNOWN;
        }
        if (host.startsWith("my_qnap_cloud_link")) {
            return IP_TYPE_CLOUD_LINK;
        }
        if (QCL_QNAPCommonResource.checkHasQNAPcloudName(host)) {
            return IP_TYPE_CLOUD_NAME;
        }
        if (QCL_QNAPCommonResource.checkIsLanIP(host)) {
            return IP_TYPE_LAN;
        }
        if (QCL_QNAPCommonResource.checkIsDDNS(host)) {
            return IP_TYPE_DDNS;
        }
        return IP_TYPE_WAN;
    }

    /** The connect type as logged: the cloud link kind when the tunnel was used, else the address kind. */
    public static String getLogConnectType(int ipConnectType, int cloudLinkConnectType) {
        if (cloudLinkConnectType == 1) {
            return "CloudLink-P2P";
        }
        if (cloudLinkConnectType == 2) {
            return "CloudLink-Relay";
        }
        switch (ipConnectType) {
            case IP_TYPE_LAN:
                return "LAN";
            case IP_TYPE_WAN:
                return "WAN";
            case IP_TYPE_CLOUD_NAME:
                return "CloudName";
            case IP_TYPE_CLOUD_LINK:
                return "CloudLink";
            case IP_TYPE_DDNS:
                return "DDNS";
            default:
                return "Unknown";
        }
    }

    /** A short reason text for a login error code. */
    public static String getLoginErrorResultString(int errorCode) {
        switch (errorCode) {
            case 0:
                return "";
            case 2:
            case 6:
                return "Connection failed";
            case 3:
                return "Wrong username or password";
            case 11:
                return "Firmware not supported";
            case 12:
                return "Different NAS";
            case 13:
                return "Permission denied";
            case 41:
                return "Certificate not trusted";
            case 49:
            case 134:
                return "Two-step verification required";
            case 116:
                return "Station not enabled";
            case 129:
                return "SSL redirect";
            default:
                return "Error " + errorCode;
        }
    }

    /** Login event, background form. */
    public static void addLoginProcessAnalytics(Context context, long startTime, String connectType, String result, String reason,
                                                String serverUniqueId, boolean autoPort, String firmware, String model, String from, boolean ssl) {
        addLoginProcessAnalytics(context, startTime, System.currentTimeMillis(), connectType, result, reason, serverUniqueId,
                autoPort, firmware, model, from, ssl, "");
    }

    /** Login event with its end time and the station's app version. */
    public static void addLoginProcessAnalytics(Context context, long startTime, long endTime, String connectType, String result, String reason,
                                                String serverUniqueId, boolean autoPort, String firmware, String model, String from, boolean ssl,
                                                String appVersion) {
        DebugLog.log("[Analytics] login result=" + result + (reason == null || reason.isEmpty() ? "" : " (" + reason + ")")
                + " time=" + (endTime - startTime) + "ms connect=" + connectType + " server=" + serverUniqueId
                + " autoPort=" + autoPort + " ssl=" + ssl + " fw=" + firmware + " model=" + model
                + " app=" + appVersion + " from=" + from);
    }

    /** Event of a request to a service (category / action), with its duration and outcome. */
    public static void addCgiAnalytics(Context context, String category, String action, long startTime, long endTime, String extra,
                                       String status, String failureReason, String serverUniqueId) {
        DebugLog.log("[Analytics] " + category + " / " + action + " status=" + status
                + (failureReason == null || failureReason.isEmpty() ? "" : " (" + failureReason + ")")
                + " time=" + (endTime - startTime) + "ms server=" + serverUniqueId
                + (extra == null || extra.isEmpty() ? "" : " " + extra));
    }
}
