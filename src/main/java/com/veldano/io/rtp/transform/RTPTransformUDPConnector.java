package com.veldano.io.rtp.transform;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.RTPConnectorInputStream;
import com.veldano.io.rtp.RTPConnectorOutputStream;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;

import java.io.IOException;

import javax.media.protocol.PushSourceStream;
import javax.media.rtp.OutputDataStream;

import org.jitsi.impl.neomedia.transform.TransformEngine;
import org.jitsi.impl.neomedia.transform.TransformEngineChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTP connector whose streams pass every packet through the packet transformer of its transform engine
 * (DTLS-SRTP). RTP and RTCP are multiplexed on one socket, so the data and control streams are the same.
 */
public class RTPTransformUDPConnector extends AbstractRTPConnector {

    private static final Logger log = LoggerFactory.getLogger(RTPTransformUDPConnector.class);

    private TransformEngine engine;

    /**
     * @param connector the stream connector, a {@link StreamConnector} of this project
     * @param processor the processor of incoming packets
     * @param conn the owning connection
     */
    public RTPTransformUDPConnector(org.jitsi.service.neomedia.StreamConnector connector, IProRTPInputProcessor processor, RTCConnection conn) {
        super((StreamConnector) connector, processor, conn);
    }

    /**
     * Sets the engine whose transformer protects outgoing and unprotects incoming packets, and hands its
     * transformer to the streams already created.
     *
     * @param engine the engine, or a chain holding it
     */
    public void setEngine(TransformEngine engine) {
        log.debug("setEngine: {}", engine);
        this.engine = engine;
        PacketTransformer transformer = getTransformer();
        if (transformer != null) {
            if (inputStream != null) {
                inputStream.addTransformer(transformer);
            }
            if (outputStream != null) {
                outputStream.addTransformer(transformer);
            }
        }
    }

    /**
     * The streams work on the byte level of the engine's own transformer, so a chain is searched for the
     * engine whose transformer is one of this project.
     */
    private PacketTransformer getTransformer() {
        TransformEngine[] engines = engine instanceof TransformEngineChain ? ((TransformEngineChain) engine).getEngineChain() : new TransformEngine[] { engine };
        for (TransformEngine e : engines) {
            if (e != null && e.getRTPTransformer() instanceof PacketTransformer) {
                return (PacketTransformer) e.getRTPTransformer();
            }
        }
        return null;
    }

    @Override
    protected RTPConnectorInputStream createInputStream() throws IOException {
        RTPConnectorInputStream in = new RTPConnectorInputStream(connector, processor);
        in.setRTCConnection(rtcConnection);
        PacketTransformer transformer = getTransformer();
        if (transformer != null) {
            in.addTransformer(transformer);
        }
        return in;
    }

    @Override
    protected RTPConnectorOutputStream createOutputStream() throws IOException {
        RTPConnectorOutputStream out = new RTPConnectorOutputStream(connector);
        out.setRTCConnection(rtcConnection);
        PacketTransformer transformer = getTransformer();
        if (transformer != null) {
            out.addTransformer(transformer);
        }
        return out;
    }

    @Override
    public OutputDataStream getDataOutputStream() throws IOException {
        return getOutputStream();
    }

    @Override
    public OutputDataStream getControlOutputStream() throws IOException {
        return getOutputStream();
    }

    /**
     * Incoming packets are pushed to the input processor, not read from a source stream.
     */
    @Override
    public PushSourceStream getDataInputStream() throws IOException {
        throw new UnsupportedOperationException("Incoming packets go to the input processor");
    }

    @Override
    public PushSourceStream getControlInputStream() throws IOException {
        throw new UnsupportedOperationException("Incoming packets go to the input processor");
    }

}
