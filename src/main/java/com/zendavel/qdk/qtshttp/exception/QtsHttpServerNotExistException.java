package com.zendavel.qdk.qtshttp.exception;

/**
 * The host could not be reached (unknown host, connection refused).
 */
public class QtsHttpServerNotExistException extends QtsHttpException {

    public QtsHttpServerNotExistException() {
        super();
    }

    public QtsHttpServerNotExistException(String message) {
        super(message);
    }
}
