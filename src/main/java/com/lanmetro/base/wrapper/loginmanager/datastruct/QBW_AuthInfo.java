package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/** One login request for QBW_AuthenticationAPI.login: the server and the addresses to try, in order. */
public class QBW_AuthInfo {
    private final QCL_Server mServer;
    private final ArrayList<QCL_IPInfoItem> mIPInfoList;
    private final QBW_LoginStatusListener mLoginStatusListener;
    private final VlinkController1_1 mVlinkController;
    private final boolean mAutoTryNextMethod;

    private QBW_AuthInfo(Builder builder) {
        mServer = builder.server;
        mIPInfoList = builder.ipInfoList != null ? builder.ipInfoList : new ArrayList<QCL_IPInfoItem>();
        mLoginStatusListener = builder.loginStatusListener;
        mVlinkController = builder.vlinkController;
        mAutoTryNextMethod = true;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    /** Never null (empty when the login uses the last connected address). */
    public ArrayList<QCL_IPInfoItem> getIPInfoList() {
        return mIPInfoList;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public VlinkController1_1 getVlinkController() {
        return mVlinkController;
    }

    /** true: when an address leads to another NAS, go on with the next address. */
    public boolean isAutoTryNextMethod() {
        return mAutoTryNextMethod;
    }

    public static class Builder {
        private final Context context;
        private QCL_Server server = null;
        private ArrayList<QCL_IPInfoItem> ipInfoList = null;
        private QBW_LoginStatusListener loginStatusListener = null;
        private VlinkController1_1 vlinkController = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setServer(QCL_Server server) {
            this.server = server;
            return this;
        }

        public Builder setIPInfoList(ArrayList<QCL_IPInfoItem> list) {
            this.ipInfoList = list;
            return this;
        }

        public Builder setLoginStatusListener(QBW_LoginStatusListener listener) {
            this.loginStatusListener = listener;
            return this;
        }

        public Builder setVlinkController(VlinkController1_1 controller) {
            this.vlinkController = controller;
            return this;
        }

        /** The login does not probe the addresses itself: the session manager probes them first (QBW_LoginHelper). */
        public Builder setCheckUrl(boolean checkUrl) {
            return this;
        }

        public QBW_AuthInfo build() {
            return new QBW_AuthInfo(this);
        }
    }
}
