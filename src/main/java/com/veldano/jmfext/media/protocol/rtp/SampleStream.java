package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.BufferTransferSink;
import com.veldano.jmfext.media.protocol.IVeldaNoDataSourceStream;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.control.FormatControl;

import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sending stream that encodes or packetizes each offered sample on the caller's thread and hands
 * the RTP payloads to its buffer handler, numbered in order.
 */
public abstract class SampleStream extends AbstractPushBufferStream<SampleDataSource> implements IVeldaNoDataSourceStream {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final AtomicBoolean started = new AtomicBoolean(false);

    private volatile boolean muted;

    private IBufferHandler bufferHandler;

    private BufferTransferSink transferSink;

    private long sequenceNumber;

    protected SampleStream(SampleDataSource dataSource, FormatControl formatControl) {
        super(dataSource, formatControl);
    }

    /**
     * Encodes or packetizes the sample and hands out the payloads with {@link #handOut(Buffer)}.
     *
     * @return true if the sample was taken
     */
    protected abstract boolean encode(MediaSample sample);

    /**
     * Releases the encoder or packetizer when the stream stops; a later start opens a new one.
     */
    protected abstract void release();

    /**
     * @return true for a video stream
     */
    protected abstract boolean isVideo();

    @Override
    public boolean offer(MediaSample sample) {
        // not started, muted or empty samples are refused
        if (!started.get() || muted || !sample.hasBuffer() || sample.getBufferSize() <= 0) {
            return false;
        }
        try {
            return encode(sample);
        } catch (Exception e) {
            log.warn("Exception encoding {}", sample, e);
            return false;
        }
    }

    /**
     * Numbers the payload and passes it to the buffer handler.
     */
    protected void handOut(Buffer payload) {
        payload.setSequenceNumber(++sequenceNumber);
        IBufferHandler handler = bufferHandler;
        if (handler == null) {
            log.trace("No buffer handler, payload dropped");
        } else if (isVideo()) {
            handler.videoBufferReceived(payload);
        } else {
            handler.audioBufferReceived(payload);
        }
    }

    /**
     * Payloads leave through the buffer handler and the transfer sink, never through read, so read
     * always reports nothing.
     */
    @Override
    public void read(Buffer buffer) {
        buffer.setDiscard(true);
    }

    @Override
    public void start() throws IOException {
        if (started.compareAndSet(false, true)) {
            log.debug("start {}", this);
        }
    }

    @Override
    public void stop() {
        if (started.compareAndSet(true, false)) {
            log.debug("stop {}", this);
            release();
        }
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    @Override
    public void setBufferHandler(IBufferHandler handler) {
        this.bufferHandler = handler;
    }

    protected IBufferHandler getBufferHandler() {
        return bufferHandler;
    }

    @Override
    public BufferTransferSink getTransferSink() {
        return transferSink;
    }

    @Override
    public void setTransferSink(BufferTransferSink sink) {
        this.transferSink = sink;
    }

    @Override
    public String toString() {
        return String.format("%s [format=%s, started=%s, sequence=%d]", getClass().getSimpleName(), getFormat(), started, sequenceNumber);
    }

}
