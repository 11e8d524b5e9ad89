package com.zendavel.qdk.qtshttp;

/**
 * HTTP status code and body text of one request.
 */
public class QtsHttpResponse {

    protected int mResponseCode = 0;
    protected String mContent = "";

    public QtsHttpResponse(int responseCode, String content) {
        mResponseCode = responseCode;
        mContent = content == null ? "" : content;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getContent() {
        return mContent;
    }
}
