package com.veldano.io.rtp.transform.srtp;

import org.jitsi.impl.neomedia.transform.srtp.SRTCPTransformer;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.srtp.SrtpContextFactory;
import org.jitsi.util.RTCPUtils;

/**
 * Protects and unprotects RTP and RTCP multiplexed on one transport (RFC 5761): RTCP packet types go
 * through SRTCP, everything else through SRTP.
 */
public class SRTPTransformer extends org.jitsi.impl.neomedia.transform.srtp.SRTPTransformer {

    private final SRTCPTransformer srtcpTransformer;

    /**
     * @param forwardFactory key material for outgoing packets
     * @param reverseFactory key material for incoming packets
     */
    public SRTPTransformer(SrtpContextFactory forwardFactory, SrtpContextFactory reverseFactory) {
        super(forwardFactory, reverseFactory);
        srtcpTransformer = new SRTCPTransformer(this);
    }

    @Override
    public RawPacket transform(RawPacket pkt) {
        return isRtcp(pkt) ? srtcpTransformer.transform(pkt) : super.transform(pkt);
    }

    @Override
    public RawPacket reverseTransform(RawPacket pkt) {
        return isRtcp(pkt) ? srtcpTransformer.reverseTransform(pkt) : super.reverseTransform(pkt);
    }

    private static boolean isRtcp(RawPacket pkt) {
        return RTCPUtils.isRtcp(pkt.getBuffer(), pkt.getOffset(), pkt.getLength());
    }

    /**
     * Closes both transformers; they share the key material, which is wiped once.
     */
    @Override
    public void close() {
        super.close();
        srtcpTransformer.close();
    }

}
