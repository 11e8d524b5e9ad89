/*
 * Plain stand-in for the native P2P tunnel library (cloud link). There is no native library and no
 * cloud here: every lookup answers that the cloud gave no reply, and no tunnel is ever found, so
 * callers take their own "no tunnel" paths.
 */
package cloudlinkP2P;

public class CloudlinkP2P {
    /** Error code: no tunnel to the device could be set up. */
    private static final int ERROR_NO_TUNNEL = -1;

    /**
     * Takes the request headers (a JSON object) the library sends with its cloud calls; without a
     * cloud they are not sent anywhere.
     */
    public static void cloudlink_p2p_init_setting(String requestHeadersJson) {
    }

    /**
     * Looks up a device by name: a JSON object with the sections "device", "geo_info" and
     * "network", each {"status_code": HTTP status, "data": body}. Without a cloud no section comes
     * back.
     */
    public static String cloudlink_p2p_get_cloud_info(String deviceName, String accessToken) {
        return "{}";
    }

    /** Opens the tunnel to a device: 0 on success, else an error code. No tunnel is found here. */
    public static int cloudlink_p2p_connect(String vlinkId) {
        return ERROR_NO_TUNNEL;
    }

    /** Closes the tunnel to a device. */
    public static int cloudlink_p2p_disconnect(String vlinkId) {
        return 0;
    }

    /** Maps a device port to a local port on 127.0.0.1: the local port, else an error code. */
    public static int cloudlink_p2p_add_port_mapping(String vlinkId, int remotePort) {
        return ERROR_NO_TUNNEL;
    }
}
