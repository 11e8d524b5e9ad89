package com.zendavel.qdk.qtshttp;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;

import java.net.HttpURLConnection;

/**
 * Cancel flag for SDK requests. setCancel() also aborts the connection in flight and cancels the
 * result controller handed to the session manager; reset() makes the instance usable again.
 */
public class QtsHttpCancelController {

    private volatile boolean mCancelled = false;
    private QBW_CommandResultController mCommandResultController = null;

    public QtsHttpCancelController() {
    }

    public void setCancel() {
        mCancelled = true;
        getCommandResultController().cancel();
    }

    public void reset() {
        mCancelled = false;
        getCommandResultController().resetCancel();
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Never null: created on first use and kept.
     */
    public synchronized QBW_CommandResultController getCommandResultController() {
        if (mCommandResultController == null) {
            mCommandResultController = new QBW_CommandResultController();
        }
        return mCommandResultController;
    }

    /**
     * Records the connection in flight (on the result controller, whose cancel aborts it); null when it is done.
     */
    void setConnection(HttpURLConnection connection) {
        getCommandResultController().setHttpUrlConnection(connection);
    }
}
