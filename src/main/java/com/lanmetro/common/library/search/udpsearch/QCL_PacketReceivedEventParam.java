package com.lanmetro.common.library.search.udpsearch;

/** One received datagram: its bytes and the sender. */
public class QCL_PacketReceivedEventParam {

    private final byte[] mData;
    private final String mAddress;
    private final int mPort;

    public QCL_PacketReceivedEventParam(byte[] data, String address, int port) {
        mData = data;
        mAddress = address;
        mPort = port;
    }

    public byte[] getByteArrayData() {
        return mData;
    }

    /** The sender as InetAddress.toString(), e.g. "/192.168.1.20". */
    public String getLocalAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }
}
