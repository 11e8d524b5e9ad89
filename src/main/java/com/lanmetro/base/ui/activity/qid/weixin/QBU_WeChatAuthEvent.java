package com.lanmetro.base.ui.activity.qid.weixin;

/**
 * Sticky EventBus event posted by QBU_WXEntryActivity when the WeChat authorisation was cancelled
 * or failed (a success parks the code in QBU_QidWechatConfig instead).
 */
public class QBU_WeChatAuthEvent {
    public static final int TYPE_CANCELLED = 1;
    public static final int TYPE_FAILED = 2;

    private final int mType;
    private final int mErrCode;
    private final String mErrStr;

    private QBU_WeChatAuthEvent(int type, int errCode, String errStr) {
        mType = type;
        mErrCode = errCode;
        mErrStr = errStr;
    }

    public static QBU_WeChatAuthEvent cancelled() {
        return new QBU_WeChatAuthEvent(TYPE_CANCELLED, 0, null);
    }

    public static QBU_WeChatAuthEvent failed(int errCode, String errStr) {
        return new QBU_WeChatAuthEvent(TYPE_FAILED, errCode, errStr);
    }

    public int getType() {
        return mType;
    }

    public boolean isCancelled() {
        return mType == TYPE_CANCELLED;
    }

    public int getErrCode() {
        return mErrCode;
    }

    public String getErrStr() {
        return mErrStr;
    }
}
