package com.lanmetro.base.wrapper.loginmanager;

import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * The app's side of a NAS login, used by QBW_SessionManager and the login handler. Results and
 * errors also go into the QBW_CommandResultController passed in.
 */
public interface QBW_AuthenticationAPI {

    /** Logs in on the addresses of info.getIPInfoList() in turn; an empty session on failure. */
    QCL_Session login(QBW_AuthInfo info, QBW_CommandResultController resultController);

    /** Second step of a two-step login on the last address, with the code or answer the controller holds. */
    QCL_Session loginTwoStepVerification(QBW_AuthInfo info, QBW_CommandResultController resultController, int type);

    QBW_SecurityLoginInfo startSecurityLogin(int securityLoginType, QCL_Server server, QBW_CommandResultController resultController);

    QBW_SecurityLoginInfo cancelSecurityLogin(int securityLoginType, String info, QCL_Server server, QBW_CommandResultController resultController);

    QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo securityLoginInfo, QBW_CommandResultController resultController);

    QCL_Session loginWithSystemSession(QCL_Session session, QBW_CommandResultController resultController);

    boolean validateStationStatus(QCL_Session session, QBW_CommandResultController resultController);

    boolean logout(QCL_Session session, QBW_CommandResultController resultController);

    /** True when the session is still valid on the NAS. */
    boolean verify(QCL_Session session, QBW_CommandResultController resultController);

    boolean enableWebServer(Object server, QBW_CommandResultController resultController);

    boolean enableStation(Object server, QBW_CommandResultController resultController, QBW_ProgressUpdateCallback updateCallback);

    /** The handler gets message 10 whenever the controller's install status/progress changed. */
    boolean enableStation(Object station, QBW_CommandResultController resultController, Handler handler);

    /** True when the user may choose the volume; the volumes are added to the controller. */
    boolean isInstallStationVolumeSelectable(QBW_CommandResultController resultController);

    boolean installStation(Object server, String fileUrl, QBW_CommandResultController resultController, QBW_ProgressUpdateCallback updateCallback);

    boolean installStation(Object station, String fileUrl, QBW_CommandResultController resultController, Handler handler);

    /** The station package state on the NAS (5 installed), -1 when unknown. */
    int getStationInstallStatus(QBW_CommandResultController resultController);

    int getQsyncSid(QCL_Session session, QBW_CommandResultController resultController);

    boolean qsyncLogout(QCL_Session session, QBW_CommandResultController resultController);

    /** 1 sent, 0 failed, -1 the NAS mail service is off. */
    int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController resultController);

    String getSecurityQuestion(QCL_Server server, QBW_CommandResultController resultController);

    /** The session moved to another host or port. */
    void updateQDKServerInfo(QCL_Session session);
}
