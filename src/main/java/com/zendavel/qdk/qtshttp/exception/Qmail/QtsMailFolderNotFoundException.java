/*
 * QtsHttpException subtype that reports a missing mail folder; both constructors only pass their
 * arguments to the base.
 */
package com.zendavel.qdk.qtshttp.exception.Qmail;

import com.zendavel.qdk.qtshttp.exception.QtsHttpException;

/**
 * The folder was not found (status 6002).
 */
public class QtsMailFolderNotFoundException extends QtsHttpException {

    public QtsMailFolderNotFoundException() {
        super();
    }

    public QtsMailFolderNotFoundException(String message) {
        super(message);
    }
}
