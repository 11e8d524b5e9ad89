package com.zendavel.qdk.qtshttp.mailstation;

/**
 * Result of saving an account password or token: status code (1 = ok) and the NAS's error text.
 */
public class MMValidateResult {

    private int mStatusCode = -1;
    private String mErrorString = "";

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int value) {
        mStatusCode = value;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public void setErrorString(String value) {
        mErrorString = value == null ? "" : value;
    }
}
