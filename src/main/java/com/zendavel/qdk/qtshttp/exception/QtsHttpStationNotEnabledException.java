package com.zendavel.qdk.qtshttp.exception;

/**
 * The mail app is not installed or not enabled (status 116 or HTTP 404).
 */
public class QtsHttpStationNotEnabledException extends QtsHttpException {

    public QtsHttpStationNotEnabledException() {
        super();
    }

    public QtsHttpStationNotEnabledException(String message) {
        super(message);
    }
}
