/*
 * Declares the high-availability operations: reading status, info, cluster layout, storage disks,
 * packages and firmware-update state; shutting down or rebooting the cluster; starting a firmware
 * update; and classifying the connected host. In HAStation, every method except getCipNipInfo
 * sends one request and reports failure as null or false.
 */
package com.zendavel.qdk.qtshttp.hastation;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.HADefaultResponse;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.HAInfo;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.HAQpkg;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.ha_status;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.qm_ha_storage_disks;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.qm_qts_ha_cluster;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.firmware.qm_get_firm_update_status_HA;

import java.util.List;

public interface IHAInterface {
    ha_status getHAStatus(QtsHttpCancelController cancelController);
    HAInfo getHaInfo(QtsHttpCancelController cancelController);
    qm_qts_ha_cluster getClusterInfo(QtsHttpCancelController cancelController);
    qm_ha_storage_disks getHaStorageDisks(QtsHttpCancelController cancelController);
    /**
     * In HAStation this makes no request. It compares the session host with the node IPs and main
     * CIP, returning 0, 1 or -1.
     */
    int getCipNipInfo(qm_qts_ha_cluster clusterInfo);
    HADefaultResponse shutdownCluster(QtsHttpCancelController cancelController);
    HADefaultResponse rebootCluster(QtsHttpCancelController cancelController);
    List<HAQpkg> getHaQpkgList(QtsHttpCancelController cancelController);
    boolean updateFirmwareWithTypeHA(int sVersionType, QtsHttpCancelController cancelController);
    qm_get_firm_update_status_HA getFirmUpdateStatusHA(QtsHttpCancelController cancelController);
}
