/*
 * Keeps a cache of logged-in sessions for each server and either reuses one or logs in again when
 * a caller asks for a session. Sessions live in a concurrent map whose key is the server's unique
 * ID plus its station type. Each value is an insertion-ordered map from sid to session, and
 * readers scan it newest first. The acquireSession overloads first try to reuse a cached session
 * whose credentials, SSL mode and server match, re-verifying it after 180 seconds or by probing
 * every known address in parallel; otherwise createNewSession builds a candidate address list,
 * quickLogin threads probe the candidates and push reachable ones into a shared queue, and
 * processQueueTask logs in against queued items one by one until one succeeds, a fatal error code
 * appears or time runs out. init must run first so that mContext and mAuthAPI are set, and the
 * shared queue and response counter are reset at the start of each login attempt.
 */
package com.lanmetro.base.wrapper.loginmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_LoginUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Used as one shared instance through getSingletonObject or acquireSingletonObject. Every caller
 * therefore shares the session cache, the login queue and the static force flags declared below.
 */
public class QBW_SessionManager {
    private static final String ERROR_INIT_CONFIG_WITH_NULL = "QBW_SessionManager configuration can not be initialized with null";
    /**
     * Lazily created instance; it is created at most once because getSingletonObject is
     * synchronized on the class.
     */
    private static QBW_SessionManager mThis;
    /**
     * Outer key comes from getSessiomMapKey. The inner LinkedHashMap keeps sids in insertion
     * order, so the newest login is last, and the scans below copy and reverse its keys to try the
     * newest first. The outer map is locked only to create a missing inner map, and each inner map
     * is locked while it is scanned or changed.
     */
    private ConcurrentHashMap<String, LinkedHashMap<String, QCL_Session>> mServerUidToSessionsMap = new ConcurrentHashMap<String, LinkedHashMap<String, QCL_Session>>();
    /**
     * Incremented by acquireSingletonObject and decremented by releaseSingletonObject;
     * getSingletonObject does not read it.
     */
    private static int mReferenceCount = 0;
    /**
     * Static, so it applies to the next reuse check whatever the server. When set, a cached
     * same-domain session is re-verified even inside the 180-second window, and the reuse path
     * clears the flag after one use.
     */
    private static boolean mForceSessionVerify = false;
    /**
     * When set, the reuse path treats matching cached sessions as invalid, so they are deleted and
     * a fresh login runs. The flag is cleared on the same pass.
     */
    private static boolean mForceLogin = false;
    /**
     * Value 1 turns on the cloud-link paths that use VlinkController1_1 and TutkTunnelWrapper; any
     * other value builds address lists without them.
     */
    private static int buildOemType = 1;

    /**
     * Return codes of the remove and release methods: SUCCESS, FAILED, NOT_FOUND and
     * INVALID_PARAM.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int NOT_FOUND = 2;
    public static final int INVALID_PARAM = 3;
    /**
     * Age limit for a cached session on the same-domain path. For example, a session verified at
     * uptime 10,000 ms and checked at 250,000 ms is 240 s old, which is more than 180, so verify
     * is called again.
     */
    public static final int VERIFY_SESSION_INTERVAL_IN_SECONDS = 180;

    /**
     * Filled by the probe threads in the order the addresses answer and drained by
     * processQueueTask. It is instance state shared by every login attempt, so each attempt clears
     * it first.
     */
    private ConcurrentLinkedQueue<QCL_IPInfoItem> mLoginPriorityQueue = new ConcurrentLinkedQueue<QCL_IPInfoItem>();
    /**
     * Counts the candidate addresses whose probe has finished, whatever the outcome;
     * processQueueTask keeps waiting while this count has not passed the number of candidates.
     * Increments go through increaseResponseAddressCount, and resets write it directly.
     */
    private volatile int hasResponseAddressCount = 0;
    /**
     * Guards the read-modify-write in increaseResponseAddressCount, because probe threads finish
     * concurrently.
     */
    private final Object mResponseCountLock = new Object();
    /**
     * mContext, mAuthAPI and mStatusListener are copied from the configuration by init and stay
     * null until then.
     */
    private Context mContext = null;
    private QBW_AuthenticationAPI mAuthAPI = null;
    private QBW_LoginStatusListener mStatusListener = null;
    private QBW_SessionManagerConfiguration mConfiguration = null;
    /**
     * When true, a cached session whose device IP is no longer in the same domain is kept if any
     * of the server's other addresses verifies it, instead of being dropped.
     */
    private static boolean mSupportQuickChangeIp= false;
    /**
     * Enables marking address items as QNE logins and setting host type 32 when the cloud
     * controller reports isQNELogin.
     */
    private static boolean mSupportQNELogin= false;
    /**
     * Items that need the cloud link to be prepared before they can be probed. The first item
     * added starts one background thread, which later walks the whole list.
     */
    private ArrayList<QCL_IPInfoItem> mNeedVlinkItem = new ArrayList<QCL_IPInfoItem> ();
    /**
     * Probe and queue wait times in seconds: 12 when getConnectiveType returns 3, otherwise 6.
     * processQueueTask replaces them with 360 or 120 when the server has a vlink host name, and
     * 120 is also the probe timeout for the cloud-link placeholder.
     */
    private  static final int LAN_WAIT_TIME = 6;
    private  static final int INTERNET_WAIT_TIME = 12;
    private  static final int INTERNET_TUTK_WAIT_TIME = 360;
    private  static final int INTERNAL_TUTK_WAIT_TIME = 120;
    /**
     * Bound to the main looper so that probe and login threads can ask for toasts, which Android
     * shows only on the UI thread.
     */
    private Handler mShowToastHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reads the bundle built by showToastInDebugMode; onlyShowingInDebugMode defaults to
            // false when absent.
            String messageStr = msg.getData().getString("message");
            boolean onlyShowingInDebugMode = msg.getData().getBoolean("onlyShowingInDebugMode",false);
            // If init has not supplied a context, the message is dropped without an error.
            if(mContext != null){
                // Debug-only messages go through DebugToast; the others use a normal long Toast.
                if(onlyShowingInDebugMode){
                    DebugToast.show(mContext, messageStr, Toast.LENGTH_LONG);
                }else {
                    Toast.makeText(mContext, messageStr, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Synchronized on the class, so concurrent first calls still create just one instance.
     */
    public synchronized static QBW_SessionManager getSingletonObject() {
        if (mThis == null)
            mThis = new QBW_SessionManager();
        return mThis;
    }

    /**
     * Counts the caller and then returns the same shared instance as getSingletonObject.
     */
    public synchronized static QBW_SessionManager acquireSingletonObject() {
        mReferenceCount++;
        return getSingletonObject();
    }

    public synchronized static void releaseSingletonObject() {
        mReferenceCount--;
    }

    /**
     * Static switch read by the reuse path in acquireSession; it affects every server.
     */
    public static void setSupportQuickChangeIp(boolean isSupport){
        mSupportQuickChangeIp= isSupport;
    }

    public static void setSupportQNELogin(boolean isSupport) {
        mSupportQNELogin = isSupport;
    }

    /**
     * Only the first non-null configuration is kept; later calls do nothing until
     * resetConfiguration clears it. A null configuration throws IllegalArgumentException even if
     * the manager is already set up.
     */
    public void init(QBW_SessionManagerConfiguration configuration){
        if(configuration == null){
            throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
        }

        // Context, authentication API and listener are taken together here, so all three come from
        // the same configuration.
        if(mConfiguration == null){
            mConfiguration = configuration;
            mContext = configuration.getContext();
            mAuthAPI = configuration.getAuthAPI();
            mStatusListener = configuration.getStatusListener();
            QCL_NetworkCheck.networkIsAvailable(mContext);
        }
    }

    /**
     * Clears only mConfiguration, so isInited turns false and the next init replaces everything,
     * while mContext, mAuthAPI and the listener keep their old values until then.
     */
    public void resetConfiguration(){
        mConfiguration = null;
    }

    /**
     * True once init has stored a configuration; the seven-argument acquireSession uses this to
     * decide whether to call init itself.
     */
    public boolean isInited(){
        return mConfiguration!=null;
    }

    /**
     * Reports whether a cached session matches the server's username, password, SSL mode and
     * server object, without any network call. It answers true on the first match, newest first,
     * and any exception, including a null server, makes it return false.
     */
    public boolean checkSession(QCL_Server server, QBW_CommandResultController ctx) {
        try {
            // Dereferences server first, so a null server throws here and the catch turns it into
            // false.
            server.getUniqueID();

            String sessionMapKey = getSessiomMapKey(server);
            LinkedHashMap<String, QCL_Session> sidToUserMap;
            // Finding or creating the inner map under the outer lock makes two threads asking
            // about the same key use one map instead of each putting its own.
            synchronized (mServerUidToSessionsMap) {
                sidToUserMap = mServerUidToSessionsMap.get(sessionMapKey);
                if (sidToUserMap == null) {
                    sidToUserMap = new LinkedHashMap<String, QCL_Session>();
                    mServerUidToSessionsMap.put(sessionMapKey, sidToUserMap);
                }
            }
            synchronized (sidToUserMap) {
                // The keys are copied before being reversed, so the scan works on a snapshot and
                // tries the most recently stored sid first.
                List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                Collections.reverse(reverseOrderedKeys);
                for (String sid : reverseOrderedKeys) {
                    QCL_Session session = sidToUserMap.get(sid);
                    if (session != null) {
                        if (isUserSessionCreated(server, session)) {
                            return true;
                        } else {
                            DebugLog.log("isUserSessionCreated fail");
                        }
                    }
                }
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Same as the five-argument form with reUseSession true, so older cached sessions for the
     * server survive the new login.
     */
    public QCL_Session acquireSession(QCL_Server server, QCL_IPInfoItem connectAddr, QBW_CommandResultController ctx) {
        return acquireSession(server, connectAddr, ctx,true);
    }

    /**
     * Always logs in again through the caller-chosen address via createNewSession; reUseSession
     * only decides whether older cached sessions are wiped when the new one is stored. On success
     * it returns a session built from the newest matching cache entry; on failure, cancel or
     * exception it returns an empty QCL_Session.
     */
    public QCL_Session acquireSession(QCL_Server server, QCL_IPInfoItem connectAddr, QBW_CommandResultController ctx, boolean reUseSession) {
        // A null server yields an empty session instead of an exception.
        if (server == null)
            return new QCL_Session();
        try {
            String serverUniqueID=server.getUniqueID();
            String sessionMapKey = getSessiomMapKey(server);
            LinkedHashMap<String, QCL_Session> sidToUserMap;
            synchronized (mServerUidToSessionsMap) {
                sidToUserMap = mServerUidToSessionsMap.get(sessionMapKey);
                if (sidToUserMap == null) {
                    sidToUserMap = new LinkedHashMap<String, QCL_Session>();
                    mServerUidToSessionsMap.put(sessionMapKey, sidToUserMap);
                }
            }

            // The queue and counter are shared by all attempts, so leftovers from an earlier login
            // must be dropped before the new probes start counting.
            mLoginPriorityQueue.clear();
            hasResponseAddressCount=0;

            // Passing !reUseSession as clearOldSession means reUseSession false wipes every cached
            // sid for this server before the new sid is stored.
            QCL_Session session = createNewSession(server, connectAddr, sidToUserMap, ctx,!reUseSession);

            boolean isCancelled = false;
            if(ctx != null) {
                // Folds the pair of error codes through convertPWerror. For example, errorCode 2
                // with errorCodeTemp 256 becomes 3, and errorCode 256 alone also becomes 3.
                ctx.setErrorCode(convertPWerror(ctx.getErrorCode(),ctx.getErrorCodeTemp()));
                isCancelled = ctx.isCancelled();
            }
            // A cancelled request skips the server-record merge and the cache lookup and falls
            // through to the empty session.
            if (!isCancelled) {
                QBW_ServerController sc = new QBW_ServerController(mContext);
                // Loads the stored copy of this server so that addresses learned earlier are not
                // lost from the caller's object.
                QCL_Server duplicatedServer = sc.getServer(serverUniqueID);

                // The merge runs only when the stored record equals the caller's server. It copies
                // a non-empty DDNS list, external IP and cloud name from storage, takes stored
                // local IPs only when the caller has none, and then writes the merged server back.
                if(duplicatedServer != null && server.equals(duplicatedServer)){
                    if (!duplicatedServer.getDdnsList().isEmpty()) {
                        server.setDdnsList(duplicatedServer.getDdnsList());
                    }

                    if (!duplicatedServer.getExternalIP().equals("")) {
                        server.setExternalIP(duplicatedServer.getExternalIP());
                    }

                    if (server.getLocalIP().size() == 0 && duplicatedServer.getLocalIP().size() > 0) {
                        server.setLocalIP(duplicatedServer.getLocalIP());
                    }

                    if (!duplicatedServer.getMycloudnas().equals("")) {
                        server.setMycloudnas(duplicatedServer.getMycloudnas());
                    }
                    sc.updateServer(serverUniqueID, server);
                }

                // Puts the same inner map back under its key; the map object was already
                // registered above.
                mServerUidToSessionsMap.put(sessionMapKey, sidToUserMap);
                // Looks in the cache only when the login produced a non-empty sid; otherwise the
                // empty session is returned.
                if (session != null && session.getSid().length() > 0) {
                    synchronized (sidToUserMap) {
                        List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                        Collections.reverse(reverseOrderedKeys);
                        // Newest first, so the session stored just now is found first whenever it
                        // matches the server, and the search stops at the first match.
                        for (String sid : reverseOrderedKeys) {
                            QCL_Session ss = sidToUserMap.get(sid);
                            if (isUserSessionCreated(server, ss)) {
                                // Attaches the caller's merged server to the cached session before
                                // returning it.
                                ss.setServer(server);
                                if (mContext != null){
                                    // Announces the new connection with an action name that ends
                                    // in the app's package name, so only this app's receivers
                                    // match it, and carries the server as an extra.
                                    showToastInDebugMode("Login with IP:" + ss.getServerHost());
                                    String packageName = mContext.getPackageName();
                                    Intent intent = new Intent("com.lanmetro.base.ui.ConnectionChangedAction." + packageName);
                                    intent.putExtra("qbu connection changed SERVER",server);
                                    mContext.sendBroadcast(intent);
                                }
                                // Returns a new QCL_Session built from the cached entry rather
                                // than the entry itself.
                                return new QCL_Session(ss);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Reached after a failed, cancelled or throwing login; callers detect failure by the empty
        // sid.
        return new QCL_Session();
    }

    /**
     * Two-step login without security-login details.
     */
    public QCL_Session acquireSessionTwoStepVerification(QCL_Server server, QBW_CommandResultController ctx, int verifyType) {
        return acquireSessionTwoStepVerification(server, ctx, verifyType, null);
    }

    /**
     * Security-login variant; verifyType is passed as -1 because the security info drives the
     * login.
     */
    public QCL_Session acquireSessionTwoStepVerification(QCL_Server server, QBW_CommandResultController ctx, QBW_SecurityLoginInfo securityLoginInfo) {
        return acquireSessionTwoStepVerification(server, ctx, -1, securityLoginInfo);
    }

    /**
     * Runs a two-step or security login through createNewSessionTwoStepVerification and then does
     * the same error conversion, server-record merge and newest-first cache lookup as the
     * address-based acquireSession, but sends no connection-changed broadcast. Failures return an
     * empty QCL_Session.
     */
    public QCL_Session acquireSessionTwoStepVerification(QCL_Server server, QBW_CommandResultController ctx, int verifyType, QBW_SecurityLoginInfo securityLoginInfo) {
        if (server == null)
            return new QCL_Session();
        try {
            String serverUniqueID=server.getUniqueID();
            String sessionMapKey = getSessiomMapKey(server);
            LinkedHashMap<String, QCL_Session> sidToUserMap;
            synchronized (mServerUidToSessionsMap) {
                sidToUserMap = mServerUidToSessionsMap.get(sessionMapKey);
                if (sidToUserMap == null) {
                    sidToUserMap = new LinkedHashMap<String, QCL_Session>();
                    mServerUidToSessionsMap.put(sessionMapKey, sidToUserMap);
                }
            }
            // This login path does not reuse cached sessions; it always calls the authentication
            // API.
            QCL_Session newSession = createNewSessionTwoStepVerification(server, sidToUserMap, ctx, verifyType, securityLoginInfo);

            // With security info, the session's SECURITY_LOGIN_INFO extra is checked. When its
            // authPass is not 1, the raw session returns at once, before error conversion, server
            // merge or cache lookup, so the caller sees the intermediate result as it is.
            if (securityLoginInfo != null){
                QBW_SecurityLoginInfo qbwSecurityLoginInfo = (QBW_SecurityLoginInfo) newSession.getExtraInfo("SECURITY_LOGIN_INFO");
                if (qbwSecurityLoginInfo != null && qbwSecurityLoginInfo.getAuthPass() != 1) {
                    return newSession;
                }
            }

            DebugLog.log("newSession = "+newSession);

            // The cancel state is read before the error code is converted, and the conversion runs
            // whether or not the request was cancelled.
            boolean isCancelled = false;
            if(ctx != null) {
                isCancelled = ctx.isCancelled();
            }

            if(ctx != null) {
                ctx.setErrorCode(convertPWerror(ctx.getErrorCode(),ctx.getErrorCodeTemp()));
            }

            // Same stored-record merge as the address-based acquireSession; see the comment there.
            if (!isCancelled) {
                QBW_ServerController sc = new QBW_ServerController(mContext);
                QCL_Server duplicatedServer = sc.getServer(serverUniqueID);

                if(duplicatedServer != null && server.equals(duplicatedServer)){
                    if (!duplicatedServer.getDdnsList().isEmpty()) {
                        server.setDdnsList(duplicatedServer.getDdnsList());
                    }

                    if (!duplicatedServer.getExternalIP().equals("")) {
                        server.setExternalIP(duplicatedServer.getExternalIP());
                    }

                    if (server.getLocalIP().size() == 0 && duplicatedServer.getLocalIP().size() > 0) {
                        server.setLocalIP(duplicatedServer.getLocalIP());
                    }

                    if (!duplicatedServer.getMycloudnas().equals("")) {
                        server.setMycloudnas(duplicatedServer.getMycloudnas());
                    }
                    sc.updateServer(serverUniqueID, server);
                }

                mServerUidToSessionsMap.put(sessionMapKey, sidToUserMap);
                // Searches the cache only when the login produced a sid; the matching entry is
                // returned as a new QCL_Session and no broadcast is sent.
                if (newSession != null && newSession.getSid().length() > 0) {
                    synchronized (sidToUserMap) {
                        List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                        Collections.reverse(reverseOrderedKeys);
                        for (String sid : reverseOrderedKeys) {
                            QCL_Session ss = sidToUserMap.get(sid);
                            // Calls isUserSessionCreated once for the log line and again for the
                            // decision; both calls check the same fields.
                            DebugLog.log("isUserSessionCreated = "+isUserSessionCreated(server, ss));
                            if (isUserSessionCreated(server, ss)) {
                                ss.setServer(server);
                                return new QCL_Session(ss);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return new QCL_Session();
    }

    /**
     * Reuses a cached session only after probing the server's addresses with
     * searchAvailableIpAndUpdateSession, whatever the domain or the session's age.
     */
    public QCL_Session acquireSessionForceVerify(QCL_Server server, QBW_CommandResultController ctx) {
        return acquireSession(server, false,false, ctx, null,true);
    }

    /**
     * Defaults: no station status check, no cloud link info, no configuration and no forced
     * verify.
     */
    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController ctx) {
        return acquireSession(server, false,false, ctx, null,false);
    }

    /**
     * checkStatus true makes a same-domain reuse call validateStationStatus before the age check.
     */
    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController ctx,boolean checkStatus) {
        return acquireSession(server, checkStatus,false, ctx, null,false);
    }

    /**
     * Passes getCloudLinkInfo through to createNewSession.
     */
    public QCL_Session acquireSession(QCL_Server server, boolean getCloudLinkInfo, QBW_CommandResultController ctx) {
        return acquireSession(server, false, getCloudLinkInfo, ctx, null,false);
    }

    /**
     * Overload without forceVerify; it defaults to false.
     */
    public QCL_Session acquireSession(QCL_Server server, boolean checkStatus,boolean getCloudLinkInfo, QBW_CommandResultController ctx
            ,QBW_SessionManagerConfiguration configuration) {
        return acquireSession(server, checkStatus,getCloudLinkInfo, ctx
                ,configuration,false);
    }

    /**
     * Overload without reUseSession; it defaults to true, so cached sessions are tried first.
     */
    public QCL_Session acquireSession(QCL_Server server, boolean checkStatus,boolean getCloudLinkInfo, QBW_CommandResultController ctx
            ,QBW_SessionManagerConfiguration configuration,boolean forceVerify) {
        return acquireSession(server, checkStatus,getCloudLinkInfo, ctx
                ,configuration,forceVerify,true);
    }

    /**
     * Main entry. It initialises from the configuration if needed, tries the cached sessions for
     * this server newest first, deletes those that fail verification and returns the first that
     * passes. Otherwise it logs in again through createNewSession, merges the stored server
     * record, and returns the newest matching cached session, also sending a broadcast and
     * analytics. Any failure or exception returns an empty QCL_Session.
     */
    public QCL_Session acquireSession(QCL_Server server, boolean checkStatus,boolean getCloudLinkInfo, QBW_CommandResultController ctx
            ,QBW_SessionManagerConfiguration configuration,boolean forceVerify,boolean reUseSession) {
        try {

            // Lets the first caller bring a configuration. If none is set and the given one is
            // null, init throws, and the catch below turns that into an empty session.
            if (!isInited()) {
                init(configuration);
            }

            if (server == null) {
                return new QCL_Session();
            }
            // Uptime is captured once and compared with each session's verified period, so the age
            // check measures time since the last verify.
            long lUptimeMillis = SystemClock.uptimeMillis();
            String serverUniqueID = server.getUniqueID();
            String sessionMapKey = getSessiomMapKey(server);

            // Sids that fail the checks are collected here and removed after the scan.
            ArrayList<String> toBeDeletedSids = new ArrayList<String>();
            // Start time feeds the login analytics recorded at the end.
            if(ctx != null) {
                ctx.setStartTime(System.currentTimeMillis());
            }

            // Creates the inner map for this key under the outer lock, so concurrent first calls
            // for one server share a single map.
            LinkedHashMap<String, QCL_Session> sidToUserMap;
            synchronized (mServerUidToSessionsMap) {
                sidToUserMap = mServerUidToSessionsMap.get(sessionMapKey);
                if (sidToUserMap == null) {
                    sidToUserMap = new LinkedHashMap<String, QCL_Session>();
                    mServerUidToSessionsMap.put(sessionMapKey, sidToUserMap);
                }
            }
            // The inner map stays locked through reuse, deletion and createNewSession, so two
            // acquires for the same server run one after the other. createNewSession locks the
            // same map again, which Java's reentrant monitors allow.
            synchronized (sidToUserMap) {
                // With reUseSession false the cache is not consulted, and createNewSession clears
                // the old entries when it stores the new sid.
                if (reUseSession) {
                    List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                    Collections.reverse(reverseOrderedKeys);
                    for (String sid : reverseOrderedKeys) {
                        QCL_Session session = sidToUserMap.get(sid);
                        if (session != null) {
                            // A session is reused only when the username, password, SSL mode and
                            // server object all match; see isUserSessionCreated.
                            if (isUserSessionCreated(server, session)) {
                                if (session.getSid().length() > 0) {
                                    boolean isUserValidated;

                                    // Forced verify probes every known address in parallel and
                                    // clears both force flags, whatever the result.
                                    if (forceVerify){
                                        isUserValidated = searchAvailableIpAndUpdateSession(session, server, ctx);
                                        mForceSessionVerify = false;
                                        mForceLogin = false;
                                    } else if (QCL_NetworkCheck.sameDomain(session.getDeviceIP())) {
                                        // Without checkStatus the session is assumed reachable,
                                        // and only its age decides whether verify runs.
                                        if (checkStatus)
                                            isUserValidated = mAuthAPI.validateStationStatus(session, ctx);
                                        else
                                            isUserValidated = true;
                                        if (isUserValidated) {
                                            // Age in whole seconds, truncated by the int cast. For
                                            // example, 250,000 minus 70,500 ms is 179.5 s, which
                                            // becomes 179, so it is still reused without a verify.
                                            int timePassed = (int) ((float) (lUptimeMillis - session.getVerifiedPeriod()) / 1000.0f);
                                            // A pending force-login rejects the session here;
                                            // mForceLogin is then cleared at the end of this
                                            // block.
                                            if (mForceLogin)
                                                isUserValidated = false;
                                            else if (timePassed > VERIFY_SESSION_INTERVAL_IN_SECONDS || mForceSessionVerify) {
                                                isUserValidated = mAuthAPI.verify(session, ctx);
                                                mForceSessionVerify = false;
                                            } else {
                                                // verified recently, reuse it without verifying again
                                                if(ctx != null) {
                                                    ctx.setErrorCode(0);
                                                }
                                                // Keeps the session's display name in step with the
                                                // server's current name before handing it out.
                                                if (!session.getServerName().equals(server.getName()))
                                                    session.setServerName(server.getName());
                                                session.setServer(server);
                                                return new QCL_Session(session);
                                            }
                                            mForceLogin = false;
                                        }
                                    } else if (mSupportQuickChangeIp){
                                        if (!mForceLogin)
                                            isUserValidated = searchAvailableIpAndUpdateSession(session, server, ctx);
                                        else
                                            isUserValidated = false;
                                        DebugLog.log("180321 - isUserVerified:" + isUserValidated);
                                        mForceSessionVerify = false;
                                        mForceLogin = false;
                                    } else {
                                        isUserValidated = false;
                                    }
                                    // Failed sessions are only marked here; they are removed from
                                    // the map after the loop.
                                    if (!isUserValidated)
                                        toBeDeletedSids.add(session.getSid());
                                    else {
                                        if(ctx != null) {
                                            ctx.setErrorCode(0);
                                        }
                                        if (!session.getServerName().equals(server.getName()))
                                            session.setServerName(server.getName());
                                        server.setSameNasConfirmSuccess(true);
                                        session.setServer(server);
                                        return new QCL_Session(session);
                                    }
                                }
                            }
                        }
                    }
                    // Removes the failed sids now that the scan over the key snapshot is finished.
                    for (String sid : toBeDeletedSids) {
                        sidToUserMap.remove(sid);
                    }
                    toBeDeletedSids.clear();
                }
                // Reached when no cached session could be reused. The new session is stored in
                // sidToUserMap, and the scan below finds it.
                createNewSession(server, sidToUserMap, ctx, getCloudLinkInfo, !reUseSession);
            }

            // If every address in getConnectList already appears among the alreadytry values, that
            // list is reset so that the next call starts over. An empty connect list also leads to
            // a reset.
            boolean needClean = true;
            for(String connect:server.getConnectList()){
                if(!server.getAlreadytryList().containsValue(connect)){
                    needClean = false;
                    break;
                }
            }
            if(needClean)
                server.cleanAlreadyConnectList();

            boolean isCancelled = false;
            if(ctx != null) {
                isCancelled = ctx.isCancelled();
            }
            // On a cancelled request nothing is merged or returned from the cache, and the failure
            // analytics below still run.
            if (!isCancelled) {
                QBW_ServerController sc = new QBW_ServerController(mContext);
                QCL_Server duplicatedServer = sc.getServer(serverUniqueID);

                // Merges DDNS list, external IP, local IPs (only if the caller has none) and cloud
                // name from the stored record, then saves it.
                if(duplicatedServer != null && server.equals(duplicatedServer)){
                    if (!duplicatedServer.getDdnsList().isEmpty())
                        server.setDdnsList(duplicatedServer.getDdnsList());

                    if (!duplicatedServer.getExternalIP().equals(""))
                        server.setExternalIP(duplicatedServer.getExternalIP());

                    if (server.getLocalIP().size() == 0 && duplicatedServer.getLocalIP().size() > 0)
                        server.setLocalIP(duplicatedServer.getLocalIP());

                    if (!duplicatedServer.getMycloudnas().equals(""))
                        server.setMycloudnas(duplicatedServer.getMycloudnas());

                    sc.updateServer(serverUniqueID, server);
                }

                mServerUidToSessionsMap.put(sessionMapKey, sidToUserMap);
                // Newest first, so the sid just stored by createNewSession is found before older
                // matches.
                synchronized (sidToUserMap) {
                    List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                    Collections.reverse(reverseOrderedKeys);
                    for (String sid : reverseOrderedKeys) {
                        QCL_Session session = sidToUserMap.get(sid);
                        if (isUserSessionCreated(server, session)) {
                            session.setServer(server);
                            // ctx may be null here, and then no broadcast is sent.
                            if(ctx != null && ctx.getErrorCode() == 0 && mContext != null){
                                showToastInDebugMode("Login with IP:" + session.getServerHost());
                                String packageName = mContext.getPackageName();
                                Intent intent = new Intent("com.lanmetro.base.ui.ConnectionChangedAction." + packageName);
                                intent.putExtra("qbu connection changed SERVER",server);
                                mContext.sendBroadcast(intent);
                            }

                            // Analytics are recorded only for calls whose controller says they
                            // were not made by the UI, labelled as background logins.
                            if(ctx != null && !ctx.isCallByUi())
                                QCL_PrivacyUtil.addLoginProcessAnalytics(mContext,ctx.getStartTime(), QBW_LoginHelper.getConnectType(QCL_PrivacyUtil.getIPConnectType(session.getServerHost())), "Success", "", server.getUniqueID(),
                                      server.isUseAutoPort(),session.getFirmwareVersion(),session.getServer().getDisplayModelName(),"Background",server.isSSL());
                            return new QCL_Session(session);
                        }
                    }
                }
            }
            // Failure analytics report Cancel for a cancelled request, otherwise the text for the
            // controller's error code, along with the last address tried.
            if(ctx != null && !ctx.isCallByUi())
                QCL_PrivacyUtil.addLoginProcessAnalytics(mContext,ctx.getStartTime(),  QBW_LoginHelper.getConnectType(QCL_PrivacyUtil.getIPConnectType(ctx.getLastConnectionIP())), "Failure", ctx.isCancelled()?"Cancel":QCL_PrivacyUtil.getLoginErrorResultString((ctx.getErrorCode())), server.getUniqueID(),
                        server.isUseAutoPort(),server.getFWversion(),server.getDisplayModelName(),"Background",server.isSSL());
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return new QCL_Session();
    }

    /**
     * Verifies the cached session against every address the server knows, each in its own
     * VerifySessionTask thread, and waits up to 30 seconds. The first task in list order that
     * verified moves its host, port, device IP and OAuth tokens into oldSession and the server,
     * and the others are interrupted. Returns whether any address verified the session.
     */
    private boolean searchAvailableIpAndUpdateSession(final QCL_Session oldSession, QCL_Server server, final QBW_CommandResultController ctx) throws InterruptedException {
        if (server == null)
            return false;
        boolean useExternalIp = false;
        boolean useMyQNapCloud = false;
        boolean useTUTKUrl = false;

        // Only a non-empty external IP or cloud name gets a task of its own.
        if (server.getExternalIP() != null && !server.getExternalIP().isEmpty()) {
            useExternalIp = true;
        }

        if (server.getMycloudnas() != null && !server.getMycloudnas().isEmpty()) {
            useMyQNapCloud = true;
        }

        if (oldSession != null &&
                oldSession.getServerHost() != null && oldSession.getServerHost().equalsIgnoreCase("127.0.0.1") &&
                oldSession.getPort() != null && !oldSession.getPort().isEmpty())
            useTUTKUrl = true;

        // The latch size must equal the number of tasks, so the count is built the same way. For
        // example, 2 DDNS names, 1 local IP and an external IP give 4; a tunnel port that fails to
        // parse is balanced by an explicit countDown below.
        int ipCount = server.getDdnsList().size() + server.getLocalIP().size();
        if (useExternalIp)       ipCount++;
        if (useMyQNapCloud)      ipCount++;
        if (useTUTKUrl)          ipCount++;

        final List<VerifySessionTask> verifyTasks = new ArrayList<VerifySessionTask>();

        final CountDownLatch countDownLatch = new CountDownLatch(ipCount);
        // Local addresses use the internal port, while the external IP, cloud name and DDNS names
        // use the external port; see getVerifyPort for the fallbacks.
        int verifyingInternalPort = getVerifyPort(server,server.getSSL().equals("1"),false);
        int verifyingExternalPort = getVerifyPort(server,server.getSSL().equals("1"),true);

        if (server.getLocalIP() != null) {
            for (Map.Entry<String, String> map : server.getLocalIP().entrySet()) {
                VerifySessionTask task = new VerifySessionTask(countDownLatch, oldSession, map.getValue(),verifyingInternalPort);
                verifyTasks.add(task);
            }
        }
        if (useExternalIp) {
            VerifySessionTask task = new VerifySessionTask(countDownLatch, oldSession, server.getExternalIP(),verifyingExternalPort);
            verifyTasks.add(task);
        }

        if (useMyQNapCloud) {
            VerifySessionTask task = new VerifySessionTask(countDownLatch, oldSession, server.getMycloudnas(),verifyingExternalPort);
            verifyTasks.add(task);
        }

        if (server.getDdnsList() != null) {
            for (String add : server.getDdnsList()) {
                VerifySessionTask task = new VerifySessionTask(countDownLatch, oldSession, add,verifyingExternalPort);
                verifyTasks.add(task);
            }
        }

        if (useTUTKUrl){
            try {
                String strPort = "";
                // The stored port may carry a leading colon, as in ":8080", which becomes 8080
                // before parsing.
                if(oldSession.getPort().startsWith(":")) {
                    strPort = oldSession.getPort().substring(1);
                } else {
                    strPort = oldSession.getPort();
                }
                DebugLog.log("ping check myQNAPcloud Link!!! > "+strPort);
                VerifySessionTask task = new VerifySessionTask(countDownLatch, oldSession, oldSession.getServerHost(), Integer.parseInt(strPort));
                verifyTasks.add(task);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                countDownLatch.countDown();
            }
        }

        // Every task starts before the cancel callback is registered, so a cancel can interrupt
        // only tasks that already exist.
        for (int i = 0; i < verifyTasks.size(); i++) {
            verifyTasks.get(i).start();
        }

        // Cancelling the caller's controller interrupts every task, which in turn cancels each
        // task's own controller.
        QBW_CommandResultController.CancelCallback cancelCallback = new QBW_CommandResultController.CancelCallback() {
            @Override
            public void onCancel() {
                DebugLog.log("Cancel all verify session tasks");
                if (verifyTasks != null) {
                    for (int i = 0; i < verifyTasks.size(); i++) {
                        verifyTasks.get(i).interrupt();
                    }
                }
            }
        };
        if (ctx != null)
            ctx.addCancelCallback(cancelCallback);

        long start_time1 = System.currentTimeMillis();
        // Returns when every task has counted down, when a verified task drains the latch, or
        // after 30 seconds; the result is then read from the tasks.
        countDownLatch.await(30, TimeUnit.SECONDS);
        DebugLog.log("Verifying - countDownLatch is over, size:" + ipCount);

        DebugLog.log("180321 - await lock time:" + (System.currentTimeMillis() - start_time1)
                + ", sid:" + ((oldSession != null) ? oldSession.getSid() : ""));

        // Tasks are checked in creation order, meaning local, external IP, cloud name, DDNS, then
        // tunnel. So a verified local address is preferred over a verified remote one, whatever
        // their finishing order.
        boolean isUserVerified = false;
        for (int i = 0; i < verifyTasks.size(); i++) {
            VerifySessionTask task = verifyTasks.get(i);
            if (!isUserVerified) {
                if (task.isUserVerified() && !task.isInterrupted()) {
                    QCL_Session isUserVerifiedSession = task.getVerifiedSession();
                    // The cached session keeps its sid but moves to the verified host and port,
                    // and takes that task's device IP and OAuth tokens.
                    oldSession.setServerHost(isUserVerifiedSession.getServerHost());
                    oldSession.setPortInt(isUserVerifiedSession.getPortInt());
                    oldSession.setDeviceIP(task.getStrDeviceIP());

                    oldSession.setOauth_accessToken(isUserVerifiedSession.getOauth_accessToken());
                    oldSession.setOauth_refreshToken(isUserVerifiedSession.getOauth_refreshToken());
                    oldSession.setOauth_tokenType(isUserVerifiedSession.getOauth_tokenType());

                    // Records the working address and connect type on the server, so later logins
                    // can start from it.
                    server.setLastConnectAddr(isUserVerifiedSession.getServerHost());
                    server.setLastConnectType(task.getLastConnectedType());
                    server.setOauth_accessToken(isUserVerifiedSession.getOauth_accessToken());
                    server.setOauth_refreshToken(isUserVerifiedSession.getOauth_refreshToken());
                    server.setOauth_tokenType(isUserVerifiedSession.getOauth_tokenType());

                    if(mContext != null) {
                        DebugLog.log("180321 - Get new ip with the same sid: " + oldSession.getServerHost());
                        showToastInDebugMode("Only Change IP to:" + oldSession.getServerHost());
                        String packageName = mContext.getPackageName();
                        Intent intent = new Intent("com.lanmetro.base.ui.ConnectionChangedAction." + packageName);
                        intent.putExtra("qbu connection changed SERVER",server);
                        mContext.sendBroadcast(intent);
                    }

                    // Tells the authentication API about the new host of the existing session.
                    if(mAuthAPI != null){
                        mAuthAPI.updateQDKServerInfo(oldSession);
                    }

                    isUserVerified = true;
                } else {
                    task.interrupt();
                }
            } else {
                task.interrupt();
            }
        }
        // Drops the task list and unregisters the cancel callback so a later cancel does not reach
        // these finished tasks.
        verifyTasks.clear();
        if (ctx != null)
            ctx.removeCancelCallback(cancelCallback);
        return isUserVerified;
    }

    /**
     * Port used to verify a cached session on one address. Manual ports come straight from the
     * user input; auto ports come from the stored HTTPS or HTTP port for the chosen side, falling
     * back to the user input when it is not positive. For example, auto, SSL, external, stored
     * external HTTPS port 0 gives -1 at first and then the parsed user-input external port.
     * Non-numeric user input throws NumberFormatException to the caller.
     */
    private int getVerifyPort(QCL_Server server,boolean isSSL,boolean isExternal){
        int verify_port;
        if(!server.isUseAutoPort()){
            if(isExternal){
               verify_port = Integer.parseInt(server.getUserInputExternalPort());
           }else {
               verify_port = Integer.parseInt(server.getUserInputInternalPort());
           }
        }else {
           if (isSSL) {
               if (isExternal) {
                   if (server.getExternalHttpsPort() > 0) {
                       verify_port = server.getExternalHttpsPort();
                   } else {
                       verify_port = -1;
                   }
               } else {
                   if (server.getInternalHttpsPort() > 0) {
                       verify_port = server.getInternalHttpsPort();
                   } else {
                       verify_port = -1;
                   }
               }
           } else {
               if (isExternal) {
                   if (server.getExternalHttpPort() > 0) {
                       verify_port = server.getExternalHttpPort();
                   } else {
                       verify_port = -1;
                   }
               } else {
                   if (server.getInternalHttpPort() > 0) {
                       verify_port = server.getInternalHttpPort();
                   } else {
                       verify_port = -1;
                   }
               }
           }

           // Any non-positive stored port, including the -1 set above, is replaced by the parsed
           // user-input port.
           if(verify_port <= 0 ) {
               if (isExternal) {
                   verify_port = Integer.parseInt(server.getUserInputExternalPort());
               } else {
                   verify_port = Integer.parseInt(server.getUserInputInternalPort());
               }
           }
        }
        return verify_port;
    }

    /**
     * Drops one session from the cache by sid without logging it out; an inner map left empty
     * stays registered. Errors are logged and ignored.
     */
    public void removeSession(QCL_Session session) {
        if (session != null) {
            try {
                LinkedHashMap<String, QCL_Session> sidToUserMap = mServerUidToSessionsMap.get(getSessiomMapKey(session.getServer()));
                if (sidToUserMap != null) {
                    synchronized (sidToUserMap) {
                        sidToUserMap.remove(session.getSid());
                    }
                    mServerUidToSessionsMap.put(getSessiomMapKey(session.getServer()), sidToUserMap);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Clears the cache for one server and removes its key, without logging out. Nothing happens
     * when the server is null or has no cached sessions.
     */
    public void removeAllSession(QCL_Server server) {
        if (server == null)
            return;
        try {
            LinkedHashMap<String, QCL_Session> sidToUserMap = mServerUidToSessionsMap.get(getSessiomMapKey(server));
            if (sidToUserMap == null || sidToUserMap.size()==0)
                return;
            sidToUserMap.clear();
            mServerUidToSessionsMap.remove(getSessiomMapKey(server));
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Empties every inner map and then the outer map, without logging out, and always returns
     * SUCCESS.
     */
    public int removeAll(QBW_CommandResultController ctx) {
        try{
            Iterator iter = mServerUidToSessionsMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, LinkedHashMap<String, QCL_Session>> entry = (Map.Entry<String, LinkedHashMap<String, QCL_Session>>) iter.next();
                entry.getValue().clear();
            }
            if(mServerUidToSessionsMap != null) {
                mServerUidToSessionsMap.clear();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return SUCCESS;
    }

    public int removeAllTUTK(){
        synchronized (mServerUidToSessionsMap) {
            try{
                Iterator iter = mServerUidToSessionsMap.entrySet().iterator();
                while (iter.hasNext()) {
                    String serverUidtemp = "";
                    Map.Entry<String, LinkedHashMap<String, QCL_Session>> entry = (Map.Entry<String, LinkedHashMap<String, QCL_Session>>) iter.next();
                    LinkedHashMap<String, QCL_Session> sidToUserMap = entry.getValue();
                    if(sidToUserMap != null) {
                        synchronized (sidToUserMap) {
                            List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                            DebugLog.log("201126 1 - reverseOrderedKeys size:"+reverseOrderedKeys.size());

                            Collections.reverse(reverseOrderedKeys);
                            for (String sid : reverseOrderedKeys) {
                                try {
                                    QCL_Session session = sidToUserMap.get(sid);
                                    if(session != null)
                                        DebugLog.log("201126 1 - getServerHost:"+session.getServerHost());
                                    // sessions going through the local tunnel
                                    if ((session != null && session.getServerHost() != null && session.getServerHost().equals("127.0.0.1"))) {

                                        serverUidtemp = entry.getKey();

                                        String sid1=session.getSid();
                                        sidToUserMap.remove(sid1);
                                        DebugLog.log("201126 1 - remove it ");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Puts the same inner map back under its key when something was removed;
                        // the entry already refers to that map.
                        if(!TextUtils.isEmpty(serverUidtemp))
                            mServerUidToSessionsMap.put(serverUidtemp,sidToUserMap);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return SUCCESS;
    }

    /**
     * Logs out one cached session and removes it. The Qsync sid is logged out before the main sid,
     * and the server's key is dropped once its map is empty. Returns INVALID_PARAM for a null
     * server and NOT_FOUND when the server or sid is not cached.
     */
    public synchronized int releaseSession(QCL_Server server, QCL_Session userToBeReleased, QBW_CommandResultController ctx) {
        if (server == null)
            return INVALID_PARAM;
        LinkedHashMap<String, QCL_Session> sidToUserMap = mServerUidToSessionsMap.get(getSessiomMapKey(server));
        if (sidToUserMap == null || sidToUserMap.size()==0)
            return NOT_FOUND;
        // The cached entry is looked up by the caller's sid, so logout uses the cached session's
        // data rather than the caller's copy.
        QCL_Session session = sidToUserMap.get(userToBeReleased.getSid());
        if (session == null)
            return NOT_FOUND;
        if(session.getQsyncSid() != null && session.getQsyncSid().length() > 0){
            mAuthAPI.qsyncLogout(session,ctx);
        }
        if(session.getSid() != null){
            mAuthAPI.logout(session,ctx);
        }

        sidToUserMap.remove(session.getSid());
        if(sidToUserMap.size() == 0)
            mServerUidToSessionsMap.remove(getSessiomMapKey(server));
        return SUCCESS;
    }

    /**
     * Logs out every cached session of one server, newest first, with the Qsync sid before the
     * main sid, then clears the map and removes its key. Returns INVALID_PARAM for a null server
     * and NOT_FOUND when nothing is cached.
     */
    public int releaseAllSessions(QCL_Server server, QBW_CommandResultController ctx) {
        if (server == null)
            return INVALID_PARAM;
        LinkedHashMap<String, QCL_Session> sidToUserMap = mServerUidToSessionsMap.get(getSessiomMapKey(server));
        if (sidToUserMap == null || sidToUserMap.size()==0)
            return NOT_FOUND;
        synchronized (sidToUserMap) {
            List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
            Collections.reverse(reverseOrderedKeys);
            for (String sid : reverseOrderedKeys) {
                QCL_Session session = sidToUserMap.get(sid);
                if(session != null && session.getQsyncSid() != null && session.getQsyncSid().length() > 0){
                    mAuthAPI.qsyncLogout(session,ctx);
                }
                if(session != null && session.getSid() != null && session.getSid().length() > 0){
                    mAuthAPI.logout(session,ctx);
                }
            }
        }
        sidToUserMap.clear();
        mServerUidToSessionsMap.remove(getSessiomMapKey(server));
        return SUCCESS;
    }

    /**
     * Logs out every cached session of every server, newest first within each server, then empties
     * all maps. Always returns SUCCESS.
     */
    public int releaseAll(QBW_CommandResultController ctx) {
        synchronized (mServerUidToSessionsMap) {
            Iterator iter = mServerUidToSessionsMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, LinkedHashMap<String, QCL_Session>> entry = (Map.Entry<String, LinkedHashMap<String, QCL_Session>>) iter.next();
                LinkedHashMap<String, QCL_Session> sidToUserMap = entry.getValue();
                synchronized (sidToUserMap) {
                    List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                    Collections.reverse(reverseOrderedKeys);
                    for (String sid : reverseOrderedKeys) {
                        QCL_Session session = sidToUserMap.get(sid);
                        if(session != null && session.getQsyncSid() != null && session.getQsyncSid().length() > 0){
                            mAuthAPI.qsyncLogout(session,ctx);
                        }

                        if(session != null && session.getSid() != null && session.getSid().length() > 0){
                            mAuthAPI.logout(session,ctx);
                        }
                    }
                }
                sidToUserMap.clear();
            }
        }
        mServerUidToSessionsMap.clear();
        return SUCCESS;
    }

    private boolean isUserSessionCreated(QCL_Server server, QCL_Session session) {
        if (server == null)
            return false;
        if (session == null)
            return false;
        if (!server.getUsername().equals(session.getUsername()))
            return false;
        if (!server.getPassword().equals(session.getPassword()))
            return false;
        if (server.getSSL().equals("1") && session.getSSL().equals("http://"))
            return false;
        if (server.getSSL().equals("0") && session.getSSL().equals("https://"))
            return false;
        QCL_Server compareServer = session.getServer();
        if (compareServer == null)
            return false;
        return server.equals(compareServer);
    }

    /**
     * Logs in through one caller-chosen address and stores a successful session in sidToUserMap.
     * ctx must be non-null because it is dereferenced after the login. The chosen item's connect
     * type decides between the cloud-link tunnel path and a normal candidate list, and an empty
     * session returns when no candidate can be built, the request is cancelled, or a fatal error
     * code comes back.
     */
    private QCL_Session createNewSession(QCL_Server server, QCL_IPInfoItem connectItem, LinkedHashMap<String, QCL_Session> sidToUserMap, QBW_CommandResultController ctx, boolean clearOldSession){
        QCL_Session session = new QCL_Session();
        ArrayList<QCL_IPInfoItem> connectList = new ArrayList<QCL_IPInfoItem>();
        if (sidToUserMap == null){
            return session;
        }

        VlinkController1_1 vlinkContorller = null;

        // Connect type 4 stands for the cloud-link tunnel on builds where buildOemType is 1.
        if (buildOemType == 1) {
            String vlink_host_name = QCL_QNAPCommonResource.getVlinkHostName(server);
            if (connectItem.getConnectIPType() == 4) {
                // Fetches cloud link info only when ctx has no controller with a non-empty vlink
                // ID and the server has a vlink host name.
                if(
                        ctx.getVlinkController() == null ||
                                ctx.getVlinkController().getCloudDeviceConnectionInfo() == null ||
                                ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId().length() <= 0
                        ) {
                    if (vlink_host_name != null && vlink_host_name.length() > 0) {
                        VlinkController1_1 ctxTemp = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder()
                                .setServer(server).setLoginStatusListener(mStatusListener).setContext(mContext).build(), ctx, true);
                        if (ctxTemp != null) {
                            ctx.setVlinkController(ctxTemp);
                        }
                    }
                }
                if(ctx.getVlinkController() != null) {
                    // When QNE login is enabled and the controller reports isQNELogin, the server
                    // is given host type 32, which later logins read.
                    if (mSupportQNELogin && ctx.getVlinkController().isQNELogin){
                        server.setHostType(32L);
                    }

                    // Copies the device ID and the cloud name found in the cloud DDNS list onto
                    // the server, and persists the cloud name when non-empty.
                    server.setDeviceId(ctx.getVlinkController().getSearchDeviceId());
                    if (ctx.getVlinkController().getCloudDeviceConnectionInfo() != null)
                        server.setMyqnapCloudFromCloud(QCL_QNAPCommonResource.getMyqnapcloudFromList(ctx.getVlinkController().getCloudDeviceConnectionInfo().getDdnsList()));
                    QBW_ServerController sc = new QBW_ServerController(mContext);
                    if (server.getMycloudnas() != null && !server.getMycloudnas().isEmpty()) {
                        sc.updateServerMyqnapcloudDDNS(server.getUniqueID(),server);
                    }
                }
                // Initial port to map through the tunnel, derived from the stored cloud link info
                // for this server.
                int mappedPort = QBW_LoginHelper.getMappedInitPort(server,QBW_CloudLinkInfoManager.getInstance().getServerCloudLinkInfo(server));
                DebugLog.log("createNewSession2 getMappedInitPort: " + mappedPort);
                if(ctx.getVlinkController() != null && ctx.getVlinkController().getCloudDeviceConnectionInfo() != null
                        && ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId().length() > 0){
                    if(ctx != null && ctx.isCancelled()) {
                        return session;
                    }
                    // An item that already has a port is used as it is, without reconnecting the
                    // tunnel.
                    if (connectItem.getPort()!= null && !connectItem.getPort().isEmpty()){
                        connectList.add(connectItem);
                    }else {
                        // Each acquireSingletonObject is paired with a releaseSingletonObject
                        // right after its single call.
                        TutkTunnelWrapper.acquireSingletonObject().reconnect(ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId());
                        TutkTunnelWrapper.releaseSingletonObject();
                        if(ctx != null && ctx.isCancelled()){
                            return session;
                        }
                        int mappedLocalPort = TutkTunnelWrapper.acquireSingletonObject().add(ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId(), mappedPort,server, mContext);
                        TutkTunnelWrapper.releaseSingletonObject();
                        // Only a positive local port is used; otherwise connectList stays empty
                        // and the empty session returns below.
                        if(mappedLocalPort > 0) {
                            server.setVlinkId(ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId());
                            server.setMappedLocalPort(mappedLocalPort);
                            connectItem.setPort(Integer.toString(mappedLocalPort));
                            connectList.add(connectItem);
                        }
                    }
                }
            }else {
                // Other connect types build a candidate list around the chosen item through
                // getLoginList.
                connectList= getLoginList(server,null,false,connectItem,ctx);
            }
        }else {
            connectList= getLoginList(server,null,false,connectItem,ctx);
        }
        // Nothing to try means an empty session, with ctx's error code left as it is.
        if(connectList.size() == 0){
            return session;
        }else{
            if(ctx != null && ctx.isCancelled()){
                return session;
            }
            // Several candidates are probed in parallel with a 12-second timeout when
            // getConnectiveType returns 3 and 6 seconds otherwise, and then logged into in order
            // of response. The fresh controller passed last is the probes' separate cancel flag.
            if(connectList.size() > 1){
                int nType = QCL_NetworkCheck.getConnectiveType(mContext);
                int processTimeWait = nType == 3 ? INTERNET_WAIT_TIME : LAN_WAIT_TIME;
                int init_address_new =   connectList.size();
                putValidAddressToQueue(server,connectList,processTimeWait,false,ctx,new QBW_CommandResultController());
                if(buildOemType == 1 && ctx != null && ctx.getVlinkController() != null){
                    vlinkContorller = ctx.getVlinkController();
                }

                session = processQueueTask(server,vlinkContorller,nType,processTimeWait,init_address_new,ctx);
            } else {
                DebugLog.log("createNewSession2 QBW_SessionManager.login start");
                if(buildOemType == 1 && ctx != null && ctx.getVlinkController() != null){
                    vlinkContorller = ctx.getVlinkController();
                }
                // A single candidate skips probing; ctx is reset, QNE marking is applied and one
                // login call is made with it.
                if(ctx != null) {
                    ctx.reset();
                }
                checkIsQNELogin(server, connectList);
                session = mAuthAPI.login(new QBW_AuthInfo.Builder(mContext)
                        .setServer(server)
                        .setIPInfoList(connectList)
                        .setLoginStatusListener(mStatusListener)
                        .setVlinkController(vlinkContorller)
                        .setCheckUrl(false).build(),ctx);
            }
        }
        // Leaves the shared queue and counter empty for the next attempt.
        mLoginPriorityQueue.clear();
        hasResponseAddressCount = 0;

        synchronized (sidToUserMap) {
            if(session != null && session.getSid().length() > 0){

                // After a successful login the try-default-port setting is turned off on both
                // server objects and in storage.
                QCL_Server duplicatedServer= session.getServer();
                if(duplicatedServer != null){
                    QBW_ServerController serverController= new QBW_ServerController(mContext);
                    duplicatedServer.setTryDefaultPort(false);
                    server.setTryDefaultPort(false);
                    serverController.updateServerTryDefaultPort(duplicatedServer.getUniqueID(),false);
                }

                // Sets or clears the session's X-Forward IP depending on whether it goes through
                // the tunnel.
                fillXForwardIpFromCloud(session, ctx.getVlinkController());
            }
            DebugLog.log("createNewSession2 QBW_SessionManager.login end");
            // Errors from checkLoginError and checkhttpRequestError stop here. The session is not
            // cached, and ctx's error code is passed through convertSpecialErrorcode first.
            if (checkLoginError(ctx.getErrorCode())
                    || checkhttpRequestError(ctx.getErrorCode())) {
                ctx.setErrorCode(convertSpecialErrorcode(server,ctx.getErrorCode()));
                return session;
            }

            boolean isCancelled = false;
            if(ctx != null) {
                isCancelled = ctx.isCancelled();
            }

            if(isCancelled){
                return session;
            } else {
                boolean qsyncAllowed = true;
                // Error code 13 after login skips the Qsync sid request, and the code is written
                // back afterwards so the caller still sees 13.
                if(ctx != null && ctx.getErrorCode() == 13) {
                    qsyncAllowed = false;

                }
                if(session != null && session.getSid().length() > 0){
                    boolean checkSSL = false;
                    if(ctx != null) {
                        checkSSL = ctx.isCancelled();
                    }
                    if(checkSSL){
                        return session;
                    }

                    // Qsync sid is requested when validNASFWversion accepts the firmware against
                    // "4.0.0" or the host type is 32, and the request runs with a freshly reset
                    // ctx.
                    if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()) ||
                            server.getHostType() == 32L){

                        if (qsyncAllowed) {
                            if(ctx != null) {
                                ctx.reset();
                                ctx.setErrorCode(0);
                            }
                            mAuthAPI.getQsyncSid(session,ctx);
                        }
                    }

                    if(!qsyncAllowed){
                        ctx.setErrorCode(13);
                    }

                    // With clearOldSession every earlier sid for this server is dropped, so only
                    // the new session stays cached.
                    if(clearOldSession) {
                        sidToUserMap.clear();
                    }
                    // Keyed by sid; storing a sid that is already cached replaces its value but
                    // keeps the key's original position in the insertion order.
                    sidToUserMap.put(session.getSid(), session);
                }
                return session;
            }
        }
    }

    /**
     * Flags every candidate as a QNE login, but only when QNE login is enabled and the server is
     * host type 32.
     */
    private void checkIsQNELogin(QCL_Server server, ArrayList<QCL_IPInfoItem> connectList) {
        if (!mSupportQNELogin) {
            return;
        }
        if (!server.isThisHostType(32L)) {
            return;
        }

        for (QCL_IPInfoItem item : connectList) {
            item.setQNELogin(true);
        }
    }

    /**
     * Two-step login. An empty session is returned when the map is null or the login is
     * cancelled.
     */
    private QCL_Session createNewSessionTwoStepVerification(final QCL_Server server, LinkedHashMap<String, QCL_Session> sidToUserMap, QBW_CommandResultController ctx, int verifyType, QBW_SecurityLoginInfo securityLoginInfo){
        // Two-step and security logins pass a null address list to the authentication API, and the
        // probe queue is not used.
        DebugLog.log("createNewSessionTwoStepVerification");
        QCL_Session session = new QCL_Session();
        if (sidToUserMap == null){
            return session;
        }

        DebugLog.log("createNewSessionTwoStepVerification ctx.isCancelled() = "+ctx.isCancelled());

        if (ctx != null) {
            if (ctx.isCancelled()) {
                return session;
            }
        }

        DebugLog.log("createNewSessionTwoStepVerification QBW_SessionManager.login start");

        // The inner map stays locked across the login, so this runs one at a time with other
        // acquires for the same server.
        synchronized (sidToUserMap) {

            VlinkController1_1 vlinkContorller = null;

            // Passes ctx's cloud controller to the login only on builds where buildOemType is 1.
            if(buildOemType == 1 && ctx != null && ctx.getVlinkController() != null){
                vlinkContorller = ctx.getVlinkController();
            }
            if(ctx != null) {
                ctx.reset();
            }
            // Without security info the verifyType drives loginTwoStepVerification; with it,
            // loginWithSecurityLogin receives the info object.
            if (securityLoginInfo == null){
                session = mAuthAPI.loginTwoStepVerification(
                        new QBW_AuthInfo.Builder(mContext)
                                .setServer(server)
                                .setIPInfoList(null)
                                .setLoginStatusListener(mStatusListener)
                                .setVlinkController(vlinkContorller)
                                .setCheckUrl(false)
                                .build(),ctx
                        , verifyType);
            } else {
                session = mAuthAPI.loginWithSecurityLogin(
                        new QBW_AuthInfo.Builder(mContext)
                                .setServer(server)
                                .setIPInfoList(null)
                                .setLoginStatusListener(mStatusListener)
                                .setVlinkController(vlinkContorller)
                                .setCheckUrl(false)
                                .build(), securityLoginInfo, ctx);
            }

            DebugLog.log("sessionTwoStep = "+session);

            DebugLog.log("createNewSession2 QBW_SessionManager.login end");
            // On success the try-default-port setting is turned off and the X-Forward IP is set,
            // as on the other login paths.
            if(session != null && session.getSid().length() > 0){
                QCL_Server duplicatedServer=session.getServer();
                if(duplicatedServer != null){
                    QBW_ServerController serverController= new QBW_ServerController(mContext);
                    duplicatedServer.setTryDefaultPort(false);
                    server.setTryDefaultPort(false);
                    serverController.updateServerTryDefaultPort(duplicatedServer.getUniqueID(),false);
                }
                fillXForwardIpFromCloud(session, ctx.getVlinkController());
            }

             // Fatal login and request errors return the session without caching it, after
             // convertSpecialErrorcode.
             if (checkLoginError(ctx.getErrorCode())
                        || checkhttpRequestError(ctx.getErrorCode())) {
                 ctx.setErrorCode(convertSpecialErrorcode(server,ctx.getErrorCode()));
                return session;
             }

            boolean isCancelled = false;
            if(ctx != null) {
                isCancelled = ctx.isCancelled();
            }

            if(isCancelled){
                return session;
            }
            boolean qsyncAllowed = true;
            // Error code 13 skips the Qsync request and is restored afterwards.
            if(ctx != null && ctx.getErrorCode() == 13) {
                qsyncAllowed = false;
            }
            if(session != null && session.getSid().length() > 0){

                if (ctx != null) {
                    if (ctx.isCancelled()) {
                        return session;
                    }
                }
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()) ||
                        server.getHostType() == 32L){
                    if (qsyncAllowed) {
                        if(ctx != null) {
                            ctx.reset();
                            ctx.setErrorCode(0);
                        }
                        mAuthAPI.getQsyncSid(session,ctx);
                    }
                }
                if(!qsyncAllowed){
                    ctx.setErrorCode(13);
                }
                // Stored without clearing older sids, so earlier sessions for the server remain
                // cached.
                sidToUserMap.put(session.getSid(), session);
            }
            return session;
        }
    }

    /**
     * Tries only the connection way remembered as first priority. It builds items for that way
     * (local IPs, cloud name, DDNS names, external IP, cloud-link tunnel or host name), optionally
     * narrowed to the remembered address, and makes one login call over them. Returns null when
     * nothing could be built or the request is cancelled, so callers must check for null.
     */
    private QCL_Session connectFirstPriority(QCL_Server server,VlinkController1_1 mVlinkController, ArrayList<QCL_IPInfoItem> connectList, QBW_CommandResultController ctx){
        QCL_Session sessionfp = null;
        int connect_way=server.getLoginFirstPriority();
        String address = server.getLoginFirstPriorityAddress();

        // A non-empty remembered address limits the local-IP and DDNS ways to the entry equal to
        // it, ignoring case.
        boolean connect_address = false;
        if(!TextUtils.isEmpty(address))
            connect_address = true;

        QCL_IPInfoItem tempItem = null;
        String host_name = server.getHost();

        // buildOemType 1 expands a non-empty host name through getFullHostName; otherwise the raw
        // host is used.
        String fullHostName = host_name;
        if(buildOemType == 1){
            if(!host_name.isEmpty()){
                fullHostName = QCL_QNAPCommonResource.getFullHostName(server);
            }
        }

        String internal_port;
        String external_port;
        // Internal and external ports come from getPortInfo, which prefers cloud, then stored,
        // then system ports; see its comment.
        PortInfo portInfo= getPortInfo(ctx, server, mVlinkController);
        if(portInfo != null){
            internal_port = portInfo.getInternalPort();
            external_port = portInfo.getExternalPort();
        }else {
            internal_port = server.getPort();
            external_port = server.getPort();
        }
        boolean find = false;
        if(connect_way == 1){
            for(Map.Entry<String, String> entry : server.getLocalIP().entrySet()){
                String local=entry.getValue();
                // Local IPs are tried only while getConnectiveType returns 2; other network types
                // skip them.
                if (QCL_NetworkCheck.getConnectiveType(mContext) == 2) {
                    if (connect_address && !address.equalsIgnoreCase(local)) {
                        continue;
                    }
                    find = true;
                    // Manual ports build the item with QCL_LoginUtil.getConnetItem; automatic
                    // ports use the internal port directly.
                    if(!server.isUseAutoPort()){
                        tempItem = QCL_LoginUtil.getConnetItem(server,fullHostName,local, true,1,true);
                    }else {
                        tempItem=new QCL_IPInfoItem(local, internal_port,-1,1, 1,true,false);
                    }
                    connectList.add(tempItem);
                    if(connect_address)
                        break;
                }
            }

            // When no local IP was added and the host name passes checkIsLanExternalIP, the host
            // name itself is tried on the internal port.
            if(!find && QCL_QNAPCommonResource.checkIsLanExternalIP(fullHostName)){
                if(!server.isUseAutoPort()){
                    tempItem = QCL_LoginUtil.getConnetItem(server,fullHostName,fullHostName, true,1,true);
                }else {
                    tempItem=new QCL_IPInfoItem(fullHostName, internal_port,-1,1, 1,true,false);
                }
                connectList.add(tempItem);
            }
        }else if(connect_way == 3){
            // The cloud name item gets connect type 3 when buildOemType is 1 and 7 otherwise, and
            // uses the external port.
            if(!server.isUseAutoPort()){
                if (buildOemType == 1) {
                    tempItem = QCL_LoginUtil.getConnetItem(server, fullHostName, server.getMycloudnas(), true, 3, false);
                }else {
                    tempItem = QCL_LoginUtil.getConnetItem(server, fullHostName, server.getMycloudnas(), true, 7, false);
                }
            }else {
                if (buildOemType == 1) {
                    tempItem = new QCL_IPInfoItem(server.getMycloudnas(), external_port,-1,3, 2,true,false);
                }else {
                    tempItem = new QCL_IPInfoItem(server.getMycloudnas(), external_port,-1,7, 2,true,false);
                }

            }
            connectList.add(tempItem);
        }else if(connect_way == 7){
            // Adds every DDNS name on the external port, or only the one matching the remembered
            // address, after which the loop stops.
            for(String ddns : server.getDdnsList()){
                if (connect_address && !address.equalsIgnoreCase(ddns)) {
                    continue;
                }
                if(!server.isUseAutoPort()){
                    tempItem = QCL_LoginUtil.getConnetItem(server,fullHostName,ddns, true,7,false);
                }else {
                    tempItem = new QCL_IPInfoItem(ddns, external_port,-1,7, 2,true,false);
                }
                connectList.add(tempItem);

                if(connect_address)
                    break;
            }
        }else if(connect_way == 2){
            if(!server.isUseAutoPort()){
                tempItem = QCL_LoginUtil.getConnetItem(server,fullHostName,server.getExternalIP(), true,2,false);
            }else {
                tempItem=new QCL_IPInfoItem(server.getExternalIP(), external_port,-1,2, 2,true,false);
            }
            connectList.add(tempItem);
        }else if(connect_way == 4 && buildOemType == 1){
            // The placeholder address my_qnap_cloud_link starts with an empty port, which is
            // replaced below by the tunnel's local port when mapping succeeds.
            tempItem=new QCL_IPInfoItem("my_qnap_cloud_link", "",-1,4, 3,true,false);
            // Always fetches fresh cloud link info for this way and copies the device ID and cloud
            // name onto the server.
            mVlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder()
                    .setServer(server).setLoginStatusListener(mStatusListener).setContext(mContext).build(), ctx, true);
            if(mVlinkController != null){
                server.setDeviceId(mVlinkController.getSearchDeviceId());
                if (mVlinkController.getCloudDeviceConnectionInfo() != null)
                    server.setMyqnapCloudFromCloud(QCL_QNAPCommonResource.getMyqnapcloudFromList(mVlinkController.getCloudDeviceConnectionInfo().getDdnsList()));
                QBW_ServerController sc = new QBW_ServerController(mContext);
                if (server.getMycloudnas() != null && !server.getMycloudnas().isEmpty()) {
                    sc.updateServerMyqnapcloudDDNS(server.getUniqueID(),server);
                }
            }

            if(ctx != null) {
                if (ctx.isCancelled()) {
                    return sessionfp;
                }
            }
            if(mVlinkController != null){
                // Keeps the fetched controller in ctx so later steps of createNewSession reuse it.
                ctx.setVlinkController(mVlinkController);
            }

            int mappedPort = QBW_LoginHelper.getMappedInitPort(server,QBW_CloudLinkInfoManager.getInstance().getServerCloudLinkInfo(server));
            DebugLog.log("connectFirstPriority getMappedInitPort: " + mappedPort);

            if(mVlinkController != null && mVlinkController.getCloudDeviceConnectionInfo() != null && mVlinkController.getCloudDeviceConnectionInfo().getVlinkId().length() > 0){
                TutkTunnelWrapper.acquireSingletonObject().reconnect(mVlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                TutkTunnelWrapper.releaseSingletonObject();
                if(ctx != null && ctx.isCancelled()){
                    return sessionfp;
                }
                int mappedLocalPort = TutkTunnelWrapper.acquireSingletonObject().add(mVlinkController.getCloudDeviceConnectionInfo().getVlinkId(), mappedPort,server,mContext);
                TutkTunnelWrapper.releaseSingletonObject();
                if(ctx != null && ctx.isCancelled()){
                    return sessionfp;
                }
                // A failed tunnel mapping leaves the placeholder with its empty port, and it is
                // still added to the list.
                if(mappedLocalPort > 0) {
                    server.setVlinkId(mVlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                    server.setMappedLocalPort(mappedLocalPort);
                    tempItem.setPort(Integer.toString(mappedLocalPort));
                }
            }
            connectList.add(tempItem);
        }else {
            // Way 0 uses the full host name on the server's port; a way number not handled above
            // adds nothing, and null is returned.
            if (connect_way == 0) {
                if (!server.isUseAutoPort()) {
                    tempItem = QCL_LoginUtil.getConnetItem(server, fullHostName, fullHostName, true, 0, false);
                }else {
                    tempItem = new QCL_IPInfoItem(fullHostName, server.getPort(), -1, 0, 1, true, false);
                }
                connectList.add(tempItem);
            }
        }

        // One login call over all items of this way, with QNE marking applied first.
        if(connectList.size() > 0){
            checkIsQNELogin(server, connectList);
            sessionfp = mAuthAPI.login(
                    new QBW_AuthInfo.Builder(mContext)
                            .setServer(server)
                            .setVlinkController(mVlinkController)
                            .setIPInfoList(connectList)
                            .setLoginStatusListener(mStatusListener)
                            .setCheckUrl(false).build(),ctx);
            // On success the try-default-port setting is turned off in storage and the X-Forward
            // IP is set.
            if(sessionfp != null && sessionfp.getSid().length() > 0){
                QCL_Server duplicatedServer=sessionfp.getServer();
                if(duplicatedServer != null){
                    QBW_ServerController serverController= new QBW_ServerController(mContext);
                    duplicatedServer.setTryDefaultPort(false);
                    server.setTryDefaultPort(false);
                    serverController.updateServerTryDefaultPort(duplicatedServer.getUniqueID(),false);
                }
                fillXForwardIpFromCloud(sessionfp, ctx.getVlinkController());
            }
        }

        return sessionfp;
    }

    /**
     * Full login without a chosen address. A null ctx is replaced by a local controller. The
     * server's remembered first-priority way is tried first when the alreadytry list is empty.
     * Otherwise or after it fails, every candidate is probed through getValidSession; builds with
     * buildOemType 1 may then retry with refreshed addresses or ports. A success gets a Qsync sid
     * when allowed and is stored in sidToUserMap.
     */
    private QCL_Session createNewSession(final QCL_Server server, LinkedHashMap<String, QCL_Session> sidToUserMap, QBW_CommandResultController ctx, boolean getCloudLinkInfo, boolean clearOldSession){
        QCL_Session session = new QCL_Session();
        QBW_CommandResultController ctxTemp = null;

        if (ctx != null) {
            if (ctx.isCancelled()) {
                return session;
            } else
                ctxTemp = ctx;
        } else
            ctxTemp = new QBW_CommandResultController();

        if (sidToUserMap == null){
            return session;
        }

        // Locked for the whole attempt, so the shared queue is not reset by another acquire of the
        // same server in the middle.
        synchronized (sidToUserMap) {
            ArrayList<QCL_IPInfoItem> connectList = new ArrayList<QCL_IPInfoItem>();

            VlinkController1_1 mVlinkController = null;
            if (buildOemType == 1) {
                mVlinkController=ctxTemp.getVlinkController();
            }

            // Resets the shared queue and counter so the earlier attempt's probes do not count
            // here.
            mLoginPriorityQueue.clear();
            hasResponseAddressCount = 0;

            // The first-priority shortcut runs only before any address has been tried and when
            // remembering it is enabled.
            if (server.getAlreadytryList().size() == 0 && server.isRememberLoginFirstPriority()){
                DebugLog.log("createNewSession - connectFirstPriority");
                session = connectFirstPriority(server,mVlinkController,connectList,ctxTemp);
                if(ctx != null && ctx.isCancelled()){
                    return session;
                }
                // connectFirstPriority may return null; a fatal error code then returns at once
                // with the converted error.
                if(session != null) {
                    if (checkLoginError(ctxTemp.getErrorCode())
                            || checkhttpRequestError(ctxTemp.getErrorCode())) {
                        ctxTemp.setErrorCode(convertSpecialErrorcode(server, ctxTemp.getErrorCode()));
                        return session;
                    }
                }

                // Error code 13 skips the Qsync sid request and is restored afterwards, as in the
                // other paths.
                boolean qsyncAllowed = true;
                if(ctxTemp.getErrorCode() == 13) {
                    qsyncAllowed = false;
                }
                if(ctx != null && ctx.isCancelled()){
                    return session;
                }else {
                    if(session != null && session.getSid().length() > 0){
                        if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()) ||
                                server.getHostType() == 32L){
                            if (qsyncAllowed) {
                                ctxTemp.reset();
                                ctxTemp.setErrorCode(0);
                                mAuthAPI.getQsyncSid(session, ctxTemp);
                            }
                        }

                        if(!qsyncAllowed){
                            ctxTemp.setErrorCode(13);
                        }
                        // On first-priority success the session is stored and returned without
                        // probing other addresses.
                        if(clearOldSession) {
                            sidToUserMap.clear();
                        }
                        sidToUserMap.put(session.getSid(), session);

                        return session;
                    }else if(buildOemType == 1 && ctxTemp.getVlinkController() != null && mVlinkController == null){
                        mVlinkController = ctxTemp.getVlinkController();
                    }
                }
            }

            if(ctx != null && ctx.isCancelled()){
                return session;
            }

            DebugLog.log("prepareConnectList start");
            if (DebugLog.getEnable())
                if (mStatusListener != null)
                    mStatusListener.notifyConnectionTypeChange("prepare Connect List");

            // Cleared before probing. The cloud-link thread in putValidAddressToQueue sets it when
            // the cloud reports new local or WAN IPs or a changed cloud name, and retryLogin reads
            // it.
            ctxTemp.setGetNewIPs(false);
            // Probes every candidate address and logs in through the first usable one.
            session = getValidSession(server,mVlinkController,false,true,ctxTemp);

            mLoginPriorityQueue.clear();
            hasResponseAddressCount = 0;

            // processQueueTask sets isReturnNow on cancel, redirect, certificate failure or fatal
            // login error; no retry is attempted in those cases.
            if (ctxTemp.isReturnNow()) {
                return session;
            }
            if(buildOemType == 1){
                int nType = QCL_NetworkCheck.getConnectiveType(mContext);
                if (ctxTemp.getVlinkController() != null && mVlinkController == null) {
                    mVlinkController = ctxTemp.getVlinkController();
                }
                if(session != null && session.getSid().length() > 0){
                    if(nType == 2 && server.getLastConnectAddr() != null && !server.getLastConnectAddr().isEmpty()
                            && server.getLastConnectAddr().equals("127.0.0.1")) {
                        // The retry replaces the session only if it produced a sid; otherwise the
                        // first session is kept and the earlier error code is restored.
                        int originalError = ctxTemp.getErrorCode();
                        QCL_Session tempSession = retryLogin(server,mVlinkController,true,false,ctxTemp);
                        if(ctxTemp.isReturnNow()){
                            return tempSession;
                        }
                        if(tempSession != null && tempSession.getSid().length() > 0){
                            session = tempSession;
                        }else {
                            ctxTemp.setErrorCode(originalError);
                        }
                    }
                }else{
                    // On failure, servers with a vlink host name get one more full probe through
                    // retryLogin.
                    String vlink_host_name = QCL_QNAPCommonResource.getVlinkHostName(server);
                    if(vlink_host_name != null && vlink_host_name.length() > 0) {
                        session = retryLogin(server,mVlinkController,false,false,ctxTemp);
                        if(ctxTemp.isReturnNow()){
                            return session;
                        }
                    }else {
                        DebugLog.log("second run no vlinkHostName");
                    }
                }
            }

            DebugLog.log("finish login process ========================================!!!");

            boolean qsyncAllowed = true;
            if(ctxTemp.getErrorCode() == 13) {
                qsyncAllowed = false;
            }
            // Success path: Qsync sid when allowed, optional clearing of older sids, then storage
            // under the new sid.
            if(session != null && session.getSid().length() > 0){
                if(ctx != null && ctx.isCancelled()){
                    return session;
                }

                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()) ||
                        server.getHostType() == 32L){
                    if (qsyncAllowed) {
                        ctxTemp.reset();
                        ctxTemp.setErrorCode(0);
                        mAuthAPI.getQsyncSid(session, ctxTemp);
                    }
                }

                if(!qsyncAllowed){
                    ctxTemp.setErrorCode(13);
                }

                if(clearOldSession) {
                    sidToUserMap.clear();
                }
                sidToUserMap.put(session.getSid(), session);
                return session;
            }else {
                // On failure the error code goes through convertPWerror, so a remembered 256 can
                // turn a final 2 into 3.
                ctxTemp.setErrorCode(convertPWerror(ctxTemp.getErrorCode(),ctxTemp.getErrorCodeTemp()));
            }
            return session;
        }
    }

    /**
     * Probes the addresses again only when something changed since the first pass. That is, when
     * the cloud reported new IPs, when the auto port differs from the one used before (checked
     * only when buildOemType is 1), or when needTryMyqnapcloudAgain holds for the host and cloud
     * name. Otherwise it returns an empty session without any network work.
     */
    private QCL_Session retryLogin(QCL_Server server,VlinkController1_1 mustVlinkController,boolean useLocalIp, boolean needQuickLogin,QBW_CommandResultController ctx){
        QCL_Session tempSession = new QCL_Session();
        boolean needCheckPopt = false;
        boolean changePort = false;
        if(server.isUseAutoPort()){
            if(buildOemType == 1) {
                changePort = checkPortChange(server,mustVlinkController,ctx);
            }
        }
        boolean changeMyqnapcloudName = QCL_QNAPCommonResource.needTryMyqnapcloudAgain(server.getHost(),server.getMycloudnas());
        needCheckPopt = ctx.isGetNewIPs() || changePort || changeMyqnapcloudName;

        if(needCheckPopt){
            tempSession = getValidSession(server,mustVlinkController,useLocalIp,needQuickLogin,ctx);
        }
        return tempSession;
    }

    /**
     * Works out the ports the server should use now and reports whether either differs from the
     * ports getLoginList stored in ctx. With auto ports, the cloud's port for the SSL mode comes
     * first, then the stored HTTPS or HTTP port, then the server port. For example, a stored
     * original external "8080" against a cloud external SSL port of 443 gives "443", so it returns
     * true.
     */
    private boolean checkPortChange(QCL_Server server,VlinkController1_1 mustVlinkController,QBW_CommandResultController ctx){
        String manual_spec_Internal_port= "";
        String manual_spec_External_port= "";

        String mapping_Internal_port= server.getPort();
        String mapping_External_port= server.getPort();

        boolean changePort = false;
        if(!server.isUseAutoPort()){
            manual_spec_Internal_port = server.getUserInputInternalPort();
            manual_spec_External_port = server.getUserInputExternalPort();
        }else {
            VlinkController1_1 vlinkContorller = null;
            // When no controller is given and ctx has none with a vlink ID, cloud link info is
            // fetched here, a network call, and stored in ctx.
            if(buildOemType == 1){
                if(mustVlinkController == null){
                    if (ctx.getVlinkController() != null
                            && ctx.getVlinkController().getCloudDeviceConnectionInfo() != null
                            && ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId().length() > 0) {
                        vlinkContorller = ctx.getVlinkController();
                    } else{
                        VlinkController1_1 ctxTemp = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder()
                                .setServer(server).setLoginStatusListener(mStatusListener).setContext(mContext).build(), ctx, true);
                        ctx.setVlinkController(ctxTemp);
                        vlinkContorller = ctx.getVlinkController();
                    }
                }else {
                    vlinkContorller=mustVlinkController;
                }
            }
            if(vlinkContorller != null) {
                if (mSupportQNELogin && ctx.getVlinkController().isQNELogin){
                    server.setHostType(32L);
                }

                // The controller is expected to carry connection info here, as its ports are read
                // without a null check.
                CloudDeviceConnectionInfo mCloudDeviceConnectionInfo = vlinkContorller.getCloudDeviceConnectionInfo();

                if (server.getSSL().equals("1")) {
                    if (mCloudDeviceConnectionInfo.getExternalSslPort() > 0) {
                        mapping_External_port = Integer.toString(mCloudDeviceConnectionInfo.getExternalSslPort());
                    } else if (server.getExternalHttpsPort() > 0) {
                        mapping_External_port = Integer.toString(server.getExternalHttpsPort());
                    }

                    if (mCloudDeviceConnectionInfo.getInternalSslPort() > 0) {
                        mapping_Internal_port = Integer.toString(mCloudDeviceConnectionInfo.getInternalSslPort());
                    } else if (server.getInternalHttpsPort() > 0) {
                        mapping_Internal_port = Integer.toString(server.getInternalHttpsPort());
                    }
                }else {
                    if (mCloudDeviceConnectionInfo.getExternalPort() > 0) {
                        mapping_External_port = Integer.toString(mCloudDeviceConnectionInfo.getExternalPort());
                    } else if (server.getExternalHttpPort() > 0) {
                        mapping_External_port = Integer.toString(server.getExternalHttpPort());
                    }

                    if (mCloudDeviceConnectionInfo.getInternalPort() > 0) {
                        mapping_Internal_port = Integer.toString(mCloudDeviceConnectionInfo.getInternalPort());
                    } else if (server.getInternalHttpPort() > 0) {
                        mapping_Internal_port = Integer.toString(server.getInternalHttpPort());
                    }
                }
            }else {
                if (server.getSSL().equals("1")) {
                    if (server.getExternalHttpsPort() > 0) {
                        mapping_External_port = Integer.toString(server.getExternalHttpsPort());
                    }

                    if (server.getInternalHttpsPort() > 0) {
                        mapping_Internal_port = Integer.toString(server.getInternalHttpsPort());
                    }
                }else {
                    if (server.getExternalHttpPort() > 0) {
                        mapping_External_port = Integer.toString(server.getExternalHttpPort());
                    }

                    if (server.getInternalHttpPort() > 0) {
                        mapping_Internal_port = Integer.toString(server.getInternalHttpPort());
                    }
                }
            }

            // An empty mapped port is kept; any other non-numeric mapped port makes this throw.
            if(!mapping_Internal_port.isEmpty() && Integer.parseInt(mapping_Internal_port) <= 0)
                mapping_Internal_port = server.getUserInputInternalPort();

            if(!mapping_External_port.isEmpty() && Integer.parseInt(mapping_External_port) <= 0)
                mapping_External_port = server.getUserInputExternalPort();

            manual_spec_Internal_port = mapping_Internal_port;
            manual_spec_External_port = mapping_External_port;
        }

        // Either side changing is enough to report a change.
        if(!manual_spec_Internal_port.equals(ctx.getOrgInternalPort())) {
            changePort = true;
        }

        if(!manual_spec_External_port.equals(ctx.getOrgExternalPort())) {
            changePort = true;
        }

        return changePort;
    }

    /**
     * Builds the candidate list, probes it in parallel through putValidAddressToQueue, and then
     * logs in from the queue through processQueueTask. A TV-remote server set to auto skips
     * probing: its host and port are queued directly as one already-answered item. Any exception
     * is logged and an empty session returned.
     */
    private QCL_Session getValidSession(final QCL_Server server,VlinkController1_1 mustVlinkController,boolean onlyLan, boolean skipMyqnapcloud, QBW_CommandResultController ctx){
        QCL_Session session = new QCL_Session();

        int nType = QCL_NetworkCheck.getConnectiveType(mContext);
        // Same wait rule as createNewSession: 12 seconds when getConnectiveType returns 3,
        // otherwise 6.
        int processTimeWait = nType == 3 ? INTERNET_WAIT_TIME : LAN_WAIT_TIME;
        try {
                int init_address_new;
                VlinkController1_1 ipListControl;
            if (server != null && server.isTVRemoteByAuto()) {
                // The item gets URL status 80 and NO_FIRMWARE_RETURN, the same marks used for the
                // ready cloud-link item, and is counted as answered, so the queue loop sees one of
                // one responses.
                QCL_IPInfoItem tvItem = new QCL_IPInfoItem(server.getHost(), server.getPort(), -1, 1, 1, false, false);
                tvItem.setAddress(server.getHost());
                tvItem.setPort(server.getPort());
                tvItem.setFirmware(QBW_LoginHelper.NO_FIRMWARE_RETURN);
                tvItem.setUrlStatus(80);
                mLoginPriorityQueue.add(tvItem);
                init_address_new = 1;
                ipListControl = mustVlinkController;
                hasResponseAddressCount++;
            } else {
                ArrayList<QCL_IPInfoItem> connectList;

                if (buildOemType == 1) {
                    // With onlyLan the list holds redirect and local entries and the host name
                    // only when it resolves to connect type 1; see getLoginList.
                    connectList= getLoginList(server,mustVlinkController,onlyLan,null,ctx);
                } else {
                    connectList= getLoginList(server,null,onlyLan,null,ctx);
                }

                init_address_new = connectList.size();

                putValidAddressToQueue(server, connectList, processTimeWait, skipMyqnapcloud,ctx,new QBW_CommandResultController());

                // Prefers the caller's controller and falls back to any controller ctx picked up
                // on builds where buildOemType is 1.
                VlinkController1_1 vlinkContorller = mustVlinkController;
                if(buildOemType == 1 && ctx != null && ctx.getVlinkController() != null && mustVlinkController == null){
                    vlinkContorller = ctx.getVlinkController();
                }
                ipListControl = vlinkContorller;
            }
            session=  processQueueTask(server,ipListControl,nType,processTimeWait,init_address_new,ctx);
        }catch (Exception e){
            DebugLog.log(e);
        }
        return session;
    }

    /**
     * Drains the probe queue, logging in with one item at a time in the order the probes answered.
     * It returns on the first sid, on a redirect, certificate failure or fatal login error
     * (setting isReturnNow), or on cancel. Otherwise it gives up once the wait expires or all
     * probes have answered, and returns an empty session. An error code of 256 seen along the way
     * is saved as ctx's errorCodeTemp.
     */
    private QCL_Session processQueueTask(final QCL_Server server, VlinkController1_1 vlinkContorller, int nType, int processTimeWait, int address_new, QBW_CommandResultController ctx){
        QCL_Session session = new QCL_Session();
        int errorcode_temp=0;
        try {
            Date d = new Date();
            if(ctx != null && ctx.isCancelled()){
                ctx.setReturnNow(true);
                return session;
            }
            if(ctx != null) {
                ctx.reset();
            }
            DebugLog.log("QBW_SessionManager. start check queue -> ");
            boolean keepDoingQueue = true;
            String vlink_host_name = QCL_QNAPCommonResource.getVlinkHostName(server);
            // Servers with a vlink host name wait much longer, 360 s when getConnectiveType
            // returns 3 and 120 s otherwise, to cover tunnel setup.
            if(vlink_host_name != null && !vlink_host_name.isEmpty()){
                processTimeWait = nType == 3 ? INTERNET_TUTK_WAIT_TIME : INTERNAL_TUTK_WAIT_TIME;
            }
            while(keepDoingQueue){
                try {
                    if(ctx != null && ctx.isCancelled()){
                        ctx.setReturnNow(true);
                        return session;
                    }

                    if(!mLoginPriorityQueue.isEmpty()){
                        ArrayList<QCL_IPInfoItem> quickConnectList=new ArrayList<>();
                        QCL_Session session2 =new QCL_Session();

                        // Another consumer may have emptied the queue since the isEmpty check, so
                        // a null poll just goes round again.
                        QCL_IPInfoItem tmp_info = mLoginPriorityQueue.poll();
                        if(tmp_info == null){
                            continue;
                        }

                        ///check redirect status
                        if(needRedirect(tmp_info.getUrlStatus())){
                            ctx.setErrorCode(129);
                            DebugLog.log("0824  Redirect!! :"+tmp_info.getAddress());
                            ctx.setReturnNow(true);
                            ctx.setRedirectIpAddress(tmp_info.getRedirectIpAddress());
                            ctx.setRedirectPort(tmp_info.getRedirectPort());
                            ctx.setQNE(tmp_info.isQNELogin());
                            return session2;
                        }

                        ///check SSL Certification error
                        if(tmp_info.getUrlStatus() == 65){
                                if (!server.isSslCertificatePass()){
                                    ctx.setErrorCode(41);
                                    DebugLog.log("0824  CERTIFICATE!! :"+tmp_info.getAddress());
                                    ctx.setReturnNow(true);
                                    return session2;
                                }else {
                                    continue;
                                }
                        }

                        // Items with status 71 are skipped without a login attempt.
                        if(tmp_info.getUrlStatus() == 71){
                            continue;
                        }
                        // Login gets a one-item list so each address is tried on its own.
                        quickConnectList.add(tmp_info);

                        if(buildOemType == 1 && ctx.getVlinkController() != null && vlinkContorller == null){
                            vlinkContorller = ctx.getVlinkController();
                        }

                        DebugLog.log("0824 ****************");
                        DebugLog.log("0824 QBW_SessionManager. login start by : "+tmp_info.getAddress());
                        QCL_Session session_temp = null;
                        if (buildOemType == 1) {
                                checkIsQNELogin(server,quickConnectList);
                                session_temp = mAuthAPI.login(
                                        new QBW_AuthInfo.Builder(mContext)
                                                .setServer(server)
                                                .setIPInfoList(quickConnectList)
                                                .setLoginStatusListener(mStatusListener)
                                                .setVlinkController(vlinkContorller)
                                                .setCheckUrl(false).build(),ctx);

                        } else {
                                session_temp = mAuthAPI.login(
                                        new QBW_AuthInfo.Builder(mContext)
                                                .setServer(server)
                                                .setIPInfoList(quickConnectList)
                                                .setLoginStatusListener(mStatusListener)
                                                .setVlinkController(null)
                                                .setCheckUrl(false).build(),ctx);
                        }

                        if(session_temp != null && session_temp.getSid().length() > 0){
                            QCL_Server duplicatedServer=session_temp.getServer();
                            if(duplicatedServer != null){
                                QBW_ServerController serverController= new QBW_ServerController(mContext);
                                duplicatedServer.setTryDefaultPort(false);
                                server.setTryDefaultPort(false);
                                serverController.updateServerTryDefaultPort(duplicatedServer.getUniqueID(),false);
                            }
                            fillXForwardIpFromCloud(session_temp, ctx.getVlinkController());
                        }

                        session2=session_temp;
                        DebugLog.log("0824 QBW_SessionManager.login end by : "+tmp_info.getAddress());
                        DebugLog.log("0824 ****************");

                        if(ctx != null && ctx.isCancelled()){
                            ctx.setReturnNow(true);
                            return session2;
                        }

                        if(session2 != null) {
                            // errors such as a wrong account or password end the login at once
                            if (checkLoginError(ctx.getErrorCode())) {
                                DebugLog.log("0824 QBW_SessionManager.login false get error code return, errorCode:"+ctx.getErrorCode());
                                ctx.setReturnNow(true);
                                return session2;
                            }else if(ctx.getErrorCode() == 256){
                                errorcode_temp = ctx.getErrorCode();
                            }
                        }

                        if(session2 != null && session2.getSid().length() > 0){
                            DebugLog.log("QBW_SessionManager.login succeed!!!!!!!!!!   > break: "+tmp_info.getAddress()+":"+tmp_info.getPort());
                            return session2;
                        }
                    }
                    long end_time3=new Date().getTime()-d.getTime();
                    // Wait limit in milliseconds plus one. For example, 6 seconds gives 6001 ms.
                    int max_time_milliseconds = (processTimeWait * 1000 +1 );
                    // Keeps looping while continue-login is set and items remain, or while time is
                    // left and no more than address_new probes have answered. When the count
                    // equals address_new it is raised once more, so with continue-login off the
                    // loop runs one more pass and then ends. For example, with 3 candidates all
                    // answered the count goes to 4, the next pass tries at most one queued item,
                    // and the loop stops.
                    if((ctx.isContinueLogin() && !mLoginPriorityQueue.isEmpty())
                            || ( (end_time3 < max_time_milliseconds )&& hasResponseAddressCount <= address_new)){
                            if (hasResponseAddressCount == address_new) {
                                increaseResponseAddressCount();
                            }
                            if(mLoginPriorityQueue.isEmpty()) {
                                // Polls every 50 ms while waiting for probes, updating the status
                                // listener each time.
                                SystemClock.sleep(50);
                                if (mStatusListener != null)
                                    mStatusListener.notifyConnectionTypeChange(mContext.getString(R.string.preparing));
                            }
                    }else {
                        DebugLog.log("0824 timeput : processTime> "+max_time_milliseconds);
                        DebugLog.log("0824 timeput : processTimeWaitCount> "+max_time_milliseconds);
                        keepDoingQueue=false;
                    }
                    }catch (Exception e){
                        e.printStackTrace();
                        keepDoingQueue=false;
                    }
            }

            // The 256 seen during the loop is handed to ctx so the error conversion can use it
            // after later errors replaced the code.
            if(errorcode_temp == 256){
                ctx.setErrorCodeTemp(256);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return session;
    }


    /**
     * Starts probing every candidate and returns at once; results arrive in mLoginPriorityQueue
     * and hasResponseAddressCount as the threads finish. Items with an empty address are counted
     * as answered immediately. Ordinary items each get a quickLogin thread. On builds where
     * buildOemType is 1, cloud items wait in mNeedVlinkItem for one thread that refreshes the
     * cloud link data and the tunnel first.
     */
    private void putValidAddressToQueue(final QCL_Server server, ArrayList<QCL_IPInfoItem> connectList, final int timeout, boolean skipMyqnapcloud, final QBW_CommandResultController ctx,final QBW_CommandResultController ctxForCancel){
        if(server == null)
            return;
        try {
            // The list of cloud-dependent items is rebuilt for each call.
            mNeedVlinkItem.clear();
            DebugLog.log("0824 QBW_SessionManager. start ping----->  address count: "+connectList.size());
            for (int i = 0; i < connectList.size(); i++) {
                final QCL_IPInfoItem itemTemp = connectList.get(i);
                if (itemTemp != null && !itemTemp.getAddress().isEmpty()) {

                    DebugLog.log("0824 putValidAddressToQueue. index  : "+i+" , address : "+itemTemp.getAddress());
                    if (buildOemType == 1) {
                        // Java precedence reads this as (connect type 3 with auto port) or connect
                        // type 4; a cloud-name item with manual ports is probed like any other
                        // address.
                        if(itemTemp.getConnectIPType() == 3 && server.isUseAutoPort() || itemTemp.getConnectIPType() == 4){
                            mNeedVlinkItem.add(itemTemp);
                            // the cloud link is prepared once, then every item waiting for it is checked
                            if(mNeedVlinkItem.size() == 1) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                                QBW_CommandResultController ctxTemp = new QBW_CommandResultController();

                                                DebugLog.log("0824 putValidAddressToQueue. TUTK >new VlinkController");
                                                // Cloud name before the refresh, compared at the end
                                                // to detect a change.
                                                String pre_deviceID = server.getMycloudnas();
                                                // An existing controller with a vlink ID is kept;
                                                // otherwise cloud link info is fetched and stored in
                                                // ctx, with ctxTemp's controller as a fallback.
                                                if (ctx.getVlinkController() != null
                                                        && ctx.getVlinkController().getCloudDeviceConnectionInfo() != null
                                                        && ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId().length() > 0) {
                                                    DebugLog.log("0824 putValidAddressToQueue. ctx.getVlinkController() != null  1");
                                                } else {
                                                    ctx.setVlinkController(QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder()
                                                            .setServer(server).setLoginStatusListener(mStatusListener).setContext(mContext).build(), ctxTemp, true));
                                                    if(ctx.getVlinkController() == null){
                                                        DebugLog.log("0824 putValidAddressToQueue. TUTK >ctx.getVlinkController() == null?????");
                                                    }

                                                    if(ctxTemp.getVlinkController() != null) {
                                                        DebugLog.log("0824 putValidAddressToQueue. TUTK >ctxTemp.getVlinkController() != null");
                                                        ctx.setVlinkController(ctxTemp.getVlinkController());
                                                    }

                                                    if(ctx.getVlinkController() != null) {
                                                        if (mSupportQNELogin && ctx.getVlinkController().isQNELogin){
                                                            server.setHostType(32L);
                                                        }

                                                        // The cloud name is taken from the cloud DDNS list
                                                        // and persisted when non-empty.
                                                        server.setMyqnapCloudFromCloud(QCL_QNAPCommonResource.getMyqnapcloudFromList(ctx.getVlinkController().getCloudDeviceConnectionInfo().getDdnsList()));
                                                        QBW_ServerController sc = new QBW_ServerController(mContext);
                                                        if (server.getMycloudnas() != null && !server.getMycloudnas().isEmpty()) {
                                                            sc.updateServerMyqnapcloudDDNS(server.getUniqueID(),server);
                                                        }
                                                    }
                                                }

                                                // Each stage checks both the caller's controller and
                                                // the separate cancel controller, so either can stop
                                                // the preparation.
                                                if(ctx != null && (ctx.isCancelled() || ctx.isReturnNow())){
                                                    ctx.setReturnNow(true);
                                                    return;
                                                }
                                                if (ctxForCancel != null && ctxForCancel.isCancelled()) {
                                                    return;
                                                }
                                                boolean needSkipTutkLocal;
                                                if(ctx.getVlinkController() != null){
                                                    VlinkController1_1 mTempVlinkController = ctx.getVlinkController();
                                                    String vlink_host_name = QCL_QNAPCommonResource.getVlinkHostName(server);
                                                    HashMap<String, String> newLocalHashMap = new HashMap<String, String>();
                                                    HashMap<String, String> newWanHashMap = new HashMap<String, String>();
                                                    if(vlink_host_name != null && vlink_host_name.length() > 0) {
                                                        if (mTempVlinkController != null) {

                                                            // Rebuilds the local IP map from the cloud's LAN
                                                            // list, using list positions as keys.
                                                            ArrayList<String> lanIpV4List = mTempVlinkController.getCloudDeviceConnectionInfo().getLanIpV4List();

                                                            if (lanIpV4List != null && lanIpV4List.size() > 0) {
                                                                for (int i = 0; i < lanIpV4List.size(); i++) {
                                                                    newLocalHashMap.put(String.valueOf(i), lanIpV4List.get(i));
                                                                }
                                                            }

                                                            // The server's local IP map is replaced when any
                                                            // cloud LAN address is missing from it. For example,
                                                            // a server knowing one address and a cloud listing
                                                            // that address plus a second one leads to
                                                            // replacement with both, and the new-IPs flag is
                                                            // raised.
                                                            boolean newLocalIP = false;
                                                            if (newLocalHashMap.size() > 0) {
                                                                for (Map.Entry<String, String> entry : newLocalHashMap.entrySet()) {
                                                                    boolean find = false;
                                                                    for (Map.Entry<String, String> entryServer : server.getLocalIP().entrySet()) {
                                                                        if (entryServer.getValue().equals(entry.getValue())) {
                                                                            find = true;
                                                                            break;
                                                                        }
                                                                    }

                                                                    if (!find) {
                                                                        newLocalIP = true;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            if (newLocalIP) {
                                                                server.setLocalIP(newLocalHashMap);
                                                                ctx.setGetNewIPs(true);
                                                                DebugLog.log("0824 putValidAddressToQueue. TUTK > ~~~~~ new ip get!!!!!");
                                                            }

                                                            String wanIP = "";
                                                            ArrayList<String> wanIpV4List = mTempVlinkController.getCloudDeviceConnectionInfo().getWanIpV4List();

                                                            if (wanIpV4List != null && wanIpV4List.size() > 0) {
                                                                for (int i = 0; i < wanIpV4List.size(); i++) {
                                                                    if(i == 0)
                                                                        wanIP = wanIpV4List.get(i);
                                                                    newWanHashMap.put(String.valueOf(i), wanIpV4List.get(i));
                                                                }
                                                            }

                                                            // With a stored external IP, any cloud WAN entry
                                                            // that differs counts as new. For example, two WAN
                                                            // entries of which one equals the stored IP give
                                                            // fail_count 1, so the first WAN entry becomes the
                                                            // external IP. A server without an external IP takes
                                                            // the first entry whenever the list is non-empty.
                                                            boolean newWanIP = false;
                                                            if (newWanHashMap.size() > 0) {
                                                                if(!TextUtils.isEmpty(server.getExternalIP())){
                                                                    int fail_count=0;
                                                                    Iterator iterator = newWanHashMap.entrySet().iterator();
                                                                    while (iterator.hasNext()){
                                                                        Map.Entry entry = (Map.Entry) iterator.next();
                                                                        if(!server.getExternalIP().equals(entry.getValue())){
                                                                            fail_count++;
                                                                        }
                                                                    }
                                                                    if(fail_count > 0){
                                                                        newWanIP=true;
                                                                    }
                                                                }else {
                                                                    newWanIP=true;
                                                                }
                                                            }

                                                            if (newWanIP) {
                                                                if(!TextUtils.isEmpty(wanIP))
                                                                    server.setExternalIP(wanIP);
                                                                ctx.setGetNewIPs(true);
                                                                DebugLog.log("0824 putValidAddressToQueue. TUTK > ~~~~~ new Wan ip get!!!!!");
                                                            }
                                                        }

                                                        String tempmycloudnas = server.getMycloudnas();
                                                        if (tempmycloudnas != null && !tempmycloudnas.isEmpty()) {
                                                            // A cloud name different from the one before the
                                                            // refresh also raises the new-IPs flag, ignoring
                                                            // case.
                                                            if (!tempmycloudnas.equalsIgnoreCase(pre_deviceID)) {
                                                                ctx.setGetNewIPs(true);
                                                            }
                                                        }

                                                        if(ctx != null && (ctx.isCancelled() || ctx.isReturnNow())){
                                                            ctx.setReturnNow(true);
                                                            return;
                                                        }
                                                        if (ctxForCancel != null && ctxForCancel.isCancelled()) {
                                                            return;
                                                        }

                                                        server.setDeviceId(mTempVlinkController.getSearchDeviceId());
                                                        if(ctx != null && ctx.isCancelled()){
                                                            return;
                                                        }
                                                        DebugLog.log("0824 putValidAddressToQueue. TUTK  get mapped port!!!!");
                                                        int mappedPort = QBW_LoginHelper.getMappedInitPort(server,QBW_CloudLinkInfoManager.getInstance().getServerCloudLinkInfo(server));
                                                        // Without a vlink ID no tunnel is mapped, and the
                                                        // placeholder item is counted as answered without
                                                        // being queued.
                                                        if(mTempVlinkController == null
                                                                || mTempVlinkController.getCloudDeviceConnectionInfo().getVlinkId().length() <= 0){
                                                            needSkipTutkLocal = true;
                                                        } else {
                                                            // Reconnects the tunnel and maps the initial port to
                                                            // a local one, storing vlink ID and local port on
                                                            // the server when the mapping is positive.
                                                            TutkTunnelWrapper.acquireSingletonObject().reconnect(mTempVlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                                                            TutkTunnelWrapper.releaseSingletonObject();
                                                            if (ctx != null && ctx.isCancelled()) {
                                                                return;
                                                            }
                                                            int mappedLocalPort = TutkTunnelWrapper.acquireSingletonObject().add(mTempVlinkController.getCloudDeviceConnectionInfo().getVlinkId(), mappedPort, server, mContext);
                                                            DebugLog.log("0824 putValidAddressToQueue.mappedLocalPort >" + mappedLocalPort);
                                                            TutkTunnelWrapper.releaseSingletonObject();
                                                            if (mappedLocalPort > 0) {
                                                                if (server != null) {
                                                                    server.setVlinkId(mTempVlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                                                                    server.setMappedLocalPort(mappedLocalPort);
                                                                }
                                                            }
                                                            needSkipTutkLocal = false;
                                                        }
                                                    }else {
                                                        needSkipTutkLocal = false;
                                                    }
                                                }else {
                                                    needSkipTutkLocal = true;
                                                }

                                                if(ctx != null && (ctx.isCancelled() || ctx.isReturnNow())){
                                                    ctx.setReturnNow(true);
                                                    return;
                                                }
                                                if (ctxForCancel != null && ctxForCancel.isCancelled()) {
                                                    return;
                                                }

                                                DebugLog.log("0824 putValidAddressToQueue. TUTK  prepare ready!!!!!");

                                                DebugLog.log("0824 putValidAddressToQueue. mNeedVlinkItem.size() :"+mNeedVlinkItem.size());
                                                for (int i = 0; i < mNeedVlinkItem.size(); i++) {
                                                    final QCL_IPInfoItem vlinkItemTemp = mNeedVlinkItem.get(i);
                                                    if(vlinkItemTemp != null && vlinkItemTemp.getAddress() != null && !vlinkItemTemp.getAddress().isEmpty()) {
                                                        // Placeholder with no tunnel: counted as answered so
                                                        // the queue loop does not wait for it.
                                                        if (vlinkItemTemp.getAddress().equals("my_qnap_cloud_link") && needSkipTutkLocal) {
                                                            increaseResponseAddressCount();

                                                        } else if (vlinkItemTemp.getAddress().equals("my_qnap_cloud_link") && server.isSslCertificatePass()) {
                                                            vlinkItemTemp.setPort(Integer.toString(server.getMappedLocalPort()));
                                                            vlinkItemTemp.setFirmware(QBW_LoginHelper.NO_FIRMWARE_RETURN);
                                                            vlinkItemTemp.setUrlStatus(80);
                                                            mLoginPriorityQueue.add(vlinkItemTemp);
                                                            increaseResponseAddressCount();
                                                        } else {
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The placeholder is probed with a 120-second
                                                                    // timeout on the mapped local port when one is set,
                                                                    // that is, when it is not -1.
                                                                    int quitWaitingTime = timeout;
                                                                    if (vlinkItemTemp.getAddress().equals("my_qnap_cloud_link")) {
                                                                        quitWaitingTime = INTERNAL_TUTK_WAIT_TIME;
                                                                        if (server != null && server.getMappedLocalPort() != -1) {
                                                                            vlinkItemTemp.setPort(Integer.toString(server.getMappedLocalPort()));
                                                                        }
                                                                    } else if (ctx.getVlinkController() != null && ctx.getVlinkController().getCloudDeviceConnectionInfo() != null) {
                                                                        String tempPort = "";
                                                                        if (server.getSSL().equals("1")) {
                                                                            int externalSslPort = ctx.getVlinkController().getCloudDeviceConnectionInfo().getExternalSslPort();
                                                                            if (externalSslPort > 0) {
                                                                                tempPort = Integer.toString(externalSslPort);
                                                                            }
                                                                        } else {
                                                                            int externalPort = ctx.getVlinkController().getCloudDeviceConnectionInfo().getExternalPort();
                                                                            if (externalPort > 0) {
                                                                                tempPort = Integer.toString(externalPort);
                                                                            }
                                                                        }

                                                                        if (!tempPort.isEmpty()) {
                                                                            // The cloud port is set on the item being probed.
                                                                            vlinkItemTemp.setPort(tempPort);
                                                                        }
                                                                    }
                                                                    DebugLog.log("0824 putValidAddressToQueue. new thread >>>+" + vlinkItemTemp.getAddress() + ",port:" + vlinkItemTemp.getPort());
                                                                    quickLogin(server,quitWaitingTime,vlinkItemTemp,ctx,ctxForCancel);
                                                                }
                                                            }).start();
                                                        }
                                                    }
                                                }
                                        } catch (Exception e) {
                                            increaseResponseAddressCount();
                                            DebugLog.log(e);
                                        }
                                    }
                                }).start();
                            }
                        }else {
                            // Cloud-name items with manual ports are probed directly, like any
                            // non-cloud address.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    quickLogin(server,timeout,itemTemp,ctx,ctxForCancel);
                                }
                            }).start();
                        }
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                quickLogin(server,timeout,itemTemp,ctx,ctxForCancel);
                            }
                        }).start();
                    }
                } else {
                    // Counted at once so the total of answers can still reach the list size.
                    increaseResponseAddressCount();
                }
            }
        }catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Probes one address with QBW_LoginHelper.checkUrlIsExist within the given timeout and counts
     * it as answered, whatever the outcome. Addresses that returned a firmware string are queued
     * with the probe's error code as URL status, and redirect (128 with redirect support) and
     * certificate (65) results are queued with their extra data. Every other failure is dropped.
     */
    private void quickLogin(final QCL_Server server,final int processTimeWaitCount, final QCL_IPInfoItem itemTemp, final QBW_CommandResultController ctx,final QBW_CommandResultController ctxForCancel){
        try {
            QBW_CommandResultController ctxTemp = new QBW_CommandResultController();

            // A cancelled or already finished attempt makes the probe return without counting an
            // answer.
            if(ctx != null && (ctx.isCancelled() || ctx.isReturnNow())){
                ctx.setReturnNow(true);
                return;
            }
            if (ctxForCancel != null && ctxForCancel.isCancelled()) {
                return;
            }
            // QNE marking is set on the item before probing, so the probe and the later login use
            // the same flag.
            if(mSupportQNELogin && server.isThisHostType(32L)){
                itemTemp.setQNELogin(true);
            }

            DebugLog.log("0824 ping itemTemp.getAddress() :"+itemTemp.getAddress() +",port : "+itemTemp.getPort()+", timeOutTemp:"+processTimeWaitCount);

            QBW_QuickLoginInfo connectInfo = QBW_LoginHelper.checkUrlIsExist(mContext,itemTemp, server ,processTimeWaitCount,ctxTemp);

            // Counted before the result is queued.
            increaseResponseAddressCount();
            String currentFW="";
            if(connectInfo != null) {
                currentFW = connectInfo.getNasFirmware();
            }

            if (currentFW != null && !currentFW.isEmpty()){
                DebugLog.log("0824 ping success hasResponseAddressCount >>>>>>>>> "+hasResponseAddressCount +",IP:"+itemTemp.getAddress()+",firmware :"+currentFW);
                itemTemp.setUrlStatus(ctxTemp.getErrorCode());
                // NO_FIRMWARE_RETURN marks a reachable address without firmware text, and leaves
                // the item's firmware unchanged.
                if(!QBW_LoginHelper.NO_FIRMWARE_RETURN.equals(currentFW)){
                    itemTemp.setFirmware(currentFW);
                }
                itemTemp.setCheckCuidStatus(connectInfo!=null ? connectInfo.getCheckCuidStatus():0);
                itemTemp.setCuid(connectInfo!=null ? connectInfo.getCuid(): "");
                mLoginPriorityQueue.add(itemTemp);
            } else {
                DebugLog.log("0824 ping  fail hasResponseAddressCount->>>>>>>>>> "+hasResponseAddressCount +",IP:"+itemTemp.getAddress());
                // Redirect answers carry the redirect address, port and QNE flag from the probe
                // result, so processQueueTask can store them in ctx.
                if (needRedirect(ctxTemp.getErrorCode())) {
                    DebugLog.log("0824 ping  fail set error redirect code ->>>>>>>>>> "+hasResponseAddressCount +",IP:"+itemTemp.getAddress());
                    itemTemp.setUrlStatus(ctxTemp.getErrorCode());
                    itemTemp.setCheckCuidStatus(connectInfo != null ? (connectInfo.getCheckCuidStatus()) : 0);
                    itemTemp.setCuid(connectInfo != null ? (connectInfo.getCuid()) : "");
                    itemTemp.setRedirectIpAddress(connectInfo != null ? connectInfo.getRedirectIpAddress() : "");
                    itemTemp.setRedirectPort(connectInfo != null ? connectInfo.getRedirectPort() : "");
                    itemTemp.setQNELogin(connectInfo != null ? connectInfo.isQNE() : false);
                    mLoginPriorityQueue.add(itemTemp);
                } else if(ctxTemp.getErrorCode() == 65){
                    DebugLog.log("0824 ping  fail set error CERTIFICATE code ->>>>>>>>>> "+hasResponseAddressCount +",IP:"+itemTemp.getAddress());
                    itemTemp.setUrlStatus(ctxTemp.getErrorCode());
                    itemTemp.setCheckCuidStatus(connectInfo != null ? (connectInfo.getCheckCuidStatus()) : 0);
                    itemTemp.setCuid(connectInfo != null ? (connectInfo.getCuid()) : "");
                    mLoginPriorityQueue.add(itemTemp);
                }
            }
        }catch (Exception e){
            // A thrown exception still counts as an answer.
            increaseResponseAddressCount();
            DebugLog.log(e);
        }
    }

    /**
     * Synchronizes the increment because several probe threads may finish at the same moment.
     */
    private void increaseResponseAddressCount() {
        synchronized (mResponseCountLock) {
            hasResponseAddressCount++;
        }
    }

    /**
     * Two items are duplicates when address and port match ignoring case and their QNE flags are
     * equal. For example, "Host" on 443 and "host" on 443 match, but a QNE copy of the same
     * address and port does not. A null list or item gives false.
     */
    private boolean isDuplicateIPInfoItem(ArrayList<QCL_IPInfoItem> list, QCL_IPInfoItem item) {
        if (list == null) {
            return false;
        }
        if (item == null) {
            return false;
        }

        for (QCL_IPInfoItem existItem : list) {
            if (existItem.getAddress().equalsIgnoreCase(item.getAddress()) &&
                    existItem.getPort().equalsIgnoreCase(item.getPort()) &&
                    existItem.isQNELogin() == item.isQNELogin()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when both IPs and both ports match ignoring case; any null argument gives false.
     */
    private boolean isDuplicateIpPort(String oldIp, String oldPort, String newIp, String newPort) {
        if (oldIp == null ||
                oldPort == null ||
                newIp == null ||
                newPort == null) {
            return false;
        }

        return (oldIp.equalsIgnoreCase(newIp) && oldPort.equalsIgnoreCase(newPort));
    }

    /**
     * Builds the ordered list of addresses to try and records in ctx the internal and external
     * ports it used, which checkPortChange compares later. With a user-selected item, the list is
     * built around that item only. Otherwise the order is: cloud LAN IPs, redirect address, stored
     * local IPs, host name, then (unless onlyLan) cloud name, DDNS names, the cloud-link
     * placeholder and the external IP. It may replace the server's local and external IPs with
     * cloud data.
     */
    private ArrayList<QCL_IPInfoItem> getLoginList(final QCL_Server server,VlinkController1_1 mustVlinkController,boolean onlyLan, QCL_IPInfoItem userSelectItem, QBW_CommandResultController ctx){
        ArrayList<QCL_IPInfoItem> connectList = new ArrayList<QCL_IPInfoItem>();

        // Connect type 8 uses the chosen address and port as given, followed by ports 443 and 5001
        // when default ports are tried with auto ports. For example, port 8080 gives 8080, 443 and
        // 5001, while port 443 gives 443 and 5001.
        if(userSelectItem != null && userSelectItem.getConnectIPType() == 8) {
            QCL_IPInfoItem firstPriorityItem = new QCL_IPInfoItem(userSelectItem.getAddress(), userSelectItem.getPort(),-1, 1, 1,true,false);
            connectList.add(firstPriorityItem);

            if (server.getTryDefaultPort() && server.isUseAutoPort()) {
                if(!userSelectItem.getPort().equalsIgnoreCase("443"))
                    connectList.add(new QCL_IPInfoItem(userSelectItem.getAddress(), "443",-1, 1, 1,true,false));

                if(!userSelectItem.getPort().equalsIgnoreCase("5001"))
                    connectList.add(new QCL_IPInfoItem(userSelectItem.getAddress(), "5001",-1, 1, 1,true,false));
            }

            verifyIsQneDevice(server, userSelectItem, connectList);
            return connectList;
        }

        String host_name = QCL_QNAPCommonResource.getFullHostName(server);
        connectList.clear();

        String manual_spec_Internal_port;
        String manual_spec_External_port;

        PortInfo portInfo= getPortInfo(ctx, server, mustVlinkController);

        if(portInfo != null){
            manual_spec_Internal_port = portInfo.getInternalPort();
            manual_spec_External_port = portInfo.getExternalPort();
        }else {
            manual_spec_Internal_port = server.getPort();
            manual_spec_External_port = server.getPort();
        }

        String autoPort = null;
        // The retry port is the SSL-on or SSL-off system retry constant, added only when default
        // ports are tried with auto ports.
        if(server.getTryDefaultPort() && server.isUseAutoPort()) {
            autoPort = server.getSSL().equals("1") ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_RETRY : QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_RETRY;
        }

        // ctx must be non-null here; the stored ports are the baseline for checkPortChange.
        ctx.setOrgInternalPort(manual_spec_Internal_port);
        ctx.setOrgExternalPort(manual_spec_External_port);
        String need_deviceID = QCL_QNAPCommonResource.getVlinkHostName(server);
        if(need_deviceID != null && !need_deviceID.isEmpty()) {
            DebugLog.log("0706 ##########get vlinkHostName -> "+need_deviceID);
        }
        // A type of 0 means the type is derived from the host name below.
        int type = server.getDuplicateHostInfoType();

        HashMap<String, String> localHashMap = new HashMap<String, String>();
        ArrayList<String> localList = new ArrayList<String>();
        if(userSelectItem != null) {
            // A redirect recorded by processQueueTask goes first, so the next attempt starts at
            // the redirect target.
            if(ctx != null && ctx.getRedirectIpAddress() != null && !ctx.getRedirectIpAddress().isEmpty()
                    && ctx.getRedirectPort() != null && !ctx.getRedirectPort().isEmpty()) {
                String redirectIp = ctx.getRedirectIpAddress();
                String redirectPort = ctx.getRedirectPort();
                QCL_IPInfoItem redirectItem = new QCL_IPInfoItem(redirectIp, redirectPort,-1, 1, 1,true,false);
                connectList.add(redirectItem);
            }
            // With manual ports, a chosen address equal to the host name is tried on both the
            // user's internal and external ports, plus QNE copies when enabled and the host type
            // is 0. Any other address uses the internal port when its porttype is 1 and the
            // external port otherwise.
            if(!server.isUseAutoPort()){
                if(host_name.equals(userSelectItem.getAddress())) {
                    QCL_IPInfoItem tempItem = new QCL_IPInfoItem(userSelectItem);
                    tempItem.setPort(server.getUserInputInternalPort());
                    if (!isDuplicateIPInfoItem(connectList, tempItem))
                        connectList.add(tempItem);
                    if(mSupportQNELogin && server.isThisHostType(0L)){
                        QCL_IPInfoItem tempItem2 = new QCL_IPInfoItem(tempItem);
                        tempItem2.setQNELogin(true);
                        if (!isDuplicateIPInfoItem(connectList, tempItem2)) {
                            connectList.add(tempItem2);
                        }
                    }

                    tempItem = new QCL_IPInfoItem(userSelectItem);
                    tempItem.setPort(server.getUserInputExternalPort());
                    if (!isDuplicateIPInfoItem(connectList, tempItem))
                        connectList.add(tempItem);
                    if(mSupportQNELogin && server.isThisHostType(0L)){
                        QCL_IPInfoItem tempItem2 = new QCL_IPInfoItem(tempItem);
                        tempItem2.setQNELogin(true);
                        if (!isDuplicateIPInfoItem(connectList, tempItem2)) {
                            connectList.add(tempItem2);
                        }
                    }
                }else {
                    if(userSelectItem.getPorttype() == 1){
                        userSelectItem.setPort(server.getUserInputInternalPort());
                    }else {
                        userSelectItem.setPort(server.getUserInputExternalPort());
                    }

                    if (!isDuplicateIPInfoItem(connectList, userSelectItem))
                        connectList.add(userSelectItem);

                    if(mSupportQNELogin && server.isThisHostType(0L)){
                        QCL_IPInfoItem tempItem = new QCL_IPInfoItem(userSelectItem);
                        tempItem.setQNELogin(true);
                        if (!isDuplicateIPInfoItem(connectList, tempItem)) {
                            connectList.add(tempItem);
                        }
                    }
                }
            }else {
                // With auto ports, LAN addresses use the internal port and all others the external
                // port, followed by the retry port and a possible QNE item.
                if(QCL_QNAPCommonResource.checkIsLanIP(userSelectItem.getAddress())){
                    userSelectItem.setPort(manual_spec_Internal_port);
                }else {
                    userSelectItem.setPort(manual_spec_External_port);
                }

                if (!isDuplicateIPInfoItem(connectList, userSelectItem))
                    connectList.add(userSelectItem);

                if(autoPort != null) {
                    QCL_IPInfoItem secondItem = new QCL_IPInfoItem(userSelectItem.getAddress(), autoPort,-1, userSelectItem.getConnectIPType(), userSelectItem.getPorttype(),userSelectItem.getOneTry(),userSelectItem.isUseUserInputPort());
                    if (!isDuplicateIPInfoItem(connectList, secondItem))
                        connectList.add(secondItem);
                }

                verifyIsQneDevice(server, userSelectItem, connectList);
            }

            return connectList;
        }

        // Cloud data replaces the server's stored local IPs, and its first WAN IP becomes the
        // external IP.
        if (mustVlinkController != null && need_deviceID != null && need_deviceID.length() > 0) {
            DebugLog.log("getConnectList -> setLocalIP????  should not be happen?!!");

            ArrayList<String> lanIpV4List = mustVlinkController.getCloudDeviceConnectionInfo().getLanIpV4List();

            if (lanIpV4List != null && lanIpV4List.size() > 0) {
                for (int i = 0; i < lanIpV4List.size(); i++) {
                    localHashMap.put(String.valueOf(i), lanIpV4List.get(i));
                }
            }
            server.setLocalIP(localHashMap);

            ArrayList<String> wanIpV4List = mustVlinkController.getCloudDeviceConnectionInfo().getWanIpV4List();
            if (wanIpV4List != null && wanIpV4List.size() > 0) {
                server.setExternalIP(wanIpV4List.get(0));
            }
        }

        // The redirect address is added once, and recorded so the local-IP loops below do not add
        // it again.
        if(ctx != null && ctx.getRedirectIpAddress() != null && !ctx.getRedirectIpAddress().isEmpty()
                && ctx.getRedirectPort() != null && !ctx.getRedirectPort().isEmpty()) {
            String redirectIp = ctx.getRedirectIpAddress();
            String redirectPort = ctx.getRedirectPort();
            connectList.add(new QCL_IPInfoItem(redirectIp, redirectPort,-1, 1, 1,true,false));
            localList.add(ctx.getRedirectIpAddress());
        }

        // localList stops an address from appearing twice when both the cloud list and the stored
        // map contain it.
        if (localHashMap.size() > 0) {
            for (Map.Entry<String, String> entry : localHashMap.entrySet()) {
                if (!localList.contains(entry.getValue())) {
                    if (!server.isUseAutoPort()) {
                        connectList.add(QCL_LoginUtil.getConnetItem(server, host_name, entry.getValue(), false, 1,true));
                    }else {
                        connectList.add(new QCL_IPInfoItem(entry.getValue(), manual_spec_Internal_port,-1, 1, 1,false,false));
                    }
                    localList.add(entry.getValue());
                }
            }
        }
        if (server.getLocalIP().size() > 0) {
            for (Map.Entry<String, String> entry : server.getLocalIP().entrySet()) {
                if (!localList.contains(entry.getValue())) {
                    if (!server.isUseAutoPort()) {
                        connectList.add(QCL_LoginUtil.getConnetItem(server, host_name, entry.getValue(), false, 1,true));
                    }else {
                        connectList.add(new QCL_IPInfoItem(entry.getValue(), manual_spec_Internal_port,-1, 1, 1,false,false));
                    }
                    localList.add(entry.getValue());
                }
            }
        }

        // The host name is added only if no earlier item has the same address. Type 0 is derived
        // from it: a cloud name gives 3, a LAN IP gives 1 on the internal port, a DDNS name gives
        // 7, and anything else gives 2 on the external port.
        if (!checkConflict(connectList,host_name)){
            boolean userUseLanIP = type == 1;
            if (type == 0) {
                if (QCL_QNAPCommonResource.checkHasQNAPcloudName(host_name)) {
                    type = 3;
                    userUseLanIP = false;
                } else if (QCL_QNAPCommonResource.checkIsLanIP(host_name)) {
                    type = 1;
                    userUseLanIP = true;
                } else {
                    if (QCL_QNAPCommonResource.checkIsDDNS(host_name)) {
                        type = 7;
                    } else {
                        type = 2;
                    }
                    userUseLanIP = false;
                }
            }

            // LAN-only lists stop before the host item when the host does not resolve to type 1.
            if (onlyLan && type != 1) {
                return connectList;
            }

            // Manual ports add the host twice, first as built by getConnetItem and then on the
            // user's external port with porttype 2.
            if (!server.isUseAutoPort()) {
                QCL_IPInfoItem connectItem = QCL_LoginUtil.getConnetItem(server, host_name, host_name, false, type, userUseLanIP);
                connectList.add(connectItem);
                QCL_IPInfoItem tempItem = new QCL_IPInfoItem(connectItem);
                tempItem.setPort(server.getUserInputExternalPort());
                tempItem.setPorttype(2);
                connectList.add(tempItem);
            } else {
                QCL_IPInfoItem hostItem = new QCL_IPInfoItem(host_name, (userUseLanIP ? manual_spec_Internal_port : manual_spec_External_port),-1, type, (userUseLanIP ? 1 : 2),false,false);
                connectList.add(hostItem);

                if(autoPort != null) {
                    QCL_IPInfoItem secondItem = new QCL_IPInfoItem(hostItem.getAddress(), autoPort,-1, hostItem.getConnectIPType(), hostItem.getPorttype(),hostItem.getOneTry(),hostItem.isUseUserInputPort());
                    if (!isDuplicateIPInfoItem(connectList, secondItem))
                        connectList.add(secondItem);
                }
            }
        }

        // LAN-only lists end before the cloud name, DDNS names, placeholder and external IP.
        if (onlyLan) {
            return connectList;
        }

        if(!server.getMycloudnas().isEmpty() && !checkConflict(connectList,server.getMycloudnas())) {
            if(!server.isUseAutoPort()){
                connectList.add(QCL_LoginUtil.getConnetItem(server, host_name, server.getMycloudnas(), false, 3,false));
            }else {
                connectList.add(new QCL_IPInfoItem(server.getMycloudnas(), manual_spec_External_port,-1, 3, 2,false,false));
            }
        }

        for(String ddnsURL : server.getDdnsList()){
            if (!checkConflict(connectList, ddnsURL)) {
                if(!server.isUseAutoPort()){
                    connectList.add(QCL_LoginUtil.getConnetItem(server, host_name, ddnsURL, false, 7,false));
                }else {
                    connectList.add(new QCL_IPInfoItem(ddnsURL, manual_spec_External_port,-1, 7, 2,false,false));
                }
            }
        }

        // The cloud-link placeholder is added for servers that are not QGenie and have a vlink
        // host name; its internal port is replaced by the tunnel mapping before probing.
        if(!server.isQGenie() && !need_deviceID.isEmpty()) {
            connectList.add(new QCL_IPInfoItem("my_qnap_cloud_link", manual_spec_Internal_port, -1, 4, 3, false, false));
        }

        // The external IP comes last, so every other candidate is tried first when several answer.
        if(!server.getExternalIP().isEmpty() && !checkConflict(connectList,server.getExternalIP())) {
            if(!server.isUseAutoPort()){
                connectList.add(QCL_LoginUtil.getConnetItem(server, host_name, server.getExternalIP(), false, 2,false));
            }else {
                connectList.add(new QCL_IPInfoItem(server.getExternalIP(), manual_spec_External_port,-1, 2, 2,false,false));
            }
        }
        return connectList;
    }

    /**
     * Adds one QNE-flagged copy of the chosen item when QNE login is enabled. Host type 0 with
     * default ports and auto ports gets port 443 or 80 by SSL mode, and host type 32 gets the
     * system SSL or system port. Duplicates are skipped.
     */
    private void verifyIsQneDevice(QCL_Server server, QCL_IPInfoItem userSelectItem, ArrayList<QCL_IPInfoItem> connectList) {
        if(!mSupportQNELogin)
            return;

        if (server.isThisHostType(0L) && server.getTryDefaultPort() && server.isUseAutoPort()){
            QCL_IPInfoItem thirdItem = generateIPInfoItem(server.getSSL().equals("1") ? "443" : "80", userSelectItem, true);
            if (!isDuplicateIPInfoItem(connectList, thirdItem))
                connectList.add(thirdItem);
        } else if (server.isThisHostType(32L)){
            QCL_IPInfoItem thirdItem = generateIPInfoItem((server.getSSL().equals("1") ? server.getSystemSSLPort() : server.getSystemPort()), userSelectItem, true);
            if(!isDuplicateIPInfoItem(connectList,thirdItem))
                connectList.add(thirdItem);
        }
    }

    /**
     * Copies address, connect type, porttype and flags from the chosen item with a new port and
     * the given QNE flag.
     */
    private QCL_IPInfoItem generateIPInfoItem(String autoPort, QCL_IPInfoItem userSelectItem, boolean isQne) {
        QCL_IPInfoItem ipInfoItem = new QCL_IPInfoItem(userSelectItem.getAddress(), autoPort,-1, userSelectItem.getConnectIPType(), userSelectItem.getPorttype(), userSelectItem.getOneTry(), userSelectItem.isUseUserInputPort());
        ipInfoItem.setQNELogin(isQne);
        return ipInfoItem;
    }

    /**
     * Matches only on the exact, case-sensitive address and ignores port and QNE flag, unlike
     * isDuplicateIPInfoItem.
     */
    private boolean checkConflict(ArrayList<QCL_IPInfoItem> connectList,String ip){
        boolean isDup = false;
        for(QCL_IPInfoItem testIPInfoItem : connectList){
            if(testIPInfoItem.getAddress().equals(ip)) {
                isDup = true;
                break;
            }
        }

        return isDup;

    }

    public void setLoginStatusListener(QBW_LoginStatusListener listener) {
        this.mStatusListener = listener;
    }

    /**
     * Static flag shared by every server; the next reuse check consumes it.
     */
    public boolean getForceSessionVerify(){
        return mForceSessionVerify;
    }

    public void setForceSessionVerify(boolean forceVerify){
        mForceSessionVerify = forceVerify;
    }

    public static int getBuildOemType() {
        return buildOemType;
    }

    /**
     * Changing this affects every later address list and login, because the static value is read
     * on each call.
     */
    public static void setBuildOemType(int buildOemType) {
        QBW_SessionManager.buildOemType = buildOemType;
    }

    /**
     * Static, so it applies to the next reuse check of any server.
     */
    public void setForceLogin(boolean forceLogin){
        QBW_SessionManager.mForceLogin = forceLogin;
    }

    /**
     * Cache key is the unique ID followed by the station type when that is zero or more. For
     * example, "abc" with station 2 gives "abc2", and station -1 gives "abc". A null server or
     * empty ID gives "", so such servers share one bucket.
     */
    private String getSessiomMapKey(QCL_Server server){
        if(server == null || server.getUniqueID().isEmpty()) {
            return "";
        }
        return (server.getStationType()>= 0)?(server.getUniqueID() + Integer.toString(server.getStationType())):server.getUniqueID();
    }

    /**
     * Redirects are followed only when a configuration enables them and the probe answered 128.
     */
    private boolean needRedirect(int responseCode) {
        return mConfiguration != null && mConfiguration.isSupportRedirect() && responseCode == 128;
    }

    /**
     * Turns 41 into 2 when the server's SSL certificate was accepted, and 129 into 2 when
     * redirects are not supported; every other code passes through.
     */
    private int convertSpecialErrorcode(QCL_Server server,int errorcode){
        if (server != null && server.isSslCertificatePass() && errorcode == 41) {
            return 2;
        }
        if (mConfiguration != null && !mConfiguration.isSupportRedirect() &&
                errorcode == 129) {
            return 2;
        }
        return errorcode;
    }


    /**
     * Posts to the main-thread handler, which shows it only through DebugToast.
     */
    private void showToastInDebugMode(String massageStr) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("message", massageStr);
        bundle.putBoolean("onlyShowingInDebugMode", true);
        message.setData(bundle);

        mShowToastHandler.sendMessage(message);
    }

    /**
     * A port counts as usable when it is non-empty and neither "0" nor "-1".
     */
    private boolean checkPortAvailable(String port) {
        return !TextUtils.isEmpty(port) && !port.equals("0") && !port.equals("-1");
    }

    /**
     * Works out the ports for building address items. Manual mode uses the user's ports. Auto mode
     * starts from the server port, then applies in order the system port for the SSL mode, the
     * stored positive HTTPS or HTTP ports, and the cloud's positive ports, and then replaces a
     * value that parses to zero or less with the user-input port. For example, SSL with system SSL
     * port "443", stored internal HTTPS 0 and external HTTPS 8443, and no cloud ports gives
     * internal "443" and external "8443".
     */
    private PortInfo getPortInfo(QBW_CommandResultController ctx, QCL_Server server, VlinkController1_1 mustVlinkController) {
        PortInfo portInfo = new PortInfo();
        String mapping_Internal_port = server.getPort();
        String mapping_External_port = server.getPort();
        boolean isSSL = server.getSSL().equals("1");
        String manual_spec_Internal_port;
        String manual_spec_External_port;
        if (!server.isUseAutoPort()) {
            manual_spec_Internal_port = server.getUserInputInternalPort();
            manual_spec_External_port = server.getUserInputExternalPort();
        } else {
            if (checkPortAvailable(isSSL ? server.getSystemSSLPort() : server.getSystemPort())) {
                if (isSSL) {
                    mapping_Internal_port = server.getSystemSSLPort();
                } else {
                    mapping_Internal_port = server.getSystemPort();
                }
                mapping_External_port = mapping_Internal_port;
            }
            if (isSSL ? server.getInternalHttpsPort() > 0 : server.getInternalHttpPort() > 0) {
                mapping_Internal_port = Integer.toString(isSSL ? server.getInternalHttpsPort() : server.getInternalHttpPort());
            }
            if (isSSL ? server.getExternalHttpsPort() > 0 : server.getExternalHttpPort() > 0) {
                mapping_External_port = Integer.toString(isSSL ? server.getExternalHttpsPort() : server.getExternalHttpPort());
            }
            // Falls back to ctx's controller so cloud ports are used even when the caller passed
            // none.
            if (mustVlinkController == null && ctx.getVlinkController() != null) {
                mustVlinkController = ctx.getVlinkController();
            }
            if (mustVlinkController != null) {
                CloudDeviceConnectionInfo mCloudDeviceConnectionInfo = mustVlinkController.getCloudDeviceConnectionInfo();
                int cloudInternalPort = isSSL ? mCloudDeviceConnectionInfo.getInternalSslPort() : mCloudDeviceConnectionInfo.getInternalPort();
                if (cloudInternalPort > 0) {
                    mapping_Internal_port = Integer.toString(cloudInternalPort);
                }
                int cloudExternalPort = isSSL ? mCloudDeviceConnectionInfo.getExternalSslPort() : mCloudDeviceConnectionInfo.getExternalPort();
                if (cloudExternalPort > 0) {
                    mapping_External_port = Integer.toString(cloudExternalPort);
                }
            }
            // An empty port is kept, and any other non-numeric value throws NumberFormatException
            // to the caller.
            manual_spec_Internal_port = !mapping_Internal_port.isEmpty() && Integer.parseInt(mapping_Internal_port) <= 0
                    ? server.getUserInputInternalPort() : mapping_Internal_port;
            manual_spec_External_port = !mapping_External_port.isEmpty() && Integer.parseInt(mapping_External_port) <= 0
                    ? server.getUserInputExternalPort() : mapping_External_port;
        }
        portInfo.setInternalPort(manual_spec_Internal_port);
        portInfo.setExternalPort(manual_spec_External_port);
        return portInfo;
    }

    /**
     * Holds the internal and external port strings worked out by getPortInfo; both start empty.
     */
    private class PortInfo{
        private String internalPort="";
        private String externalPort="";

        public String getInternalPort() {
            return internalPort;
        }
        public void setInternalPort(String internalPort) {
            this.internalPort = internalPort;
        }
        public String getExternalPort() {
            return externalPort;
        }
        public void setExternalPort(String externalPort) {
            this.externalPort = externalPort;
        }
    }

    /**
     * Verifies one cached session against one host and port on its own thread and counts the
     * shared latch down when finished. A success drains the latch so the waiting thread wakes at
     * once.
     */
    private class VerifySessionTask extends Thread{

        private CountDownLatch m_countDownLatch = null;
        private QCL_Session probeSession = null;
        private QBW_CommandResultController m_ctx = new QBW_CommandResultController();
        private boolean isUserValidated = false;
        private String strDeviceIP = "";
        public VerifySessionTask(CountDownLatch countDownLatch, QCL_Session session, String ip, int port) {
            m_countDownLatch = countDownLatch;
            // Each task works on its own QCL_Session built from the cached one and retargeted to
            // its address, so tasks do not overwrite each other's host or port.
            probeSession = new QCL_Session(session);
            probeSession.setServerHost(ip);
            probeSession.setPortInt(port);
        }

        @Override
        public void run() {
            super.run();
            try {
                // Records the phone's IP, trying getIPAddress(true) and then getIPAddress(false)
                // when the first gives an empty string; the winning task's value becomes the
                // session's device IP.
                strDeviceIP = QBW_NetworkUtil.getIPAddress(true);
                if(strDeviceIP.equals("")) strDeviceIP = QBW_NetworkUtil.getIPAddress(false);

                isUserValidated = mAuthAPI.verify(probeSession, m_ctx);
                DebugLog.log("Verifying ip:"+probeSession.getServerHost()+", m_isUserVerified:" + isUserValidated+", isCanceled:"+m_ctx.isCancelled());
            } catch (Exception e) {
                DebugLog.log(e.toString());
            }finally {
                // Counting down in finally keeps the latch moving even when verify throws.
                if(m_countDownLatch != null)
                    m_countDownLatch.countDown();

                // one verified address is enough, release the waiting thread
                if(isUserValidated){
                    // Drains the remaining count so await returns without waiting for the slower
                    // tasks.
                    long cnt = m_countDownLatch.getCount();
                    for(int i = 0; i<cnt; i++)
                        m_countDownLatch.countDown();
                }
            }
        }

        /**
         * Also cancels the task's own controller, so a verify call in progress can stop.
         */
        @Override
        public void interrupt(){
            super.interrupt();
            m_ctx.cancel();
        }

        public boolean isUserVerified(){
            return isUserValidated;
        }

        public QCL_Session getVerifiedSession(){
            return probeSession;
        }

        public String getStrDeviceIP(){
            return strDeviceIP;
        }

        /**
         * Connect type reported by the task's controller after verify, copied onto the server when
         * this task wins.
         */
        public int getLastConnectedType(){
            return m_ctx.getLastConnectIPType();
        }
    }

    private void fillXForwardIpFromCloud(QCL_Session session, VlinkController1_1 vlinkController1_1) {
        try{
            if(session.getServerHost().toLowerCase().contains("127.0.0.1") && vlinkController1_1 != null && vlinkController1_1.getCloudDeviceConnectionInfo() != null){
                String XForwardIP = vlinkController1_1.getCloudDeviceConnectionInfo().getClientPublicIp();
                if(!XForwardIP.isEmpty())
                    session.setXForwardIp(XForwardIP);
            } else {
                session.setXForwardIp("");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Codes that end a login at once instead of trying more addresses. processQueueTask stops on
     * them, and the createNewSession variants return without caching. Adding a code here changes
     * both behaviours.
     */
    private boolean checkLoginError(int errorcode){
        return (errorcode == 15
                || errorcode == 14
                || errorcode == 3
                || errorcode == 23
                || errorcode == 24
                || errorcode == 20
                || errorcode == 21
                || errorcode == 37
                || errorcode == 98
                || errorcode == 32
                || errorcode == 33
                || errorcode == 35
                || errorcode == 87
                || errorcode == 17
                || errorcode == 18
                || errorcode == 36
                || errorcode == 97
                || errorcode == 25
                || errorcode == 40
                || errorcode == 84
                || errorcode == 85
                || errorcode == 43
                || errorcode == 88
                || errorcode == 72
                || errorcode == 73
                || errorcode == 83
                || errorcode == 82
                || errorcode == 81
                || errorcode == 89
                || errorcode == 51
                || errorcode == 101
                || errorcode == 100
                || errorcode == 99
                || errorcode == 52
                || errorcode == 53
                || errorcode == 54
                || errorcode == 55
                || errorcode == 56
                || errorcode == 57
                || errorcode == 49
                || errorcode == 86
                || errorcode == 116
                || errorcode == 132
                || errorcode == 133
                || errorcode == 134
                || errorcode == 120
                || errorcode == 144
                || errorcode == 145
                || errorcode == 259
                || errorcode == 260
        );
    }

    /**
     * The codes processQueueTask sets for a redirect (129) and a certificate failure (41); they
     * also end a login without caching.
     */
    private boolean checkhttpRequestError(int errorcode){
        return errorcode == 129 || errorcode == 41;
    }

    /**
     * Maps 256 to 3, and 2 to 3 when the remembered temp code is 256. For example, (256, 0) gives
     * 3, (2, 256) gives 3, and (2, 0) stays 2.
     */
    private int convertPWerror(int errorcode,int errorcode_temp){
        if(errorcode == 256)
            return 3;
        else if(errorcode_temp == 256 && errorcode == 2)
            return 3;
        return errorcode;
    }
}
