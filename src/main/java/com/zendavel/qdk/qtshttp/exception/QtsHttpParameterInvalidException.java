/*
 * QtsHttpException subtype for a rejected parameter; its constructors add nothing to the base.
 */
package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS rejected a parameter (status 2).
 */
public class QtsHttpParameterInvalidException extends QtsHttpException {

    public QtsHttpParameterInvalidException() {
        super();
    }

    public QtsHttpParameterInvalidException(String message) {
        super(message);
    }
}
