/*
 * Connects the app to a NAS mail station through the QDK HTTP SDK and acts as the login manager's
 * authentication backend for it. login walks the candidate addresses in order: it logs into the
 * system, checks the device identity and firmware, and then logs into the mail station. On success
 * it returns a session that carries the MailStation object under the QMAIL_SDK key. When the mail
 * login fails, package queries on the system handle turn the outcome into error codes on the
 * result controller, and enableStation, installStation and getStationInstallStatus later read that
 * handle back from the controller. The mail methods in the second half get a session for mServer
 * from the session manager singleton, take its MailStation and delegate to it, turning exceptions
 * into null, false, negative codes or ResultValue codes. The SDK handles held in fields are
 * overwritten by each login step and read by the next one, so the calls on one instance depend on
 * running in that order.
 */
package com.zendavel.qmail.common;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.Qmail.QtsMailAccountNotFoundException;
import com.zendavel.qdk.qtshttp.exception.Qmail.QtsMailFolderNotFoundException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPasswordExpiryException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpResetAdminException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.exception.QtsSendMailException;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSBasicMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSCloudLinkInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSNASFileInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSPushNotificationInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSSignatureInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSStationInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMValidateResult;
import com.zendavel.qdk.qtshttp.mailstation.MailStation;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.util.JsonParser;
import com.zendavel.qmail.R;
import com.zendavel.qmail.controller.ListController;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_ProgressUpdateCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.login.QCL_NASRelatedInfo;
import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QTSHttpAPIResult;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Implements QBW_AuthenticationAPI, through which the login manager drives login, two-step
 * verification, verify, logout and station install; app code calls the mail methods directly. Each
 * instance is bound to the context and server passed to the constructor, and reset() detaches
 * both.
 */
public class MailStationAPI implements QBW_AuthenticationAPI {

    /**
     * Key under which login stores the MailStation on the session with setExtraInfo. logout,
     * updateQDKServerInfo and every mail method read the station back with getExtraInfo under the
     * same key, so both sides must use this constant.
     */
    public static final String QMAIL_SDK = "MailStation";
    public static final String QSYSTEM_SDK = "QtsHttpSystem";

    private static final String DEBUG_TAG = "[DEBUG][MailStationAPI]--";
    private static final String MUSIC_STATION_ID = "musicStation";
    /**
     * Values for the type argument of loginTwoStepVerification. BY_ANSWER sends the stored
     * security answer and BY_CODE sends the stored security code. BY_NORMAL matches neither
     * branch, so loginBy2Step runs without any verify string being set.
     */
    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int TWO_STEP_VERIFY_BY_NORMAL = 2;
    private static final String SSLON_WEB_NUMBER = "8081";
    private static final String SSLOFF_WEB_NUMBER = "80";

    /**
     * Loopback host that replaces the cloud-link pseudo addresses before connecting.
     * updateLoginStatusToUI shows a cloud-link connect-type label instead of this address.
     */
    public static final String TUTK_TUNNEL_HOST = "127.0.0.1";
    public static final int PLATFORM_NONE = 0;

    public static final int PLATFORM_ARM = 1;

    public static final int PLATFORM_X86 = 2;

    /**
     * Result of the last send-type call. sendMail, forwardEmail, replyMail and sendDraftMail reset
     * it to 0, set -17 on QtsSendMailException or -1 on any other exception, and return it;
     * downloadFile uses only 0 and -1. Several read methods only reset it, and fetchMailContent
     * sets -1 on failure but returns its boolean instead.
     */
    private int mRet = 0;
    /**
     * MailStation from the latest mail-station login, or from the session passed to
     * updateQDKServerInfo. loginWithMailAgent nulls it on any failure, and login copies it into
     * the new session.
     */
    private MailStation mMailStation;
    /**
     * System handle set by loginWithSystem, loginBy2Step or sendSecurityCodeByMail. A failed
     * system login sets it back to null, and login tests it for null to decide whether to go on.
     * enableStation, isInstallStationVolumeSelectable, installStation and getStationInstallStatus
     * replace it with the handle stored on the result controller before they use it.
     */
    private QtsHttpSystem mHttpSystem = null;
    private Context mContext = null;
    private QCL_Server mServer = null;
    /**
     * Rebuilt by CommonResource for every address attempt and for the two-step, emergency-mail and
     * security-question calls. It therefore always targets the host and port of the most recent
     * attempt.
     */
    private QtsHttpServer mHttpServer = null;
    /**
     * Station information read right after a successful mail-station login. The two login methods
     * take the sid, admin flag, app version and the fallback firmware and model names from it.
     */
    private MMSStationInfo mMailLoginInfo = null;
    /**
     * One cancel controller shared by the login steps, the NAS info refresh and the package calls,
     * instead of a new one for each call.
     */
    private QtsHttpCancelController mControl = new QtsHttpCancelController();
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    private QBW_CommandResultController mGetFileResultController = new QBW_CommandResultController();
    private AuthLoginResultInfo mAuthLoginResultInfo = null;
    private Thread mNetworkStatusThread = null;
    private NetworkStatusListener mNetworkStatusListener = new NetworkStatusListener();
    private Handler mHandler = null;


    public static final String TAG = "[QNAP]---";
    /**
     * Keeps the context and server for later calls and creates the Handler on the calling thread.
     * On Android, a Handler created on a thread without a Looper throws. The catch logs that and
     * leaves mHandler null, and the code that posts to it checks for null.
     */
    public MailStationAPI(Context context, QCL_Server server) {
        DebugLog.log("context: " + context + " server: " + server);
        mContext = context;
        mServer = server;
        try {
            if(mHandler == null)
                mHandler = new Handler();
        }catch (Exception e){
            DebugLog.log(e);
        }
    }

    final Runnable mUpdateNetworkResults = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Drops the context, server and system handle. Later mail calls on this instance then ask the
     * session manager for a session with a null server.
     */
    public void reset() {
        DebugLog.log("reset()");
        mContext = null;
        mServer = null;
        mHttpSystem = null;
    }

    public void cancelGetFileFromServer() {
        if (mGetFileResultController != null) {
            mGetFileResultController.cancel();
        }
    }

    private boolean checkNetworkAvailable(boolean showToast) {
        boolean ret = true;
        if (QBW_NetworkUtil.needCheckNetwork(mServer)) {
            if (!QBW_NetworkUtil.networkIsAvailable(mContext)) {
                if (showToast) {
                    mNetworkStatusListener.sendInformation(R.string.no_network, Toast.LENGTH_LONG);
                }
                ret = false;
            } else {
                if(mHandler != null && mUpdateNetworkResults != null) {
                    mHandler.removeCallbacks(mUpdateNetworkResults);
                }
            }
        }
        return ret;
    }

    class NetworkStatusListener implements StatusListener {
        @Override
        public void sendInformation(final int msgID, int duration) {
            if (mNetworkStatusThread != null) {
                mNetworkStatusThread.interrupt();
            }

            mNetworkStatusThread = new Thread() {
                @Override
                public void run() {
                    if(mHandler != null)
                        mHandler.post(mUpdateNetworkResults);
                }
            };
            mNetworkStatusThread.start();
        }
    }

    /**
     * Contract for reporting a message resource id together with a toast duration.
     * NetworkStatusListener implements it by interrupting its previous thread and posting the
     * no-network toast runnable on mHandler from a new short-lived thread.
     */
    public static interface StatusListener {
        public abstract void sendInformation(int msgID, int duration);
    }

    /**
     * Logs in as the system station on mHttpServer and opens the system handle. Returns "1" on
     * success. Certificate, redirect, password-expiry, two-step and forced two-step failures
     * return "0"; authorization, reset-admin and all other failures return "-1". Every failure
     * also writes an error code to the result controller and leaves mHttpSystem null. login
     * ignores the returned string and tests mHttpSystem instead.
     */
    private String loginWithSystem(QCL_Server server, String connectAddr, int connectType, boolean isAutoTryNextMethod, QtsHttpCancelController control, QBW_CommandResultController resultController) {
        String status = "";
        try {
            // mHttpServer must already have been built for this address by
            // CommonResource.generateQtsHttpServer. openSystem only runs after the system login
            // has succeeded.
            mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, control);
            mHttpSystem = mHttpServer.openSystem();
            status = "1";
        } catch (QtsHttpSSLCertificateException e) {
            DebugLog.log(TAG + "==== setRequest Get SSLCertificateException");
            resultController.setErrorCode(41);
            status = "0";
            e.printStackTrace();
        } catch (QtsHttpForceSSLRedirectException e) {
            resultController.setErrorCode(129);
            resultController.setRedirectIpAddress(e.getRedirectIPAddress());
            resultController.setRedirectPort(e.getRedirectPort());
            resultController.setLastConnectionIP(connectAddr);
            status = "0";
            e.printStackTrace();
        } catch (QtsHttpPasswordExpiryException e) {
            if (!isAutoTryNextMethod) {
                resultController.setErrorCode(256);
            } else {
                resultController.setErrorCode(3);
            }
            status = "0";
            e.printStackTrace();
        } catch (QtsHttpNeedTwoStepException e) {
            resultController.setErrorCode(49);
            resultController.setLostPhone(e.getLostPhone());
            resultController.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
            resultController.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
            status = "0";
            e.printStackTrace();
        } catch (QtsHttpForceTwoStepException e) {
            resultController.setErrorCode(134);
            resultController.setLastConnectIPType(connectType);
            server.setQtoken("");
            status = "0";
            e.printStackTrace();
        } catch (QtsHttpAuthorizationFailedException e) {
            if (!isAutoTryNextMethod) {
                resultController.setErrorCode(256);
            } else {
                resultController.setErrorCode(3);
            }
            status = "-1";
            e.printStackTrace();
        } catch (QtsHttpResetAdminException e) {
            if (!isAutoTryNextMethod) {
                resultController.setErrorCode(256);
            } else {
                resultController.setErrorCode(3);
            }
            e.printStackTrace();
            status = "-1";
        } catch (QtsHttpException e) {
            if (!resultController.isCancelled()) {
                resultController.setErrorCode(2);
            } else {
                resultController.setErrorCode(6);
            }
            DebugLog.log(TAG + e);
            status = "-1";
        } catch (Exception e) {
            resultController.setErrorCode(2);
            e.printStackTrace();
            status = "-1";
        }
        // Any failure nulls the system handle, even if openSystem had already returned one. login
        // relies on this null to stop.
        if (status.equals("0") || status.equals("-1")) {
            mHttpSystem = null;
        }
        return status;
    }
    /**
     * Builds a QCL_NASRelatedInfo from the cuid, firmware version, model and display model
     * reported by the system handle, copying only non-empty values. If
     * QCL_HelperUtil.needCallSysinfoReq says the result is not enough, it asks mHttpServer to
     * refresh the system info and copies the handle's values a second time. It always returns a
     * new object; the fields stay empty when mHttpSystem is null.
     */
    private QCL_NASRelatedInfo updateRelatedNasInfo(QtsHttpCancelController control) {

        QCL_NASRelatedInfo nasInfo = new QCL_NASRelatedInfo();
        if (mHttpSystem != null) {
            if(mHttpSystem != null) {
                if (!TextUtils.isEmpty(mHttpSystem.getCuid()))
                    nasInfo.setCuid(mHttpSystem.getCuid());

                if (!TextUtils.isEmpty(mHttpSystem.getFWversion()))
                    nasInfo.setFwVersion(mHttpSystem.getFWversion());

                if (!TextUtils.isEmpty(mHttpSystem.getModelName()))
                    nasInfo.setModelname(mHttpSystem.getModelName());

                if (!TextUtils.isEmpty(mHttpSystem.getDisPlayModelName()))
                    nasInfo.setDisplayModelname(mHttpSystem.getDisPlayModelName());
            }
        }

        // The refresh goes through mHttpServer, not through the handle. The handle's getters are
        // then read again, so any value the refresh filled in replaces the empty one.
        if(QCL_HelperUtil.needCallSysinfoReq(nasInfo)){
            mHttpServer.refreshSystemInfo("", control);

            if (mHttpSystem != null) {
                if (!TextUtils.isEmpty(mHttpSystem.getCuid()))
                    nasInfo.setCuid(mHttpSystem.getCuid());

                if (!TextUtils.isEmpty(mHttpSystem.getFWversion()))
                    nasInfo.setFwVersion(mHttpSystem.getFWversion());

                if (!TextUtils.isEmpty(mHttpSystem.getModelName()))
                    nasInfo.setModelname(mHttpSystem.getModelName());

                if (!TextUtils.isEmpty(mHttpSystem.getDisPlayModelName()))
                    nasInfo.setDisplayModelname(mHttpSystem.getDisPlayModelName());
            }
        }
        return nasInfo;
    }

    /**
     * Logs into the mail station on the given port and, on success, stores the station information
     * in mMailLoginInfo and in the caller's result. On success it returns that information's
     * status as a string. It returns "0" for a station that is not enabled or an authorization
     * failure, and "-1" for everything else, including the certificate and redirect cases, which
     * keep the initial value. Error codes: 116 for not enabled, 41 for certificate, 129 for
     * redirect, 3 for authorization, 2 otherwise, and 81 whenever the login itself went through.
     */
    private String loginWithMailAgent(QCL_Server server, String connectPort, String connectAddr, QCL_QTSHttpAPIResult result, QtsHttpCancelController control, QBW_CommandResultController resultController) {
        String status = "-1";
        try {
            // The port goes to the SSL or the plain mail-station port, depending on the server's
            // SSL flag. A non-numeric port makes Integer.valueOf throw; the last catch handles it
            // and sets error 2.
            if(server.isSSL()) {
                mHttpServer.setMailStationSSLPortNum(Integer.valueOf(connectPort));
            }else{
                mHttpServer.setMailStationPortNum(Integer.valueOf(connectPort));
            }
            mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_MAIL_STATION, control);
            mMailStation = mHttpServer.openMailStation();
            status = "1";
        } catch (QtsHttpStationNotEnabledException e1) {
            DebugLog.log(TAG + "==== setRequest start to get QtsHttpStationNotEnabledException");
            resultController.setErrorCode(116);
            status = "0";
            e1.printStackTrace();
        }
        catch (QtsHttpSSLCertificateException e) {
            DebugLog.log(TAG + "==== setRequest start to get QtsHttpSSLCertificateException");
            resultController.setErrorCode(41);
            e.printStackTrace();
        }catch (QtsHttpForceSSLRedirectException e) {
            DebugLog.log(TAG + "==== setRequest start to get QtsHttpForceSSLRedirectException");
            resultController.setErrorCode(129);
            resultController.setRedirectIpAddress(e.getRedirectIPAddress());
            resultController.setRedirectPort(e.getRedirectPort());
            resultController.setLastConnectionIP(connectAddr);
            e.printStackTrace();
        } catch (QtsHttpAuthorizationFailedException e) {
            DebugLog.log(TAG + "==== setRequest start to get QtsHttpAuthorizationFailedException");
            status = "0";
            resultController.setErrorCode(3);
            e.printStackTrace();

        } catch (QtsHttpParameterInvalidException e) {
            DebugLog.log(TAG + "==== setRequest start to get QtsHttpParameterInvalidException");
            status = "-1";
            resultController.setErrorCode(2);
            e.printStackTrace();
        } catch (QtsHttpException e) {
            DebugLog.log(TAG + "==== setRequest start to get QtsHttpException");
            status = "-1";
            resultController.setErrorCode(2);
            e.printStackTrace();
        } catch (Exception e) {
            DebugLog.log(TAG + "==== setRequest start to get Exception");
            status = "-1";
            resultController.setErrorCode(2);
            e.printStackTrace();
        }
        // Clearing the station on failure keeps a MailStation left over from an earlier call out
        // of the success branch below.
        if (status.equals("0") || status.equals("-1")) {
            mMailStation = null;
        }
        // After a successful login, the status string becomes the station's own reported status.
        // Example: if getStatus() returns 0, the method returns "0" with error 81 set, and login's
        // parseInt check moves on to the next address.
        if(mMailStation != null){
            mMailLoginInfo = mMailStation.getStationInformation();
            status = String.valueOf(mMailLoginInfo.getStatus());
            resultController.setErrorCode(81);
            result.setResultData(mMailLoginInfo);
        }
        return status;
    }

    public QCL_Server getServer(){
        return mServer;
    }

    /**
     * Tells the login screen which endpoint is being tried; it does nothing unless both address
     * and port are non-empty. A loopback or cloud-link address is shown as the cloud-link
     * connect-type label built from version and type, and any other address is shown as itself.
     * Exceptions are only printed, so a UI problem never stops a login.
     */
    private void updateLoginStatusToUI(QBW_LoginStatusListener MVLoginActivity,
                                       String connectAddr, String connectPort, int connectVersion, int connectType) {
        if (MVLoginActivity != null && !TextUtils.isEmpty(connectAddr)
                && !TextUtils.isEmpty(connectPort)) {
            if (MVLoginActivity != null) {
                try {
                    // Pseudo addresses are mapped to the loopback host here as well, so callers
                    // may pass either form.
                    if (connectAddr.equalsIgnoreCase("my_qnap_cloud_link") || connectAddr.equalsIgnoreCase("my_qnap_cloud_link_retry")) {
                        connectAddr = TUTK_TUNNEL_HOST;
                    }

                    DebugLog.log("0916 ------------------------------");
                    DebugLog.log("0916 addr : " + connectAddr);
                    DebugLog.log("0916 connectVersion : " + connectVersion);
                    DebugLog.log("0916 connectType : " + connectType);

                    String display = "";

                    if(connectAddr.equalsIgnoreCase(TUTK_TUNNEL_HOST))
                        display = QCL_CloudLinkUtil.getConnectTypeDisplayString(connectVersion, connectType);
                    else
                        display = connectAddr;

                    // transferHostNameToIP is applied to the final display string, whether it is a
                    // plain address or the connect-type label.
                    display = QCL_BoxServerUtil.transferHostNameToIP(display);
                    DebugLog.log("0916 display : " + display);
                    MVLoginActivity.notifyConnectionTypeChange(display);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tries each IP item from the auth info in order until one gives a full mail-station login,
     * and returns that session. Every other exit returns an empty session, with the reason in the
     * controller's error code. For each item it builds an HTTP server, logs into the system,
     * checks cuid and firmware, stores or clears the qtoken, and then logs into the mail station.
     * A failed system login, firmware that is too old, or a mail error of 116, 2, 41, 129 or 3
     * ends the whole loop. A cuid mismatch during auto-try with no new IP, or a mail status other
     * than 1, moves on to the next item.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo info, QBW_CommandResultController resultController) {

        QCL_Server server = info.getServer();

        QCL_Session session = new QCL_Session();
        VlinkController1_1 deviceController = info.getVlinkController();
        QBW_LoginStatusListener loginStatusListener = info.getLoginStatusListener();

        try{
            // The first item that passes every check wins. When every item is skipped or fails
            // softly, the loop ends and the empty session is returned.
            Iterator<QCL_IPInfoItem> iterator = info.getIPInfoList().iterator();

            while (iterator.hasNext()) {
                QCL_IPInfoItem item = iterator.next();

                // If both the item and the server have a cuid and the two differ, the item belongs
                // to another device and is skipped before any network call. Items or servers
                // without a cuid are still tried.
                if (!TextUtils.isEmpty(item.getCuid()) && !TextUtils.isEmpty(server.getCuid())) {
                    if (!item.getCuid().equals(server.getCuid())) {
                        DebugLog.log("20210707 - Different cuid, skip it. connectItem:" + item.getAddress() + ", server:" + server.getDeviceName());
                        continue;
                    }
                }

                // The continue flag is cleared for each item that passes the cuid filter, and set
                // back to true only when an item is skipped as already tried. When the loop runs
                // out, the flag tells whether that was the last thing that happened.
                resultController.setContinueLogin(false);
                if (resultController != null && resultController.isCancelled()) {
                    return session;
                }

                String connectAddr = item.getAddress().toLowerCase();
                int connectType = item.getConnectIPType();
                int myQNAPcloudLinkConnectType = item.getMyQNAPcloudLinkConnectType();

                DebugLog.log(TAG + "login() connectAddr:" + connectAddr);
                DebugLog.log(TAG + "login() connectType:" + connectType);

                // A port below 1 on the item means it has no port of its own, and the server's
                // port is used. Example: item port "0" gives 0 < 1, so connectPort becomes
                // server.getPort(). A non-numeric item port throws, and the outer catch ends the
                // loop with error 2.
                String connectPort = item.getPort();
                if (Integer.valueOf(connectPort).intValue() < 1) {
                    connectPort = server.getPort();
                }

                // skip addresses that were already tried, except one-try and cloud link items
                if (!item.getOneTry() && server.isAlreadyTry(connectAddr, connectPort) && connectType != 5) {
                    resultController.setContinueLogin(true);
                    session.setSid("");
                    continue;
                }

                if (resultController != null && resultController.isCancelled()) {
                    return session;
                }

                // Login method recorded on the session: 0 for a direct address, 5 for a cloud-link
                // pseudo address, and 6 for a cloud-link address whose connect type is 5. The
                // pseudo address is then replaced by the loopback host for every later step.
                int verifyPortalLoginType = 0;
                if (connectAddr.equals("my_qnap_cloud_link") || connectAddr.equals("my_qnap_cloud_link_retry")) {
                    verifyPortalLoginType = 5;
                    if (connectType == 5) {
                        verifyPortalLoginType = 6;
                    }
                    connectAddr = TUTK_TUNNEL_HOST;
                }

                // Passes the cloud-link version and connect type so that a loopback connection
                // gets a meaningful label.
                updateLoginStatusToUI(loginStatusListener, connectAddr, connectPort, item.getMyQNAPcloudLinkVersion(), myQNAPcloudLinkConnectType);
                if (resultController != null && resultController.isCancelled()) {
                    return session;
                }

                String cuid = server.getCuid();

                DebugLog.log(TAG + "==== setRequest start ==");
                if (TextUtils.isEmpty(connectAddr)) {
                    continue;
                }

                DebugLog.log(TAG + "==== setRequest start connectAddr:" + connectAddr);
                DebugLog.log(TAG + "==== setRequest start to call Authentication port:" + connectPort);
                DebugLog.log(TAG + "==== setRequest start server.getUniqueID():" + server.getUniqueID());
                // Builds the server description and a new HTTP server for this address and port.
                // deviceController carries the cloud connection when one is in use and may be
                // null.
                QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(connectAddr, server);

                mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, connectAddr, connectPort, deviceController);

                if (resultController != null && resultController.isCancelled()) {
                    return session;
                }

                DebugLog.log("==== setRequest start ==");
                QCL_QTSHttpAPIResult result = new QCL_QTSHttpAPIResult();

                // The returned status is not needed: loginWithSystem leaves mHttpSystem null on
                // failure, and the check below acts on that.
                loginWithSystem(server, connectAddr, connectType, false, mControl, resultController);
                // Marks the address and port as tried, and stores the address, port and cloud-link
                // data on the controller. loginTwoStepVerification, sendSecurityCodeByMail and
                // getSecurityQuestion later read these fields to reconnect to the same endpoint.
                server.addAlreadyTryAddress(item.getAddress(), connectPort);
                resultController.setLastConnectionIP(connectAddr);
                resultController.setLastConnectionPort(connectPort);
                resultController.setLastMyQNAPcloudLinkVersion(item.getMyQNAPcloudLinkVersion());
                resultController.setLastMyQNAPcloudLinkConnectType(item.getMyQNAPcloudLinkConnectType());

                session.setMyQNAPcloudLinkVersion(item.getMyQNAPcloudLinkVersion());
                session.setMyQNAPcloudLinkConnectType(item.getMyQNAPcloudLinkConnectType());

                // A failed system login ends the loop here instead of trying the next item. The
                // error code set by loginWithSystem, such as 49 for a two-step requirement, is
                // what the caller acts on.
                if (mHttpSystem == null) {
                    return session;
                }

                if (resultController != null && resultController.isCancelled()) {
                    return session;
                }

                // Starts from the item's cuid, and replaces it and the firmware and model strings
                // with any non-empty values the NAS reports.
                String strNasCuid = item.getCuid();
                String firmwareVersion = "";
                String modelName = "";
                String strDisplayModelName = "";

                QCL_NASRelatedInfo nasInfo = updateRelatedNasInfo(mControl);
                if (nasInfo != null) {
                    if (!TextUtils.isEmpty(nasInfo.getCuid()))
                        strNasCuid = nasInfo.getCuid();

                    if (!TextUtils.isEmpty(nasInfo.getFwVersion()))
                        firmwareVersion = nasInfo.getFwVersion();

                    if (!TextUtils.isEmpty(nasInfo.getModelname()))
                        modelName = nasInfo.getModelname();

                    if (!TextUtils.isEmpty(nasInfo.getDisplayModelname()))
                        strDisplayModelName = nasInfo.getDisplayModelname();

                }
                DebugLog.log("login strNasCuid:" + strNasCuid);
                DebugLog.log("login firmwareVersion:" + firmwareVersion);
                DebugLog.log("login modelName:" + modelName);
                DebugLog.log("login displayModelName:" + strDisplayModelName);

                // When either the saved server cuid or the reported cuid is empty, the check
                // passes without proof. When both exist they must match ignoring case, and only
                // then is the server marked as the same NAS. Example: saved "ABC123" and reported
                // "abc123" pass and set sameNas; saved "ABC123" and reported "XYZ" fail.
                boolean bCheckMAC0Success = false;
                boolean sameNas = false;
                if ((TextUtils.isEmpty(cuid) || TextUtils.isEmpty(strNasCuid))) {
                    bCheckMAC0Success = true;
                } else if (cuid.equalsIgnoreCase(strNasCuid)) {
                    server.setSameNasConfirmSuccess(true);
                    bCheckMAC0Success = true;
                    sameNas = true;
                }

                // On a mismatch the system session is logged out, both sids are cleared and error
                // 12 is set. During auto-try, when the controller has no new IP, the next item is
                // tried; otherwise login stops here.
                if (bCheckMAC0Success == false) {
                    if (mHttpSystem != null) {
                        mHttpSystem.logout();
                    }

                    session.setSystemSid("");
                    session.setSid("");

                    resultController.setErrorCode(12);
                    DebugLog.log("====Login fail:MAC0 error===");
                    if (info.isAutoTryNextMethod() && resultController.getNewIP().equals("")) {
                        continue;
                    }
                    return session;
                }

                // A loopback (cloud-link) connection counts as the same NAS even without a cuid
                // match.
                if (connectAddr.equals("127.0.0.1")) {
                    sameNas = true;
                }

                // Firmware older than 4.2.2 stops the login with error 11 before any mail-station
                // call. The fallback to the station's built-in firmware only happens after the
                // mail login, so an empty version string is judged here exactly as the NAS
                // reported it.
                if (!QCL_FirmwareParserUtil.validNASFWversion("4.2.2", firmwareVersion)) {
                    if (resultController != null) {
                        resultController.setErrorCode(11);
                    }

                    DebugLog.log("====Login fail LOGIN_QPHOTO_FW_LIMIT===");
                    return session;
                }

                if (resultController != null && resultController.isCancelled()) {
                    return session;
                }

                // The token from the system login is saved on the server only when
                // remember-password is "1"; in every other case the stored token is cleared.
                if (server.getDoRememberPassword().equals("1")) {
                    if (!TextUtils.isEmpty(mHttpSystem.getQtoken())) {
                        server.setQtoken(mHttpSystem.getQtoken());
                    }
                } else {
                    server.setQtoken("");
                }

                // The system handle is stored on the controller before the mail login. After a
                // failure, enableStation, the volume check, installStation and
                // getStationInstallStatus read it back from there.
                resultController.setQdkSystem(mHttpSystem);

                // The mail login uses the same address and port as the system login. Every outcome
                // writes an error code, so the code set during the system step is replaced.
                String status = loginWithMailAgent(server, connectPort, connectAddr, result, mControl, resultController);

                DebugLog.log(TAG + "==== setRequest start to result != null");

                // Error 116 or 2 leads to a package check on the system handle. Whatever code
                // results, the address and port are stored again and the loop ends, so the caller
                // can offer enabling or installing on this endpoint.
                if (resultController.getErrorCode() == 116 || resultController.getErrorCode() == 2) {
                    DebugLog.log(TAG + "Before call initSystemLogin() serverInfo hostName: " + serverInfo.getHostName());
                    if (mHttpSystem != null) {
                        String isAdmin = mHttpSystem.getIsAdmin();
                        DebugLog.log(TAG + "====Login Failed isAdmin:" + isAdmin);
                        // Only an admin gets the package queries. For any other user the code
                        // becomes 82 without querying.
                        if (isAdmin.equals("1")) {
                            SYSAppCenterQPKGEntry qpkgStatus = getQpkgStatus(mControl);
                            if (qpkgStatus != null) {
                                // Station status: 2 when the package is neither enabled nor
                                // installed, 1 when it is installed but disabled, and unchanged
                                // when it is enabled or the query returned null.
                                if (!qpkgStatus.isEnabled() && !qpkgStatus.isInstalled()) {
                                    resultController.setStationStatus(2);
                                } else if (!qpkgStatus.isEnabled()) {
                                    resultController.setStationStatus(1);
                                }
                            }
                            // Reads the package state through the system handle that was stored on
                            // the controller above. The result is -1 when no state was read, or
                            // the raw state, where 0 to 3 log as queued, downloading, downloaded
                            // and installing.
                            int installStatus = getStationInstallStatus(resultController);
                            DebugLog.log(TAG + "====Login installStatus: " + installStatus);
                            // Worked cases: state 1 or 3 gives 89 and stops there. State 2 gives
                            // 89 but then passes through the station-status check, so it ends as
                            // 83 for status 1 or 81 for status 2. State -1 or 0 gives 83 or 81 by
                            // station status, or keeps the code already set when the status is
                            // neither.
                            if (installStatus == 1 || installStatus == 3 || installStatus == 2) {
                                resultController.setErrorCode(89);
                            }
                            if (installStatus != 1 && installStatus != 3) {
                                if (resultController.getStationStatus() == 1) {
                                    resultController.setErrorCode(83);
                                } else if (resultController.getStationStatus() == 2) {
                                    resultController.setErrorCode(81);
                                }
                            }
                        } else {
                            resultController.setErrorCode(82);
                        }
                    }
                    resultController.setLastConnectionIP(connectAddr);
                    resultController.setLastConnectionPort(connectPort);
                    DebugLog.log(TAG + "====Login Failed Station not enable===");
                    return session;
                }

                // Certificate (41), forced-redirect (129) and authorization (3) failures end the
                // loop and leave the code for the caller.
                if (resultController.getErrorCode() == 41 || resultController.getErrorCode() == 129
                        || resultController.getErrorCode() == 3) {
                    return session;
                }

                DebugLog.log(TAG + "==== setRequest end == status:" + status);
                // Any mail status other than 1, including one the station reported after a
                // successful login, moves on to the next item. The error code stays as it was set,
                // 81 in that case, unless a later item succeeds and sets 0.
                if (Integer.parseInt(status) != 1) {
                    continue;
                }

                // mMailLoginInfo is set here, because a status of "1" can only come from
                // loginWithMailAgent's success branch.
                boolean isAdmin = this.mMailLoginInfo.getIsAdmin() == 1;
                String sid = this.mMailLoginInfo.getSid();
                String stationVersion = this.mMailLoginInfo.getAppVersion();

                // Firmware, model and display model fall back to the mail station's values only
                // when the NAS system gave none.
                if (TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(this.mMailLoginInfo.getBuiltinFirmwareVersion())) {
                    firmwareVersion = this.mMailLoginInfo.getBuiltinFirmwareVersion();
                }

                if (TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(this.mMailLoginInfo.getModelName())) {
                    modelName = this.mMailLoginInfo.getModelName();
                }

                if (TextUtils.isEmpty(strDisplayModelName) && !TextUtils.isEmpty(this.mMailLoginInfo.getDisplayModelName())) {
                    strDisplayModelName = this.mMailLoginInfo.getDisplayModelName();
                }

                DebugLog.log("[QNAP]---login strNasCuid : " + strNasCuid);
                DebugLog.log("[QNAP]---login firmwareVersion : " + firmwareVersion);
                DebugLog.log("[QNAP]---login modelName : " + modelName);
                DebugLog.log("[QNAP]---login displayModelName : " + strDisplayModelName);

                DebugLog.log(TAG + "==== setRequest stationVersion:" + stationVersion);

                String clientIP = "";
                String mobileIP = QBW_NetworkUtil.getIPAddress(true);
                if (mobileIP.equals("")) {
                    mobileIP = QBW_NetworkUtil.getIPAddress(false);
                }
                clientIP = mobileIP;


                DebugLog.log(TAG + "==== setRequest connectAddr:" + connectAddr);
                // Replaces the empty session with the logged-in one. It is built from the server's
                // name and credentials, the connect address and port, and the mail-station sid and
                // admin flag. The verified time uses the uptime clock, and verify refreshes it
                // later.
                session = new QCL_Session(server.getName(), connectAddr, server.getUsername(), server.getPassword(), isAdmin, sid, connectPort, server.getSSL(), firmwareVersion, clientIP);
                session.setConnectiveType(QCL_NetworkCheck.getConnectiveType());
                long now = SystemClock.uptimeMillis();
                session.setVerifiedPeriod(now);
                session.setNASAppVersion(stationVersion);

                // Records 0, 5 or 6 as worked out earlier for direct, cloud-link, and cloud-link
                // connect-type 5 connections.
                session.setLoginMethod(verifyPortalLoginType);

                // With an active cloud connection, that connection's vlink id is used; otherwise
                // the server's saved id is used.
                if (deviceController != null && deviceController.getCloudDeviceConnectionInfo() != null) {
                    session.setVlinkId(deviceController.getCloudDeviceConnectionInfo().getVlinkId());
                } else {
                    session.setVlinkId(server.getVlinkId());
                }

                // The MailStation is stored under QMAIL_SDK. logout, updateQDKServerInfo and every
                // mail method look it up there, so a session without it makes those calls fail.
                session.setExtraInfo(QMAIL_SDK, mMailStation);

                session.setMyQNAPcloudLinkVersion(item.getMyQNAPcloudLinkVersion());
                session.setMyQNAPcloudLinkConnectType(item.getMyQNAPcloudLinkConnectType());

                // A server with no cuid yet takes the one the NAS reported, so later logins can
                // run the identity check against it.
                if (TextUtils.isEmpty(server.getCuid())) {
                    if (!TextUtils.isEmpty(strNasCuid))
                        server.setCuid(strNasCuid);
                }

                DebugLog.log("[QNAP]---====Login success " + " (bCheckMAC0Success == true)==");

                server.setIsNewServer(false);
                server.setLastConnectAddr(connectAddr);
                server.setLastConnectType(item.getConnectIPType());
                server.setLastConnectPort(connectPort);

                // An unknown firmware version is stored as "4.0.0" on both the session and the
                // server.
                if (TextUtils.isEmpty(firmwareVersion)) {
                    firmwareVersion = "4.0.0";
                }
                session.setFirmwareVersion(firmwareVersion);
                server.setFWversoin(firmwareVersion);

                server.setModelName(modelName);
                server.setDisplayModelName(strDisplayModelName);

                if (connectAddr.equals("127.0.0.1")) {
                    sameNas = true;
                }

                server.setSameNasConfirmSuccess(sameNas);
                DebugLog.log("[QNAP]---====Login success  bSameNasConfirmSuccess:" + sameNas);

                // Internal and external HTTP and HTTPS ports are copied only when a cloud device
                // connection exists; otherwise the server keeps its previous values.
                if (deviceController != null && deviceController.getCloudDeviceConnectionInfo() != null) {
                    server.setInternalHttpPort(deviceController.getCloudDeviceConnectionInfo().getInternalPort());
                    server.setInternalHttpsPort(deviceController.getCloudDeviceConnectionInfo().getInternalSslPort());
                }
                if (deviceController != null && deviceController.getCloudDeviceConnectionInfo() != null) {
                    server.setExternalHttpPort(deviceController.getCloudDeviceConnectionInfo().getExternalPort());
                    server.setExternalHttpsPort(deviceController.getCloudDeviceConnectionInfo().getExternalSslPort());
                }
                // The system port prefers a known internal port, and otherwise takes the connect
                // port when the server's SSL flag is "0". The SSL port mirrors this with flag "1".
                // Example: internal HTTP port 8080 gives system port "8080". With no internal
                // port, SSL "0" and connect port "80", it gives "80". With SSL "1", the plain
                // system port is left unchanged.
                if (server.getInternalHttpPort() > 0) {
                    server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                } else if (server.getSSL().equals("0")) {
                    server.setSystemPort(connectPort);
                }

                if (server.getInternalHttpsPort() > 0) {
                    server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                } else if (server.getSSL().equals("1")) {
                    server.setSystemSSLPort(connectPort);
                }

                // A login over https marks the server as having passed both the SSL login and the
                // certificate check. When the server's SSL flag is "1", its unique id is added to
                // the certificate helper's white list.
                if (session.getSSL().equals("https://")) {
                    server.setHasSSLLoginPass(true);
                    server.setSslCertificatePass(true);
                }

                if (server.getSSL().equals("1")) {
                    CertificateHelper.addWhiteList(server.getUniqueID());
                }

                // Clears the server's login-related lists once the login has succeeded. Error 0
                // then tells the caller the session is valid.
                server.cleanLoginRelatedList();

                DebugLog.log("[QNAP]---server get uniqieID: " + server.getUniqueID());

                session.setServer(server);
                resultController.setErrorCode(0);

                DebugLog.log("[QNAP]---====Login SUCCESS===");
                DebugLog.log("[QNAP]---Login SUCCES session serverHost:" + session.getServerHost());
                return session;
            }
        } catch (Exception e) {
            DebugLog.logE(e.toString());
            if (resultController != null) {
                if (!resultController.isCancelled()) {
                    resultController.setErrorCode(2);
                }
            }
        }

        return session;
    }

    /**
     * Repeats the login against the last address and port that login saved on the controller, this
     * time sending the security answer or code through loginBy2Step. After the system login the
     * steps match login's: cuid check, firmware check, qtoken handling, mail login, package-based
     * error codes, and then the same session and server updates. It tries only one endpoint, so
     * every failure returns directly, and the login method is always 0. A second two-step demand
     * gives 49 again; other exceptions are only printed, and this method sets no code for them.
     */
    @Override
    public QCL_Session loginTwoStepVerification(QBW_AuthInfo info, QBW_CommandResultController resultController, int type) {
        QCL_Session session = new QCL_Session();
        QCL_Server server = info.getServer();
        VlinkController1_1 deviceController = info.getVlinkController();
        QCL_QTSHttpAPIResult result = new QCL_QTSHttpAPIResult();
        // An empty saved address returns an empty session without any network call. A cloud-link
        // pseudo address is mapped to the loopback host first.
        String connectAddr = resultController.getLastConnectionIP();
        String connectPort = resultController.getLastConnectionPort();
        try {
            if (connectAddr.equalsIgnoreCase("my_qnap_cloud_link")
                    || connectAddr.equalsIgnoreCase("my_qnap_cloud_link_retry"))
                connectAddr = TUTK_TUNNEL_HOST;

            if (connectAddr.equals("")) {
                return session;
            }

            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(connectAddr, server);
            // The remember-password flag is set on the server description here, which login does
            // not do.
            serverInfo.setRemember(server.getDoRememberPassword().equals("1"));

            mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, connectAddr, connectPort, deviceController);

            // The answer and the code are both read from the controller. Any type other than the
            // two checked here sends no verify string.
            if (type == TWO_STEP_VERIFY_BY_ANSWER) {
                mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, resultController.getSecurityAnswer());
            } else if (type == TWO_STEP_VERIFY_BY_CODE) {
                mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, resultController.getSecurityCode());
            }

            try {
                mHttpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mControl);
                mHttpSystem = mHttpServer.openSystem();
                if (resultController != null && resultController.isCancelled()) {
                    return session;
                }

                String cuid = server.getCuid();
                boolean bCheckMAC0Success = false;
                boolean sameNas = false;
                String strNasCuid = "";
                String firmwareVersion = "";
                String modelName = "";
                String strDisplayModelName = "";

                QCL_NASRelatedInfo nasInfo = updateRelatedNasInfo(mControl);
                if (nasInfo != null) {
                    if (!TextUtils.isEmpty(nasInfo.getCuid()))
                        strNasCuid = nasInfo.getCuid();

                    if (!TextUtils.isEmpty(nasInfo.getFwVersion()))
                        firmwareVersion = nasInfo.getFwVersion();

                    if (!TextUtils.isEmpty(nasInfo.getModelname()))
                        modelName = nasInfo.getModelname();

                    if (!TextUtils.isEmpty(nasInfo.getDisplayModelname()))
                        strDisplayModelName = nasInfo.getDisplayModelname();

                }
                DebugLog.log("login strNasCuid:" + strNasCuid);
                DebugLog.log("login firmwareVersion:" + firmwareVersion);
                DebugLog.log("login modelName:" + modelName);
                DebugLog.log("login displayModelName:" + strDisplayModelName);

                // Same identity rule as in login: empty cuids pass, and matching cuids pass and
                // mark the same NAS. A mismatch logs out and returns with error 12, because there
                // is no other address to try.
                if ((TextUtils.isEmpty(cuid) || TextUtils.isEmpty(strNasCuid))) {
                    bCheckMAC0Success = true;
                } else if (cuid.equalsIgnoreCase(strNasCuid)) {
                    server.setSameNasConfirmSuccess(true);
                    bCheckMAC0Success = true;
                    sameNas = true;
                }

                if (bCheckMAC0Success == false) {
                    if (mHttpSystem != null) {
                        mHttpSystem.logout();
                    }

                    session.setSystemSid("");
                    session.setSid("");

                    resultController.setErrorCode(12);
                    DebugLog.log("====Login fail:MAC0 error===");
                    return session;

                }

                if (connectAddr.equals("127.0.0.1")) {
                    sameNas = true;
                }

                // Below firmware 4.2.2, logout is called with the session built in this method,
                // and the method returns with error 11.
                if (!QCL_FirmwareParserUtil.validNASFWversion("4.2.2", firmwareVersion)) {
                    logout(session, resultController);
                    if (resultController != null) {
                        resultController.setErrorCode(11);
                    }

                    DebugLog.log("====Login fail LOGIN_Qphoto FW_LIMIT===");
                    return session;
                }

                if (resultController != null && resultController.isCancelled()) {
                    return session;
                }

                // The controller keeps the system handle for the package queries that follow a
                // failed mail login, and for the later enable and install calls.
                String qtoken = mHttpSystem.getQtoken();
                resultController.setQdkSystem(mHttpSystem);

                if (server.getDoRememberPassword().equals("1")) {

                    if (!TextUtils.isEmpty(qtoken)) {
                        server.setQtoken(qtoken);
                    }
                } else {
                    server.setQtoken("");
                }

                String status = loginWithMailAgent(server, connectPort, connectAddr, result, mControl, resultController);
                DebugLog.log(TAG + "==== setRequest start to result != null");

                // Same mapping as in login: for an admin, the package state and install state give
                // 89, 83 or 81, and any other user gets 82.
                if (resultController.getErrorCode() == 116 || resultController.getErrorCode() == 2) {
                    DebugLog.log(TAG + "Before call initSystemLogin() serverInfo hostName: " + serverInfo.getHostName());
                    if (mHttpSystem != null) {
                        String isAdmin = mHttpSystem.getIsAdmin();
                        DebugLog.log(TAG + "====Login Failed isAdmin:" + isAdmin);
                        if (isAdmin.equals("1")) {
                            SYSAppCenterQPKGEntry qpkgStatus = getQpkgStatus(mControl);
                            if (qpkgStatus != null) {
                                if (!qpkgStatus.isEnabled() && !qpkgStatus.isInstalled()) {
                                    resultController.setStationStatus(2);
                                } else if (!qpkgStatus.isEnabled()) {
                                    resultController.setStationStatus(1);
                                }
                            }
                            int installStatus = getStationInstallStatus(resultController);
                            DebugLog.log(TAG + "====Login installStatus: " + installStatus);
                            if (installStatus == 1 || installStatus == 3 || installStatus == 2) {
                                resultController.setErrorCode(89);
                            }
                            if (installStatus != 1 && installStatus != 3) {
                                if (resultController.getStationStatus() == 1) {
                                    resultController.setErrorCode(83);
                                } else if (resultController.getStationStatus() == 2) {
                                    resultController.setErrorCode(81);
                                }
                            }
                        } else {
                            resultController.setErrorCode(82);
                        }
                    }
                    resultController.setLastConnectionIP(connectAddr);
                    resultController.setLastConnectionPort(connectPort);
                    DebugLog.log(TAG + "====Login Failed Station not enable===");
                    return session;
                }

                if (resultController.getErrorCode() == 41 || resultController.getErrorCode() == 129
                        || resultController.getErrorCode() == 3) {
                    return session;
                }

                DebugLog.log(TAG + "==== setRequest end == status:" + status);
                // With a single endpoint, a mail status other than 1 returns the empty session
                // instead of trying another address.
                if (Integer.parseInt(status) != 1) {
                    return session;
                }

                boolean isAdmin = this.mMailLoginInfo.getIsAdmin() == 1;
                String sid = this.mMailLoginInfo.getSid();
                String appVersion = this.mMailLoginInfo.getAppVersion();

                if (TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(this.mMailLoginInfo.getBuiltinFirmwareVersion())) {
                    firmwareVersion = this.mMailLoginInfo.getBuiltinFirmwareVersion();
                }

                if (TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(this.mMailLoginInfo.getModelName())) {
                    modelName = this.mMailLoginInfo.getModelName();
                }

                if (TextUtils.isEmpty(strDisplayModelName) && !TextUtils.isEmpty(this.mMailLoginInfo.getDisplayModelName())) {
                    strDisplayModelName = this.mMailLoginInfo.getDisplayModelName();
                }

                DebugLog.log("[QNAP]---login strNasCuid : " + strNasCuid);
                DebugLog.log("[QNAP]---login firmwareVersion : " + firmwareVersion);
                DebugLog.log("[QNAP]---login modelName : " + modelName);
                DebugLog.log("[QNAP]---login displayModelName : " + strDisplayModelName);

                DebugLog.log(TAG + "==== setRequest stationVersion:" + appVersion);

                String clientIP = "";
                String mobileIP = QBW_NetworkUtil.getIPAddress(true);
                if (mobileIP.equals("")) {
                    mobileIP = QBW_NetworkUtil.getIPAddress(false);
                }
                clientIP = mobileIP;

                DebugLog.log(TAG + "==== setRequest connectAddr:" + connectAddr);
                session = new QCL_Session(server.getName(), connectAddr, server.getUsername(), server.getPassword(), isAdmin, sid, connectPort, server.getSSL(), firmwareVersion, clientIP);
                session.setConnectiveType(QCL_NetworkCheck.getConnectiveType());
                long now = SystemClock.uptimeMillis();
                session.setVerifiedPeriod(now);
                session.setNASAppVersion(appVersion);

                // The login method is always 0 here, even over a cloud link, whereas login records
                // 5 or 6 for those connections.
                session.setLoginMethod(0);
                if (deviceController != null && deviceController.getCloudDeviceConnectionInfo() != null) {
                    session.setVlinkId(deviceController.getCloudDeviceConnectionInfo().getVlinkId());
                } else {
                    session.setVlinkId(server.getVlinkId());
                }
                session.setExtraInfo(QMAIL_SDK, mMailStation);

                // The cloud-link version and type, and below the last connect type, come from what
                // login saved on the controller, because this path has no IP item.
                session.setMyQNAPcloudLinkVersion(resultController.getLastMyQNAPcloudLinkVersion());
                session.setMyQNAPcloudLinkConnectType(resultController.getLastMyQNAPcloudLinkConnectType());

                if (TextUtils.isEmpty(server.getCuid())) {
                    if (!TextUtils.isEmpty(strNasCuid))
                        server.setCuid(strNasCuid);
                }

                DebugLog.log("[QNAP]---====Login success " + " (bCheckMAC0Success == true)==");

                server.setIsNewServer(false);
                server.setLastConnectAddr(connectAddr);
                server.setLastConnectType(resultController.getLastConnectIPType());
                server.setLastConnectPort(connectPort);

                if (TextUtils.isEmpty(firmwareVersion)) {
                    firmwareVersion = "4.0.0";
                }
                session.setFirmwareVersion(firmwareVersion);
                server.setFWversoin(firmwareVersion);

                server.setModelName(modelName);
                server.setDisplayModelName(strDisplayModelName);

                if (connectAddr.equals("127.0.0.1")) {
                    sameNas = true;
                }

                server.setSameNasConfirmSuccess(sameNas);
                DebugLog.log("[QNAP]---====Login success  bSameNasConfirmSuccess:" + sameNas);

                if (deviceController != null && deviceController.getCloudDeviceConnectionInfo() != null) {
                    server.setInternalHttpPort(deviceController.getCloudDeviceConnectionInfo().getInternalPort());
                    server.setInternalHttpsPort(deviceController.getCloudDeviceConnectionInfo().getInternalSslPort());
                }
                if (deviceController != null && deviceController.getCloudDeviceConnectionInfo() != null) {
                    server.setExternalHttpPort(deviceController.getCloudDeviceConnectionInfo().getExternalPort());
                    server.setExternalHttpsPort(deviceController.getCloudDeviceConnectionInfo().getExternalSslPort());
                }
                if (server.getInternalHttpPort() > 0)
                    server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                else if (server.getSSL().equals("0")) {
                    server.setSystemPort(connectPort);
                }

                if (server.getInternalHttpsPort() > 0)
                    server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                else if (server.getSSL().equals("1")) {
                    server.setSystemSSLPort(connectPort);
                }

                if (session.getSSL().equals("https://")) {
                    server.setHasSSLLoginPass(true);
                    server.setSslCertificatePass(true);
                }

                if (server.getSSL().equals("1"))
                    CertificateHelper.addWhiteList(server.getUniqueID());
                server.cleanLoginRelatedList();

                DebugLog.log("[QNAP]---server get uniqieID: " + server.getUniqueID());

                session.setServer(server);
                resultController.setErrorCode(0);

                DebugLog.log("[QNAP]---====Login SUCCESS===");

                DebugLog.log("[QNAP]---Login SUCCES session serverHost:" + session.getServerHost());

                return session;
            } catch (QtsHttpNeedTwoStepException e) {
                resultController.setErrorCode(49);
                resultController.setLostPhone(e.getLostPhone());
                resultController.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
                resultController.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));

                return session;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return session;
    }

    @Override
    public QBW_SecurityLoginInfo startSecurityLogin(int securityLoginType, QCL_Server server, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QBW_SecurityLoginInfo cancelSecurityLogin(int securityLoginType, String info, QCL_Server server, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo securityLoginInfo, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QCL_Session loginWithSystemSession(QCL_Session session, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController resultController) {
        return true;
    }

    /**
     * Logs out the mail station stored in the session. A null session gives false. A session
     * without a MailStation fails on the call, which is logged, and also gives false. The system
     * handle is not logged out here.
     */
    @Override
    public boolean logout(QCL_Session session, QBW_CommandResultController resultController) {
        if (session == null) {
            return false;
        }
        try {
            MailStation mailStation = (MailStation) session.getExtraInfo(QMAIL_SDK);
            mailStation.logout();
            return true;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Checks that the session's mail sid is still accepted by requesting the account list from the
     * mail API through ListController. The URL is the session's scheme, host and port, then the
     * mail API path and "func=get_account_list&sid=" followed by the sid. It returns true only
     * when the JSON "status" is 1, and then refreshes the verified time. An empty response or any
     * exception gives false.
     */
    @Override
    public boolean verify(QCL_Session session, QBW_CommandResultController resultController) {
        boolean result = false;

        try {
            String prefix_protocol = "";

            if (session.getSSL().equals("https://")) {
                prefix_protocol = "https://";
            } else {
                prefix_protocol = "http://";
            }

            boolean sslState = session.getServer().getSSL().equals("0");

            String link = String.format("%s%s:%s"
                    , prefix_protocol
                    , session.getServerHost()
                    , session.getPortInt()
            );
            String weblink = String.format("%s/qmail/mailapi/api.php?"
                    , link
            );

            String parameter = String.format("func=get_account_list&sid=%s"
                    , session.getSid()
            );


            String destUrl = weblink + parameter;
            DebugLog.log(DEBUG_TAG+"verify() destUrl : " + weblink);
            String jsonString = ListController.setRequest(session, session.getServer(), destUrl, sslState, 0, resultController);

            DebugLog.log(DEBUG_TAG + " 1 jsonString = " + jsonString);
            // Error 103 from the first request leads to one more request after one second. The
            // second response replaces the first, and it is not retried again.
            if(resultController.getErrorCode() == 103){
                try {
                    Thread.sleep(1000);
                    jsonString = ListController.setRequest(session, session.getServer(), destUrl, sslState, 0, resultController);
                } catch (InterruptedException e) {
                    // interrupted: keep the first response
                }
            }
            DebugLog.log(DEBUG_TAG+"2 jsonString = " + jsonString);
            if (null != jsonString && jsonString.length() > 0) {
                JsonParser jsonParser = new JsonParser(jsonString);
                // A missing or non-numeric "status" makes parseInt throw, and the outer catch
                // returns false.
                result = Integer.parseInt(jsonParser.getTagValue("status")) == 1 ? true : false;
                DebugLog.log(DEBUG_TAG+"verify() result = " + result);
                if (result == true) {
                    long now = SystemClock.uptimeMillis();
                    session.setVerifiedPeriod(now);
                }
                return result;
            }
        } catch (Exception e) {
            DebugLog.log(DEBUG_TAG+"" + e);
        }
        DebugLog.log(DEBUG_TAG+"verify() result = " + false);
        return false;
    }

    @Override
    public boolean enableWebServer(Object server, QBW_CommandResultController resultController) {
        DebugLog.log("enableWebService()");
        long now = System.currentTimeMillis();
        boolean result = false;

        return result;
    }

    @Override
    public boolean enableStation(Object server, QBW_CommandResultController resultController, QBW_ProgressUpdateCallback updateCallback) {
        return false;
    }

    /**
     * Enables the mail package on the NAS through the system handle stored on the result
     * controller during login. It returns what enableQPKG reports. With no stored handle, or when
     * the call throws, it returns false with error 82. The elapsed time is only logged.
     */
    @Override
    public boolean enableStation(Object station, QBW_CommandResultController resultController, Handler handler) {
        DebugLog.log("QNAP----enableStation()");
        long now = System.currentTimeMillis();
        boolean result = false;
        // The handle is only there after a login reached the system step and stored it with
        // setQdkSystem.
        if ((mHttpSystem = (QtsHttpSystem) resultController.getQdkSystem()) != null) {
            try {
                SYSAppCenterQPKGEntry qSrcPKGEntry = new SYSAppCenterQPKGEntry();

                // installStation, getStationInstallStatus and getQpkgStatus use the same package
                // type 4, so all of them work on the same package entry.
                qSrcPKGEntry.setQpkgType(4);
                result = mHttpSystem.enableQPKG(qSrcPKGEntry, mControl);
            } catch (Exception e) {
                e.printStackTrace();
                if (resultController != null)
                    resultController.setErrorCode(82);
            }
        } else {
            if (resultController != null)
                resultController.setErrorCode(82);
        }

        now = System.currentTimeMillis() - now;
        DebugLog.log(TAG + "QmailAgentEnable() time: " + now + "ms ,result: " + result);
        return result;
    }

    /**
     * Decides whether the user may choose a volume for installing the mail package. It needs a
     * stored system handle on a system whose info reports isHAL(), a mail-package app entry whose
     * selectable flag is 1 or 3, and more than one usable volume or pool. Each volume or pool
     * found is passed to the controller's setVolumeInfoArrayList for listing. Any exception gives
     * false.
     */
    @Override
    public boolean isInstallStationVolumeSelectable(QBW_CommandResultController resultController) {
        boolean isInstallStationVolumeSelectable = false;

        mHttpSystem = (QtsHttpSystem) resultController.getQdkSystem();
        // Without a stored handle, or when isHAL() is false, the answer is false and no volumes
        // are collected.
        if (mHttpSystem == null || !mHttpSystem.getSystemInfo().isHAL())
            return isInstallStationVolumeSelectable;

        try {

            ArrayList<SYSAvailableAppEntry> availableAppsList = mHttpSystem.getAvailableAppsList(mControl);
            // Only the first matching app entry counts, matched by name ignoring case. A flag
            // other than 1 or 3 returns false at once. A missing entry leaves the flag false but
            // still goes on to count volumes, and the count alone decides the final answer.
            for (int i = 0; i < availableAppsList.size(); ++i) {
                if (availableAppsList.get(i).getQpkgName().equalsIgnoreCase("qmail")) {
                    if (availableAppsList.get(i).getInstallToVolumeSelectable() == 1 ||
                            availableAppsList.get(i).getInstallToVolumeSelectable() == 3) {
                        isInstallStationVolumeSelectable = true;
                    } else {
                        return false;
                    }
                    break;
                }
            }

            // When isZfsSupport() is true, every storage pool counts, labelled with the localized
            // storage-pool text and its pool id, or with an empty label if the lookup throws.
            // Otherwise volumes count only when the list has more than one entry, and then only
            // those whose status is 0 or above.
            int volumeAvalible = 0;
            if (mHttpSystem.isZfsSupport()) {
                ArrayList<StorageSnapshotsPoolInfo> storageList = mHttpSystem.getStorageSnapshotsPoolInfoList(mControl);

                if (storageList != null) {
                    for (StorageSnapshotsPoolInfo info : storageList) {

                        QCL_VolumeInfo volInfo = new QCL_VolumeInfo(true);
                        String number = "";

                        try {
                            number = mContext.getString(R.string.storage_pool) + " :" + info.getPoolID();
                        } catch (Exception e) {
                            number = "";
                        }

                        volInfo.setVolumeLabel(number);

                        volInfo.setVolumeNumber(info.getPoolID());
                        resultController.setVolumeInfoArrayList(volInfo);
                        volumeAvalible++;
                    }
                }
            } else {
                ArrayList<SYSVolumeInfo> volList = mHttpSystem.getVolumeInfo(mControl);
                if (volList != null && volList.size() > 1) {

                    for (int i = 0; i < volList.size(); ++i) {
                        int tmp = volList.get(i).getVolumeStatus();
                        if (tmp >= 0) {
                            QCL_VolumeInfo volInfo = new QCL_VolumeInfo();
                            volInfo.setVolumeLabel(volList.get(i).getVolumeLabel());
                            volInfo.setVolumeNumber(volList.get(i).getVolumeNumber());
                            resultController.setVolumeInfoArrayList(volInfo);
                            volumeAvalible++;
                        }
                    }
                }
            }

            // Example: two pools give a count of 2 and true. A volume list with one entry is never
            // scanned, so the count is 0 and the answer false. Three volumes, one with status -1,
            // give 2 and true.
            if (volumeAvalible > 1)
                isInstallStationVolumeSelectable = true;
            else
                isInstallStationVolumeSelectable = false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return isInstallStationVolumeSelectable;
    }

    @Override
    public boolean installStation(Object server, String fileUrl, QBW_CommandResultController resultController, QBW_ProgressUpdateCallback updateCallback) {
        return false;
    }

    /**
     * Installs the mail package from fileUrl through the stored system handle, then polls its
     * state every three seconds until it reaches INSTALL_OK or leaves the range 0 to 3. Each poll
     * maps the state into the controller's install status and progress and sends message 10 to the
     * handler, so the handler must be non-null whenever installQPKG succeeds. Every path ends with
     * a further twelve-second sleep, so the method should not run on the main thread. It returns
     * true only when the installed state was seen.
     */
    @Override
    public boolean installStation(Object station, String fileUrl, QBW_CommandResultController resultController, Handler handler) {
        DebugLog.log(TAG + "Qmail Agent installStation()");
        long now = System.currentTimeMillis();
        boolean result = false;
        if ((mHttpSystem = (QtsHttpSystem) resultController.getQdkSystem()) != null) {
            SYSAppCenterQPKGEntry qPKGEntry = null;
            try {
                // The install status becomes 1 before the first server call, so the controller
                // reports a starting state while the package entry is being fetched.
                resultController.setStationInstallStatus(1);
                DebugLog.log("installStation: preparing");

                SYSAppCenterQPKGEntry qSrcPKGEntry = new SYSAppCenterQPKGEntry();
                qSrcPKGEntry.setQpkgType(4);
                // The entry returned by getQPKGStatus, not the bare type-4 template, is passed to
                // installQPKG and reused by every poll.
                qPKGEntry = mHttpSystem.getQPKGStatus(qSrcPKGEntry, mControl);
                result = mHttpSystem.installQPKG(qPKGEntry, fileUrl, mControl);
            } catch (Exception e) {
                e.printStackTrace();
                if (resultController != null)
                    resultController.setErrorCode(82);
            }

            if (result) {
                // only a finished installation counts as success
                result = false;
                try {
                    for (; ; ) {
                        // Losing the network ends polling with error 104 and a false result,
                        // whatever the NAS is still doing.
                        if (!QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                            resultController.setErrorCode(104);
                            break;
                        }
                        SYSAppCenterQPKGEntry currentEntry = mHttpSystem.getQPKGStatus(qPKGEntry, mControl);
                        DebugLog.log(TAG + "Qmail Agent installStation() status: " + currentEntry.getQpkgStatus());
                        if (currentEntry.getQpkgStatus() == QCLNAS_QPKG_STATE_INSTALL_OK) {
                            result = true;
                            break;
                        }

                        // States map as 0 to 2, 1 to 3 with download percent, 2 to 4, 3 to 5 with
                        // install percent, and anything else to 0. A percent of -1 leaves the
                        // stored progress unchanged. Example: state 1 at 40 percent sets install
                        // status 3 and download progress 40.
                        if (currentEntry.getQpkgStatus() == 0) {
                            DebugLog.log("installStation: queue");
                            resultController.setStationInstallStatus(2);
                        } else if (currentEntry.getQpkgStatus() == 1) {
                            DebugLog.log("installStation: download: " + currentEntry.getQpkgDownloadPercent() + "%");
                            resultController.setStationInstallStatus(3);
                            if (currentEntry.getQpkgDownloadPercent() != -1)
                                resultController.setStationDownloadingProgress(currentEntry.getQpkgDownloadPercent());
                        } else if (currentEntry.getQpkgStatus() == 2) {
                            DebugLog.log("installStation: download complete");
                            resultController.setStationInstallStatus(4);
                        } else if (currentEntry.getQpkgStatus() == 3) {
                            DebugLog.log("installStation: install: " + currentEntry.getQpkgInstallPercent() + "%");
                            resultController.setStationInstallStatus(5);
                            if (currentEntry.getQpkgInstallPercent() != -1)
                                resultController.setStationInstallingProgress(currentEntry.getQpkgInstallPercent());
                        } else {
                            DebugLog.log("installStation: unknown");
                            resultController.setStationInstallStatus(0);
                        }

                        // Message 10 is sent on every poll after the controller is updated, so the
                        // handler reads the fresh values. Polling then waits three seconds.
                        handler.sendEmptyMessage(10);
                        Thread.sleep(3000);

                        // After the wait, any state outside 0 to 3 ends the loop with a false
                        // result. State 5 has already left the loop above with true.
                        if (currentEntry.getQpkgStatus() != 1 &&
                                currentEntry.getQpkgStatus() != 3 &&
                                currentEntry.getQpkgStatus() != 0 &&
                                currentEntry.getQpkgStatus() != 2) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // polling stopped; the installation is reported as failed
                }
            }
        } else {
            if (resultController != null)
                resultController.setErrorCode(82);
        }

        // This wait runs on every path, success or failure, so each call takes at least twelve
        // seconds.
        try {
            Thread.sleep(12000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        now = System.currentTimeMillis() - now;
        DebugLog.log(TAG + "QmailAgentInstall() time: " + now + "ms ,result: " + result);
        return result;
    }

    /**
     * Package state that installStation counts as a finished install; states 0 to 3 are the
     * in-progress states it keeps polling through.
     */
    private static final int QCLNAS_QPKG_STATE_INSTALL_OK = 5;

    /**
     * Reads the mail package's current state through the stored system handle, records it on the
     * controller with the same mapping installStation uses, and returns the raw state. It returns
     * -1 with no handle (error 82), when the first query throws (82) or returns null (no code),
     * when the network is down (104), or when the second query throws (no code).
     */
    @Override
    public int getStationInstallStatus(QBW_CommandResultController resultController) {
        int status = -1;
        if ((mHttpSystem = (QtsHttpSystem) resultController.getQdkSystem()) != null) {
            try {
                SYSAppCenterQPKGEntry qSrcPKGEntry = new SYSAppCenterQPKGEntry();
                qSrcPKGEntry.setQpkgType(4);
                // The first query turns the type-4 template into a full entry, and the second,
                // made only while the network is available, refreshes the state for that entry.
                SYSAppCenterQPKGEntry qPKGEntry = mHttpSystem.getQPKGStatus(qSrcPKGEntry, mControl);
                if (qPKGEntry != null) {
                    try {
                        if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {

                            qPKGEntry = mHttpSystem.getQPKGStatus(qPKGEntry, mControl);

                            switch (qPKGEntry.getQpkgStatus()) {
                                case 0: {
                                    DebugLog.log("getStationInstallStatus: queue");
                                    resultController.setStationInstallStatus(2);
                                    break;
                                }
                                case 1: {
                                    DebugLog.log("getStationInstallStatus: download: " + qPKGEntry.getQpkgDownloadPercent() + "%");
                                    resultController.setStationInstallStatus(3);
                                    if (qPKGEntry.getQpkgDownloadPercent() != -1)
                                        resultController.setStationDownloadingProgress(qPKGEntry.getQpkgDownloadPercent());
                                    break;
                                }
                                case 2: {
                                    DebugLog.log("getStationInstallStatus: download complete");
                                    resultController.setStationInstallStatus(4);
                                    break;
                                }
                                case 3: {
                                    DebugLog.log("getStationInstallStatus: install: " + qPKGEntry.getQpkgInstallPercent() + "%");
                                    resultController.setStationInstallStatus(5);
                                    if (qPKGEntry.getQpkgInstallPercent() != -1)
                                        resultController.setStationInstallingProgress(qPKGEntry.getQpkgInstallPercent());
                                    break;
                                }
                                default: {
                                    DebugLog.log("getStationInstallStatus: unknown");
                                    resultController.setStationInstallStatus(0);
                                    break;
                                }
                            }

                            DebugLog.log(TAG + "QmailAgent getStationInstallStatus() status: " + qPKGEntry.getQpkgStatus());
                            // Returns the raw package state, not the mapped install status stored
                            // on the controller.
                            status = qPKGEntry.getQpkgStatus();
                        } else {
                            resultController.setErrorCode(104);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (resultController != null)
                    resultController.setErrorCode(82);
            }
        } else {
            if (resultController != null)
                resultController.setErrorCode(82);
        }

        return status;
    }

    public void updateAuthLoginResultInfo(AuthLoginResultInfo info){
        mAuthLoginResultInfo = info;
    }

    /**
     * Returns the mail accounts using the session that the session manager holds for mServer.
     * Returns null if getting the session or the list throws.
     */
    public  MMSMailAccountInfo getAccountList(QtsHttpCancelController control) {
        try {
            DebugLog.log(TAG + "getAccountList()");
            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.getAccountInfoList(control);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same session lookup as getAccountList. On failure it returns an empty map instead
     * of null, so callers can iterate the result directly.
     */
    public Map<String, String> getDomainList(QtsHttpCancelController control){
        try {
            DebugLog.log(TAG + "getAccountList()");
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.getDomainList(control);
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<String, String>();
        }
    }

    @Override
    public int getQsyncSid(QCL_Session session,
                           QBW_CommandResultController resultController) {
        return 0;
    }

    @Override
    public boolean qsyncLogout(QCL_Session session,
                               QBW_CommandResultController resultController) {
        return false;
    }

    /**
     * Asks the NAS, at the address and port login last used, to send the two-step emergency mail.
     * Returns 1 when the mail is sent, -1 when the mail service is disabled, and 0 for any other
     * failure. Afterwards it opens the system handle whatever happened and copies the emergency
     * try count and limit onto the controller; a failure there is only logged.
     */
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController resultCode) {
        int ret = 0;

        String connectAddr = resultCode.getLastConnectionIP();
        String port = resultCode.getLastConnectionPort();
        VlinkController1_1 deviceController = resultCode.getVlinkController();
        try {
            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(connectAddr, server);
            mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, connectAddr, port, deviceController);
            // A new cancel controller is used, so mControl's cancel state has no effect on this
            // request.
            mHttpServer.send2StepEmergencyMail(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
            ret = 1;

        } catch (QtsHttp2StepMailFailedToSendException e) {
            DebugLog.log(e);
            e.printStackTrace();
        } catch (QtsHttp2StepMailFailedServiceDisabledException e) {
            DebugLog.log(e);
            e.printStackTrace();
            ret = -1;
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }

        try {
            mHttpSystem = mHttpServer.openSystem();
            if (mHttpSystem != null) {
                resultCode.setEmergencyTryCount(mHttpSystem.getEmergencyTryCount());
                resultCode.setEmergencyTryLimit(mHttpSystem.getEmergencyTryLimit());
            }
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Fetches the two-step security question from the last-used address and port, in the language
     * code chosen by securityQuestionLanguageMapping. Returns "" for a null server or on any
     * failure.
     */
    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController resultCode) {
        String result = "";
        if (server == null)
            return result;

        String connectAddr = resultCode.getLastConnectionIP();
        String port = resultCode.getLastConnectionPort();
        VlinkController1_1 deviceController = resultCode.getVlinkController();
        try {
            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(connectAddr, server);
            mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, connectAddr, port, deviceController);

            result = mHttpServer.get2StepSecurityQuestion(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController(),securityQuestionLanguageMapping());
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Points the session's MailStation at the session's current host, SSL flag and port, and makes
     * it this instance's mMailStation. A session without a station is left alone, and any
     * exception is only logged.
     */
    @Override
    public void updateQDKServerInfo(QCL_Session session) {
        try {
            mMailStation = (MailStation) session.getExtraInfo(QMAIL_SDK);

            if (mMailStation != null) {
                mMailStation.updateHostNameAndPort(session.getServerHost(), session.getServer().isSSL(), session.getPortInt());
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Reads the type-4 package entry through mHttpSystem, which must already be set by a system
     * login. A null handle or an SDK error is logged and gives null, and login then leaves the
     * station status unchanged.
     */
    public SYSAppCenterQPKGEntry getQpkgStatus(QtsHttpCancelController control) {
        DebugLog.log(TAG + "MailStationAPI getQpkgStatus()");
        try {
            SYSAppCenterQPKGEntry qSrcPKGEntry = new SYSAppCenterQPKGEntry();
            qSrcPKGEntry.setQpkgType(4);
            SYSAppCenterQPKGEntry qPKGEntry = mHttpSystem.getQPKGStatus(qSrcPKGEntry, control);

            return qPKGEntry;
        } catch (Exception e) {
            DebugLog.logE(e.toString());
            return null;
        }
    }

    /**
     * Maps the device locale to the three-letter language code sent with the security-question
     * request. For Chinese the country decides: TW gives "TCH" and any other country "SCH". Other
     * listed languages each map to one code, for example "de" to "GER" and "ko" to "KOR". An
     * unlisted language, or a failure reading the locale, gives "ENG".
     */
    private String securityQuestionLanguageMapping(){
        String language = null;
        String country = "";
        try{
            language = Locale.getDefault().getLanguage();
            DebugLog.log("language = " + language);

            country = Locale.getDefault().getCountry();
            DebugLog.log("country is " + country);

        }catch (Exception e){
            DebugLog.log("e = " + e);
            language = "ENG";
        }

        if(language.equals("zh")){
            if(country.equalsIgnoreCase("TW")){
                return "TCH"; //Traditional Chinese
            }else{
                return "SCH"; //Simplified Chinese
            }
        }else if(language.equalsIgnoreCase("ja")){
            return "JPN";
        }else if(language.equalsIgnoreCase("ro")){
            return "ROM";
        }else if(language.equalsIgnoreCase("el")){
            return "GRK";
        }else if(language.equalsIgnoreCase("de")){
            return "GER";
        }else if(language.equalsIgnoreCase("es")){
            return "SPA";
        }else if(language.equalsIgnoreCase("pl")){
            return "POL";
        }else if(language.equalsIgnoreCase("nl")){
            return "DUT";
        }else if(language.equalsIgnoreCase("cs")){
            return "CZE";
        }else if(language.equalsIgnoreCase("it")){
            return "ITA";
        }else if(language.equalsIgnoreCase("pt")){
            return "POR";
        }else if(language.equalsIgnoreCase("hu")){
            return "HUN";
        }else if(language.equalsIgnoreCase("fi")){
            return "FIN";
        }else if(language.equalsIgnoreCase("fr")){
            return "FRE";
        }else if(language.equalsIgnoreCase("ko")){
            return "KOR";
        }else if(language.equalsIgnoreCase("th")){
            return "THA";
        }else if(language.equalsIgnoreCase("ru")){
            return "RUS";
        }else if(language.equalsIgnoreCase("da")){
            return "DAN";
        }else if(language.equalsIgnoreCase("nb")){
            return "NOR";
        }else if(language.equalsIgnoreCase("tr")){
            return "TUR";
        }else if(language.equalsIgnoreCase("sv")){
            return "SWE";
        }else if(language.equalsIgnoreCase("es")){
            return "ESM";
        }else if(language.equalsIgnoreCase("en")){
            return "ENG";
        }else
            return "ENG";
    }

    /******************** mailstation api *********************/

    public MMSMailInfo getMailList(ResultValue resultCode, int accountIndex, int folderId, int startIndex, int pageCount, int sortType, String filterKeyword, int sortOrder, QtsHttpCancelController control) {
        // Uses the same session lookup as the other mail calls, with extra logging when the
        // server, unique id, session, sid or station is missing. The ResultValue is set to 0 just
        // before the request and replaced on failure: 6001 for account not found, 6002 for folder
        // not found, and 6000 for anything else, including a null session or station. Null is
        // returned on failure.
        try {
            mRet = 0;
            if (mServer == null) {
                DebugLog.log(DEBUG_TAG + "getMailList() mServer == null!!!!!!!!!!");
            } else {
                if (mServer.getUniqueID() == null || mServer.getUniqueID().isEmpty()) {
                    DebugLog.log(DEBUG_TAG + "getMailList() mServer.getUniqueID() == null || mServer.getUniqueID().isEmpty()!!!!!");
                }
            }
            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController());
            if (session == null) {
                DebugLog.log(DEBUG_TAG + "getMailList() session == null!!!!!!!!!!");
            } else {
                if (session.getSid() == null || session.getSid().isEmpty()) {
                    DebugLog.log(DEBUG_TAG + "getMailList() session.getSid() == null || session.getSid().isEmpty()!!!!!!!!!!");
                }
            }
            MailStation mailStation = ((MailStation) session.getExtraInfo(QMAIL_SDK));
            if (mailStation == null) {
                DebugLog.log(DEBUG_TAG + "getMailList() mailStation == null!!!!!!!!!!");
            }
            resultCode.setResultCode(0);
            return mailStation.getMailList(accountIndex, folderId, startIndex, pageCount, sortType, filterKeyword, sortOrder, control);
        } catch (QtsMailAccountNotFoundException e) {
            resultCode.setResultCode(6001);
            DebugLog.log(DEBUG_TAG + e);
        } catch (QtsMailFolderNotFoundException e) {
            resultCode.setResultCode(6002);
            DebugLog.log(DEBUG_TAG + e);
        } catch (Exception e) {
            resultCode.setResultCode(6000);
            DebugLog.log(DEBUG_TAG + e);
        }

        return null;
    }

    /**
     * Lists a NAS folder through the mail station and fills in the type of each item whose type is
     * empty, using filterType on its lowercased extension. Returns null when the session or the
     * request fails. An item whose extension matches nothing keeps an empty type.
     */
    public MMSNASFileInfo getFileListInFolder(String folderPath, int startIndex, int pageCount, int sortType, int sortOrder, boolean isShowHidden, QtsHttpCancelController control) {
        MMSNASFileInfo nasFileInfo = null;
        try{
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            nasFileInfo = mailStation.getNASFileListInFolder(folderPath, startIndex, pageCount, sortType, sortOrder, isShowHidden, control);
            if (nasFileInfo != null && nasFileInfo.getNasFileList() != null && nasFileInfo.getNasFileList().size() > 0) {
                for (int i = 0; i < nasFileInfo.getNasFileList().size(); i++) {
                    QCL_FileItem item = nasFileInfo.getNasFileList().get(i);
                    if(item.getType().isEmpty()){
                        String strFileFormat = item.getExtention().toLowerCase();
                        String itemFormat = filterType(strFileFormat);
                        nasFileInfo.getNasFileList().get(i).setType(itemFormat);
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return nasFileInfo;
    }

    /**
     * Classifies an extension by looking it up in four CommonResource maps in order: audio, video,
     * photo, then document. The first map with an entry wins, so an extension present in two maps
     * gets the earlier type. Input is lowercased first, so "JPG" and "jpg" give the same answer.
     * Returns "" when no map has the extension.
     */
    public static String filterType(String strFileFormat) {
        String strType = "";
        String strtemp = strFileFormat.toLowerCase();
        if (null != CommonResource.AUDIO_TYPE_LIST.get(strtemp)) {
            strType = "audio";
        } else if (null != CommonResource.VIDEO_TYPE_LIST.get(strtemp)) {
            strType = "video";
        } else if (null != CommonResource.PHOTO_TYPE_LIST.get(strtemp)) {
            strType = "image";
        } else if (null != CommonResource.DOCUMENT_TYPE_LIST.get(strtemp)) {
            strType = "document";
        }
        return strType;
    }

    /**
     * Lists the NAS share roots; returns null on failure.
     */
    public MMSNASFileInfo getShareRootFolderList(QtsHttpCancelController control){
        try {
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.getNASShareRootFolderList(control);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the signatures of one account, or null on failure.
     */
    public ArrayList<MMSSignatureInfo> getSignatureInfo(int accountId, QtsHttpCancelController control) {
        try {
            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.getSignatureInfo(accountId, control);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searches one folder with keyword, filter entry, filter type and value, sort order and
     * paging, all passed through unchanged. Returns null on failure.
     */
    public MMSMailInfo searchMailList(int accountIndex, String folderName, int startIndex, int pageCount, String filterKeyword, MMSSearchFilterEntry searchFilterEntry, int filterType, int filterVal, int sortType, int sortOrder, QtsHttpCancelController control) {
        try {
            DebugLog.log(TAG + "getMailList()");
            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.searchMail(accountIndex, folderName, startIndex, pageCount, filterKeyword, searchFilterEntry, filterType, filterVal, sortType, sortOrder, control);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches a mail body. The UIDL is URL-encoded as UTF-8 before it reaches the SDK, so callers
     * pass it raw. A null UIDL makes the encoder throw, which, like any other failure, returns
     * null.
     */
    public String getMailContent(long mailId, int accountIndex, String mailFolder, int mailType, String UIDL, int messageId, QtsHttpCancelController control) {
        try {
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            String content = mailStation.getMailContent(mailId, accountIndex, mailFolder, mailType, URLEncoder.encode(UIDL, "UTF-8"), messageId, control);
            return content;
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
            return null;
        }
    }

    /**
     * Returns a mail's attachment list, or null on failure.
     */
    public MMSMailAttachmentInfo getAttachmentList(long mailId, int accountIndex, String folderId, QtsHttpCancelController control) {
        try {
            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.getMailAttachmentList(mailId, accountIndex , folderId, control);
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
            return null;
        }
    }

    /**
     * Passes the parameters unchanged to the SDK's getDownloadFileURL and returns its URL, or null
     * on failure.
     */
    public String getDownloadFileURL(long filterKeyword, int fileName, int mailIndex, int attachIndex, String tempFolder, QtsHttpCancelController control){
        try{
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.getDownloadFileURL(filterKeyword,fileName, mailIndex, attachIndex, tempFolder, control);
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            return null;
        }
    }

    /**
     * Returns the folder list of one account, or null on failure.
     */
    public MMSAccountFolderInfo getAccountFolderList(int accountId, String name, QtsHttpCancelController control){
        try{
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.getAccountFolderList( accountId, name,  control);
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            return null;
        }
    }

    /**
     * This call and the other mail-changing and sending calls below that acquire the session
     * before their try block let a session failure reach the caller as an exception. Only the SDK
     * request is turned into false. True means the request returned without throwing.
     */
    public boolean deleteMail(ArrayList<MMSMailEntry> mailEntryList, int accountId, int deleteType, QtsHttpCancelController control){
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.deleteMail(mailEntryList, accountId, deleteType, control);
            return true;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            return false;
        }
    }

    public boolean restoreMail(ArrayList<MMSMailEntry> mailEntryList, int accountId, String folderId, QtsHttpCancelController control){
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.restoreMail(mailEntryList, accountId, folderId,control);
            return true;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            return false;
        }
    }

    public boolean archiveMail(ArrayList<MMSMailEntry> mailEntryList, int accountId, int archiveAccount, QtsHttpCancelController control){
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.archiveMail(mailEntryList, accountId, archiveAccount, control);
            return true;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            return false;
        }
    }

    /**
     * The folder id is URL-encoded as UTF-8 here, whereas restoreMail and moveMail pass theirs
     * unchanged.
     */
    public boolean markMail(ArrayList<MMSMailEntry> mailEntryList, int accountId, String folderId, QtsHttpCancelController control){
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.markMail(mailEntryList, accountId, URLEncoder.encode(folderId, "UTF-8"), control);
            return true;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            return false;
        }
    }

    public boolean moveMail(ArrayList<MMSMailEntry> mailEntryList, int accountId, String folderId, int keepFilterSetting, QtsHttpCancelController control){
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.moveMail(mailEntryList, accountId, folderId, keepFilterSetting, control);
            return true;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            return false;
        }
    }

    /**
     * Sends a new mail through the MailStation of the given session rather than through the
     * session manager. Returns 0 on success, -17 when the SDK throws QtsSendMailException, and -1
     * for any other exception, including a session that has no MailStation. The same value is left
     * in mRet.
     */
    public int sendMail(QCL_Session session,int accountId, MMSBasicMailEntry mmsBasicMailEntry, String attachmentPath, String attachmentBlockID, boolean UseIdentity, String strRFCADID, QtsHttpCancelController control){
        mRet = 0;
        MailStation mailStation = ((MailStation) session.getExtraInfo(QMAIL_SDK));
        try{
            if(mailStation==null){
                 DebugLog.log(" mailStation = null");
            }
            mailStation.composeMail(accountId, mmsBasicMailEntry, attachmentPath, attachmentBlockID, UseIdentity, strRFCADID,control);
        }catch (QtsSendMailException e){
            DebugLog.log(e.getMessage());
            mRet = -17;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
             DebugLog.log(" sendMail: Exception : " + e.getMessage());
            mRet = -1;
        }

        return mRet;
    }

    /**
     * Forwards a mail, with the same codes as sendMail: 0 sent, -17 send failure, -1 other
     * failure.
     */
    public int forwardEmail(MMSMailEntry mmsMailEntry, int keepOrigAtt, boolean UseIdentity, MMSBasicMailEntry mmsBasicMailEntry, String strFwdUIDL, String strRFCADID, String attachmentPath, boolean skipMerge, String attachmentBlockID, QtsHttpCancelController control){
        mRet = 0;
        MailStation mailStation = ((MailStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.forwardMail(mmsMailEntry, keepOrigAtt, UseIdentity, mmsBasicMailEntry, strFwdUIDL, strRFCADID, attachmentPath, skipMerge, attachmentBlockID, control);
        }catch (QtsSendMailException e){
            DebugLog.log(e.getMessage());
            mRet =  -17;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            mRet =  -1;
        }
        return mRet;
    }

    /**
     * Saves a draft; returns true only when the SDK call returns without throwing.
     */
    public boolean saveMailToDraft(int accountId, MMSBasicMailEntry mBasicMailEntry, String strRFCADID, String mSignatureContent, QtsHttpCancelController control){
        MailStation mailStation = ((MailStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.saveMailToDraft(accountId, mBasicMailEntry, strRFCADID, mSignatureContent, control);
            return true;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
        }
        return false;
    }

    /**
     * Replies to a mail with the given To and Cc recipients, with the same codes as sendMail.
     */
    public int replyMail(MMSMailEntry mmsMailEntry, int keepOrigAtt, String original, boolean UseIdentity, MMSBasicMailEntry mmsBasicMailEntry, String newMailTo, String newMailCc, boolean skipMerge, String attachmentBlockID, QtsHttpCancelController control){
        mRet = 0;
        MailStation mailStation = ((MailStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.replyMail(mmsMailEntry, keepOrigAtt, original, UseIdentity, mmsBasicMailEntry, newMailTo, newMailCc, skipMerge, attachmentBlockID, control);
        }catch (QtsSendMailException e){
            DebugLog.log(e.getMessage());
            mRet = -17;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            mRet =  -1;
        }
        return mRet;
    }

    /**
     * Delegates to the SDK's fetchMailContent and returns its result. An exception gives false and
     * also sets mRet to -1.
     */
    public boolean fetchMailContent(Context context, String cgiHost,String action, QtsHttpCancelController control){
        MailStation mailStation = ((MailStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        boolean result = false;
        try{
            result = mailStation.fetchMailContent(context, cgiHost, action, control);
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            mRet = -1;
        }
        return result;
    }

    /**
     * Attaches NAS files to the mail identified by attachmentBlockID and returns the new
     * attachment entries, or null on failure. The listener is passed through for transfer
     * progress.
     */
    public ArrayList<MMSMailAttachmentEntry> attachNasFile(int accountId, String folderID, ArrayList<QCL_FileItem> selectedList, String attachmentBlockID, boolean UseIdentity, QtsHttpCancelController control, IQtsHttpTransferedProgressListener listener){
        MailStation mailStation = ((MailStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        ArrayList<MMSMailAttachmentEntry> mmsMailAttachmentEntryArrayList = null;
        try{
            mmsMailAttachmentEntryArrayList = mailStation.attachNasFile(accountId, folderID, selectedList, attachmentBlockID, UseIdentity, control, listener);
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            return null;
        }
        return mmsMailAttachmentEntryArrayList;
    }

    /**
     * Uploads a local file as an attachment under attachmentBlockID and returns its entry, or null
     * on failure.
     */
    public MMSMailAttachmentEntry uploadAttachment(int accountId, String filename, String directory, String mimeType,String attachmentBlockID, boolean UseIdentity, QtsHttpCancelController control, IQtsHttpTransferedProgressListener listener){
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            return mailStation.uploadAttachment(accountId, filename, directory, mimeType, attachmentBlockID, UseIdentity, control, listener);
        }catch (Exception e){
            DebugLog.log(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the cloud-link status, or an empty MMSCloudLinkInfo on failure instead of null, so
     * callers need no null check.
     */
    public MMSCloudLinkInfo getCloudLinkStatus(int i, QtsHttpCancelController control){
        try {
            DebugLog.log(TAG + "getCloudLinkStatus()");
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            return mailStation.getCloudLinkStatus(i, control);
        } catch (Exception e) {
            e.printStackTrace();
            return new MMSCloudLinkInfo();
        }
    }

    /**
     * Sends a saved draft from the given folder, with the same codes as sendMail.
     */
    public int sendDraftMail(String folderId, int accountId, MMSBasicMailEntry mmsBasicMailEntry, String attachmentPath, String attachmentBlockID, String strRFCADIDPrefix, boolean UseIdentity, String strRFCADID ,QtsHttpCancelController control){
        mRet = 0;
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try{
            mailStation.sendDraftMail(folderId, accountId, mmsBasicMailEntry, attachmentPath, attachmentBlockID, strRFCADIDPrefix, UseIdentity, strRFCADID,control);
        }catch (QtsSendMailException e){
            DebugLog.log(e.getMessage());
            mRet = -17;
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            mRet = -1;
        }
        return mRet;
    }

    /**
     * Saves an app token to an account. On failure it returns the new empty MMValidateResult
     * created at the start rather than null.
     */
    public MMValidateResult saveTokenToAccount(int accountIndex, String mAppToken, QtsHttpCancelController control){
        MMValidateResult mmValidateResult = new MMValidateResult();
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try {
            mmValidateResult = mailStation.saveTokenToAccount(accountIndex, mAppToken, control);
        }catch (QtsSendMailException e){
            DebugLog.log(e.getMessage());
        }catch (Exception e){
            DebugLog.log(e.getMessage());
        }
        return mmValidateResult;
    }

    /**
     * The push-service and device methods share one pattern: set the ResultValue to 0, call the
     * SDK, and on failure set 6001, 6002 or 6000 by exception type. This one returns the service
     * status string, or null on failure.
     */
    public String getPushServiceStatus(ResultValue resultCode, QtsHttpCancelController control){
        try{
            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            resultCode.setResultCode(0);
            return mailStation.getPushServiceStatus(control);
        }catch (QtsMailAccountNotFoundException e) {
            resultCode.setResultCode(6001);
        }catch (QtsMailFolderNotFoundException e) {
            resultCode.setResultCode(6002);
        }catch (Exception e){
            resultCode.setResultCode(6000);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers the device for push with its name, model, token, uid, system, language, time zone
     * and version. Returns the SDK's string, or "" on failure.
     */
    public String createDevice(ResultValue resultCode, String deviceName, String deviceModel, String deviceToken, String deviceUid, String deviceSystem, String deviceSystemLanguage, String deviceTimezone, String remoteVersion, QtsHttpCancelController control) {
        try{
            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            resultCode.setResultCode(0);
            return mailStation.createDevice(deviceName, deviceModel, deviceToken, deviceUid, deviceSystem, deviceSystemLanguage, deviceTimezone, remoteVersion,  control);
        }catch (QtsMailAccountNotFoundException e) {
            resultCode.setResultCode(6001);
        }catch (QtsMailFolderNotFoundException e) {
            resultCode.setResultCode(6002);
        }catch (Exception e){
            resultCode.setResultCode(6000);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes the device registered with this token; returns false on failure.
     */
    public boolean deleteDevice(ResultValue resultCode, String deviceToken, QtsHttpCancelController control){
        try{
            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            resultCode.setResultCode(0);
            return mailStation.deleteDevice(deviceToken, control);
        }catch (QtsMailAccountNotFoundException e) {
            resultCode.setResultCode(6001);
        }catch (QtsMailFolderNotFoundException e) {
            resultCode.setResultCode(6002);
        }catch (Exception e){
            resultCode.setResultCode(6000);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the status string for a device id, or null on failure.
     */
    public String getDeviceStatus(ResultValue resultCode, String deviceId, QtsHttpCancelController control){
        try{
            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            resultCode.setResultCode(0);
            return mailStation.getDeviceStatus(deviceId, control);
        }catch (QtsMailAccountNotFoundException e) {
            resultCode.setResultCode(6001);
        }catch (QtsMailFolderNotFoundException e) {
            resultCode.setResultCode(6002);
        }catch (Exception e){
            resultCode.setResultCode(6000);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns push on or off for the device token and returns the SDK's string, or null on failure.
     */
    public String setDeviceStatus(ResultValue resultCode, String deviceToken, boolean enable, QtsHttpCancelController control){
        try {

            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            resultCode.setResultCode(0);
            return mailStation.setDeviceStatus(deviceToken, enable, control);
        }catch (QtsMailAccountNotFoundException e) {
            resultCode.setResultCode(6001);
        }catch (QtsMailFolderNotFoundException e) {
            resultCode.setResultCode(6002);
        }catch (Exception e){
            resultCode.setResultCode(6000);
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Reads the account push settings, or returns null on failure.
     */
    public MMSPushNotificationInfo getAccountConfig(ResultValue resultCode, QtsHttpCancelController control){
        try {

            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            resultCode.setResultCode(0);
            return mailStation.getAccountConfig(control);
        }catch (QtsMailAccountNotFoundException e) {
            resultCode.setResultCode(6001);
        }catch (QtsMailFolderNotFoundException e) {
            resultCode.setResultCode(6002);
        }catch (Exception e){
            resultCode.setResultCode(6000);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the account push settings; returns false on failure.
     */
    public boolean setAccountConfig(ResultValue resultCode, MMSPushNotificationInfo mmsPushNotificationInfo, QtsHttpCancelController control){
        try {

            mRet = 0;
            MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
            resultCode.setResultCode(0);
            return mailStation.setAccountConfig(mmsPushNotificationInfo, control);
        }catch (QtsMailAccountNotFoundException e) {
            resultCode.setResultCode(6001);
        }catch (QtsMailFolderNotFoundException e) {
            resultCode.setResultCode(6002);
        }catch (Exception e){
            resultCode.setResultCode(6000);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Downloads sitelink to fullFilePath, reporting progress to the listener. Returns 0, or -1 on
     * any SDK exception; a failure to acquire the session reaches the caller as an exception.
     */
    public int downloadFile(String sitelink, String fullFilePath, QtsHttpCancelController control, IQtsHttpTransferedProgressListener listener){
        mRet = 0;
        MailStation mailStation = ((MailStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, control.getCommandResultController()).getExtraInfo(QMAIL_SDK));
        try {
            mailStation.downloadFile(sitelink, fullFilePath, control, listener);
        }catch (Exception e){
            DebugLog.log(e.getMessage());
            mRet = -1;
        }
        return mRet;
    }
}
