/*
 * QtsHttpException subtype for an expired password; its constructors add nothing to the base.
 */
package com.zendavel.qdk.qtshttp.exception;

/**
 * The user's password has expired (status 4).
 */
public class QtsHttpPasswordExpiryException extends QtsHttpException {

    public QtsHttpPasswordExpiryException() {
        super();
    }

    public QtsHttpPasswordExpiryException(String message) {
        super(message);
    }
}
