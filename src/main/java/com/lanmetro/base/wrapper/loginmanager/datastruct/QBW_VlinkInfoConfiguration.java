/*
 * An immutable holder filled through its Builder: each setter stores one value and returns the
 * builder for chaining, and build() copies the server, the listener and the context into final
 * fields. This builder takes no constructor argument, so the context is optional like the rest.
 */
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

/** Which server QBW_CloudLinkInfoManager.getVlinkInfo asks the cloud about. */
public class QBW_VlinkInfoConfiguration {
    private final QCL_Server mServer;
    private final QBW_LoginStatusListener mLoginStatusListener;
    private final Context mContext;

    /**
     * The values are copied when build() runs, so setter calls made on the builder afterwards do
     * not reach this object.
     */
    private QBW_VlinkInfoConfiguration(Builder builder) {
        mServer = builder.server;
        mLoginStatusListener = builder.loginStatusListener;
        mContext = builder.context;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public Context getContext() {
        return mContext;
    }

    public static class Builder {
        private QCL_Server server = null;
        private QBW_LoginStatusListener loginStatusListener = null;
        /**
         * Stays null unless setContext is called, and getContext() then returns null.
         */
        private Context context = null;

        public Builder setServer(QCL_Server server) {
            this.server = server;
            return this;
        }

        public Builder setLoginStatusListener(QBW_LoginStatusListener listener) {
            this.loginStatusListener = listener;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public QBW_VlinkInfoConfiguration build() {
            return new QBW_VlinkInfoConfiguration(this);
        }
    }
}
