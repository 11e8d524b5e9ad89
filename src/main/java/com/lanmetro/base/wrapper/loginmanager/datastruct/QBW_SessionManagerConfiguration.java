/*
 * An immutable set of settings built through the nested Builder. The builder collects the context,
 * the authentication API, the status listener and the redirect flag, and build() copies them once
 * into the final fields that the getters read. Any value never set stays null, and the redirect
 * flag stays false.
 */
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;

/** What QBW_SessionManager.init needs: the context, the app's login API and the login listener. */
public class QBW_SessionManagerConfiguration {
    private final Context mContext;
    private final QBW_AuthenticationAPI mAuthAPI;
    private final QBW_LoginStatusListener mStatusListener;
    private final boolean mSupportRedirect;

    /**
     * Each builder field is copied here, at build time. A setter called later on the same builder
     * changes only the builder, so a configuration that is already built keeps its values and the
     * builder can be reused for another one.
     */
    private QBW_SessionManagerConfiguration(Builder builder) {
        mContext = builder.context;
        mAuthAPI = builder.authAPI;
        mStatusListener = builder.statusListener;
        mSupportRedirect = builder.supportRedirect;
    }

    public Context getContext() {
        return mContext;
    }

    public QBW_AuthenticationAPI getAuthAPI() {
        return mAuthAPI;
    }

    public QBW_LoginStatusListener getStatusListener() {
        return mStatusListener;
    }

    /** true: a NAS that redirects http to its https port is followed there. */
    public boolean isSupportRedirect() {
        return mSupportRedirect;
    }

    public static class Builder {
        private final Context context;
        private QBW_AuthenticationAPI authAPI = null;
        private QBW_LoginStatusListener statusListener = null;
        /**
         * False by default, so redirects are followed only when setSupportRedirect(true) is called
         * before build().
         */
        private boolean supportRedirect = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAuthenticationAPI(QBW_AuthenticationAPI authAPI) {
            this.authAPI = authAPI;
            return this;
        }

        /**
         * A second call replaces the listener set earlier, and the value is stored as given, null
         * included.
         */
        public Builder seLoginStatusListener(QBW_LoginStatusListener listener) {
            this.statusListener = listener;
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect) {
            this.supportRedirect = supportRedirect;
            return this;
        }

        public QBW_SessionManagerConfiguration build() {
            return new QBW_SessionManagerConfiguration(this);
        }
    }
}
