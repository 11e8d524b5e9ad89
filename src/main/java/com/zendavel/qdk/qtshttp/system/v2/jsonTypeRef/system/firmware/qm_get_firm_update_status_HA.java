package com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.firmware;

/**
 * Answer of the HA firmware-update status call (HAStation.getFirmUpdateStatusHA); no field is read.
 */
public class qm_get_firm_update_status_HA {
}
