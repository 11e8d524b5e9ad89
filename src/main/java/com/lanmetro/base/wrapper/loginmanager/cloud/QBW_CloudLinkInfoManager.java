package com.lanmetro.base.wrapper.loginmanager.cloud;

import android.content.Context;

import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the cloud how a NAS with a cloud name is reached (its LAN/WAN addresses, ports and the
 * tunnel id) and keeps the answer per saved server for the session.
 */
public class QBW_CloudLinkInfoManager {

    private static QBW_CloudLinkInfoManager sInstance = null;
    private final ConcurrentHashMap<String, CloudDeviceConnectionInfo> mServerCloudLinkInfo = new ConcurrentHashMap<>();

    private QBW_CloudLinkInfoManager() {
    }

    public static synchronized QBW_CloudLinkInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new QBW_CloudLinkInfoManager();
        }
        return sInstance;
    }

    /**
     * Looks the server's cloud device up. The controller gets the cloud error code and the
     * status (1 found, 2 not found or the cloud unreachable), which starts a thread waiting on it.
     *
     * @param clearCache true to ask the cloud again instead of using what it said before
     * @return the cloud controller holding the connection info, or null when it failed
     */
    public VlinkController1_1 getVlinkInfo(QBW_VlinkInfoConfiguration configuration, QBW_CommandResultController resultController, boolean clearCache) {
        if (configuration == null || configuration.getServer() == null) {
            return null;
        }
        QCL_Server server = configuration.getServer();
        Context context = configuration.getContext();
        String deviceName = QCL_QNAPCommonResource.getVlinkHostName(server);
        if (deviceName.isEmpty()) {
            return null;
        }
        if (configuration.getLoginStatusListener() != null && context != null) {
            configuration.getLoginStatusListener().notifyConnectionTypeChange(context.getString(R.string.qbw_searching_cloud_link));
        }
        VlinkController1_1 vlinkController = new VlinkController1_1(context);
        boolean found = false;
        try {
            found = vlinkController.fetchSearchAllInfo(new QCL_CloudInfo(server.getUniqueID(), server.getQid(), deviceName), 0, clearCache);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        if (resultController != null) {
            resultController.setVlinkErrorCode(vlinkController.getErrorCode());
            resultController.setCloudWithVlinkStatus(found ? 1 : 2);
        }
        if (!found) {
            return null;
        }
        if (!server.getUniqueID().isEmpty() && vlinkController.getCloudDeviceConnectionInfo() != null) {
            mServerCloudLinkInfo.put(server.getUniqueID(), vlinkController.getCloudDeviceConnectionInfo());
        }
        return vlinkController;
    }

    /** What the cloud said last about how to reach the server, or null. */
    public CloudDeviceConnectionInfo getServerCloudLinkInfo(QCL_Server server) {
        if (server == null || server.getUniqueID().isEmpty()) {
            return null;
        }
        return mServerCloudLinkInfo.get(server.getUniqueID());
    }

    /** After a cloud account signed out: forgets the tunnel data of its servers (cache and the server objects). */
    public void clearServerCloudLinkInfoByQid(ArrayList<QCL_Server> serverList) {
        if (serverList == null) {
            return;
        }
        for (QCL_Server server : serverList) {
            if (server == null) {
                continue;
            }
            mServerCloudLinkInfo.remove(server.getUniqueID());
            server.setVlinkId("");
            server.setMappedLocalPort(-1);
        }
    }
}
