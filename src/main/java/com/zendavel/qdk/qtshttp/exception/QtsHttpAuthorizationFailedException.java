package com.zendavel.qdk.qtshttp.exception;

/**
 * Wrong user name or password, or an invalid session (status 3).
 */
public class QtsHttpAuthorizationFailedException extends QtsHttpException {

    public QtsHttpAuthorizationFailedException() {
        super();
    }

    public QtsHttpAuthorizationFailedException(String message) {
        super(message);
    }
}
