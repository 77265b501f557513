package com.veldano.io.rtp.transform;

import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;

/**
 * RTP connector for ICE over TCP. The ICE socket frames the TCP stream into datagrams, so the transport
 * works as over UDP.
 */
public class RTPTransformTCPConnector extends RTPTransformUDPConnector {

    public RTPTransformTCPConnector(org.jitsi.service.neomedia.StreamConnector connector, IProRTPInputProcessor processor, RTCConnection conn) {
        super(connector, processor, conn);
    }

}
