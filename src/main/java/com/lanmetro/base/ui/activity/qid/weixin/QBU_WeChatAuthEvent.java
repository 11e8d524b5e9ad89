package com.lanmetro.base.ui.activity.qid.weixin;

/**
 * Sticky EventBus event posted by QBU_WXEntryActivity when the WeChat authorisation was cancelled
 * or failed (a success parks the code in QBU_QidWechatConfig instead; the failure's code is logged there).
 */
public class QBU_WeChatAuthEvent {
    private final boolean mCancelled;

    private QBU_WeChatAuthEvent(boolean cancelled) {
        mCancelled = cancelled;
    }

    public static QBU_WeChatAuthEvent cancelled() {
        return new QBU_WeChatAuthEvent(true);
    }

    public static QBU_WeChatAuthEvent failed(int errCode, String errStr) {
        return new QBU_WeChatAuthEvent(false);
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
