package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS mail service is disabled or the user has no address (status 151).
 */
public class QtsHttp2StepMailFailedServiceDisabledException extends QtsHttpException {

    public QtsHttp2StepMailFailedServiceDisabledException() {
        super();
    }

    public QtsHttp2StepMailFailedServiceDisabledException(String message) {
        super(message);
    }
}
