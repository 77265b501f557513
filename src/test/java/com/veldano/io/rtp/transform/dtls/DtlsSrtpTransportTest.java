/*
 * Runs a DTLS-SRTP handshake between two peers on loopback UDP sockets, each wired through
 * RTPTransformUDPConnector, then sends RTP and RTCP each way and checks that the other side gets
 * the plain bytes back. It also checks that a handshake record coming after the handshake gives no
 * data, and that a send-only side drops incoming RTP but still takes RTCP. A second test gives the
 * server a fingerprint that does not match the client's certificate and expects the handshake and
 * the first write to fail.
 */
package com.veldano.io.rtp.transform.dtls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.io.NIOStreamConnector;
import com.veldano.io.rtp.transform.RTPTransformUDPConnector;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ice4j.Transport;
import org.ice4j.socket.IceUdpSocketWrapper;
import org.jitsi.impl.neomedia.transform.TransformEngine;
import org.jitsi.impl.neomedia.transform.TransformEngineChain;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.RawPacket;
import org.junit.jupiter.api.Test;

/**
 * Two DTLS-SRTP controls on loopback sockets, one as DTLS client and one as server.
 */
class DtlsSrtpTransportTest {

    private static final byte[] RTP = { (byte) 0x80, 111, 0, 1, 0, 0, 3, (byte) 0xE8, 0x11, 0x22, 0x33, 0x44, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    private static final byte[] RTCP_RR = { (byte) 0x80, (byte) 201, 0, 1, 0x55, 0x66, 0x77, (byte) 0x88 };

    @Test
    void handshakeKeysSrtpBothWays() throws Exception {
        Peer client = new Peer(new DtlsControlImpl(false), DtlsControl.Setup.ACTIVE);
        Peer server = new Peer(new DtlsControlImpl(false), DtlsControl.Setup.PASSIVE);
        try {
            client.connect(server, server.control.getLocalFingerprint());
            server.connect(client, client.control.getLocalFingerprint());
            server.control.start();
            client.control.start();
            // Polls up to 100 times at 100 ms, so the handshake gets about ten seconds before the
            // assertion below fails.
            for (int i = 0; i < 100 && !(client.control.isStarted() && server.control.isStarted()); i++) {
                Thread.sleep(100);
            }
            assertTrue(client.control.isStarted() && server.control.isStarted());

            // each side can only unprotect what the other protected if the exported keys match;
            // packets are protected in place, so copies are written
            client.connector.getOutputStream().write(RTP.clone(), 0, RTP.length);
            // poll returns null after five seconds with nothing received, so a packet that does
            // not arrive fails the comparison.
            assertArrayEquals(RTP, server.received.poll(5, TimeUnit.SECONDS));
            server.connector.getOutputStream().write(RTCP_RR.clone(), 0, RTCP_RR.length);
            assertArrayEquals(RTCP_RR, client.received.poll(5, TimeUnit.SECONDS));
            // a handshake record after the handshake carries no application data
            byte[] record = { 22, (byte) 0xfe, (byte) 0xfd, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            // reverseTransform returning null means the record is consumed without giving a
            // packet.
            assertNull(((DtlsPacketTransformer) server.control.getTransformEngine().getRTPTransformer()).reverseTransform(record, 0, record.length));
            // a side that only sends drops a new RTP packet, but takes the RTCP about what it sends
            server.connector.setDirection(MediaDirection.SENDONLY);
            byte[] next = RTP.clone();
            // Changing one byte of the copy makes it a different packet from the one already sent.
            next[3] = 2;
            client.connector.getOutputStream().write(next, 0, next.length);
            client.connector.getOutputStream().write(RTCP_RR.clone(), 0, RTCP_RR.length);
            // The RTP copy was written first, so getting the receiver report as the next queued
            // item shows the RTP never reached packetReceived.
            assertArrayEquals(RTCP_RR, server.received.poll(5, TimeUnit.SECONDS));
        } finally {
            client.close();
            server.close();
        }
    }

    @Test
    void certificateNotMatchingTheFingerprintIsRejected() throws Exception {
        Peer client = new Peer(new DtlsControlImpl(false), DtlsControl.Setup.ACTIVE);
        Peer server = new Peer(new DtlsControlImpl(false), DtlsControl.Setup.PASSIVE);
        try {
            client.connect(server, server.control.getLocalFingerprint());
            // The fingerprint comes from a fresh, unrelated control, so the client's real
            // certificate cannot match it.
            server.connect(client, new DtlsControlImpl(false).getLocalFingerprint());
            server.control.start();
            client.control.start();
            // the write waits for the handshake, which fails, so nothing is protected and sent
            assertEquals(-1, client.connector.getOutputStream().write(RTP.clone(), 0, RTP.length));
            // A failed handshake leaves neither side started.
            assertFalse(client.control.isStarted() || server.control.isStarted());
        } finally {
            client.close();
            server.close();
        }
    }

    /**
     * As the connector's input processor, each peer gets received, unprotected packets in
     * packetReceived and gives the connector its control through getSrtpControl.
     */
    private static final class Peer implements IProRTPInputProcessor {

        /**
         * Port 0 binds a free ephemeral port on loopback; connect reads the bound address from the
         * socket.
         */
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

        final DtlsControlImpl control;

        final RTPTransformUDPConnector connector;

        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

        Peer(DtlsControlImpl control, DtlsControl.Setup setup) throws Exception {
            this.control = control;
            control.setSetup(setup);
            // wired as the media stream does it: control, then the engine chain, then the streams
            connector = new RTPTransformUDPConnector(new NIOStreamConnector(new IceUdpSocketWrapper(socket), Transport.UDP), this, null);
            control.setConnector(connector);
            connector.setEngine(new TransformEngineChain(new TransformEngine[] { control.getTransformEngine() }));
            // The returned stream is not kept; the call is made for its effect, last, after the
            // engine is set.
            connector.getInputStream();
        }

        void connect(Peer remote, String remoteFingerprint) throws Exception {
            // The fingerprint the other side must present is registered under its hash name.
            control.setRemoteFingerprints(Map.of("sha-256", remoteFingerprint));
            connector.addTarget((InetSocketAddress) remote.socket.getLocalSocketAddress());
        }

        @Override
        public void packetReceived(RawPacket pkt) {
            // Only the packet's own bytes, from its offset for its length, are copied, so the
            // queue holds arrays that can be compared directly.
            received.add(Arrays.copyOfRange(pkt.getBuffer(), pkt.getOffset(), pkt.getOffset() + pkt.getLength()));
        }

        @Override
        public SrtpControl getSrtpControl() {
            return control;
        }

        void close() {
            // The control is cleaned up before the connector and socket it uses are closed.
            control.cleanup(this);
            connector.close();
            socket.close();
        }

    }

}
