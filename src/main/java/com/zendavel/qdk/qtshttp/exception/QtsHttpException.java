package com.zendavel.qdk.qtshttp.exception;

/**
 * Base of every NAS SDK failure: transport errors, cancels and error answers of the NAS.
 */
public class QtsHttpException extends Exception {

    public QtsHttpException() {
        super();
    }

    public QtsHttpException(String message) {
        super(message);
    }
}
