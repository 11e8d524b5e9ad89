/*
 * Keeps the login state for one NAS in two sessions built from the same server info: one for the
 * system and one for the mail app. Port setters on the system session also apply to the mail
 * session until a mail-specific port is set. A system login posts the credentials, with the
 * optional qtoken and two-step value. On success it stores a QtsHttpSystem and refreshes its info.
 * A mail login uses the system sid when there is one, otherwise the user name and password. It
 * then stores a MailStation bound to the mail session with the sid it got back. openSystem and
 * openMailStation throw until their side exists, so a login call must succeed first.
 */
package com.zendavel.qdk.qtshttp;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.mailstation.HTTPRequestConfig;
import com.zendavel.qdk.qtshttp.mailstation.MMSStationInfo;
import com.zendavel.qdk.qtshttp.mailstation.MailStation;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * One NAS: the system login (password, remembered qtoken, two-step by code or security answer,
 * emergency mail, security question) and the mail app login on top of it. Calls: POST
 * /cgi-bin/authLogin.cgi, GET /cgi-bin/sysinfo.cgi, then the mail API's func=login.
 */
public class QtsHttpServer {

    private static final String AUTH_LOGIN = "/cgi-bin/authLogin.cgi";

    /**
     * Holds the host, security mode, credentials, qtoken and agent name that both sessions and the
     * login forms read.
     */
    private final QtsHttpServerInfo mServerInfo;
    private final QtsHttpSession mSystemSession;
    private final QtsHttpSession mMailSession;
    /**
     * Set once a mail-specific port is given; from then on the system port setters leave the mail
     * session alone.
     */
    private boolean mMailPortSet = false;
    private boolean mMailSSLPortSet = false;
    /**
     * null means a two-step login adds no code or answer to the form.
     */
    private QtsHttpVerifyType mVerifyType = null;
    private String mVerifyString = "";
    /**
     * Stays null until a system login succeeds or send2StepEmergencyMail creates it.
     */
    private QtsHttpSystem mSystem = null;
    /**
     * Stays null until a mail login succeeds.
     */
    private MailStation mMailStation = null;

    public QtsHttpServer(QtsHttpServerInfo serverInfo, Context context) {
        mServerInfo = serverInfo;
        mSystemSession = newSession();
        mMailSession = newSession();
    }

    /**
     * Ports, timeout, SID and X-Forwarded-For are not set here; the setters and logins fill them
     * in later.
     */
    private QtsHttpSession newSession() {
        QtsHttpSession session = new QtsHttpSession();
        session.setHostName(mServerInfo.getHostName());
        session.setSecureConnection(mServerInfo.isSecureMode());
        session.setIsKeepCertificate(mServerInfo.shouldKeepCertificate());
        session.setAgentName(mServerInfo.getAgentName());
        session.setServerID(mServerInfo.getServerID());
        return session;
    }

    /** The mail app follows the system port until its own port is set. */
    public void setSystemPortNum(int port) {
        mSystemSession.setPortNum(port);
        // Order matters: after setMailStationPortNum(9000), a later setSystemPortNum(8081) leaves
        // the mail session on 9000.
        if (!mMailPortSet) {
            mMailSession.setPortNum(port);
        }
    }

    public void setSystemSSLPortNum(int port) {
        mSystemSession.setSSLPortNum(port);
        if (!mMailSSLPortSet) {
            mMailSession.setSSLPortNum(port);
        }
    }

    public void setMailStationPortNum(int port) {
        mMailPortSet = true;
        mMailSession.setPortNum(port);
    }

    public void setMailStationSSLPortNum(int port) {
        mMailSSLPortSet = true;
        mMailSession.setSSLPortNum(port);
    }

    public void setXForwardIp(String xForwardIp) {
        mSystemSession.setXForwardIp(xForwardIp);
        mMailSession.setXForwardIp(xForwardIp);
    }

    public void setTimeout(int timeOutMilliseconds) {
        mSystemSession.setTimeOutMilliseconds(timeOutMilliseconds);
        mMailSession.setTimeOutMilliseconds(timeOutMilliseconds);
    }

    public void set2StepVerifyString(QtsHttpVerifyType type, String value) {
        mVerifyType = type;
        // A null value is stored as "", so the form gets an empty code or answer rather than
        // "null".
        mVerifyString = value == null ? "" : value;
    }

    /**
     * SYSTEM: password (or qtoken) login, then the system information. MAIL_STATION: the mail app
     * login, reusing the system sid when there is one.
     */
    public void login(QtsHttpStationType type, QtsHttpCancelController cancelController) throws Exception {
        // Any type other than SYSTEM, including null, takes the mail login.
        if (type == QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM) {
            systemLogin(false, cancelController);
        } else {
            mailLogin(cancelController);
        }
    }

    /**
     * The system login again, carrying the code or answer set by set2StepVerifyString.
     */
    public void loginBy2Step(QtsHttpStationType type, QtsHttpCancelController cancelController) throws Exception {
        // Non-system types log in exactly as login() does; the stored code or answer is not used
        // for them.
        if (type == QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM) {
            systemLogin(true, cancelController);
        } else {
            mailLogin(cancelController);
        }
    }

    /**
     * Asks the NAS to mail a new verification code; the counters are then on openSystem().
     */
    public void send2StepEmergencyMail(QtsHttpStationType type, QtsHttpCancelController cancelController) throws Exception {
        JSONObject result = QtsHttpConnection.postFormJson(mSystemSession, mSystemSession.getBaseUrl() + AUTH_LOGIN,
                "action=send_mail" + credentials(), cancelController);
        // The counters are stored before checkStatus, so they remain readable even when the status
        // is an error. Creating the system object here also makes openSystem() succeed without a
        // full login.
        if (result.has("emergency_try_count")) {
            if (mSystem == null) {
                mSystem = new QtsHttpSystem(mSystemSession);
            }
            mSystem.setEmergencyTry(result.optInt("emergency_try_count", 0), result.optInt("emergency_try_limit", 0));
        }
        QtsHttpConnection.checkStatus(result);
    }

    /**
     * The user's security question in the language given (ENG, TCH, SCH, JPN, ...).
     */
    public String get2StepSecurityQuestion(QtsHttpStationType type, QtsHttpCancelController cancelController, String lang) throws Exception {
        // The language code is URL-encoded and added after the credentials.
        JSONObject result = QtsHttpConnection.postFormJson(mSystemSession, mSystemSession.getBaseUrl() + AUTH_LOGIN,
                "action=get_question" + credentials() + "&lang=" + enc(lang), cancelController);
        QtsHttpConnection.checkStatus(result);
        // Returns "" when the answer has no question field.
        return result.optString("question", "");
    }

    /**
     * Re-reads cuid, firmware and model into the system object of openSystem(); a non-empty sid
     * replaces the session's. Failures are only logged.
     */
    public void refreshSystemInfo(String sid, QtsHttpCancelController cancelController) {
        try {
            // The sid is replaced even when there is no system object to refresh.
            if (sid != null && !sid.isEmpty()) {
                mSystemSession.setSID(sid);
            }
            // Does nothing beyond the sid update until a system login has stored mSystem.
            if (mSystem != null) {
                mSystem.refreshSystemInfo(cancelController);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public QtsHttpSystem openSystem() throws QtsHttpException {
        if (mSystem == null) {
            throw new QtsHttpException("system not logged in");
        }
        return mSystem;
    }

    public MailStation openMailStation() throws QtsHttpException {
        if (mMailStation == null) {
            throw new QtsHttpException("mail station not logged in");
        }
        return mMailStation;
    }

    private void systemLogin(boolean twoStep, QtsHttpCancelController cancelController) throws Exception {
        // Builds a form like
        // "action=login&user=..&pwd=..&remember=0&client_app=qmail&client_agent=..". The qtoken
        // and the two-step parameter are appended below when they apply.
        StringBuilder form = new StringBuilder("action=login").append(credentials())
                .append("&remember=").append(mServerInfo.isRemember() ? "1" : "0")
                .append("&client_app=qmail&client_agent=").append(enc(mServerInfo.getAgentName()));
        if (!mServerInfo.getQtoken().isEmpty()) {
            form.append("&qtoken=").append(enc(mServerInfo.getQtoken()));
        }
        // Any verify type other than CODE, for example the security question, is sent as
        // security_answer.
        if (twoStep && mVerifyType != null) {
            form.append(mVerifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE ? "&security_code=" : "&security_answer=")
                    .append(enc(mVerifyString));
        }
        JSONObject result = QtsHttpConnection.postFormJson(mSystemSession, mSystemSession.getBaseUrl() + AUTH_LOGIN,
                form.toString(), cancelController);
        // A failed status throws here, before mSystem is replaced, so an earlier system object
        // stays in place.
        QtsHttpConnection.checkStatus(result);

        QtsHttpSystem system = new QtsHttpSystem(mSystemSession);
        system.setLoginResult(result);
        // Assigned before the info refresh, so the login still counts as successful if the refresh
        // fails.
        mSystem = system;
        try {
            system.refreshSystemInfo(cancelController);
        } catch (Exception e) {
            // the caller asks again through refreshSystemInfo when fields are missing
            DebugLog.log(e);
        }
    }

    private void mailLogin(QtsHttpCancelController cancelController) throws Exception {
        // Uses the mail session's base URL, so the mail-specific ports and security mode apply.
        String base = mMailSession.getBaseUrl();
        String systemSid = mSystemSession.getSID();
        String url;
        // When the system sid is non-empty, the mail login reuses it instead of sending the user
        // name and password.
        if (!systemSid.isEmpty()) {
            url = String.format(HTTPRequestConfig.MMS_LOGIN_SSID, base, enc(systemSid));
        } else {
            url = String.format(HTTPRequestConfig.MMS_LOGIN, base, enc(mServerInfo.getUserName()), enc(mServerInfo.getPassword()));
        }
        // A GET request; a 404 from the mail API surfaces as QtsHttpStationNotEnabledException.
        JSONObject result = QtsHttpConnection.parseJson(QtsHttpConnection.setRequest(mMailSession, url, cancelController));
        QtsHttpConnection.checkStatus(result);

        MMSStationInfo stationInfo = new MMSStationInfo(result);
        // The mail session takes the sid from the mail login answer, so later MailStation requests
        // carry it.
        mMailSession.setSID(stationInfo.getSid());
        mMailStation = new MailStation(mMailSession, stationInfo);
    }

    /**
     * Starts with "&" so it can follow the "action=..." part of a form.
     */
    private String credentials() throws Exception {
        return "&user=" + enc(mServerInfo.getUserName()) + "&pwd=" + enc(mServerInfo.getPassword());
    }

    /**
     * Null becomes "" before encoding with the charset HTTPRequestConfig.ENC.
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, HTTPRequestConfig.ENC);
    }
}
