/*
 * Values are collected on the nested Builder in any order and copied once by build() into final
 * fields, so a built object never changes. The address and port start as "" and a null passed for
 * either is stored as ""; the server is kept as given and stays null if never set.
 */
package com.lanmetro.common.library.datastruct;

/** A server together with the address and port a login last reached it through. */
public class QCL_NASControlInfo {

    private final String mConnectionIp;
    private final String mConnectionPort;
    private final QCL_Server mServer;

    /**
     * Only build() calls this constructor, so every instance comes from a Builder.
     */
    private QCL_NASControlInfo(Builder builder) {
        mConnectionIp = builder.mConnectionIp;
        mConnectionPort = builder.mConnectionPort;
        mServer = builder.mServer;
    }

    public QCL_Server getServer() { return mServer; }

    public static class Builder {
        private String mConnectionIp = "";
        private String mConnectionPort = "";
        private QCL_Server mServer;

        public Builder setConnectionIp(String ip) {
            mConnectionIp = ip == null ? "" : ip;
            return this;
        }

        public Builder setConnectionPort(String port) {
            mConnectionPort = port == null ? "" : port;
            return this;
        }

        public Builder setServer(QCL_Server server) {
            mServer = server;
            return this;
        }

        public QCL_NASControlInfo build() {
            return new QCL_NASControlInfo(this);
        }
    }
}
