package com.lanmetro.base.wrapper.loginmanager.controller;

import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries one command (a login, a request) between the caller and the code doing it: the cancel
 * flag with its callbacks, the error code, and what the login learned on the way (last address,
 * redirect target, cloud link state, two-step secrets, station state).
 */
public class QBW_CommandResultController {

    /** Called once on the cancelling thread when cancel() is called. */
    public interface CancelCallback {
        void onCancel();
    }

    private volatile boolean mCancelled = false;
    private final CopyOnWriteArrayList<CancelCallback> mCancelCallbacks = new CopyOnWriteArrayList<>();
    private volatile HttpURLConnection mHttpUrlConnection = null;
    private boolean mCallByUi = false;

    private volatile int mErrorCode = 0;
    private volatile int mErrorCodeTemp = 0;

    private String mLastConnectionIP = "";
    private String mLastConnectionPort = "";
    private int mLastConnectIPType = 0;
    private int mLastMyQNAPcloudLinkVersion = 0;
    private int mLastMyQNAPcloudLinkConnectType = 0;
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private boolean mQNE = false;
    private String mOrgInternalPort = "";
    private String mOrgExternalPort = "";
    private volatile String mNewIP = "";
    private volatile boolean mGetNewIPs = false;
    private volatile boolean mReturnNow = false;
    private volatile boolean mContinueLogin = false;
    private boolean mBreakFlag = false;
    private long mStartTime = 0;
    private long mLoginProcessTime = 0;

    private volatile VlinkController1_1 mVlinkController = null;
    private volatile int mVlinkErrorCode = 0;
    /** 0 not known yet, 1 the cloud knows this device, 2 it does not (or the cloud is unreachable). */
    private volatile int mCloudWithVlinkStatus = 0;
    private Thread mAfterVlinkStatusInitedThread = null;

    private String mSecurityCode = "";
    private String mSecurityAnswer = "";
    private String mLostPhone = "";
    private String mEmergencyTryCount = "0";
    private String mEmergencyTryLimit = "0";

    private Object mQdkSystem = null;
    private int mStationStatus = 0;
    private int mStationInstallStatus = 0;
    private int mStationDownloadingProgress = 0;
    private int mStationInstallingProgress = 0;
    private final ArrayList<QCL_VolumeInfo> mVolumeInfoList = new ArrayList<>();

    public QBW_CommandResultController() {
    }

    /**
     * @param callByUi true when a screen runs the login itself (it then writes the login
     *                 analytics, so the session manager does not)
     */
    public QBW_CommandResultController(boolean callByUi) {
        mCallByUi = callByUi;
    }

    // ---- cancel ----

    public void cancel() {
        mCancelled = true;
        for (CancelCallback callback : mCancelCallbacks) {
            try {
                callback.onCancel();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        final HttpURLConnection connection = mHttpUrlConnection;
        if (connection != null) {
            // closing the socket unblocks a read in progress; done off the caller's thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            }).start();
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void resetCancel() {
        mCancelled = false;
    }

    /** Clears the result of the last attempt (error codes and the return-now mark), not the cancel flag. */
    public void reset() {
        mErrorCode = 0;
        mErrorCodeTemp = 0;
        mReturnNow = false;
    }

    public void addCancelCallback(CancelCallback callback) {
        if (callback != null) {
            mCancelCallbacks.add(callback);
        }
    }

    public void removeCancelCallback(CancelCallback callback) {
        mCancelCallbacks.remove(callback);
    }

    /** The connection in progress, so cancel() can abort it (null when it is done). */
    public void setHttpUrlConnection(HttpURLConnection connection) {
        mHttpUrlConnection = connection;
    }

    public boolean isCallByUi() {
        return mCallByUi;
    }

    public void setCallByUi(boolean callByUi) {
        mCallByUi = callByUi;
    }

    // ---- result ----

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCodeTemp() {
        return mErrorCodeTemp;
    }

    public void setErrorCodeTemp(int errorCodeTemp) {
        mErrorCodeTemp = errorCodeTemp;
    }

    // ---- connection ----

    public String getLastConnectionIP() {
        return mLastConnectionIP;
    }

    public void setLastConnectionIP(String ip) {
        mLastConnectionIP = ip != null ? ip : "";
    }

    public String getLastConnectionPort() {
        return mLastConnectionPort;
    }

    public void setLastConnectionPort(String port) {
        mLastConnectionPort = port != null ? port : "";
    }

    public int getLastConnectIPType() {
        return mLastConnectIPType;
    }

    public void setLastConnectIPType(int type) {
        mLastConnectIPType = type;
    }

    public int getLastMyQNAPcloudLinkVersion() {
        return mLastMyQNAPcloudLinkVersion;
    }

    public void setLastMyQNAPcloudLinkVersion(int version) {
        mLastMyQNAPcloudLinkVersion = version;
    }

    public int getLastMyQNAPcloudLinkConnectType() {
        return mLastMyQNAPcloudLinkConnectType;
    }

    public void setLastMyQNAPcloudLinkConnectType(int type) {
        mLastMyQNAPcloudLinkConnectType = type;
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(String ip) {
        mRedirectIpAddress = ip;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(String port) {
        mRedirectPort = port;
    }

    public void setQNE(boolean qne) {
        mQNE = qne;
    }

    public String getOrgInternalPort() {
        return mOrgInternalPort;
    }

    public void setOrgInternalPort(String port) {
        mOrgInternalPort = port;
    }

    public String getOrgExternalPort() {
        return mOrgExternalPort;
    }

    public void setOrgExternalPort(String port) {
        mOrgExternalPort = port;
    }

    /** An address the LAN search found for this NAS that was not known before ("" = none). */
    public String getNewIP() {
        return mNewIP;
    }

    public void setNewIP(String ip) {
        mNewIP = ip != null ? ip : "";
    }

    public boolean isGetNewIPs() {
        return mGetNewIPs;
    }

    public void setGetNewIPs(boolean getNewIPs) {
        mGetNewIPs = getNewIPs;
    }

    public boolean isReturnNow() {
        return mReturnNow;
    }

    public void setReturnNow(boolean returnNow) {
        mReturnNow = returnNow;
    }

    public boolean isContinueLogin() {
        return mContinueLogin;
    }

    public void setContinueLogin(boolean continueLogin) {
        mContinueLogin = continueLogin;
    }

    /** Set for a cloud-link-only login: no second attempt on other addresses. */
    public boolean getBreakFlag() {
        return mBreakFlag;
    }

    public void setBreakFlag(boolean breakFlag) {
        mBreakFlag = breakFlag;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getLoginProcessTime() {
        return mLoginProcessTime;
    }

    public void setLoginProcessTime(long time) {
        mLoginProcessTime = time;
    }

    // ---- cloud link ----

    public VlinkController1_1 getVlinkController() {
        return mVlinkController;
    }

    public void setVlinkController(VlinkController1_1 controller) {
        mVlinkController = controller;
    }

    public int getVlinkErrorCode() {
        return mVlinkErrorCode;
    }

    public void setVlinkErrorCode(int code) {
        mVlinkErrorCode = code;
    }

    public void resetVlinkErrorCode() {
        mVlinkErrorCode = 0;
    }

    public int getCloudWithVlinkStatus() {
        return mCloudWithVlinkStatus;
    }

    /** Once the status is known (not 0), the thread waiting for it is started. */
    public void setCloudWithVlinkStatus(int status) {
        Thread waiting;
        synchronized (this) {
            mCloudWithVlinkStatus = status;
            if (status == 0 || mAfterVlinkStatusInitedThread == null) {
                return;
            }
            waiting = mAfterVlinkStatusInitedThread;
            mAfterVlinkStatusInitedThread = null;
        }
        startOnce(waiting);
    }

    /**
     * A thread that needs the cloud status (for example to word a login error). It starts when
     * the status becomes known, or at once when it is already known.
     */
    public void setAfterVlinkStatusInitedThread(Thread thread) {
        synchronized (this) {
            if (mCloudWithVlinkStatus == 0) {
                mAfterVlinkStatusInitedThread = thread;
                return;
            }
        }
        startOnce(thread);
    }

    private static void startOnce(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            thread.start();
        } catch (IllegalThreadStateException e) {
            // already started by the other path (back key on the waiting dialog)
        }
    }

    // ---- two-step verification ----

    public String getSecurityCode() {
        return mSecurityCode;
    }

    public void setSecurityCode(String code) {
        mSecurityCode = code != null ? code : "";
    }

    public String getSecurityAnswer() {
        return mSecurityAnswer;
    }

    public void setSecurityAnswer(String answer) {
        mSecurityAnswer = answer != null ? answer : "";
    }

    /** The emergency ways the NAS offers when the authenticator phone is lost. */
    public void setLostPhone(String lostPhone) {
        mLostPhone = lostPhone != null ? lostPhone : "";
    }

    public String getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public void setEmergencyTryCount(String count) {
        mEmergencyTryCount = (count == null || count.isEmpty()) ? "0" : count;
    }

    public String getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public void setEmergencyTryLimit(String limit) {
        mEmergencyTryLimit = (limit == null || limit.isEmpty()) ? "0" : limit;
    }

    // ---- station (the NAS app) ----

    /** The system API handle the login opened, kept for enable/install. */
    public Object getQdkSystem() {
        return mQdkSystem;
    }

    public void setQdkSystem(Object system) {
        mQdkSystem = system;
    }

    /** 1 installed but disabled, 2 not installed. */
    public int getStationStatus() {
        return mStationStatus;
    }

    public void setStationStatus(int status) {
        mStationStatus = status;
    }

    /** 0 unknown, 1 preparing, 2 queued, 3 downloading, 4 downloaded, 5 installing. */
    public int getStationInstallStatus() {
        return mStationInstallStatus;
    }

    public void setStationInstallStatus(int status) {
        mStationInstallStatus = status;
    }

    public int getStationDownloadingProgress() {
        return mStationDownloadingProgress;
    }

    public void setStationDownloadingProgress(int progress) {
        mStationDownloadingProgress = progress;
    }

    public int getStationInstallingProgress() {
        return mStationInstallingProgress;
    }

    public void setStationInstallingProgress(int progress) {
        mStationInstallingProgress = progress;
    }

    /** Adds one volume the station can be installed on. */
    public void setVolumeInfoArrayList(QCL_VolumeInfo volumeInfo) {
        synchronized (mVolumeInfoList) {
            if (volumeInfo != null) {
                mVolumeInfoList.add(volumeInfo);
            }
        }
    }

    public ArrayList<QCL_VolumeInfo> getVolumeInfoArrayList() {
        synchronized (mVolumeInfoList) {
            return new ArrayList<>(mVolumeInfoList);
        }
    }

    /** Whether the user is an administrator, as the system login kept by setQdkSystem reported. */
    public boolean isAdminUser() {
        return mQdkSystem instanceof QtsHttpSystem && "1".equals(((QtsHttpSystem) mQdkSystem).getIsAdmin());
    }
}
