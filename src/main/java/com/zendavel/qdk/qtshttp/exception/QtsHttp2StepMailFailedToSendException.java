package com.zendavel.qdk.qtshttp.exception;

/**
 * The two-step emergency mail could not be sent (status 150).
 */
public class QtsHttp2StepMailFailedToSendException extends QtsHttpException {

    public QtsHttp2StepMailFailedToSendException() {
        super();
    }

    public QtsHttp2StepMailFailedToSendException(String message) {
        super(message);
    }
}
