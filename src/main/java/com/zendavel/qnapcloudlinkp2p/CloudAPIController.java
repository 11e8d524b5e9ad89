package com.zendavel.qnapcloudlinkp2p;

import android.content.Context;

import cloudlinkP2P.CloudlinkP2P;

import com.lanmetro.debugtools.DebugLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Configures the native P2P library for the cloud calls it makes itself (device lookup): the
 * request headers the app sends with every cloud call.
 */
public class CloudAPIController {
    private static CloudAPIController mInstance = null;

    public static synchronized CloudAPIController getInstance() {
        if (mInstance == null) {
            mInstance = new CloudAPIController();
        }
        return mInstance;
    }

    public synchronized void initSetting(Context context, HashMap<String, String> requestProperties) {
        JSONObject headers = new JSONObject();
        if (requestProperties != null) {
            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                try {
                    headers.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
        CloudlinkP2P.cloudlink_p2p_init_setting(headers.toString());
    }
}
