package com.zendavel.qdk.qtshttp;

import java.util.HashMap;

/**
 * A response together with the cookies the server set.
 */
public class QtsHttpResponseHasCookie extends QtsHttpResponse {

    private HashMap<String, String> mCookies = new HashMap<>();

    public QtsHttpResponseHasCookie(int responseCode, String content, HashMap<String, String> cookies) {
        super(responseCode, content);
        if (cookies != null) {
            mCookies = cookies;
        }
    }

    public HashMap<String, String> getCookies() {
        return mCookies;
    }
}
