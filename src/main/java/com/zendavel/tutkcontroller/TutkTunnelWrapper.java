package com.zendavel.tutkcontroller;

import android.content.Context;

import cloudlinkP2P.CloudlinkP2P;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;

/**
 * Keeps the P2P tunnels to cloud-linked devices and the local ports mapped through them. One
 * instance is shared; every acquireSingletonObject() is paired with a releaseSingletonObject().
 * Tunnels and mappings outlive the release, so a mapped port stays usable for the session.
 */
public class TutkTunnelWrapper {
    private static TutkTunnelWrapper mInstance = null;

    /** vlinkId -> (remote port -> local port) */
    private final HashMap<String, HashMap<Integer, Integer>> mPortMappings = new HashMap<>();

    private TutkTunnelWrapper() {
    }

    public static synchronized TutkTunnelWrapper acquireSingletonObject() {
        if (mInstance == null) {
            mInstance = new TutkTunnelWrapper();
        }
        return mInstance;
    }

    /** Ends a use begun with acquireSingletonObject(); the tunnels stay up. */
    public static void releaseSingletonObject() {
    }

    /**
     * Drops the tunnel to the device and its port mappings, then opens it again.
     * @return true when the tunnel is up
     */
    public synchronized boolean reconnect(String vlinkId) {
        if (vlinkId == null || vlinkId.isEmpty()) {
            return false;
        }
        disconnect(vlinkId);
        int result = CloudlinkP2P.cloudlink_p2p_connect(vlinkId);
        DebugLog.log("TutkTunnelWrapper reconnect " + vlinkId + " result: " + result);
        if (result < 0) {
            return false;
        }
        mPortMappings.put(vlinkId, new HashMap<Integer, Integer>());
        return true;
    }

    /**
     * Maps remotePort of the device behind vlinkId to a local port on 127.0.0.1, opening the tunnel
     * first when needed. A mapping made before is reused.
     * @return the local port, or -1 when there is no tunnel or the mapping failed
     */
    public synchronized int add(String vlinkId, int remotePort, QCL_Server server, Context context) {
        if (vlinkId == null || vlinkId.isEmpty() || remotePort <= 0) {
            return -1;
        }
        DebugLog.log("TutkTunnelWrapper add " + vlinkId + " remote port: " + remotePort
                + (server != null ? " server: " + server.getUniqueID() : ""));
        HashMap<Integer, Integer> mappings = mPortMappings.get(vlinkId);
        if (mappings == null) {
            if (!reconnect(vlinkId)) {
                return -1;
            }
            mappings = mPortMappings.get(vlinkId);
        }
        Integer localPort = mappings.get(remotePort);
        if (localPort != null && localPort > 0) {
            return localPort;
        }
        int mappedPort = CloudlinkP2P.cloudlink_p2p_add_port_mapping(vlinkId, remotePort);
        DebugLog.log("TutkTunnelWrapper add mapped local port: " + mappedPort);
        if (mappedPort <= 0) {
            return -1;
        }
        mappings.put(remotePort, mappedPort);
        return mappedPort;
    }

    private void disconnect(String vlinkId) {
        if (mPortMappings.remove(vlinkId) != null) {
            CloudlinkP2P.cloudlink_p2p_disconnect(vlinkId);
        }
    }
}
