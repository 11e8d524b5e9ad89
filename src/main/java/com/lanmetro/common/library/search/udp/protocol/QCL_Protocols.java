package com.lanmetro.common.library.search.udp.protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The LAN search packets, plain UTF-8 text: the app broadcasts the request to the search port, each NAS sends
 * back one answer packet.
 * Request: "LMDISCOVER/1 SEARCH\n". Answer: a header line "LMDISCOVER/1 ANSWER &lt;MAC with '-'&gt;" followed by
 * "key=value" lines: name, model, display_model, fw_version, fw_build, lan_ip (comma list), system_port,
 * system_ssl_port, web_port, web_ssl_port, cuid, mycloudnas.
 */
public class QCL_Protocols {

    public static final int DEFAULT_PORT = 9761;
    public static final String PROTOCOL = "LMDISCOVER/1";
    public static final String SEARCH_REQUEST = PROTOCOL + " SEARCH\n";
    private static final String ANSWER_PREFIX = PROTOCOL + " ANSWER ";

    public static final String KEY_NAME = "name";
    public static final String KEY_MODEL = "model";
    public static final String KEY_DISPLAY_MODEL = "display_model";
    public static final String KEY_FW_VERSION = "fw_version";
    public static final String KEY_LAN_IP = "lan_ip";
    public static final String KEY_SYSTEM_PORT = "system_port";
    public static final String KEY_SYSTEM_SSL_PORT = "system_ssl_port";
    public static final String KEY_WEB_PORT = "web_port";
    public static final String KEY_WEB_SSL_PORT = "web_ssl_port";
    public static final String KEY_CUID = "cuid";
    public static final String KEY_MYCLOUDNAS = "mycloudnas";

    public static byte[] buildSearchRequest() {
        return SEARCH_REQUEST.getBytes(StandardCharsets.US_ASCII);
    }

    private static String[] lines(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return new String[0];
        }
        return new String(packet, StandardCharsets.UTF_8).split("\r?\n");
    }

    public static boolean isAnswerPacket(byte[] packet) {
        String[] lines = lines(packet);
        return lines.length > 0 && lines[0].startsWith(ANSWER_PREFIX);
    }

    /** The NAS's MAC from the header line, e.g. "02-00-00-12-34-56"; "" when the packet is no answer. */
    public static String getCmdHeaderMacAddress(byte[] packet) {
        if (!isAnswerPacket(packet)) {
            return "";
        }
        return lines(packet)[0].substring(ANSWER_PREFIX.length()).trim();
    }

    /** All key=value pairs of an answer (empty map for anything else). */
    public static Map<String, String> parseAnswer(byte[] packet) {
        Map<String, String> result = new HashMap<>();
        if (!isAnswerPacket(packet)) {
            return result;
        }
        String[] lines = lines(packet);
        for (int i = 1; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                result.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
            }
        }
        return result;
    }

    /** One value of an answer, "" when missing. */
    public static String getValue(byte[] packet, String key) {
        String value = parseAnswer(packet).get(key);
        return value != null ? value : "";
    }

    public static String getServerName(byte[] packet) {
        return getValue(packet, KEY_NAME);
    }

    public static String getModelName(byte[] packet) {
        return getValue(packet, KEY_MODEL);
    }

    public static String getDisplayModelName(byte[] packet) {
        return getValue(packet, KEY_DISPLAY_MODEL);
    }

    public static String getFWVersion(byte[] packet) {
        return getValue(packet, KEY_FW_VERSION);
    }

    public static String getSystemPort(byte[] packet) {
        return getValue(packet, KEY_SYSTEM_PORT);
    }

    public static String getSystemSSLPort(byte[] packet) {
        return getValue(packet, KEY_SYSTEM_SSL_PORT);
    }

    public static String getWebPort(byte[] packet) {
        return getValue(packet, KEY_WEB_PORT);
    }

    public static String getWebSSLPort(byte[] packet) {
        return getValue(packet, KEY_WEB_SSL_PORT);
    }

    public static String getCuid(byte[] packet) {
        return getValue(packet, KEY_CUID);
    }

    public static String getMycloudnas(byte[] packet) {
        return getValue(packet, KEY_MYCLOUDNAS);
    }

    /** The NAS's LAN IPs in the order sent (the first is the preferred one). */
    public static ArrayList<String> getLanIPList(byte[] packet) {
        ArrayList<String> list = new ArrayList<>();
        for (String ip : getValue(packet, KEY_LAN_IP).split(",")) {
            if (!ip.trim().isEmpty()) {
                list.add(ip.trim());
            }
        }
        return list;
    }
}
