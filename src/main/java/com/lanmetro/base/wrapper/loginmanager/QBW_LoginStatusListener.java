package com.lanmetro.base.wrapper.loginmanager;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * What a login reports to the screen that started it.
 * loginFinished status: 50 logged in; 51 failed (the session carries the server); 52 cancelled;
 * 53 failed, let the user edit the server; 54 wrong user name or password, let the user edit them;
 * 55 save the server without logging in; 60 a cloud account sign-in is needed; 61 the cloud
 * account's token expired; 71 the NAS is too old for this app.
 */
public interface QBW_LoginStatusListener {
    void loginFinished(int status, QCL_Session session, QBW_CommandResultController controller);

    void notifyBatteryInfo(String name, String value);

    /** true while a two-step verification dialog is up (the screen may paste a copied code). */
    void notifyTwoStepVerification(boolean show);

    /** The NAS only answers over SSL: the server was switched to SSL. */
    void updateServerAsForceSSL(QCL_Server server);

    void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfo);

    void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfo);

    /** The address (or connection kind) being tried now, for the progress text. */
    void notifyConnectionTypeChange(String connectionType);

    void sendInformation(String information);
}
