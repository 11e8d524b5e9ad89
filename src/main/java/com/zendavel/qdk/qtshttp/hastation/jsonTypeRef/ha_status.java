package com.zendavel.qdk.qtshttp.hastation.jsonTypeRef;

/**
 * Answer of /api/qhamgrd/v1/ha/status; no field is read.
 */
public class ha_status {
}
