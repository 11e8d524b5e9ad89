package com.zendavel.qdk.qtshttp.exception;

/**
 * The admin account must be reset before login (status 5).
 */
public class QtsHttpResetAdminException extends QtsHttpException {

    public QtsHttpResetAdminException() {
        super();
    }

    public QtsHttpResetAdminException(String message) {
        super(message);
    }
}
