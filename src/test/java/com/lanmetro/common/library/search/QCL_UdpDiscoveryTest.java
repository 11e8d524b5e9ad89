package com.lanmetro.common.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEvent;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEventParam;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * LAN discovery on loopback: the search request reaches a responder at the configured target, and its answer
 * comes back to the listener and parses into what the search list and the login's IP-change check read.
 */
public class QCL_UdpDiscoveryTest {

    private DatagramSocket mResponder;

    @After
    public void tearDown() {
        QCL_UDPControllPoint.setSearchTarget(null, 0);
        System.clearProperty(QCL_UDPControllPoint.PROPERTY_ADDRESS);
        System.clearProperty(QCL_UDPControllPoint.PROPERTY_PORT);
        if (mResponder != null) {
            mResponder.close();
        }
    }

    @Test
    public void searchReachesTargetAndAnswerIsParsed() throws Exception {
        mResponder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        final byte[] answer = ("LMDISCOVER/1 ANSWER 00-08-9b-12-34-56\n" + "name=TestNAS\n" + "model=TS-X53\n"
                + "display_model=TS-453D\n" + "fw_version=5.1.0\n" + "lan_ip=127.0.0.1, 10.0.0.7\n"
                + "system_port=8080\r\n" + "system_ssl_port=443\n" + "web_port=80\n").getBytes(StandardCharsets.UTF_8);
        final BlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
        Thread responder = new Thread() {
            @Override
            public void run() {
                try {
                    byte[] buf = new byte[512];
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    mResponder.receive(in);
                    requests.add(Arrays.copyOf(in.getData(), in.getLength()));
                    mResponder.send(new DatagramPacket(answer, answer.length, in.getAddress(), in.getPort()));
                } catch (Exception e) {
                    // socket closed by tearDown
                }
            }
        };
        responder.start();

        System.setProperty(QCL_UDPControllPoint.PROPERTY_ADDRESS, "127.0.0.1");
        System.setProperty(QCL_UDPControllPoint.PROPERTY_PORT, String.valueOf(mResponder.getLocalPort()));
        final BlockingQueue<QCL_PacketReceivedEventParam> received = new LinkedBlockingQueue<>();
        QCL_UDPControllPoint point = new QCL_UDPControllPoint();
        point.asyncStart(new QCL_PacketReceivedEvent() {
            @Override
            public void fire(QCL_PacketReceivedEventParam param) {
                received.add(param);
            }
        });
        try {
            byte[] request = requests.poll(5, TimeUnit.SECONDS);
            assertEquals(QCL_Protocols.SEARCH_REQUEST, new String(request, StandardCharsets.US_ASCII));

            QCL_PacketReceivedEventParam param = received.poll(5, TimeUnit.SECONDS);
            byte[] packet = param.getByteArrayData();
            assertEquals("/127.0.0.1", param.getLocalAddress());
            assertTrue(QCL_Protocols.isAnswerPacket(packet));
            // the login handler compares this with the saved MAC after turning '-' into ':'
            assertEquals("00:08:9b:12:34:56", QCL_Protocols.getCmdHeaderMacAddress(packet).replaceAll("-", ":"));
            assertEquals("TestNAS", QCL_Protocols.getServerName(packet));
            assertEquals("TS-453D", QCL_Protocols.getDisplayModelName(packet));
            assertEquals("5.1.0", QCL_Protocols.getFWVersion(packet));
            assertEquals(Arrays.asList("127.0.0.1", "10.0.0.7"), QCL_Protocols.getLanIPList(packet));
            assertEquals("8080", QCL_Protocols.getSystemPort(packet));
            assertEquals("443", QCL_Protocols.getSystemSSLPort(packet));
            assertEquals("", QCL_Protocols.getWebSSLPort(packet));
        } finally {
            point.asyncStop();
        }
    }

    @Test
    public void ownRequestIsNoAnswer() {
        byte[] request = QCL_Protocols.buildSearchRequest();
        assertTrue(!QCL_Protocols.isAnswerPacket(request));
        assertEquals("", QCL_Protocols.getCmdHeaderMacAddress(request));
        assertTrue(QCL_Protocols.parseAnswer(request).isEmpty());
    }
}
