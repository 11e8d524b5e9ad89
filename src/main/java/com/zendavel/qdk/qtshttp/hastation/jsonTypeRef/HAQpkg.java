package com.zendavel.qdk.qtshttp.hastation.jsonTypeRef;

/**
 * One package of the HA package list; no field is read.
 */
public class HAQpkg {
}
