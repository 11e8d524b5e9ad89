package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;

import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The cloud device lists of the signed-in cloud accounts (as stored by QBW_QidHelper after each
 * sign-in or refresh), and binding a saved server to the cloud device it is.
 */
public class QBW_QidController {

    private final Context mContext;

    public QBW_QidController(Context context) {
        mContext = context;
    }

    private HashMap<String, ArrayList<CloudDeviceInfo>> loadDeviceLists() {
        try {
            HashMap<String, ArrayList<CloudDeviceInfo>> lists = QCL_CloudUtil.getCloudDeviceListFromDB(mContext);
            if (lists != null) {
                return lists;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return new HashMap<String, ArrayList<CloudDeviceInfo>>();
    }

    /** How many cloud devices all signed-in accounts have. */
    public int getCloudDeviceListCount() {
        int count = 0;
        for (ArrayList<CloudDeviceInfo> list : loadDeviceLists().values()) {
            if (list != null) {
                count += list.size();
            }
        }
        return count;
    }

    /**
     * Binds the server to its cloud device (same device id, or same device name as its cloud
     * name): the cloud account, device id and whether the device is the account's own (0) or
     * shared with it (1). An unmatched server is returned unchanged.
     */
    public QCL_Server updateSimilarCloudDeviceQidInfoToServer(QCL_Server server) {
        bindToSimilarCloudDevice(server);
        return server;
    }

    /** As updateSimilarCloudDeviceQidInfoToServer, and fills the device name, model and firmware from the cloud. */
    public QCL_Server updateSimilarCloudDeviceToServer(QCL_Server server) {
        CloudDeviceInfo device = bindToSimilarCloudDevice(server);
        if (device != null) {
            server.setDeviceName(device.getDeviceName());
            if (server.getModelName().isEmpty()) {
                server.setModelName(device.getModelName());
            }
            if (server.getFWversion().isEmpty()) {
                server.setFWversoin(device.getFirmwareVersion());
            }
        }
        return server;
    }

    /** Binds the server to the cloud device it is (see above) and returns that device, or null. */
    private CloudDeviceInfo bindToSimilarCloudDevice(QCL_Server server) {
        if (server == null) {
            return null;
        }
        String deviceName = QCL_QNAPCommonResource.getDeviceNameFromServer(server);
        String deviceId = server.getDeviceId();
        for (Map.Entry<String, ArrayList<CloudDeviceInfo>> entry : loadDeviceLists().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (CloudDeviceInfo device : entry.getValue()) {
                boolean sameId = deviceId != null && !deviceId.isEmpty() && deviceId.equals(device.getDeviceId());
                boolean sameName = !deviceName.isEmpty() && deviceName.equalsIgnoreCase(device.getDeviceName());
                if (sameId || sameName) {
                    server.setQid(entry.getKey());
                    server.setDeviceId(device.getDeviceId());
                    server.setCloudDeviceBelongType(device.getBelongType());
                    return device;
                }
            }
        }
        return null;
    }
}
