package com.lanmetro.base.ui.activity.qid.weixin;

import java.util.concurrent.atomic.AtomicReference;

/**
 * WeChat (微信) Open Platform configuration shared by the WeChat login classes.
 */
public class QBU_QidWechatConfig {

    /** Log tag — used with {@link com.lanmetro.debugtools.DebugLog} to identify
     *  all WeChat-login related log lines. */
    public static final String DEBUG_WECHAT_TAG = "[QidLogin][Wechat]";

    /**
     * WeChat OAuth AppID registered on the WeChat Open Platform.
     * While this is an EMPTY STRING, isWeChatLoginEnabled() always returns false.
     */
    public static final String WECHAT_APP_ID = "";

    /** WeChat OAuth scope — userinfo includes nickname and avatar. */
    public static final String WECHAT_SCOPE = "snsapi_userinfo";

    /** WeChat OAuth state — fixed string. */
    public static final String WECHAT_STATE = "qid_wechat_login";

    /**
     * Returns true only when WECHAT_APP_ID has been filled in, meaning WeChat
     * login is enabled.
     */
    public static boolean isWeChatLoginEnabled() {
        return !WECHAT_APP_ID.isEmpty();
    }

    // ── Pending-code mechanism ────────────────────────────────────────────────
    // QBU_WXEntryActivity stores the authorization code here via
    // setPendingWeChatCode(); takePendingWeChatCode() consumes it once.

    private static final AtomicReference<String> sPendingCode = new AtomicReference<>(null);

    /** Called by QBU_WXEntryActivity to hand over the auth code. */
    public static void setPendingWeChatCode(String code) {
        // A later call overwrites a code not yet taken; only the most recent code is kept.
        sPendingCode.set(code);
    }

    /** Atomically returns and clears the pending auth code. */
    public static String takePendingWeChatCode() {
        // getAndSet(null) lets only one caller receive a given code, even if two threads race. It
        // returns null when nothing is pending.
        return sPendingCode.getAndSet(null);
    }

    /**
     * Returns true when the WeChat callback error code is an account-level
     * error rather than a network or environment error.
     */
    public static boolean isAccountLevelError(int code) {
        // Any code not listed here counts as a network or environment error.
        switch (code) {
            case 1050023:
            case 1050025:
            case 1050012:
            case 1012007:
            case 1019011:
                return true;
            default:
                return false;
        }
    }
}
