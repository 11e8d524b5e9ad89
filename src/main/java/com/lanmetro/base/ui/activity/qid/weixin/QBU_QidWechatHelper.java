package com.lanmetro.base.ui.activity.qid.weixin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanmetro.debugtools.DebugLog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Encapsulates WeChat (微信) login logic.
 *
 * Responsibilities
 * ────────────────
 *  • Initialise the WeChat SDK (initWeChat)
 *  • Launch the native WeChat app for OAuth authorisation (callNativeWeChatLogin)
 *  • Exchange the WeChat code for an auth-token via social_signin API
 *    (exchangeWeChatCodeForToken)
 */
public class QBU_QidWechatHelper {

    /**
     * Created on the first callNativeWeChatLogin and reused afterwards.
     */
    private IWXAPI iwxapi;
    private final Callback callback;

    public QBU_QidWechatHelper(Callback callback) {
        this.callback = callback;
    }

    // ── Initialise ────────────────────────────────────────────────────────────

    /** Initialises the WeChat SDK. Must be called before sending requests. */
    private void initWeChat(Context context) {
        // The application context is passed, so the SDK instance does not hold on to the calling
        // Activity.
        iwxapi = WXAPIFactory.createWXAPI(context.getApplicationContext(), QBU_QidWechatConfig.WECHAT_APP_ID, true);
        iwxapi.registerApp(QBU_QidWechatConfig.WECHAT_APP_ID);
    }

    // ── Native WeChat authorisation ───────────────────────────────────────────

    /**
     * Launches the native WeChat app to obtain authorisation and fires
     * SendAuth.Req.  The result comes back via QBU_WXEntryActivity.
     */
    public void callNativeWeChatLogin() {
        Activity activity = callback.getActivity();
        if (activity == null) {
            DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "callNativeWeChatLogin: activity is null, abort");
            return;
        }
        if (iwxapi == null) initWeChat(activity);
        // Stops before any request is built when WeChat is not installed.
        if (!iwxapi.isWXAppInstalled()) {
            callback.onWeChatNotInstalled();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope  = QBU_QidWechatConfig.WECHAT_SCOPE;
        req.state  = QBU_QidWechatConfig.WECHAT_STATE;
        // The sendReq result is only logged. A false return triggers no callback, and the auth
        // result arrives through QBU_WXEntryActivity, not this class.
        DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "native WeChat auth request sent: " + iwxapi.sendReq(req));
    }

    // ── Backend exchange ──────────────────────────────────────────────────────

    /**
     * Sends the WeChat code to the server via social_signin and delivers the
     * result to the caller via Callback.
     * Network I/O runs on a background thread; result callbacks are posted to
     * the main thread.
     *
     * @param code  The WeChat SendAuth.Resp.code string.
     */
    public void exchangeWeChatCodeForToken(final String code) {
        final String accOrigin = callback.getAccOrigin();
        // An empty origin reports error -1 before the loading cursor is shown, so no hide call is
        // needed on this path.
        if (TextUtils.isEmpty(accOrigin)) {
            DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "exchangeWeChatCodeForToken: invalid accOrigin, abort");
            callback.onLoginError(-1);
            return;
        }
        callback.showLoadingCursor(true);
        // Read on the calling thread before the worker starts.
        final String appId = callback.getAppId();
        new Thread(() -> {
            String accessToken  = null;
            String refreshToken = null;
            // Stays -1 when the request throws or the response body is empty.
            int    errCode      = -1;
            HttpURLConnection conn = null;
            try {
                String endpoint = accOrigin + "/oauth/social_signin";
                JSONObject payload = new JSONObject();
                payload.put("platform",     "weixin");
                payload.put("social_token", code);
                payload.put("action",       "signin");
                payload.put("app_id",       appId);

                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                // Connect and read each time out after 15 s, so a stalled server takes at least 30
                // s to fail.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                byte[] out = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }

                int http = conn.getResponseCode();
                boolean httpOk = http >= 200 && http < 300;
                // For non-2xx responses the error stream is read, so a JSON error body can still
                // be parsed. A null stream becomes "".
                String raw = readStream(httpOk ? conn.getInputStream() : conn.getErrorStream());
                DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "social_signin endpoint=" + endpoint + " http=" + http);
                if (TextUtils.isEmpty(raw)) {
                    DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "social_signin empty response body, http=" + http);
                } else {
                    JSONObject json = new JSONObject(raw);
                    // Success needs a 2xx status and a non-null access_token. refresh_token may
                    // stay null.
                    if (httpOk && !json.isNull("access_token")) {
                        accessToken  = json.optString("access_token",  null);
                        refreshToken = json.isNull("refresh_token") ? null
                                : json.optString("refresh_token", null);
                        errCode = 0;
                    } else {
                        // "code" is preferred, then "error", else -1. For example, {"error":5}
                        // gives 5.
                        errCode = json.optInt("code", json.optInt("error", -1));
                    }
                }
            } catch (Exception e) {
                DebugLog.log(QBU_QidWechatConfig.DEBUG_WECHAT_TAG + "exchangeWeChatCodeForToken error: " + e);
            } finally {
                if (conn != null) conn.disconnect();
            }

            // Post result back to the UI thread
            new Handler(Looper.getMainLooper()).post(() -> callback.showLoadingCursor(false));
            Activity a = callback.getActivity();
            // If the activity is gone, neither onLoginSuccess nor onLoginError is called.
            if (a == null) return;

            final String fAccess  = accessToken;
            final String fRefresh = refreshToken;
            final int    fErr     = errCode;
            a.runOnUiThread(() -> {
                // An empty access_token string fails here with errCode 0, so onLoginError(0) is
                // reported.
                if (!TextUtils.isEmpty(fAccess)) {
                    callback.onLoginSuccess(fAccess, fRefresh);
                } else {
                    callback.onLoginError(fErr);
                }
            });
        }).start();
    }

    /**
     * readLine drops line breaks, so a multi-line body is joined into one string.
     */
    private String readStream(InputStream is) throws IOException {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    // ── Callback interface ────────────────────────────────────────────────────

    public interface Callback {
        /** Returns the base URL of the sign-in server. */
        String getAccOrigin();
        /** Returns the app id sent with the sign-in request. */
        String getAppId();
        /** Returns the host Activity (null if not available). */
        Activity getActivity();
        /** Called when native WeChat is not installed. */
        void onWeChatNotInstalled();
        /** Called on main thread when token exchange succeeds. */
        void onLoginSuccess(String accessToken, String refreshToken);
        /** Called on main thread when token exchange fails. */
        void onLoginError(int code);
        /** Shows or hides the loading overlay. */
        void showLoadingCursor(boolean show);
    }
}
