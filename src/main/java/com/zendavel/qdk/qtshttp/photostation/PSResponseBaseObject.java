package com.zendavel.qdk.qtshttp.photostation;

/**
 * Base of the photo app's JSON answers; no field of its own is read.
 */
public class PSResponseBaseObject {
}
