package com.zendavel.qdk.qtshttp;

/**
 * The second step of a two-step login: the security answer or the verification code.
 */
public enum QtsHttpVerifyType {
    QTS_HTTP_VERIFY_TYPE_ANSWER,
    QTS_HTTP_VERIFY_TYPE_CODE
}
