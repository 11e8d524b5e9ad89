package com.zendavel.qdk.qtshttp;

/**
 * Which login a QtsHttpServer call is about: the NAS system or its mail app.
 */
public enum QtsHttpStationType {
    QTS_HTTP_STATION_TYPE_SYSTEM,
    QTS_HTTP_STATION_TYPE_MAIL_STATION
}
