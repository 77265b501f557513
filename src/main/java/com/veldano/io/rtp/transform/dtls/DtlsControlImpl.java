package com.veldano.io.rtp.transform.dtls;

import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.srtp.SrtpControl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.AlertLevel;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;
import org.jitsi.impl.neomedia.transform.SinglePacketTransformer;
import org.jitsi.service.neomedia.AbstractSrtpControl;
import org.jitsi.service.neomedia.SrtpControlType;
import org.jitsi.utils.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTLS-SRTP control of a stream. It holds a self-signed ECDSA certificate whose SHA-256 fingerprint goes
 * into the SDP, runs the DTLS handshake as client (setup active or actpass) or server (setup passive),
 * checks the peer's certificate against the fingerprints of the remote SDP and keys SRTP from the
 * handshake. In a bundle, the streams after the first use the session of the master control.
 */
public class DtlsControlImpl extends AbstractSrtpControl<DtlsTransformEngine> implements DtlsControl {

    private static final Logger log = LoggerFactory.getLogger(DtlsControlImpl.class);

    static final JcaTlsCrypto CRYPTO = new JcaTlsCryptoProvider().create(new SecureRandom());

    /**
     * The SRTP profiles offered, in order of preference.
     */
    static final int[] SRTP_PROFILES = { SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80, SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32 };

    private static final String HASH_FUNCTION = "sha-256";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final boolean srtpDisabled;

    private final PrivateKey privateKey;

    private final byte[] certificate;

    private final String localFingerprint;

    private volatile Map<String, String> remoteFingerprints;

    private volatile Setup setup = Setup.ACTPASS;

    private volatile AbstractRTPConnector connector;

    private volatile boolean masterSession;

    private volatile SrtpControl master;

    private volatile MediaType mediaType;

    private volatile boolean started;

    /**
     * Creates a control with a new certificate.
     *
     * @param srtpDisabled true to send media as DTLS application data instead of SRTP
     */
    public DtlsControlImpl(boolean srtpDisabled) {
        super(SrtpControlType.DTLS_SRTP);
        this.srtpDisabled = srtpDisabled;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            X500Name name = new X500Name("CN=WebRTC");
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, new SecureRandom()), new Date(now - DAY_MS), new Date(now + 30 * DAY_MS), name, keyPair.getPublic());
            certificate = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
            privateKey = keyPair.getPrivate();
            localFingerprint = fingerprint(HASH_FUNCTION, certificate);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create the DTLS certificate", e);
        }
    }

    /**
     * Creates a control for another stream of the same session, with the certificate of the given one.
     *
     * @param other the control whose certificate is shared
     */
    public DtlsControlImpl(DtlsControlImpl other) {
        super(SrtpControlType.DTLS_SRTP);
        srtpDisabled = other.srtpDisabled;
        privateKey = other.privateKey;
        certificate = other.certificate;
        localFingerprint = other.localFingerprint;
    }

    private static String fingerprint(String hashFunction, byte[] der) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(hashFunction.toUpperCase(Locale.ROOT)).digest(der);
        StringBuilder sb = new StringBuilder(digest.length * 3);
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static boolean isSupported(int protectionProfile) {
        return org.bouncycastle.util.Arrays.contains(SRTP_PROFILES, protectionProfile);
    }

    static void logAlert(String what, short alertLevel, short alertDescription, String message) {
        if (alertLevel == AlertLevel.warning) {
            log.debug("DTLS alert {}: {} {}", what, AlertDescription.getText(alertDescription), message);
        } else {
            log.warn("DTLS alert {}: {} {}", what, AlertDescription.getText(alertDescription), message);
        }
    }

    @Override
    protected DtlsTransformEngine createTransformEngine() {
        DtlsTransformEngine engine = new DtlsTransformEngine();
        engine.setDtlsControl(this);
        engine.setSetup(setup);
        if (connector != null) {
            engine.setConnector(connector);
        }
        return engine;
    }

    /**
     * Runs the handshake on the transport of the given transformer and, with SRTP, hands it the SRTP
     * transformer keyed by the handshake. Called from the transformer's handshake task.
     *
     * @param transformer the transformer of the connector
     * @throws IOException if the handshake fails
     */
    void start(DtlsPacketTransformer transformer) throws IOException {
        // with actpass we offered both roles and a passive peer leaves us active
        boolean client = transformer.setup != Setup.PASSIVE;
        log.debug("DTLS handshake as {} for {}", client ? "client" : "server", mediaType);
        DTLSTransport transport;
        SinglePacketTransformer srtpTransformer;
        if (client) {
            TlsClientImpl tlsClient = new TlsClientImpl(this, transformer);
            transport = new DTLSClientProtocol().connect(tlsClient, transformer.datagramTransport);
            srtpTransformer = tlsClient.getSrtpTransformer();
        } else {
            TlsServerImpl tlsServer = new TlsServerImpl(this, transformer);
            transport = new DTLSServerProtocol().accept(tlsServer, transformer.datagramTransport);
            srtpTransformer = tlsServer.getSrtpTransformer();
        }
        transformer.setDtlsTransport(transport);
        if (srtpTransformer != null) {
            transformer.setSrtpTransformer(srtpTransformer);
        }
        started = true;
        log.debug("DTLS handshake done for {}, SRTP: {}", mediaType, srtpTransformer != null);
    }

    /**
     * Accepts the peer's certificate if it matches one of the fingerprints of the remote SDP.
     */
    void verifyCertificate(Certificate peerCertificate) throws IOException {
        Map<String, String> fingerprints = remoteFingerprints;
        if (peerCertificate == null || peerCertificate.isEmpty() || fingerprints == null) {
            throw new TlsFatalAlert(AlertDescription.bad_certificate);
        }
        byte[] der = peerCertificate.getCertificateAt(0).getEncoded();
        for (Map.Entry<String, String> entry : fingerprints.entrySet()) {
            try {
                if (fingerprint(entry.getKey(), der).equalsIgnoreCase(entry.getValue().trim())) {
                    return;
                }
            } catch (NoSuchAlgorithmException e) {
                log.debug("Unsupported fingerprint hash function: {}", entry.getKey());
            }
        }
        throw new TlsFatalAlert(AlertDescription.bad_certificate, "Certificate does not match the remote fingerprint");
    }

    /**
     * @return the local certificate and key as credentials of the given handshake
     */
    TlsCredentialedSigner createSigner(TlsContext context) throws IOException {
        TlsCertificate tlsCertificate = CRYPTO.createCertificate(certificate);
        SignatureAndHashAlgorithm algorithm = TlsUtils.isTLSv12(context) ? SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa) : null;
        return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), CRYPTO, privateKey, new Certificate(new TlsCertificate[] { tlsCertificate }), algorithm);
    }

    @Override
    public void start() {
        log.debug("start {} master: {}", mediaType, masterSession);
        getTransformEngine().start();
    }

    @Override
    public void start(MediaType mediaType) {
        setMediaType(mediaType);
        start();
    }

    /**
     * Releases the DTLS session and SRTP keys of this control once a stream using it closes.
     */
    @Override
    public void cleanup(Object user) {
        log.debug("cleanup {} by {}", mediaType, user);
        started = false;
        doCleanup();
    }

    @Override
    public boolean isStarted() {
        SrtpControl master = this.master;
        return master != null ? master.isStarted() : started;
    }

    @Override
    public boolean isMaster() {
        return masterSession;
    }

    @Override
    public void setMasterSession(boolean masterSession) {
        this.masterSession = masterSession;
    }

    /**
     * Makes this control ride on the session of the given master control (bundle).
     */
    @Override
    public void setMultistream(org.jitsi.service.neomedia.SrtpControl master) {
        if (!(master instanceof SrtpControl)) {
            throw new IllegalArgumentException("Not a control of this project: " + master);
        }
        this.master = (SrtpControl) master;
        masterSession = false;
    }

    public boolean isSrtpDisabled() {
        return srtpDisabled;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public void setConnector(AbstractRTPConnector connector) {
        this.connector = connector;
        getTransformEngine().setConnector(connector);
    }

    @Override
    public String getLocalFingerprint() {
        return localFingerprint;
    }

    @Override
    public String getLocalFingerprintHashFunction() {
        return HASH_FUNCTION;
    }

    /**
     * @param remoteFingerprints fingerprints of the remote certificate by hash function (e.g. "sha-256")
     */
    @Override
    public void setRemoteFingerprints(Map<String, String> remoteFingerprints) {
        Map<String, String> fingerprints = new HashMap<>();
        remoteFingerprints.forEach((hash, fingerprint) -> fingerprints.put(hash.toLowerCase(Locale.ROOT), fingerprint));
        this.remoteFingerprints = fingerprints;
    }

    @Override
    public void setSetup(Setup setup) {
        this.setup = setup;
        if (transformEngine != null) {
            transformEngine.setSetup(setup);
        }
    }

    @Override
    public Setup getSetup() {
        return setup;
    }

    /**
     * RTP and RTCP always share one transport here.
     */
    @Override
    public void setRtcpmux(boolean rtcpmux) {
        if (!rtcpmux) {
            throw new UnsupportedOperationException("RTCP is multiplexed with RTP");
        }
    }

    @Override
    public boolean getSecureCommunicationStatus() {
        return isStarted() && !srtpDisabled;
    }

    /**
     * The keys are negotiated on the media path; signaling carries only fingerprints.
     */
    @Override
    public boolean requiresSecureSignalingTransport() {
        return false;
    }

}
