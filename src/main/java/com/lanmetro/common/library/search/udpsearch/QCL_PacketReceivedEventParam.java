package com.lanmetro.common.library.search.udpsearch;

/** One received datagram: its bytes and the sender. */
public class QCL_PacketReceivedEventParam {

    private final byte[] mData;
    private final String mAddress;

    public QCL_PacketReceivedEventParam(byte[] data, String address) {
        mData = data;
        mAddress = address;
    }

    public byte[] getByteArrayData() {
        return mData;
    }

    /** The sender as InetAddress.toString(), e.g. "/192.168.1.20". */
    public String getLocalAddress() {
        return mAddress;
    }
}
