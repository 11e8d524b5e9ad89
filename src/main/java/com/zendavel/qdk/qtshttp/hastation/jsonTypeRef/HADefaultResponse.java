package com.zendavel.qdk.qtshttp.hastation.jsonTypeRef;

/**
 * Answer of the HA shutdown and reboot calls; no field is read.
 */
public class HADefaultResponse {
}
