package com.veldano.io.rtp.transform.dtls;

import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.io.rtp.transform.srtp.SRTPTransformer;
import com.veldano.webrtc.plugin.WebRTCPlugin;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.AlertLevel;
import org.bouncycastle.tls.ContentType;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.TlsClientContext;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsPeer;
import org.bouncycastle.tls.TlsServerContext;
import org.bouncycastle.tls.TlsUtils;
import org.jitsi.impl.neomedia.transform.SinglePacketTransformer;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.srtp.SrtpContextFactory;
import org.jitsi.srtp.SrtpPolicy;
import org.jitsi.utils.logging2.LoggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the functionality which implements the use of DTLS-SRTP (ensures
 * the secure communication of RTP data). Provides a
 * <code>PacketTransformer</code> for the purposes of integrating
 * DTLS-SRTP in <code>MediaStream</code>.
 *
 */
public class DtlsPacketTransformer extends SinglePacketTransformer implements PacketTransformer {

	/**
	 * The Logger used by the <code>DtlsPacketTransformer</code> class and its
	 * instances for logging output.
	 */
	static final Logger logger = LoggerFactory.getLogger(DtlsPacketTransformer.class);

	// shared ability to override wait time for ready srtp transformer
	private static long readyWaitMs = 1500;

	/**
	 * The length of the header of a DTLS record.
	 */
	static final int recordHeaderLength = 13;

	/**
	 * The wait time passed to {@link DTLSTransport} when receiving.
	 */
	private static final int receiveWaitMs = 1;

	/**
	 * The <code>AbstractRTPConnector</code> which uses this
	 * <code>PacketTransformer</code>.
	 */
	AbstractRTPConnector connector;

	/**
	 * Handshake task submitted by start(); it stays null until start() runs.
	 */
	private Future<?> task;

	/**
	 * The <code>DatagramTransport</code> which enables the cooperation between
	 * {@link #dtlsTransport} and {@link #connector}.
	 */
	DatagramTransportImpl datagramTransport;

	/**
	 * The <code>DTLSTransport</code> which represents a DTLS session.
	 */
	private DTLSTransport dtlsTransport;

	/**
	 * The mode of this <code>DtlsPacketTransformer</code> operation- as a DTLS
	 * client or as a DTLS server.
	 */
	DtlsControl.Setup setup;

	/**
	 * The <code>SRTPTransformer</code> which represents the (current) result of the
	 * negotiation between the local and the remote DTLS counterparts and which
	 * implements the encryption and decryption of RTP and RTCP packets.
	 */
	private AtomicReference<SinglePacketTransformer> srtpTransformer = new AtomicReference<SinglePacketTransformer>(null);

	private boolean closeNotifyReceived;

	/**
	 * Engine
	 */
	final DtlsTransformEngine engine;

	/**
	 * Flag for started or stopped state
	 */
	private AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * Determines whether a specific <code>byte[]</code> is DTLS which is properly
	 * formed from the viewpoint of the <code>DtlsPacketTransformer</code> class.
	 *
	 * @param label label used in the debug output
	 * @param buf the <code>byte[]</code> to be examined
	 * @param off the offset of the <code>buf</code> argument at which the valid
	 *            data to be examined starts
	 * @param len the length of the valid data in the <code>buf</code> argument
	 * @return <code>true</code> if the specified <code>buf</code> is a DTLS record;
	 *         otherwise, <code>false</code>
	 */
	public static boolean isDtlsRecord(String label, byte[] buf, int off, int len) {
		boolean isDTLS = false;
		// Don't throw ArrayIndexOutOfBoundsException.
		if (len >= recordHeaderLength) {
			switch (TlsUtils.readUint8(buf, off)) {
			case ContentType.application_data:
			case ContentType.alert:
			case ContentType.change_cipher_spec:
			case ContentType.handshake:
			case ContentType.heartbeat:
				// checks the major/minor version pair
				int major = buf[off + 1] & 0xFF;
				int minor = buf[off + 2] & 0xFF;
				ProtocolVersion pv = null;
				// Only the DTLS 1.0 and DTLS 1.2 version pairs are accepted. Any other pair leaves
				// pv null and the data is not treated as DTLS.
				if ((major == ProtocolVersion.DTLSv10.getMajorVersion()) && (minor == ProtocolVersion.DTLSv10.getMinorVersion())) {
					pv = ProtocolVersion.DTLSv10;
				}
				if (pv == null) {
					if ((major == ProtocolVersion.DTLSv12.getMajorVersion()) && (minor == ProtocolVersion.DTLSv12.getMinorVersion())) {
						pv = ProtocolVersion.DTLSv12;
					}
				}
				int epoch = TlsUtils.readUint16(buf, off + 3);
				long sequenceNumber = TlsUtils.readUint48(buf, off + 5);
				// The header's length field counts only the payload, so 13 is added back. A field
				// of 48 needs 61 bytes, and a record that does not fit within len is rejected.
				int length = TlsUtils.readUint16(buf, off + 11) + recordHeaderLength;
				if (pv != null && (length <= len)) {
					isDTLS = true;
				}
				logger.debug("{} DTLS version: {} epoch: {} seq num: {} length: {}", label, pv, epoch, sequenceNumber, len);
				break;
			default:
				break;
			}
		}
		return isDTLS;
	}

	/**
	 * Initializes a new <code>DtlsPacketTransformer</code> instance.
	 *
	 * @param engine
	 */
	public DtlsPacketTransformer(DtlsTransformEngine engine) {
		this.engine = engine;
	}

	@Override
	public void close() {
		logger.info("close");
		stop();
		setConnector(null);
	}

	DtlsControlImpl getControl() {
		return engine.getControl();
	}

	SinglePacketTransformer createSrtpTransformer(int srtpProtectionProfile, TlsContext tlsContext) {
		logger.debug("initializeSRTPTransformer");
		int cipherKeyLength;
		int cipherSaltLength;
		int cipher;
		int authenticationCipher;
		int authenticationKeyLength;
		int rtcpAuthenticationTagLength;
		int rtpAuthenticationTagLength;
		switch (srtpProtectionProfile) {
		case SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80:
			// 80-bit authentication tag
			cipherKeyLength = 128 / 8;
			cipherSaltLength = 112 / 8;
			cipher = SrtpPolicy.AESCM_ENCRYPTION;
			authenticationCipher = SrtpPolicy.HMACSHA1_AUTHENTICATION;
			authenticationKeyLength = 160 / 8;
			// RTCP keeps an 80-bit tag in every profile; only the RTP tag drops to 32 bits in the
			// _32 profiles.
			rtcpAuthenticationTagLength = 80 / 8;
			rtpAuthenticationTagLength = 80 / 8;
			break;
		case SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32:
			// 32-bit authentication tag
			cipherKeyLength = 128 / 8;
			cipherSaltLength = 112 / 8;
			cipher = SrtpPolicy.AESCM_ENCRYPTION;
			authenticationCipher = SrtpPolicy.HMACSHA1_AUTHENTICATION;
			authenticationKeyLength = 160 / 8;
			rtcpAuthenticationTagLength = 80 / 8;
			rtpAuthenticationTagLength = 32 / 8;
			break;
		case SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_32:
			cipherKeyLength = 0;
			cipherSaltLength = 0;
			cipher = SrtpPolicy.NULL_ENCRYPTION;
			authenticationCipher = SrtpPolicy.HMACSHA1_AUTHENTICATION;
			authenticationKeyLength = 160 / 8;
			// 32-bit authentication tag
			rtcpAuthenticationTagLength = 80 / 8;
			rtpAuthenticationTagLength = 32 / 8;
			break;
		case SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_80:
			cipherKeyLength = 0;
			cipherSaltLength = 0;
			cipher = SrtpPolicy.NULL_ENCRYPTION;
			authenticationCipher = SrtpPolicy.HMACSHA1_AUTHENTICATION;
			authenticationKeyLength = 160 / 8;
			// 80-bit authentication tag
			rtcpAuthenticationTagLength = 80 / 8;
			rtpAuthenticationTagLength = 80 / 8;
			break;
		default:
			// Any other protection profile is rejected before keying material is exported.
			throw new IllegalArgumentException("srtpProtectionProfile");

		}

		// Exports two keys and two salts in one block. For the AES128 profiles that is 2 * (16 +
		// 14) = 60 bytes; for the NULL profiles it is 0 bytes and every key and salt array stays
		// empty.
		byte[] keyingMaterial = tlsContext.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 2 * (cipherKeyLength + cipherSaltLength));

		int keyingMaterialOffset = 0;
		byte[] clientWriteSRTPMasterKey = new byte[cipherKeyLength];
		byte[] serverWriteSRTPMasterKey = new byte[cipherKeyLength];
		byte[] clientWriteSRTPMasterSalt = new byte[cipherSaltLength];
		byte[] serverWriteSRTPMasterSalt = new byte[cipherSaltLength];
		// The order is fixed by the DTLS-SRTP exporter layout: client key, server key, client
		// salt, server salt. For AES128 the slices start at offsets 0, 16, 32 and 46.
		byte[][] keyingMaterialValues = new byte[][] { clientWriteSRTPMasterKey, serverWriteSRTPMasterKey, clientWriteSRTPMasterSalt, serverWriteSRTPMasterSalt };
		for (int i = 0; i < keyingMaterialValues.length; i++) {
			byte[] keyingMaterialValue = keyingMaterialValues[i];
			System.arraycopy(keyingMaterial, keyingMaterialOffset, keyingMaterialValue, 0, keyingMaterialValue.length);
			keyingMaterialOffset += keyingMaterialValue.length;
		}

		SrtpPolicy srtpPolicy = new SrtpPolicy(cipher, cipherKeyLength, authenticationCipher, authenticationKeyLength, rtpAuthenticationTagLength, cipherSaltLength);
		SrtpPolicy srtcpPolicy = new SrtpPolicy(cipher, cipherKeyLength, authenticationCipher, authenticationKeyLength, rtcpAuthenticationTagLength, cipherSaltLength);

		SrtpContextFactory clientWriteFactory = new SrtpContextFactory(tlsContext instanceof TlsClientContext, clientWriteSRTPMasterKey, clientWriteSRTPMasterSalt, srtpPolicy, srtcpPolicy, new LoggerImpl(logger.getName()));
		SrtpContextFactory serverWriteFactory = new SrtpContextFactory(tlsContext instanceof TlsServerContext, serverWriteSRTPMasterKey, serverWriteSRTPMasterSalt, srtpPolicy, srtcpPolicy, new LoggerImpl(logger.getName()));

		SrtpContextFactory forwardFactory, reverseFactory;

		// A client protects outgoing packets with the client-write keys and checks incoming ones
		// with the server-write keys. A server does the reverse, so both peers pair the same keys
		// with the same direction.
		if (tlsContext instanceof TlsClientContext) {
			logger.debug("Client context factory setup");
			forwardFactory = clientWriteFactory;
			reverseFactory = serverWriteFactory;
		} else if (tlsContext instanceof TlsServerContext) {
			logger.debug("Server context factory setup");
			forwardFactory = serverWriteFactory;
			reverseFactory = clientWriteFactory;
		} else {
			throw new IllegalArgumentException("tlsContext");
		}

		return new SRTPTransformer(forwardFactory, reverseFactory);
	}

	void handleAlert(TlsPeer peer, short alertLevel, short alertDescription, String message, Exception e) {
		// Only a warning-level close_notify sets the flag. After that, send and receive failures
		// are no longer logged as errors.
		if (AlertLevel.warning == alertLevel && AlertDescription.close_notify == alertDescription) {
			this.closeNotifyReceived = true;
		}
	}

	public void sendApplicationData(byte[] buf, int off, int len) {
		Exception ex = null;

		if (dtlsTransport != null) {
			try {
				dtlsTransport.send(buf, off, len);
			} catch (IOException ioex) {
				ex = ioex;
			}
		} else {
			// Created only so the missing transport is logged like a send failure; it is never
			// thrown.
			ex = new NullPointerException("dtlsTransport");
		}

		if (ex != null && !closeNotifyReceived) {
			logger.error("Failed to send application data over DTLS transport", ex);
		}
	}

	/**
	 * Sets the <code>RTPConnector</code>, if any, which is to use this
	 * <code>PacketTransformer</code> .
	 *
	 * @param connector the <code>RTPConnector</code> which is to use this
	 *                  <code>PacketTransformer</code>
	 */
	void setConnector(AbstractRTPConnector connector) {
		logger.trace("setConnector: {}", connector);
		// Before start() there is no datagram transport, so the connector is only stored and is
		// handed over when start() creates one.
		if (this.connector != connector) {
			this.connector = connector;
			if (datagramTransport != null)
				datagramTransport.setConnector(this.connector);
		}
	}

	/**
	 * Sets the mode of this <code>DtlsPacketTransformer</code> operation- as a DTLS
	 * client or as a DTLS server.
	 *
	 * @param setup the mode of this <code>DtlsPacketTransformer</code> operation-
	 *              as a DTLS client or as a DTLS server
	 */
	void setSetup(DtlsControl.Setup setup) {
		logger.debug("setSetup: {}", setup);
		if (this.setup != setup)
			this.setup = setup;
	}

	void setDtlsTransport(DTLSTransport dtlsTransport) {
		logger.debug("setDtlsTransport: {}", dtlsTransport);
		this.dtlsTransport = dtlsTransport;
	}

	/**
	 * Sets the <code>SRTPTransformer</code> which represents the (current) result
	 * of the negotiation between the local and the remote DTLS counterparts and
	 * which implements the encryption and decryption of RTP and RTCP packets.
	 *
	 * @param srtpTransformer the <code>SRTPTransformer</code> which represents the
	 *                        (current) result of the negotiation between the local
	 *                        and the remote DTLS counterparts and which implements
	 *                        the encryption and decryption of RTP and RTCP packets
	 */
	void setSrtpTransformer(SinglePacketTransformer srtpTransformer) {
		logger.debug("setSrtpTransformer: {}", srtpTransformer);
		this.srtpTransformer.set(srtpTransformer);
	}

	void start() {
		logger.debug("start");
		// A connector must be set first, because the datagram transport is bound to it here.
		if (connector == null)
			throw new NullPointerException("connector");
		// The first call alone creates the datagram transport and submits the handshake. Later
		// calls only warn if that task ended without a DTLS transport.
		if (started.compareAndSet(false, true)) {
			final DtlsPacketTransformer transformer = this;
			datagramTransport = new DatagramTransportImpl();
			datagramTransport.setConnector(connector);
			// The handshake runs on the plugin executor so that start() returns at once.
			// waitUntilReady() blocks on this task.
			task = WebRTCPlugin.submit(new Runnable() {
				@Override
				public void run() {
					try {
						engine.getControl().start(transformer);
					} catch (IOException e) {
						logger.error("Failed to start {}", transformer.getClass(), e);
					}
				}
			});
		} else if (datagramTransport != null && task.isDone() && dtlsTransport == null) {
			logger.warn("Started without established DTLS connection");
		}
	}

	private void stop() {
		logger.debug("stop");
		// stop task if still running
		if (task != null && !task.isDone()) {
			// Interrupts the handshake if it is still running. A finished task is kept.
			task.cancel(true);
			task = null;
		}
		// The DTLS session is closed before the datagram transport it sends through.
		if (dtlsTransport != null) {
			try {
				dtlsTransport.close();
			} catch (IOException ioe) {
				logger.error("Failed to (properly) close {}", dtlsTransport.getClass(), ioe);
			}
			dtlsTransport = null;
		}
		if (datagramTransport != null) {
			try {
				datagramTransport.close();
			} catch (IOException ioe) {
				logger.warn("Failed to (properly) close {}", datagramTransport.getClass(), ioe);
			} finally {
				// This sits in finally so the SRTP transformer is released and closed even if
				// closing the datagram transport fails. It is only reached when start() created a
				// datagram transport.
				SinglePacketTransformer srtpTransformer = this.srtpTransformer.getAndSet(null);
				if (srtpTransformer != null)
					srtpTransformer.close();
			}
			datagramTransport = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RawPacket transform(RawPacket pkt) {
		return transform(pkt.getBuffer(), pkt.getOffset(), pkt.getLength());
	}

	/**
	 * Transforms outgoing data: DTLS records pass through unchanged, other data is
	 * protected by the SRTP transformer or, with SRTP disabled, sent as DTLS
	 * application data.
	 */
	public RawPacket transform(byte[] buf, int off, int len) {
		if (logger.isDebugEnabled())
			logger.debug("transform length: {}", len);
		RawPacket outPkt = null;
		if (isDtlsRecord("Send/encode", buf, off, len)) {
			// DTLS records are passed through unchanged
			outPkt = new RawPacket(buf, off, len);
		} else if (!engine.isSrtpDisabled()) {
			// Returns null when SRTP is not ready within the wait, so the outgoing packet is
			// dropped.
			if (waitUntilReady(true)) {
				outPkt = srtpTransformer.get().transform(new RawPacket(buf, off, len));
			}
		} else {
			// With SRTP disabled, the data goes out as DTLS application data and null is returned,
			// so the caller sends nothing more.
			sendApplicationData(buf, off, len);
		}
		return outPkt;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RawPacket reverseTransform(RawPacket pkt) {
		return reverseTransform(pkt.getBuffer(), pkt.getOffset(), pkt.getLength());
	}

	/**
	 * For an incoming RTP packet, waits until we have an established DTLS-SRTP
	 * session, in order to provide the decoded/decrypted packet.
	 */
	public RawPacket reverseTransform(byte[] buf, int off, int len) {
		if (logger.isDebugEnabled())
			logger.debug("reverseTransform length: {} transports - datagram: {} dtls: {}", len, datagramTransport, dtlsTransport);
		RawPacket inPkt = null;
		if (isDtlsRecord("Receive/decode", buf, off, len)) {
			if (datagramTransport != null) {
				// The record has to be queued before receive() is called, because the DTLS
				// transport reads its input from datagramTransport.
				datagramTransport.queueReceive(buf, off, len);
				// While the handshake is still running, dtlsTransport is null. The record is only
				// queued for the handshake thread to read, and null is returned.
				if (dtlsTransport != null) {
					try {
						inPkt = new RawPacket(buf, off, len);
						// The packet buffer is sized to the transport's receive limit so that
						// receive() can write a full decrypted record.
						int receiveLimit = dtlsTransport.getReceiveLimit();
						if (receiveLimit > len) {
							inPkt.grow(receiveLimit - len);
						} else if (receiveLimit < len) {
							inPkt.shrink(len - receiveLimit);
						}
						byte[] outBuf = inPkt.getBuffer();
						int outOff = inPkt.getOffset();
						int outLen = inPkt.getLength();
						int received = dtlsTransport.receive(outBuf, outOff, outLen, receiveWaitMs);
						if (received > 0) {
							// trim the packet to the number of bytes received
							if (outLen > received)
								inPkt.shrink(outLen - received);
						} else {
							// the record carried no application data
							inPkt = null;
						}
					} catch (IOException e) {
						inPkt = null;
						if (!closeNotifyReceived)
							logger.debug("Failed to decode a DTLS record, length: {}", len, e);
					}
				}
			} else {
				// handshake not yet started
				logger.debug("Transformer not ready - started: {}", started.get());
			}
		} else if (engine.isSrtpDisabled()) {
			logger.debug("SRTP disabled");
		} else if (waitUntilReady(true)) {
			inPkt = srtpTransformer.get().reverseTransform(new RawPacket(buf, off, len));
		}
		return inPkt;
	}

	/**
	 * Utility method to wait until we have an established DTLS-SRTP session, or the
	 * connection fails the predefined wait time has past
	 */
	private boolean waitUntilReady(boolean doWait) {
		if (srtpTransformer.get() == null && doWait) {
			logger.info("Starting wait for srtpTransformer");
			try {
				// Blocks the packet thread on the handshake task for at most readyWaitMs (1500 ms
				// by default). A timeout, cancellation or failure is only logged, and the result
				// depends solely on whether an SRTP transformer was set meanwhile.
				task.get(readyWaitMs, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				logger.warn("Exception waiting {} ms for srtpTransformer", readyWaitMs, e);
			}
			logger.info("Exit wait for srtpTransformer");
		}
		return isReady();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReady() {
		return srtpTransformer.get() != null;
	}

	/**
	 * Override default for the max wait ms.
	 *
	 * @param readyWaitMs wait time in milliseconds
	 */
	public static void setReadyWaitMs(long readyWaitMs) {
		// Static, so the new wait applies to every instance, including packets already waiting.
		DtlsPacketTransformer.readyWaitMs = readyWaitMs;
	}

}
