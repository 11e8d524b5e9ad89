/*
 * Broadcasts the LAN search request and hands every reply to a callback on a thread of its own.
 * asyncStart reads the target from system properties, opens a broadcast socket and starts a thread
 * that sends the request up to SEND_TIMES times, SEND_INTERVAL_MS apart, while it listens.
 * asyncStop clears mRunning and closes the socket the thread shares, which wakes a blocked
 * receive. The public start and stop methods are synchronized, and a start while running is
 * ignored.
 */
package com.lanmetro.common.library.search.udpsearch;

import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.debugtools.DebugLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * LAN search: sends the search request (QCL_Protocols) to the search target and reports every datagram that
 * comes back until asyncStop(). The target is read at each start from the system properties
 * "lanmetro.udpsearch.address" (default 255.255.255.255) and "lanmetro.udpsearch.port" (default
 * QCL_Protocols.DEFAULT_PORT).
 */
public class QCL_UDPControllPoint {

    public static final String PROPERTY_ADDRESS = "lanmetro.udpsearch.address";
    public static final String PROPERTY_PORT = "lanmetro.udpsearch.port";
    public static final String DEFAULT_ADDRESS = "255.255.255.255";

    /**
     * The request is sent up to three times because a UDP broadcast can be lost; replies are still
     * read after the third send, until asyncStop.
     */
    private static final int SEND_TIMES = 3;
    /**
     * Also used as the receive timeout, so the loop wakes at least once a second to check the
     * resend time and mRunning.
     */
    private static final int SEND_INTERVAL_MS = 1000;
    /**
     * DatagramSocket.receive cuts any longer datagram to this size.
     */
    private static final int MAX_PACKET_SIZE = 2048;

    /**
     * volatile because the receive thread reads it while asyncStop writes it on another thread.
     */
    private volatile boolean mRunning = false;
    private DatagramSocket mSocket = null;
    private Thread mThread = null;

    public static String getSearchAddress() {
        return System.getProperty(PROPERTY_ADDRESS, DEFAULT_ADDRESS);
    }

    public static int getSearchPort() {
        try {
            // Surrounding spaces are trimmed; a non-numeric value such as "abc" falls back to
            // DEFAULT_PORT through the catch.
            return Integer.parseInt(System.getProperty(PROPERTY_PORT, String.valueOf(QCL_Protocols.DEFAULT_PORT)).trim());
        } catch (NumberFormatException e) {
            return QCL_Protocols.DEFAULT_PORT;
        }
    }

    public synchronized void asyncStart(final QCL_PacketReceivedEvent event) {
        if (mRunning) {
            return;
        }
        final String address = getSearchAddress();
        final int port = getSearchPort();
        try {
            // If the socket can't be opened, the error is logged and nothing starts; mRunning
            // stays false, so a later asyncStart can try again.
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
            mSocket.setSoTimeout(SEND_INTERVAL_MS);
        } catch (Exception e) {
            DebugLog.log(e);
            mSocket = null;
            return;
        }
        mRunning = true;
        // The thread keeps its own reference because asyncStop sets mSocket to null while the
        // thread may still be using the socket.
        final DatagramSocket socket = mSocket;
        mThread = new Thread("QCL_UDPControllPoint") {
            @Override
            public void run() {
                try {
                    InetAddress target = InetAddress.getByName(address);
                    byte[] request = QCL_Protocols.buildSearchRequest();
                    byte[] buffer = new byte[MAX_PACKET_SIZE];
                    int sent = 0;
                    // 0 makes the first send happen on the first pass; each send then sets the
                    // next one a second later.
                    long nextSend = 0;
                    while (mRunning) {
                        long now = System.currentTimeMillis();
                        if (sent < SEND_TIMES && now >= nextSend) {
                            socket.send(new DatagramPacket(request, request.length, target, port));
                            sent++;
                            nextSend = now + SEND_INTERVAL_MS;
                        }
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            // On a timeout the loop goes round again to resend or to notice a
                            // stop.
                            continue;
                        }
                        // receive can return a packet after asyncStop has cleared the flag; that
                        // packet is dropped, not reported.
                        if (!mRunning) {
                            break;
                        }
                        // Copies only the received bytes because buffer is reused for the next
                        // packet; a 300-byte reply gives a 300-byte array.
                        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
                        if (event != null) {
                            event.fire(new QCL_PacketReceivedEventParam(data, packet.getAddress().toString()));
                        }
                    }
                } catch (Exception e) {
                    // Closing the socket in asyncStop makes receive throw; that expected exception
                    // is not logged because mRunning is already false.
                    if (mRunning) {
                        DebugLog.log(e);
                    }
                } finally {
                    socket.close();
                }
            }
        };
        mThread.start();
    }

    /** Stops listening and closes the socket. */
    public synchronized void asyncStop() {
        mRunning = false;
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        mThread = null;
    }
}
