package com.veldano.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedTransferQueue;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.Component;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.socket.IceSocketWrapper;
import org.ice4j.stack.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream connector over the ICE-selected socket of a stream. A reader thread receives the datagrams of the
 * socket and queues them for the RTP input stream; RTP and RTCP share the socket.
 */
public class NIOStreamConnector implements StreamConnector {

    private static final Logger log = LoggerFactory.getLogger(NIOStreamConnector.class);

    /**
     * Largest datagram read; RTP, RTCP and DTLS records stay below the path MTU.
     */
    private static final int RECEIVE_SIZE = 2048;

    /**
     * Receive timeout in milliseconds, after which the reader checks whether it was stopped.
     */
    private static final int RECEIVE_TIMEOUT = 500;

    private final IceSocketWrapper socket;

    private final Transport transport;

    private final LinkedTransferQueue<RawMessage> incomingQueue = new LinkedTransferQueue<>();

    private volatile Thread reader;

    private volatile String name;

    /**
     * Creates a connector on the socket of the nominated pair whose local candidate is given.
     *
     * @param candidate local candidate of the nominated pair
     */
    public NIOStreamConnector(LocalCandidate candidate) {
        this(socketOf(candidate), candidate.getTransport());
    }

    /**
     * Creates a connector on the given ICE socket.
     *
     * @param socket the socket to send and receive through
     * @param transport its transport
     */
    public NIOStreamConnector(IceSocketWrapper socket, Transport transport) {
        this.socket = socket;
        this.transport = transport;
        this.name = socket != null ? String.valueOf(socket.getLocalSocketAddress()) : "unbound";
        started();
    }

    /**
     * With the component socket of ice4j 3.0 (the default) every pair of a component reads and writes
     * through the component's socket, which only accepts datagrams from validated remote addresses.
     */
    private static IceSocketWrapper socketOf(LocalCandidate candidate) {
        Component component = candidate.getParentComponent();
        CandidatePair pair = component.getSelectedPair();
        return pair != null ? pair.getIceSocketWrapper() : component.getSocketWrapper();
    }

    private void read() {
        byte[] buf = new byte[RECEIVE_SIZE];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        TransportAddress local = new TransportAddress((InetSocketAddress) socket.getLocalSocketAddress(), transport);
        try {
            DatagramSocket udp = socket.getUDPSocket();
            if (udp != null) {
                udp.setSoTimeout(RECEIVE_TIMEOUT);
            }
            while (reader == Thread.currentThread()) {
                packet.setLength(buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (packet.getLength() > 0) {
                    TransportAddress remote = new TransportAddress((InetSocketAddress) packet.getSocketAddress(), transport);
                    incomingQueue.offer(RawMessage.build(buf, packet.getLength(), remote, local));
                }
            }
        } catch (IOException e) {
            if (reader == Thread.currentThread()) {
                log.debug("Receive ended on {}: {}", name, e.toString());
            }
        }
        log.debug("Reader stopped on {}", name);
    }

    @Override
    public IceSocketWrapper getSocket() {
        return socket;
    }

    @Override
    public BlockingQueue<RawMessage> getIncomingMessageQueue() {
        return incomingQueue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DatagramSocket getDataSocket() {
        return socket != null ? socket.getUDPSocket() : null;
    }

    /**
     * RTCP is multiplexed with RTP, so the control socket is the data socket.
     */
    @Override
    public DatagramSocket getControlSocket() {
        return getDataSocket();
    }

    @Override
    public Socket getDataTCPSocket() {
        return socket != null ? socket.getTCPSocket() : null;
    }

    @Override
    public Socket getControlTCPSocket() {
        return getDataTCPSocket();
    }

    @Override
    public Protocol getProtocol() {
        return transport == Transport.TCP ? Protocol.TCP : Protocol.UDP;
    }

    @Override
    public boolean isRtcpmux() {
        return true;
    }

    /**
     * Starts the reader thread unless it runs already.
     */
    @Override
    public synchronized void started() {
        if (reader == null && socket != null) {
            Thread t = new Thread(this::read, "NIOStreamConnector-" + name);
            t.setDaemon(true);
            reader = t;
            t.start();
        }
    }

    /**
     * Stops the reader thread; it ends within the receive timeout.
     */
    @Override
    public synchronized void stopped() {
        reader = null;
    }

    /**
     * Stops reading and drops what was queued. The socket belongs to the ICE agent, which closes it.
     */
    @Override
    public void close() {
        stopped();
        incomingQueue.clear();
    }

    @Override
    public String toString() {
        return "NIOStreamConnector [" + name + " " + transport + " " + (socket != null ? socket.getLocalSocketAddress() : null) + "]";
    }

}
