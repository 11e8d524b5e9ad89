package com.lanmetro.base.ui.activity.qid.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetro.debugtools.DebugLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * Callback Activity that receives the WeChat SDK response after the user
 * authorises in the native WeChat app.
 *
 * Flow after authorisation:
 * <pre>
 *   WeChat SDK delivers SendAuth.Resp
 *     → on success, this Activity stores the code in QBU_QidWechatConfig
 *     → on cancel or failure, a sticky QBU_WeChatAuthEvent is posted
 *     → calls finish()
 * </pre>
 */
public class QBU_WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create the API instance and route the incoming intent through the WeChat SDK.
        // The SDK parses the intent and calls onResp() with the SendAuth response.
        api = WXAPIFactory.createWXAPI(this, QBU_QidWechatConfig.WECHAT_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the latest intent, which is then dispatched to
        // onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    // ── IWXAPIEventHandler ───────────────────────────────────────────────────

    @Override
    public void onReq(BaseReq baseReq) {
        // No inbound request handling needed (we only send auth requests).
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses other than SendAuth.Resp are ignored, but the activity still finishes.
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "onResp: errCode=" + authResp.errCode + ", errStr=" + authResp.errStr);
            // Success posts no event. The code is only stored, for takePendingWeChatCode to
            // collect. The sticky events below stay on the bus, so a subscriber registered later
            // still receives them.
            if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // Save the authorization code for later pickup.
                QBU_QidWechatConfig.setPendingWeChatCode(authResp.code);
            } else if (authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // User cancelled in the WeChat app.
                EventBus.getDefault().postSticky(QBU_WeChatAuthEvent.cancelled());
            } else {
                DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "WeChat auth failed, errCode=" + authResp.errCode);
                EventBus.getDefault().postSticky(QBU_WeChatAuthEvent.failed(authResp.errCode, authResp.errStr));
            }
        }
        // Runs for every response, so this activity never stays open after handling one.
        finish();
    }
}
