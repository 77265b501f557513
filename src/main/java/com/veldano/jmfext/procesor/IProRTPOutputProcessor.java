package com.veldano.jmfext.procesor;

import com.veldano.webrtc.RTCConnection;

/**
 * Sends RTP on behalf of a connection.
 */
public interface IProRTPOutputProcessor {

    /**
     * Sets the connection the packets are sent for.
     *
     * @param owner the connection
     */
    void setOwner(RTCConnection owner);

}
