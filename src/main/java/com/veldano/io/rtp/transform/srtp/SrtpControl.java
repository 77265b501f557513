package com.veldano.io.rtp.transform.srtp;

import com.veldano.io.rtp.AbstractRTPConnector;

/**
 * Controls the SRTP of a stream on the RTP connectors of this project.
 */
public interface SrtpControl extends org.jitsi.service.neomedia.SrtpControl {

    /**
     * @return true once the keys are in place and packets are protected
     */
    boolean isStarted();

    /**
     * @return true if this control carries the session that other streams of a bundle share
     */
    boolean isMaster();

    /**
     * Starts the key negotiation with the remote peer.
     */
    void start();

    /**
     * Sets the connector whose packets this control protects.
     *
     * @param connector the RTP connector
     */
    void setConnector(AbstractRTPConnector connector);

    /**
     * Only the project's own RTP connectors are supported.
     */
    @Override
    default void setConnector(org.jitsi.impl.neomedia.AbstractRTPConnector connector) {
        throw new IllegalArgumentException("Not a connector of this project: " + connector);
    }

}
