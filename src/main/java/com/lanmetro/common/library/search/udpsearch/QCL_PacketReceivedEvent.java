package com.lanmetro.common.library.search.udpsearch;

/** Called on the receive thread of QCL_UDPControllPoint for every datagram that arrives. */
public interface QCL_PacketReceivedEvent {

    void fire(QCL_PacketReceivedEventParam param);
}
