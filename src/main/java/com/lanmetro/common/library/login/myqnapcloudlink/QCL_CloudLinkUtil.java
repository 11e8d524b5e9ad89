package com.lanmetro.common.library.login.myqnapcloudlink;

/** Text shown for a connection through the cloud link tunnel. */
public class QCL_CloudLinkUtil {

    public static final int CONNECT_TYPE_P2P = 1;
    public static final int CONNECT_TYPE_RELAY = 2;

    /** e.g. "CloudLink (P2P)", "CloudLink 2 (Relay)". */
    public static String getConnectTypeDisplayString(int version, int connectType) {
        StringBuilder text = new StringBuilder("CloudLink");
        if (version > 1) {
            text.append(' ').append(version);
        }
        if (connectType == CONNECT_TYPE_P2P) {
            text.append(" (P2P)");
        } else if (connectType == CONNECT_TYPE_RELAY) {
            text.append(" (Relay)");
        }
        return text.toString();
    }
}
