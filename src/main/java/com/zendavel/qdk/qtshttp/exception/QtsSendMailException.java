package com.zendavel.qdk.qtshttp.exception;

/**
 * A mail could not be sent or saved (status 17); the message holds the NAS's text.
 */
public class QtsSendMailException extends QtsHttpException {

    public QtsSendMailException() {
        super();
    }

    public QtsSendMailException(String message) {
        super(message);
    }
}
