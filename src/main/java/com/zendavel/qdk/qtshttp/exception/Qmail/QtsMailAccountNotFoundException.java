/*
 * QtsHttpException subtype that reports a missing mail account; both constructors only pass their
 * arguments to the base.
 */
package com.zendavel.qdk.qtshttp.exception.Qmail;

import com.zendavel.qdk.qtshttp.exception.QtsHttpException;

/**
 * The mail account was not found (status 6001).
 */
public class QtsMailAccountNotFoundException extends QtsHttpException {

    public QtsMailAccountNotFoundException() {
        super();
    }

    public QtsMailAccountNotFoundException(String message) {
        super(message);
    }
}
