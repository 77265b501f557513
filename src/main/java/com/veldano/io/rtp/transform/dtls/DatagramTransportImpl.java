package com.veldano.io.rtp.transform.dtls;

import com.veldano.io.rtp.AbstractRTPConnector;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.DatagramTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The datagram transport of a DTLS session: records from the peer are queued by the packet transformer
 * as they arrive, records to the peer go out through the output stream of the RTP connector.
 */
public class DatagramTransportImpl implements DatagramTransport {

    private static final Logger log = LoggerFactory.getLogger(DatagramTransportImpl.class);

    /**
     * Ethernet MTU less the IPv4 and UDP headers.
     */
    private static final int LIMIT = 1500 - 20 - 8;

    private static final byte[] CLOSED = new byte[0];

    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    private volatile AbstractRTPConnector connector;

    private volatile boolean closed;

    void setConnector(AbstractRTPConnector connector) {
        this.connector = connector;
    }

    /**
     * Queues a record received from the peer for {@link #receive(byte[], int, int, int)}.
     */
    void queueReceive(byte[] buf, int off, int len) {
        if (!closed) {
            received.offer(Arrays.copyOfRange(buf, off, off + len));
        }
    }

    @Override
    public int getReceiveLimit() {
        return LIMIT;
    }

    @Override
    public int getSendLimit() {
        return LIMIT;
    }

    /**
     * @return the number of bytes received, or -1 if nothing arrived within the wait
     */
    @Override
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
        byte[] data;
        try {
            data = received.poll(Math.max(waitMillis, 1), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while receiving");
        }
        if (closed) {
            throw new IOException("Datagram transport closed");
        }
        if (data == null) {
            return -1;
        }
        int n = Math.min(len, data.length);
        System.arraycopy(data, 0, buf, off, n);
        return n;
    }

    /**
     * Lost records are sent again by the DTLS retransmission, so a record the stream drops is only logged.
     */
    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
        AbstractRTPConnector connector = this.connector;
        if (closed || connector == null) {
            throw new IOException(closed ? "Datagram transport closed" : "No connector");
        }
        if (connector.getOutputStream().write(buf, off, len) < 0) {
            log.debug("DTLS record of {} bytes not sent", len);
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        received.clear();
        // wakes a receive that is waiting
        received.offer(CLOSED);
    }

}
