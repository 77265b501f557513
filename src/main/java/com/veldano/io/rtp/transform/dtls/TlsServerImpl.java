/*
 * Runs the server side of a DTLS-SRTP handshake on Bouncy Castle's DefaultTlsServer. It serves
 * only ECDHE_ECDSA suites the crypto provider can perform and signs with DtlsControlImpl's signer.
 * It also requests a client certificate and hands it to DtlsControlImpl for checking.
 * processClientExtensions chooses the SRTP profile, and getServerExtensions echoes it in the
 * server hello, so the choice must already be made when the extensions are built.
 * notifyHandshakeComplete builds the SRTP transformer from that profile and the handshake context.
 * Alerts go to the DtlsPacketTransformer and the log. With SRTP disabled, no use_srtp answer is
 * sent and the transformer stays null.
 */
package com.veldano.io.rtp.transform.dtls;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.jitsi.impl.neomedia.transform.SinglePacketTransformer;

/**
 * The DTLS server side (a=setup:passive) of a DTLS-SRTP handshake. It asks the client for its certificate,
 * whose fingerprint must match the SDP.
 */
class TlsServerImpl extends DefaultTlsServer {

    /**
     * The local certificate is ECDSA, so only ECDSA suites can be served.
     */
    private static final int[] CIPHER_SUITES = { CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA };

    private final DtlsControlImpl control;

    private final DtlsPacketTransformer transformer;

    /**
     * Holds -1 while a profile is being chosen. It never stays negative, because a failed choice
     * throws. It stays 0 with SRTP disabled.
     */
    private int protectionProfile;

    private SinglePacketTransformer srtpTransformer;

    TlsServerImpl(DtlsControlImpl control, DtlsPacketTransformer transformer) {
        super(DtlsControlImpl.CRYPTO);
        this.control = control;
        this.transformer = transformer;
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
        return ProtocolVersion.DTLSv12.downTo(ProtocolVersion.DTLSv10);
    }

    @Override
    protected int[] getSupportedCipherSuites() {
        // Filters CIPHER_SUITES down to those the crypto provider can perform, keeping the listed
        // order.
        return TlsUtils.getSupportedCipherSuites(getCrypto(), CIPHER_SUITES);
    }

    @Override
    protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
        // Supplies the credentials for the ECDSA suites, which are the only suites CIPHER_SUITES
        // contains.
        return control.createSigner(context);
    }

    @Override
    public CertificateRequest getCertificateRequest() {
        // The signature_algorithms list belongs in the request only from DTLS 1.2 on; for DTLS 1.0
        // it is null.
        Vector signatureAlgorithms = TlsUtils.isSignatureAlgorithmsExtensionAllowed(context.getServerVersion()) ? TlsUtils.getDefaultSupportedSignatureAlgorithms(context) : null;
        // The client may send either an ECDSA or an RSA certificate. The null authorities list
        // names no required certificate authority.
        return new CertificateRequest(new short[] { ClientCertificateType.ecdsa_sign, ClientCertificateType.rsa_sign }, signatureAlgorithms, null);
    }

    @Override
    public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
        // An exception from verifyCertificate fails the handshake before it completes.
        control.verifyCertificate(clientCertificate);
    }

    /**
     * Picks the first local SRTP profile the client offers.
     */
    @Override
    public void processClientExtensions(Hashtable clientExtensions) throws IOException {
        super.processClientExtensions(clientExtensions);
        if (!control.isSrtpDisabled()) {
            UseSRTPData srtp = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
            // A client without the use_srtp extension offers nothing and so fails the check below.
            int[] offered = srtp == null ? new int[0] : srtp.getProtectionProfiles();
            protectionProfile = -1;
            // The local order decides, not the client's. If SRTP_PROFILES lists A then B and the
            // client offers B then A, the loop stops at A.
            for (int i = 0; i < DtlsControlImpl.SRTP_PROFILES.length && protectionProfile < 0; i++) {
                if (org.bouncycastle.util.Arrays.contains(offered, DtlsControlImpl.SRTP_PROFILES[i])) {
                    protectionProfile = DtlsControlImpl.SRTP_PROFILES[i];
                }
            }
            if (protectionProfile < 0) {
                // No profile is common to both sides, so the handshake is refused.
                throw new TlsFatalAlert(AlertDescription.handshake_failure);
            }
        }
    }

    @Override
    public Hashtable getServerExtensions() throws IOException {
        Hashtable extensions = super.getServerExtensions();
        if (!control.isSrtpDisabled()) {
            // Answers with exactly the one chosen profile, which is what the client side requires.
            TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(new int[] { protectionProfile }, TlsUtils.EMPTY_BYTES));
        }
        return extensions;
    }

    /**
     * The SRTP keys are exported while the handshake's secrets are still held.
     */
    @Override
    public void notifyHandshakeComplete() throws IOException {
        super.notifyHandshakeComplete();
        if (!control.isSrtpDisabled()) {
            srtpTransformer = transformer.createSrtpTransformer(protectionProfile, context);
        }
    }

    @Override
    public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause) {
        // Only causes that are Exceptions are forwarded; any other Throwable becomes null.
        transformer.handleAlert(this, alertLevel, alertDescription, message, cause instanceof Exception ? (Exception) cause : null);
        DtlsControlImpl.logAlert("raised", alertLevel, alertDescription, message);
    }

    @Override
    public void notifyAlertReceived(short alertLevel, short alertDescription) {
        transformer.handleAlert(this, alertLevel, alertDescription, null, null);
        DtlsControlImpl.logAlert("received", alertLevel, alertDescription, null);
    }

    /**
     * @return the SRTP transformer keyed by the handshake, null with SRTP disabled
     */
    SinglePacketTransformer getSrtpTransformer() {
        return srtpTransformer;
    }

}
