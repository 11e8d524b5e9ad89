package com.zendavel.qdk.qtshttp;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;

import java.net.HttpURLConnection;

/**
 * Cancel flag for SDK requests. setCancel() also aborts the connection in flight and cancels the
 * result controller handed to the session manager; reset() makes the instance usable again.
 */
public class QtsHttpCancelController {

    private volatile boolean mCancelled = false;
    private volatile HttpURLConnection mConnection = null;
    private QBW_CommandResultController mCommandResultController = null;

    public QtsHttpCancelController() {
    }

    public void setCancel() {
        mCancelled = true;
        final HttpURLConnection connection = mConnection;
        if (connection != null) {
            // closing the socket unblocks a read in progress; done off the caller's (UI) thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        // already closed
                    }
                }
            }).start();
        }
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
     * Records the connection in flight so that setCancel() can abort it; null when it is done.
     */
    void setConnection(HttpURLConnection connection) {
        mConnection = connection;
    }
}
