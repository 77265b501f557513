package com.veldano.io.rtp.transform;

/**
 * A packet transformer that tells whether it can transform yet (for DTLS-SRTP: whether the keys are
 * negotiated).
 */
public interface PacketTransformer extends org.jitsi.impl.neomedia.transform.PacketTransformer {

    /**
     * @return true once packets can be transformed
     */
    boolean isReady();

}
