/*
 * Runs push-notification requests for a mail station server on worker threads inside an Android
 * Service. Each inner Thread subclass makes one request through mMailStationAPI: it reads or sets
 * the device push status for the server's pair ID, or reads or writes the account push
 * configuration. Each then reports back through IQmailServiceListener.onTaskComplete on that
 * worker thread. The threads read the shared outer fields mMailStationAPI, mSelServer and
 * mContext. When mMailStationAPI is null they skip the request and the callback, and only clear
 * their own outer thread field.
 */
package com.zendavel.qmail.main;

import android.app.Service;
import android.content.Context;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSPushNotificationInfo;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.common.ResultValue;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

public class QmailService extends Service {
    /**
     * Only its unique ID is used: the status threads look the server up again through
     * QBW_ServerController to read its pair ID.
     */
    private QCL_Server mSelServer = null;
    private MailStationAPI mMailStationAPI = null;
    /**
     * Each of these four fields is set to null by its thread at the end of a run that throws no
     * exception; a run that throws leaves the field as it was.
     */
    private Thread mQueryPNPairThread = null;
    private Thread mSetPNPairThread = null;
    private Thread mGetPNAccountConfigThread = null;
    private Thread mSetPNAccountConfigThread = null;
    /**
     * Passed to QBW_ServerController when a thread looks up the stored server record.
     */
    private Context mContext = null;

    /**
     * Fetches the device push-notification status for the selected server's pair ID and hands the
     * returned string to the listener.
     */
    private class queryPushNotificationThread extends Thread {
        /**
         * Only interrupt() touches this controller; it sets the controller to cancelled.
         */
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;

        private queryPushNotificationThread(IQmailServiceListener service) {
            DebugLog.log("queryPushNotificationThread()");
            mIQmailServiceListener = service;
        }

        @Override
        public void run() {
            try {
                if (mMailStationAPI != null) {
                    String sDeviceStatus = "";
                    ResultValue nRet = new ResultValue();
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    QBW_ServerController svrCtr = new QBW_ServerController(mContext);
                    // The server is read back by unique ID, so the pair ID comes from the stored
                    // record rather than from the mSelServer object.
                    QCL_Server server = svrCtr.getServer(mSelServer.getUniqueID());
                    String sPairID = server.getPairID();
                    // A null or empty pair ID skips the request, and the listener still gets
                    // success true with an empty status, e.g. pair ID "" gives
                    // onTaskComplete(true, "", 0, 0).
                    if (sPairID != null && sPairID.length() > 0) {
                        sDeviceStatus = mMailStationAPI.getDeviceStatus(nRet, sPairID, controller);
                    }
                    // This callback runs on the worker thread, so a listener that updates UI must
                    // switch threads itself.
                    mIQmailServiceListener.onTaskComplete(true, sDeviceStatus, 0, 0);
                }
                mQueryPNPairThread = null;

                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }

        }

        @Override
        public void interrupt() {
            // The cancel flag is set first, then the log and endThread, and then the normal Thread
            // interrupt flag.
            mCancelController.setCancel();
            DebugLog.log("queryPushNotificationThread, stop");
            endThread();
            super.interrupt();
        }

        /**
         * Only logs; called on normal completion, on exception and on interrupt.
         */
        private void endThread() {
            DebugLog.log("endThread()");
        }
    }

    /**
     * Sends the enabled flag given at construction as the device push status for the server's pair
     * ID, with progress reported around the request.
     */
    private class setPushNotificationThread extends Thread {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;
        private boolean mEnabled = false;

        private setPushNotificationThread(IQmailServiceListener service, boolean enabled) {
            DebugLog.log("setPushNotificationThread()");
            mIQmailServiceListener = service;
            mEnabled = enabled;
        }

        @Override
        public void run() {
            try {
                if (mIQmailServiceListener != null) {
                    // Progress 0 is sent even when mMailStationAPI is null and no request follows.
                    mIQmailServiceListener.onTaskProgress(0);
                }

                if (mMailStationAPI != null) {
                    String sDeviceStatus = "";
                    ResultValue nRet = new ResultValue();
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    QBW_ServerController svrCtr = new QBW_ServerController(mContext);
                    QCL_Server server = svrCtr.getServer(mSelServer.getUniqueID());
                    String sPairID = server.getPairID();
                    if (sPairID != null && sPairID.length() > 0) {
                        // The string returned by setDeviceStatus is passed unchanged to
                        // onTaskComplete; with no pair ID it stays "".
                        sDeviceStatus = mMailStationAPI.setDeviceStatus(nRet, sPairID, mEnabled, controller);
                    }

                    if (mIQmailServiceListener != null) {
                        // Progress 100 comes after the request, or after skipping it for a missing
                        // pair ID, and before onTaskComplete.
                        mIQmailServiceListener.onTaskProgress(100);
                    }

                    mIQmailServiceListener.onTaskComplete(true, sDeviceStatus, 0, 0);
                }

                mSetPNPairThread = null;

                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }

        }

        @Override
        public void interrupt() {
            mCancelController.setCancel();
            DebugLog.log("setPushNotificationThread, stop");
            endThread();
            super.interrupt();
        }

        private void endThread() {
            DebugLog.log("endThread()");
        }
    }

    /**
     * Reads the account push-notification configuration and passes the resulting object to the
     * listener.
     */
    private class getPNAccountConfigThread extends Thread {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;
        private MMSPushNotificationInfo mPushNotificationInfo = null;

        private getPNAccountConfigThread(IQmailServiceListener service) {
            DebugLog.log("getPNAccountConfigThread()");
            mIQmailServiceListener = service;
        }

        @Override
        public void run() {
            try {
                if (mMailStationAPI != null) {
                    ResultValue nRet = new ResultValue();
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    // The result is also kept in mPushNotificationInfo on this thread object.
                    mPushNotificationInfo = mMailStationAPI.getAccountConfig(nRet, controller);
                    mIQmailServiceListener.onTaskComplete(true, mPushNotificationInfo, 0, 0);
                }
                mGetPNAccountConfigThread = null;

                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }

        }

        @Override
        public void interrupt() {
            mCancelController.setCancel();
            DebugLog.log("getPNAccountConfigThread, stop");
            endThread();
            super.interrupt();
        }

        private void endThread() {
            DebugLog.log("endThread()");
        }
    }

    /**
     * Writes the configuration object given at construction to the mail station.
     */
    private class setPNAccountConfigThread extends Thread {
        private QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        private IQmailServiceListener mIQmailServiceListener = null;
        private MMSPushNotificationInfo mPushNotificationInfo = null;

        private setPNAccountConfigThread(IQmailServiceListener service, MMSPushNotificationInfo mmsPushNotificationInfo) {
            DebugLog.log("setPNAccountConfigThread()");
            mIQmailServiceListener = service;
            mPushNotificationInfo = mmsPushNotificationInfo;
        }

        @Override
        public void run() {
            try {
                if (mMailStationAPI != null) {
                    ResultValue nRet = new ResultValue();
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    // The return value of setAccountConfig is not read; nRet is created here and
                    // not read afterwards.
                    mMailStationAPI.setAccountConfig(nRet, mPushNotificationInfo, controller);
                    // The listener receives the same object that was sent, not data read back from
                    // the server.
                    mIQmailServiceListener.onTaskComplete(true, mPushNotificationInfo, 0, 0);
                }
                mSetPNAccountConfigThread = null;

                endThread();
            } catch (Exception e) {
                DebugLog.log(e);
                endThread();
            }

        }

        @Override
        public void interrupt() {
            mCancelController.setCancel();
            DebugLog.log("setPNAccountConfigThread, stop");
            endThread();
            super.interrupt();
        }

        private void endThread() {
            DebugLog.log("endThread()");
        }
    }
}
