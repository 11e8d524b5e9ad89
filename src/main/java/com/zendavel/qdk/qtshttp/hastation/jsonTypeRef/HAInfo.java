package com.zendavel.qdk.qtshttp.hastation.jsonTypeRef;

/**
 * Answer of /api/ha/v1; no field is read.
 */
public class HAInfo {
}
