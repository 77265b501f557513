package com.veldano.io.rtp.transform.dtls;

import com.veldano.io.rtp.transform.srtp.SrtpControl;

/**
 * DTLS-SRTP control of a stream: local certificate fingerprint, remote fingerprints and the DTLS role
 * ({@link Setup}) from the SDP.
 */
public interface DtlsControl extends SrtpControl, org.jitsi.service.neomedia.DtlsControl {
}
