/*
 * Holds the URL templates for the HA requests. Each template starts at "://" so the caller
 * prepends "http" or "https". String.format fills in the host, then the port, then a session id
 * where a third %s appears.
 */
package com.zendavel.qdk.qtshttp.hastation;

public class HARequestConfig {
    static final String SYSTEM_BASE         = "://%s:%s/cgi-bin/";
    static final String SYSTEM              = "://%s:%s/";

    static final String COMMAND_GET_HA_INFO         = "://%s:%s/api/ha/v1";
    static final String COMMAND_GET_HA_QPKG         = "://%s:%s/cgi-bin/application/appRequest.cgi?subfunc=get_qpkg_ha_json&sid=%s";
    static final String COMMAND_GET_CLUSTER         = "://%s:%s/api/ha/v1/cluster";
    static final String COMMAND_GET_HA_STORAGE_DISKS = "://%s:%s/api/ha-storage/v1/disks";
    static final String COMMAND_GET_HA_STATUS       = "://%s:%s/api/qhamgrd/v1/ha/status";
    static final String COMMAND_SHUTDOWN_CLUSTER    = "://%s:%s/api/ha-system/v1/shutdown_cluster";
    static final String COMMAND_REBOOT_CLUSTER      = "://%s:%s/api/ha-system/v1/reboot_cluster";
    static final String COMMAND_HA_GET_FIRM_UPDATE_STATUS = "://%s:%s/api/ha-fw/v1";
    /**
     * updateFirmwareWithTypeHA sends this as a POST with a JSON body, and also passes the session
     * id as a sid cookie.
     */
    static final String HA_UPDATE_WITH_TYPE         = "://%s:%s/api/ha-fw/v1/start_live_update?sid=%s";    //POST
}
