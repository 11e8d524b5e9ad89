package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS forces two-step verification but the user has not set it up (status 134).
 */
public class QtsHttpForceTwoStepException extends QtsHttpException {

    public QtsHttpForceTwoStepException() {
        super();
    }

    public QtsHttpForceTwoStepException(String message) {
        super(message);
    }
}
