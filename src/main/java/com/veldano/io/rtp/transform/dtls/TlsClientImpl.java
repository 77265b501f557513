/*
 * Runs the client side of a DTLS-SRTP handshake through the hooks that Bouncy Castle's
 * DefaultTlsClient calls as the handshake proceeds. getClientExtensions offers DtlsControlImpl's
 * SRTP profiles. processServerExtensions records the one profile the server answers with.
 * notifyHandshakeComplete turns that profile and the handshake context into the SRTP transformer
 * that getSrtpTransformer returns. Certificate checks and the local signer come from
 * DtlsControlImpl, and alerts go to the DtlsPacketTransformer and the log. With SRTP disabled on
 * the control, no profile is negotiated and the transformer stays null.
 */
package com.veldano.io.rtp.transform.dtls;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.jitsi.impl.neomedia.transform.SinglePacketTransformer;

/**
 * The DTLS client side (a=setup:active) of a DTLS-SRTP handshake.
 */
class TlsClientImpl extends DefaultTlsClient {

    private final DtlsControlImpl control;

    private final DtlsPacketTransformer transformer;

    /**
     * Written by processServerExtensions and read by notifyHandshakeComplete, so it stays 0 when
     * SRTP is disabled.
     */
    private int protectionProfile;

    /**
     * Null until a handshake with SRTP enabled completes.
     */
    private SinglePacketTransformer srtpTransformer;

    TlsClientImpl(DtlsControlImpl control, DtlsPacketTransformer transformer) {
        super(DtlsControlImpl.CRYPTO);
        this.control = control;
        this.transformer = transformer;
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
        // Offers DTLS 1.2 as the highest version while still accepting DTLS 1.0.
        return ProtocolVersion.DTLSv12.downTo(ProtocolVersion.DTLSv10);
    }

    @Override
    public Hashtable getClientExtensions() throws IOException {
        // ensureExtensionsInitialised gives a table that can be added to even if the superclass
        // returned none.
        Hashtable extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
        if (!control.isSrtpDisabled()) {
            // The empty byte array is the MKI, so no master key identifier is requested.
            TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(DtlsControlImpl.SRTP_PROFILES, TlsUtils.EMPTY_BYTES));
        }
        return extensions;
    }

    /**
     * The server must pick one of the offered SRTP profiles.
     */
    @Override
    public void processServerExtensions(Hashtable serverExtensions) throws IOException {
        super.processServerExtensions(serverExtensions);
        if (!control.isSrtpDisabled()) {
            UseSRTPData srtp = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
            int[] profiles = srtp == null ? null : srtp.getProtectionProfiles();
            // The server must echo exactly one profile that DtlsControlImpl supports. A missing
            // extension, an empty list, several profiles or an unknown value all abort the
            // handshake with illegal_parameter.
            if (profiles == null || profiles.length != 1 || !DtlsControlImpl.isSupported(profiles[0])) {
                throw new TlsFatalAlert(AlertDescription.illegal_parameter);
            }
            protectionProfile = profiles[0];
        }
    }

    @Override
    public TlsAuthentication getAuthentication() {
        return new TlsAuthentication() {
            @Override
            public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
                // An IOException thrown by verifyCertificate propagates and fails the handshake.
                control.verifyCertificate(serverCertificate.getCertificate());
            }

            @Override
            public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
                // The signer is built for this handshake's context whenever the server asks for a
                // certificate; the request's certificate types are not consulted.
                return control.createSigner(context);
            }
        };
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
        // Only causes that are Exceptions are passed on; any other Throwable becomes null.
        transformer.handleAlert(this, alertLevel, alertDescription, message, cause instanceof Exception ? (Exception) cause : null);
        DtlsControlImpl.logAlert("raised", alertLevel, alertDescription, message);
    }

    @Override
    public void notifyAlertReceived(short alertLevel, short alertDescription) {
        // A received alert carries no message or cause, so both are passed as null.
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
