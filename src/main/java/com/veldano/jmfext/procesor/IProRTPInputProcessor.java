package com.veldano.jmfext.procesor;

import com.veldano.io.rtp.transform.srtp.SrtpControl;

import org.jitsi.service.neomedia.RawPacket;

/**
 * Takes the RTP and RTCP packets a connector has read and unprotected.
 */
public interface IProRTPInputProcessor {

    /**
     * Handles one packet read from the network.
     *
     * @param packet the unprotected packet
     */
    void packetReceived(RawPacket packet);

    /**
     * @return the SRTP control protecting the packets
     */
    SrtpControl getSrtpControl();

}
