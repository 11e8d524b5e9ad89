package com.zendavel.qdk.qtshttp;

/**
 * The answer of a request sent with cookies (QtsHttpConnection.doOkHttpByCookie).
 */
public class QtsHttpResponseHasCookie extends QtsHttpResponse {

    public QtsHttpResponseHasCookie(int responseCode, String content) {
        super(responseCode, content);
    }
}
