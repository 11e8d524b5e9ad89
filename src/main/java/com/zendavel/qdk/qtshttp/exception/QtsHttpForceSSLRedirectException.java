package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS forces SSL (status 129); carries the address and port to use instead.
 */
public class QtsHttpForceSSLRedirectException extends QtsHttpException {

    private String mRedirectIPAddress = "";
    private String mRedirectPort = "";

    public QtsHttpForceSSLRedirectException(String redirectIPAddress, String redirectPort) {
        super("force SSL redirect to " + redirectIPAddress + ":" + redirectPort);
        mRedirectIPAddress = redirectIPAddress;
        mRedirectPort = redirectPort;
    }

    public String getRedirectIPAddress() {
        return mRedirectIPAddress;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }
}
