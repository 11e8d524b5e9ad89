/*
 * Holds the state a NAS login shares between its worker threads and the main thread, and turns
 * each login outcome into progress text or an Android dialog. Worker threads send numbered
 * messages to progressDialogHandler, which shows, relabels or closes the single ProgressDialog
 * kept in mLoginDialog. Every confirmation dialog goes through showChoiceDlg, which moves to the
 * main looper and closes the progress dialog; without a live Activity it runs the cancel choice,
 * or else the only choice, at once. A button either reports a status through finishLogin, which
 * first attaches mSelServer to mNewSession, or calls one of the abstract login steps a subclass
 * supplies. LoginServerStatusListener receives reports first, fills in the server, relabels the
 * progress and forwards them to mLoginListener. mContext must be set before most dialog methods
 * run, because they call getString on it without a null check.
 */
package com.lanmetro.base.wrapper.loginmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The shared part of the NAS login handler (QBW_NASLoginHandlerV2 does the login itself): its
 * state, the progress dialog and every dialog a login can end in. Each dialog answers through
 * the listener it was given: 50 logged in, 51 failed, 52 cancelled, 53 edit the server,
 * 54 edit user name/password, 55 save without login, 60 sign in to the cloud account, 61 the
 * cloud account's sign-in expired. Dialogs may be asked for from any thread.
 */
public abstract class QBW_NASLoginHandlerDialog {

    /** Two-step secrets as the handler's NASLoginWithTwoStepVerification reads them. */
    protected static final int VERIFY_TYPE_SECURITY_ANSWER = 0;
    /**
     * Sent by the code dialog's Verify button; the security question dialog sends
     * VERIFY_TYPE_SECURITY_ANSWER instead.
     */
    protected static final int VERIFY_TYPE_SECURITY_CODE = 1;

    /**
     * Dialogs appear only when this is an Activity that is not finishing; any other Context still
     * supplies strings, and while it is null progressDialogHandler drops every message.
     */
    protected Context mContext = null;
    /**
     * Asked for the security question, and polled for the install status when
     * showInstallStationConfirmDlg is given no API of its own.
     */
    protected QBW_AuthenticationAPI mAuthAPI = null;
    /** 1 dialogs of the app's login screens, 2 dialogs of the server edit screen, 3 no dialog. */
    protected int mLaunchFrom = 1;
    protected int buildOemType = 1;
    /**
     * The server being logged in to. finishLogin and LoginServerStatusListener put it into a
     * session that names no server, and doConnectTUTK reports 51 when it is null.
     */
    protected QCL_Server mSelServer = null;
    /**
     * Passed along with every report. cancelLoginByUser calls cancel on it, and its volume list
     * and install progress feed the volume picker and the install status text.
     */
    protected QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
    /** The screen's listener. */
    protected QBW_LoginStatusListener mLoginListener = null;
    /** The listener the volume picker answers to. */
    protected QBW_LoginStatusListener mLoginStatusListener = null;
    /**
     * Receives the 52 that cancelLoginByUser reports, and is the volume picker's listener whenever
     * mLoginStatusListener is null.
     */
    protected LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();
    /**
     * The session finishLogin reports; finishLogin creates a new one if this has been set to null.
     */
    protected QCL_Session mNewSession = new QCL_Session();
    /**
     * Interrupted by the progress dialog's Cancel button but never cleared here.
     */
    protected Thread mLoginThread = null;
    /**
     * Cleared by cancelLoginByUser before the interrupt. The loop in waitForStationInstalled runs
     * only while this still holds its own thread, which is how that thread notices the cancel.
     */
    protected Thread mStartInstallStationThread = null;
    /**
     * stopUDPthread calls asyncStop on this and sets it to null, so a second call finds nothing to
     * stop.
     */
    protected QCL_UDPControllPoint mUDPControllPoint = null;
    protected HandlerThread mParsePacketHandlerThread = null;
    protected Handler mParsePacketHandler = null;
    /**
     * showIPchangeDlg reads this when it is called and clears it, together with mUseNewIP, once
     * the user accepts the new address.
     */
    protected String mNewIP = "";
    protected boolean mUseNewIP = false;
    protected String hostFullName = "";
    protected boolean mLoginTryTutkOnly = false;
    protected View mView = null;
    /**
     * Holds the code field while the two-step code dialog is open; each of that dialog's three
     * buttons sets it back to null.
     */
    protected EditText mEditTextSecurityCode = null;
    /**
     * The volume number picked in the volume dialog, kept as text; waitForStationInstalled passes
     * it on to installStation.
     */
    protected String mSelectVolumeNo = "";
    /**
     * The one progress dialog. showProgress reuses it while it is showing, and dismissProgress
     * closes whatever dialog it holds.
     */
    protected Dialog mLoginDialog = null;

    /**
     * Volatile because disableProgressDialog may run on any thread while showProgress reads the
     * flag on the main thread. Nothing in this class sets it back to false.
     */
    private volatile boolean mProgressDisabled = false;
    /**
     * The last text given to notifyConnectionTypeChange, kept so repeats can be skipped. It is
     * written on whichever thread makes the report.
     */
    private volatile String mLastConnectionText = null;
    /** What follows an alarm that does not end the login (the mailed-code notice). */
    private Runnable mAfterAlarm = null;
    /**
     * Posts the work of runOnUi to the main looper.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * 1 logging in, 2 dismiss, 3 enabling the station, 4 enabling the web server, 5 two-step
     * verification or sending the code, 6 installing the station, 7 choose the volume,
     * 8 checking the volumes, 10 the install status on the controller changed.
     */
    protected Handler progressDialogHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread because the handler is bound to the main looper, so worker
        // threads can send these codes directly. Codes outside the list, such as 9, fall to
        // default and are ignored.
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the context is cleared is dropped instead of reading
            // resources.
            if (mContext == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    showProgress(mContext.getString(R.string.qbw_logging_in));
                    break;
                case 2:
                    dismissProgress();
                    break;
                case 3:
                    showProgress(mContext.getString(R.string.qbw_enabling_station, getStationNameByPackageName()));
                    break;
                case 4:
                    showProgress(mContext.getString(R.string.qbw_enabling_station, mContext.getString(R.string.web_server)));
                    break;
                case 5:
                    showProgress(mContext.getString(R.string.qbw_verifying));
                    break;
                case 6:
                    showProgress(mContext.getString(R.string.qbw_installing_station, getStationNameByPackageName()));
                    break;
                case 7:
                    // The progress dialog closes before the volume picker opens; from then on the
                    // picker's buttons carry the login.
                    dismissProgress();
                    showVolumeSelectDlg();
                    break;
                case 8:
                    showProgress(mContext.getString(R.string.qbw_checking_volumes));
                    break;
                case 10:
                    // Sent once per poll by waitForStationInstalled; the text follows the install
                    // status currently held by the controller.
                    showProgress(getInstallStatusText());
                    break;
                default:
                    break;
            }
        }
    };

    // ---- what the login handler does ----

    public abstract void getVolumeForInstallStation(int stationStatus, boolean isShowErrorMsg, boolean isReLogin, QBW_LoginStatusListener listener);

    public abstract void installStation(int stationStatus, boolean isShowErrorMsg, boolean isReLogin, QBW_LoginStatusListener listener, String selectVolumeNo);

    public abstract void enableStation(QBW_LoginStatusListener listener);

    public abstract void enableWebServer(QBW_LoginStatusListener listener);

    /** verifyType 1: password is the security code; 0: it is the answer to the security question. */
    public abstract void NASLoginWithTwoStepVerification(QBW_LoginStatusListener listener, QCL_Server server, String username, String password, int verifyType);

    /**
     * Every retry button calls this again with mLoginListener, not with the listener that was
     * given to the dialog.
     */
    public abstract void NASLogin(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem connAddr);

    public abstract void sendSecurityCodeByMail(QBW_LoginStatusListener listener);

    public abstract boolean isGoogleAuthenticatorInstalled();

    public abstract boolean downloadGoogleAuthenticator();

    public abstract boolean launchGoogleAuthenticator();

    /** Puts a security code (for example one copied from a mail) into the open two-step dialog. */
    public abstract void setSecurityCode(String code);

    /**
     * A second spelling that only passes the code on to setSecurityCode.
     */
    public void setSecurtiyCode(String code) {
        setSecurityCode(code);
    }

    /** Closes the progress dialog and shows none for this handler any more. */
    public void disableProgressDialog() {
        // The flag is set at once on the calling thread, so any showProgress that runs afterwards
        // returns without showing. The dismiss itself goes through runOnUi because a dialog must
        // be touched on the main thread.
        mProgressDisabled = true;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    /**
     * Stops the LAN search and drops it, then removes any pending what-0 messages from the parse
     * handler so none of them is handled after the stop.
     */
    protected void stopUDPthread() {
        if (mUDPControllPoint != null) {
            mUDPControllPoint.asyncStop();
            mUDPControllPoint = null;
        }
        if (mParsePacketHandler != null) {
            mParsePacketHandler.removeMessages(0);
        }
    }

    /** The name of the NAS app this client works with, for the station messages. */
    protected String getStationNameByPackageName() {
        // Returns an empty name when there is no context.
        return mContext != null ? mContext.getString(R.string.qbw_station_name) : "";
    }

    /**
     * The label of this app as the package manager gives it; empty when there is no context.
     */
    protected String getAppNameByPackageName() {
        if (mContext == null) {
            return "";
        }
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    // ---- the listener every login reports to first ----

    /**
     * Passes every report on to the screen's listener. A report of a failure gets the server
     * attached to its session, so the screen can tell which server failed.
     */
    public class LoginServerStatusListener implements QBW_LoginStatusListener {

        /**
         * Skips forwarding when there is no screen listener, and when the screen listener is this
         * same object, which would otherwise call itself again.
         */
        private boolean forwards() {
            return mLoginListener != null && mLoginListener != this;
        }

        @Override
        public void loginFinished(int status, QCL_Session session, QBW_CommandResultController controller) {
            // A null session is replaced by a new one, so the screen always receives a session. A
            // session that already names a server keeps that server.
            QCL_Session reported = session != null ? session : new QCL_Session();
            if (reported.getServer() == null && mSelServer != null) {
                reported.setServer(mSelServer);
            }
            if (forwards()) {
                mLoginListener.loginFinished(status, reported, controller);
            }
        }

        @Override
        public void notifyBatteryInfo(String name, String value) {
            if (forwards()) {
                mLoginListener.notifyBatteryInfo(name, value);
            }
        }

        @Override
        public void notifyTwoStepVerification(boolean show) {
            if (forwards()) {
                mLoginListener.notifyTwoStepVerification(show);
            }
        }

        @Override
        public void updateServerAsForceSSL(QCL_Server server) {
            if (forwards()) {
                mLoginListener.updateServerAsForceSSL(server);
            }
        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfo) {
            if (forwards()) {
                mLoginListener.notifyOnNasLoginStart(server, ipInfo);
            }
        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfo) {
            if (forwards()) {
                mLoginListener.notifyOnNasLoginEnd(server, ipInfo);
            }
        }

        @Override
        public void notifyConnectionTypeChange(final String connectionType) {
            // the session manager repeats the same text while it waits
            boolean changed = connectionType != null && !connectionType.equals(mLastConnectionText);
            // The text is stored even when it is null, so the same text coming after a null counts
            // as a change again. Example: "LAN", "LAN", null, "LAN" relabels the dialog only for
            // the first and the last report.
            mLastConnectionText = connectionType;
            if (changed) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread and checks again there, because the dialog may
                        // have closed or been replaced after the report was made. Only a progress
                        // dialog still on screen gets the new text.
                        if (mLoginDialog instanceof ProgressDialog && mLoginDialog.isShowing() && mContext != null) {
                            ((ProgressDialog) mLoginDialog).setMessage(mContext.getString(R.string.qbw_connecting_to, connectionType));
                        }
                    }
                });
            }
            // Forwarded even when the text has not changed, so the screen sees every repeat.
            if (forwards()) {
                mLoginListener.notifyConnectionTypeChange(connectionType);
            }
        }

        @Override
        public void sendInformation(String information) {
            if (forwards()) {
                mLoginListener.sendInformation(information);
            }
        }
    }

    /** Logs in through the cloud link tunnel only. */
    public class doConnectTUTK {
        private final LoginServerStatusListener mListener;

        public doConnectTUTK(LoginServerStatusListener listener) {
            mListener = listener;
        }

        /**
         * With no server selected it reports 51 through the listener given to the constructor.
         * Otherwise the login goes straight to NASLogin with mLoginListener and a fixed address
         * item, so that constructor listener is not involved.
         */
        public void connect() {
            if (mSelServer == null) {
                mListener.loginFinished(51, mNewSession, mCommandResultController);
                return;
            }
            NASLogin(mLoginListener, mSelServer, new QCL_IPInfoItem("my_qnap_cloud_link", "", -1, 4, 3, true, false));
        }
    }

    // ---- progress ----

    private boolean canShowDialog() {
        // Only an Activity that is not finishing can host a dialog; an application context or a
        // closing screen makes every dialog method take its fallback.
        return mContext instanceof Activity && !((Activity) mContext).isFinishing();
    }

    private void showProgress(String message) {
        // Does nothing after disableProgressDialog or without a live Activity. The login continues
        // without any progress shown.
        if (mProgressDisabled || !canShowDialog()) {
            return;
        }
        // Reuses the dialog already showing, so one login step after another changes the text of a
        // single dialog instead of stacking new ones.
        if (mLoginDialog instanceof ProgressDialog && mLoginDialog.isShowing()) {
            ((ProgressDialog) mLoginDialog).setMessage(message);
            return;
        }
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage(message);
        // The back key cannot close it; its Cancel button is the only way out, and that cancels
        // the whole login.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelLoginByUser();
            }
        });
        // Stored before show. If show throws, the error is logged and the dialog remains in
        // mLoginDialog without being on screen.
        mLoginDialog = dialog;
        try {
            dialog.show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void dismissProgress() {
        try {
            // Closes whatever mLoginDialog holds, not only a progress dialog. Exceptions thrown by
            // dismiss are logged and not rethrown.
            if (mLoginDialog != null && mLoginDialog.isShowing()) {
                mLoginDialog.dismiss();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * The progress dialog's cancel: stops the search, the login or the install and reports 52.
     * A stopped install thread reports the cancel itself (it sees its thread field cleared).
     */
    private void cancelLoginByUser() {
        // The search is stopped and the controller cancelled before any thread is interrupted.
        stopUDPthread();
        mCommandResultController.cancel();
        // The field is cleared before the interrupt. The install thread checks this field, so it
        // leaves its loop and reports 52 on its own; this method therefore skips its own report,
        // and the screen receives only one 52.
        Thread installThread = mStartInstallStationThread;
        mStartInstallStationThread = null;
        if (installThread != null) {
            installThread.interrupt();
        }
        if (mLoginThread != null) {
            mLoginThread.interrupt();
        }
        dismissProgress();
        if (installThread == null) {
            mNASLoginHandlerListener.loginFinished(52, mNewSession, mCommandResultController);
        }
    }

    /**
     * Status 2 is queued, 3 downloading with the download progress, 4 downloaded and 5 installing
     * with the install progress. Any other value gives the plain installing text.
     */
    private String getInstallStatusText() {
        String station = getStationNameByPackageName();
        switch (mCommandResultController.getStationInstallStatus()) {
            case 2:
                return mContext.getString(R.string.qbw_install_status_queued, station);
            case 3:
                return mContext.getString(R.string.qbw_install_status_downloading, station, mCommandResultController.getStationDownloadingProgress());
            case 4:
                return mContext.getString(R.string.qbw_install_status_downloaded, station);
            case 5:
                return mContext.getString(R.string.qbw_install_status_installing, station, mCommandResultController.getStationInstallingProgress());
            default:
                return mContext.getString(R.string.qbw_installing_station, station);
        }
    }

    private void showVolumeSelectDlg() {
        // The listener is chosen before the screen check: mLoginStatusListener when it is set,
        // else this handler's own listener. Without a live screen nothing is shown and nothing is
        // reported.
        final QBW_LoginStatusListener listener = mLoginStatusListener != null ? mLoginStatusListener : mNASLoginHandlerListener;
        if (!canShowDialog()) {
            return;
        }
        // the same volume may have been reported by an earlier check
        LinkedHashMap<String, String> volumes = new LinkedHashMap<>();
        // Keyed by volume number, so a repeated number keeps one entry with its latest label while
        // the list keeps the order of first appearance. Example: 1 "A", 2 "B", 1 "C" gives the
        // items "C" and "B" for the numbers 1 and 2.
        for (QCL_VolumeInfo volume : mCommandResultController.getVolumeInfoArrayList()) {
            volumes.put(String.valueOf(volume.getVolumeNumber()), volume.getVolumeLabel());
        }
        // numbers and labels come from the same map in the same order, so the clicked position
        // indexes straight into numbers.
        final ArrayList<String> numbers = new ArrayList<>(volumes.keySet());
        String[] labels = volumes.values().toArray(new String[0]);
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.qbw_choose_volume)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectVolumeNo = numbers.get(which);
                        // installStation receives status 0, no error message, no re-login and the
                        // chosen number, which is also kept in mSelectVolumeNo.
                        installStation(0, false, false, listener, mSelectVolumeNo);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishLogin(listener, 52);
                    }
                })
                .setCancelable(false)
                .show();
    }

    // ---- dialog helpers ----

    protected void runOnUi(Runnable runnable) {
        // On the main thread the work runs at once, before this returns. From any other thread it
        // is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mUiHandler.post(runnable);
        }
    }

    /** Reports the end of the login; the session carries the server it was for. */
    protected void finishLogin(QBW_LoginStatusListener listener, int status) {
        // Prepares the session before the report, so the screen can always tell which server the
        // status belongs to.
        if (mNewSession == null) {
            mNewSession = new QCL_Session();
        }
        if (mNewSession.getServer() == null && mSelServer != null) {
            mNewSession.setServer(mSelServer);
        }
        // With a null listener nothing is reported, although the session is still prepared.
        if (listener != null) {
            listener.loginFinished(status, mNewSession, mCommandResultController);
        }
    }

    private interface Choice {
        void run();
    }

    /**
     * A message with up to three buttons (0 = no such button); each button runs its choice.
     */
    private void showChoiceDlg(final String title, final String message,
                               final int positiveRes, final Choice positive,
                               final int neutralRes, final Choice neutral,
                               final int negativeRes, final Choice negative) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!canShowDialog()) {
                    // no screen to ask: take the way out (cancel, else the only button)
                    Choice fallback = negative != null ? negative : positive;
                    if (fallback != null) {
                        fallback.run();
                    }
                    return;
                }
                // Closes the progress dialog so the question is not hidden behind it; the login
                // goes on only through one of the buttons.
                dismissProgress();
                // Not cancelable, so neither the back key nor a tap outside can leave the login
                // without a status.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(message).setCancelable(false);
                if (title != null) {
                    builder.setTitle(title);
                }
                // Example: showChoiceDlg(null, msg, ok, a, 0, null, 0, null) gives a single OK
                // button that runs a, and without a screen a runs at once as the fallback. The
                // neutral choice is never used as a fallback.
                if (positiveRes != 0) {
                    builder.setPositiveButton(positiveRes, clickOf(positive));
                }
                if (neutralRes != 0) {
                    builder.setNeutralButton(neutralRes, clickOf(neutral));
                }
                if (negativeRes != 0) {
                    builder.setNegativeButton(negativeRes, clickOf(negative));
                }
                builder.show();
            }
        });
    }

    /**
     * The dialog is dismissed before the choice runs, so any dialog the choice opens appears
     * alone. A null choice just closes the dialog.
     */
    private static DialogInterface.OnClickListener clickOf(final Choice choice) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (choice != null) {
                    choice.run();
                }
            }
        };
    }

    /**
     * Builds a choice that ends the login with the given status through finishLogin.
     */
    private Choice report(final QBW_LoginStatusListener listener, final int status) {
        return new Choice() {
            @Override
            public void run() {
                finishLogin(listener, status);
            }
        };
    }

    /**
     * Calls cleanAlreadyConnectList on the server and then logs in again with mLoginListener. A
     * null address becomes an empty QCL_IPInfoItem.
     */
    private Choice loginAgain(final QCL_Server server, final QCL_IPInfoItem connAddr) {
        return new Choice() {
            @Override
            public void run() {
                server.cleanAlreadyConnectList();
                NASLogin(mLoginListener, server, connAddr != null ? connAddr : new QCL_IPInfoItem());
            }
        };
    }

    /** Saves a change the user accepted in a dialog, when the server is saved at all. */
    private void saveServer(QCL_Server server) {
        // Nothing is saved without a context or for a server whose unique ID is empty. Only a
        // server the controller already stores is updated; a server it does not know is never
        // added here.
        if (mContext == null || server.getUniqueID().isEmpty()) {
            return;
        }
        QBW_ServerController controller = new QBW_ServerController(mContext);
        if (controller.getServer(server.getUniqueID()) != null) {
            controller.updateServer(server.getUniqueID(), server);
        }
    }

    /**
     * A message with one button. When endsLogin, the login is reported as failed (51) after
     * it; otherwise the pending step of the login (for example the code entry) comes back.
     */
    protected void alarm(final QBW_LoginStatusListener listener, String message, int buttonRes, final boolean endsLogin, View view) {
        // The pending step is taken and cleared when the alarm opens, so it runs at most once and
        // a later alarm cannot reuse it.
        final Runnable afterAlarm = mAfterAlarm;
        mAfterAlarm = null;
        // One button only. Without a screen it runs at once, so a login that endsLogin is still
        // reported as 51 and a pending step still comes back.
        showChoiceDlg(null, message, buttonRes, new Choice() {
            @Override
            public void run() {
                if (endsLogin) {
                    finishLogin(listener, 51);
                } else if (afterAlarm != null) {
                    afterAlarm.run();
                }
            }
        }, 0, null, 0, null);
    }

    // ---- station (the NAS app) ----

    /** The app is not installed: install it (message given), or wait for an install already running (message ""). */
    public void showInstallStationConfirmDlg(final QBW_LoginStatusListener listener, QCL_Server server, String message, final QBW_AuthenticationAPI authAPI) {
        // A null or empty message means the NAS is already installing the app, so the user is
        // offered to wait for it.
        if (message != null && !message.isEmpty()) {
            showChoiceDlg(null, message, R.string.qbw_install, new Choice() {
                @Override
                public void run() {
                    // Status 0, no error message and no re-login, the same arguments the volume
                    // picker passes to installStation.
                    getVolumeForInstallStation(0, false, false, listener);
                }
            }, 0, null, android.R.string.cancel, report(listener, 52));
            return;
        }
        showChoiceDlg(null, mContext.getString(R.string.qbw_station_installing_wait, getStationNameByPackageName()),
                R.string.qbw_wait, new Choice() {
                    @Override
                    public void run() {
                        // Uses the API it was given, or mAuthAPI when that is null.
                        waitForStationInstalled(listener, authAPI != null ? authAPI : mAuthAPI);
                    }
                }, 0, null, android.R.string.cancel, report(listener, 52));
    }

    /** Follows an install the NAS is already doing; logs in again once it is done. */
    private void waitForStationInstalled(final QBW_LoginStatusListener listener, final QBW_AuthenticationAPI authAPI) {
        // Stored in the field before start, so cancelLoginByUser can reach and stop the thread
        // while it polls.
        mStartInstallStationThread = new Thread() {
            @Override
            public void run() {
                // Sent from the worker thread; the handler shows the message on the main thread.
                progressDialogHandler.sendEmptyMessage(6);
                int status = -1;
                while (mStartInstallStationThread == this) {
                    status = authAPI.getStationInstallStatus(mCommandResultController);
                    // A status from 0 to 3 keeps polling; anything below 0 or above 3 leaves with
                    // that status. Example: 2, 3, 3, then 5 means four polls with three sleeps in
                    // between, about nine seconds, ending with status 5.
                    if (status < 0 || status > 3) {
                        break;
                    }
                    progressDialogHandler.sendEmptyMessage(10);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt leaves the loop. When cancel has cleared the field, the
                        // check below reports 52; otherwise the last status goes on to
                        // installStation.
                        break;
                    }
                }
                if (mStartInstallStationThread != this) {
                    finishLogin(listener, 52);
                    return;
                }
                // The progress dialog closes before the work passes to installStation.
                progressDialogHandler.sendEmptyMessage(2);
                // Status 5 goes on as a re-login without an error message. Any other final status,
                // including a failed poll, goes on with the error message shown.
                if (status == 5) {
                    installStation(5, false, true, listener, mSelectVolumeNo);
                } else {
                    installStation(status, true, false, listener, mSelectVolumeNo);
                }
            }
        };
        mStartInstallStationThread.start();
    }

    public void showEnableStationConfirmDlg(final QBW_LoginStatusListener listener, QCL_Server server, String message) {
        // Enable calls enableStation with the same listener; Cancel reports 52.
        showChoiceDlg(null, message, R.string.qbw_enable, new Choice() {
            @Override
            public void run() {
                enableStation(listener);
            }
        }, 0, null, android.R.string.cancel, report(listener, 52));
    }

    public void showEnableWebServerConfirmDlg(final QBW_LoginStatusListener listener, QCL_Server server, String message) {
        // Enable calls enableWebServer with the same listener; Cancel reports 52.
        showChoiceDlg(null, message, R.string.qbw_enable, new Choice() {
            @Override
            public void run() {
                enableWebServer(listener);
            }
        }, 0, null, android.R.string.cancel, report(listener, 52));
    }

    // ---- two-step verification ----

    /** Asks for the security code (authenticator app or e-mailed code). */
    public void show2StepVerificationDlg(final QBW_LoginStatusListener listener, final QCL_Server server, final String username) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Without a screen to ask, the login ends as cancelled (52).
                if (!canShowDialog()) {
                    finishLogin(listener, 52);
                    return;
                }
                dismissProgress();
                final EditText codeText = new EditText(mContext);
                // A number-only field, since the code sent by mail or shown by the authenticator
                // is numeric.
                codeText.setInputType(InputType.TYPE_CLASS_NUMBER);
                codeText.setHint(R.string.qbw_security_code_hint);
                mEditTextSecurityCode = codeText;
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.qbw_two_step_title)
                        .setMessage(R.string.qbw_two_step_code_message)
                        .setView(codeText)
                        .setCancelable(false)
                        .setPositiveButton(R.string.qbw_verify, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String code = codeText.getText().toString().trim();
                                mEditTextSecurityCode = null;
                                // An empty code reopens the same dialog and sends nothing.
                                if (code.isEmpty()) {
                                    show2StepVerificationDlg(listener, server, username);
                                    return;
                                }
                                // The screen hears that the dialog is gone before the code is
                                // checked, so it stops offering to paste a code.
                                listener.notifyTwoStepVerification(false);
                                NASLoginWithTwoStepVerification(listener, server, username, code, VERIFY_TYPE_SECURITY_CODE);
                            }
                        })
                        .setNeutralButton(R.string.qbw_two_step_other_ways, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mEditTextSecurityCode = null;
                                show2StepOtherWaysDlg(listener, server, username);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mEditTextSecurityCode = null;
                                listener.notifyTwoStepVerification(false);
                                finishLogin(listener, 52);
                            }
                        })
                        .show();
                // Reported after show; because this runs on the main thread, the screen learns of
                // the dialog only once it is up.
                listener.notifyTwoStepVerification(true);
            }
        });
    }

    /** Security question, a code by e-mail, or the authenticator app. */
    private void show2StepOtherWaysDlg(final QBW_LoginStatusListener listener, final QCL_Server server, final String username) {
        // Checked once, when the list is built, so the wording of the third item and what it does
        // always match.
        final boolean hasAuthenticator = isGoogleAuthenticatorInstalled();
        String[] ways = {
                mContext.getString(R.string.qbw_two_step_answer_question),
                mContext.getString(R.string.qbw_two_step_email_code),
                mContext.getString(hasAuthenticator ? R.string.qbw_two_step_open_authenticator : R.string.qbw_two_step_get_authenticator)};
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.qbw_two_step_title)
                .setItems(ways, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 asks the security question, item 1 mails a code and item 2 opens
                        // or fetches the authenticator app.
                        if (which == 0) {
                            show2StepVerificationQuestionDlg(listener, server, username);
                        } else if (which == 1) {
                            // after the notice about the mail, the code is typed into the code dialog
                            mAfterAlarm = new Runnable() {
                                @Override
                                public void run() {
                                    show2StepVerificationDlg(listener, server, username);
                                }
                            };
                            // mAfterAlarm is set before the request is sent, so it is already in
                            // place for the next alarm.
                            sendSecurityCodeByMail(listener);
                        } else {
                            if (hasAuthenticator) {
                                launchGoogleAuthenticator();
                            } else {
                                downloadGoogleAuthenticator();
                            }
                            // The code dialog reopens right away, so the code from the
                            // authenticator can be typed in or pasted on return.
                            show2StepVerificationDlg(listener, server, username);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The list can be cancelled with back, which returns to the code dialog
                        // instead of ending the login.
                        show2StepVerificationDlg(listener, server, username);
                    }
                })
                .show();
    }

    /** Fetches the account's security question from the NAS and asks for the answer. */
    public void show2StepVerificationQuestionDlg(final QBW_LoginStatusListener listener, final QCL_Server server, final String username) {
        // The security question is fetched on its own thread while the progress dialog shows the
        // verifying text.
        new Thread() {
            @Override
            public void run() {
                progressDialogHandler.sendEmptyMessage(5);
                // Uses mAuthAPI and not an API passed in, so mAuthAPI must be set before this
                // dialog is offered.
                final String question = mAuthAPI.getSecurityQuestion(server, mCommandResultController);
                progressDialogHandler.sendEmptyMessage(2);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have closed during the fetch; if so, the login ends as
                        // cancelled.
                        if (!canShowDialog()) {
                            finishLogin(listener, 52);
                            return;
                        }
                        // When the NAS returns no question, a notice leads back to the code
                        // dialog.
                        if (question == null || question.isEmpty()) {
                            showChoiceDlg(null, mContext.getString(R.string.qbw_no_security_question), android.R.string.ok, new Choice() {
                                @Override
                                public void run() {
                                    show2StepVerificationDlg(listener, server, username);
                                }
                            }, 0, null, 0, null);
                            return;
                        }
                        final EditText answerText = new EditText(mContext);
                        answerText.setInputType(InputType.TYPE_CLASS_TEXT);
                        answerText.setHint(R.string.qbw_security_answer_hint);
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.qbw_security_question_title)
                                .setMessage(question)
                                .setView(answerText)
                                .setCancelable(false)
                                .setPositiveButton(R.string.qbw_verify, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The answer is trimmed and sent as it is, even when it is
                                        // empty.
                                        listener.notifyTwoStepVerification(false);
                                        NASLoginWithTwoStepVerification(listener, server, username,
                                                answerText.getText().toString().trim(), VERIFY_TYPE_SECURITY_ANSWER);
                                    }
                                })
                                .setNegativeButton(R.string.qbw_back, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Back returns to the code dialog; it does not end the
                                        // login.
                                        show2StepVerificationDlg(listener, server, username);
                                    }
                                })
                                .show();
                        listener.notifyTwoStepVerification(true);
                    }
                });
            }
        }.start();
    }

    /** The NAS asks for two-step verification before the app can be enabled or installed. */
    public void show2StepBeforeEnableInstallConfirmDlg(final QBW_LoginStatusListener listener, final QCL_Server server, QBW_CommandResultController controller) {
        showChoiceDlg(null, mContext.getString(R.string.qbw_two_step_before_enable, getStationNameByPackageName()),
                R.string.qbw_continue, new Choice() {
                    @Override
                    public void run() {
                        // The user name for the code dialog comes from the server itself.
                        show2StepVerificationDlg(listener, server, server.getUsername());
                    }
                }, 0, null, android.R.string.cancel, report(listener, 52));
    }

    // ---- user name and password ----

    /** Server edit screen: back to the form, with the user name/password (or, unsure of the NAS, the server) marked. */
    public void showEditModeUsernamePasswordErrorDlg(QBW_LoginStatusListener listener, QCL_Server server, boolean needSameNasConfirm) {
        // needSameNasConfirm chooses 53 (edit the server) over 54 (edit the user name and
        // password); OK is the only button.
        showChoiceDlg(null, mContext.getString(R.string.qbw_wrong_username_password), android.R.string.ok,
                report(listener, needSameNasConfirm ? 53 : 54), 0, null, 0, null);
    }

    /** App login screens: edit the server, or give up. */
    public void showLoginUsernamePasswordErrorDlg(QBW_LoginStatusListener listener, QCL_Server server, boolean needSameNasConfirm) {
        // Edit reports 53 or 54, chosen by needSameNasConfirm in the same way as on the server
        // edit screen; Cancel reports 52.
        showChoiceDlg(null, mContext.getString(R.string.qbw_wrong_username_password), R.string.qbw_edit,
                report(listener, needSameNasConfirm ? 53 : 54), 0, null, android.R.string.cancel, report(listener, 52));
    }

    public void showUsernamePasswordErrorDlg(QBW_LoginStatusListener listener, QCL_Server server, boolean needSameNasConfirm) {
        // OK reports 51, so the login ends as failed.
        showChoiceDlg(null, mContext.getString(R.string.qbw_wrong_username_password), android.R.string.ok,
                report(listener, 51), 0, null, 0, null);
    }

    public void showQGenieGuestErrorDlg(QBW_LoginStatusListener listener, QCL_Server server) {
        // OK reports 51.
        showChoiceDlg(null, mContext.getString(R.string.qbw_guest_not_allowed), android.R.string.ok,
                report(listener, 51), 0, null, 0, null);
    }

    // ---- connection ----

    /** The NAS certificate could not be checked: trust it for this server and log in again. */
    public void showVerifyCertificateConfirmDlgV3(final QBW_LoginStatusListener listener, final QCL_Server server, String message, final QCL_IPInfoItem connAddr) {
        showChoiceDlg(null, message, R.string.qbw_continue, new Choice() {
            @Override
            public void run() {
                // The pass flag is set on the server object before it is saved, so the retry uses
                // it even when the server is not stored.
                server.setSslCertificatePass(true);
                saveServer(server);
                loginAgain(server, connAddr).run();
            }
        }, 0, null, android.R.string.cancel, report(listener, 52));
    }

    /** The NAS only answers over SSL: switch the server to SSL and log in again. */
    public void showForceSSLRedirectDlg(final QBW_LoginStatusListener listener, final QCL_Server server) {
        showChoiceDlg(null, mContext.getString(R.string.qbw_force_ssl_message), R.string.qbw_connect, new Choice() {
            @Override
            public void run() {
                // The listener hears of the switch before the save and the retry, and the retry
                // starts from an empty address item.
                server.setSSL("1");
                listener.updateServerAsForceSSL(server);
                saveServer(server);
                loginAgain(server, null).run();
            }
        }, 0, null, android.R.string.cancel, report(listener, 52));
    }

    public void showConnectErrorDlg(QBW_LoginStatusListener listener, QCL_Server server) {
        // OK reports 51.
        showChoiceDlg(null, mContext.getString(R.string.qbw_connect_error), android.R.string.ok,
                report(listener, 51), 0, null, 0, null);
    }

    /** The LAN search found the NAS at an address it did not know: use it and log in again. */
    public void showIPchangeDlg(final QBW_LoginStatusListener listener, final QCL_Server server) {
        // mNewIP is read when the dialog is requested, so a later change to it does not alter the
        // address this dialog applies.
        final String newIP = mNewIP;
        showChoiceDlg(null, mContext.getString(R.string.qbw_ip_changed, newIP), R.string.qbw_connect, new Choice() {
            @Override
            public void run() {
                // The host is replaced only when it is a LAN address. A host name or public
                // address stays as it is, and the new IP is only added to the local IP map.
                if (QCL_QNAPCommonResource.checkIsLanIP(server.getHost())) {
                    server.setHost(newIP);
                }
                // The new IP is used as both the key and the value in the server's local IP map.
                server.getLocalIP().put(newIP, newIP);
                mNewIP = "";
                mUseNewIP = false;
                saveServer(server);
                loginAgain(server, null).run();
            }
        }, 0, null, android.R.string.cancel, report(listener, 51));
    }

    /** The cloud account's sign-in for this NAS expired: the screen opens the sign-in (61). */
    public void showTokenExpiredConfirmDlg(QBW_LoginStatusListener listener, QCL_Server server, boolean hasIPv6Address) {
        // Sign In reports 61 so the screen can open the sign-in; Cancel ends as failed (51), not
        // as cancelled.
        showChoiceDlg(null, mContext.getString(R.string.qbw_token_expired), R.string.qbw_sign_in,
                report(listener, 61), 0, null, android.R.string.cancel, report(listener, 51));
    }

    public void showCloudServerErrorConfirmDlg(QBW_LoginStatusListener listener, QCL_Server server) {
        // OK reports 51.
        showChoiceDlg(null, mContext.getString(R.string.qbw_cloud_server_error), android.R.string.ok,
                report(listener, 51), 0, null, 0, null);
    }

    /** The NAS is only reached through a cloud account: the screen opens the sign-in (60). */
    public void showQidLoginConfirmDlg(QBW_LoginStatusListener listener, QCL_Server server, boolean hasIPv6Address) {
        // Sign In reports 60; Cancel ends as failed (51).
        showChoiceDlg(null, mContext.getString(R.string.qbw_qid_login_needed), R.string.qbw_sign_in,
                report(listener, 60), 0, null, android.R.string.cancel, report(listener, 51));
    }

    /** Server edit screen: fix the server (53), keep it without logging in (55), or give up (52). */
    public void showEditModeConnectErrorDlg(QBW_LoginStatusListener listener, QCL_Server server, boolean hasIPv6Address) {
        // Three buttons: Edit reports 53, Save Anyway 55 and Cancel 52. Without a screen, the
        // Cancel choice runs.
        showChoiceDlg(null, mContext.getString(R.string.qbw_connect_error), R.string.qbw_edit, report(listener, 53),
                R.string.qbw_save_anyway, report(listener, 55), android.R.string.cancel, report(listener, 52));
    }

    public void showDemoSiteLoginConnectErrorDlg(QBW_LoginStatusListener listener, QCL_Server server) {
        // OK reports 51.
        showChoiceDlg(null, mContext.getString(R.string.qbw_demo_site_error), android.R.string.ok,
                report(listener, 51), 0, null, 0, null);
    }

    /** App login screens: try again, edit the server (53), or give up (51). */
    public void showAPPLoginConnectErrorDlg(QBW_LoginStatusListener listener, QCL_Server server, boolean hasIPv6Address, boolean canEdit) {
        // When canEdit is false the Edit resource is 0, and showChoiceDlg then leaves that button
        // out. Retry calls loginAgain and reports nothing itself; Cancel reports 51.
        showChoiceDlg(null, mContext.getString(R.string.qbw_connect_error), R.string.qbw_retry, loginAgain(server, null),
                canEdit ? R.string.qbw_edit : 0, report(listener, 53), android.R.string.cancel, report(listener, 51));
    }
}
