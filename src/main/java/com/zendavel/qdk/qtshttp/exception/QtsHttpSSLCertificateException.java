package com.zendavel.qdk.qtshttp.exception;

/**
 * The server's TLS certificate is not trusted and the keep-certificate choice is off.
 */
public class QtsHttpSSLCertificateException extends QtsHttpException {

    public QtsHttpSSLCertificateException() {
        super();
    }

    public QtsHttpSSLCertificateException(String message) {
        super(message);
    }
}
