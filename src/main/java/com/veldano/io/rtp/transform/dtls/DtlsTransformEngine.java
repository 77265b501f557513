package com.veldano.io.rtp.transform.dtls;

import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.io.rtp.transform.srtp.SrtpControl;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a <code>TransformEngine</code> for DTLS-SRTP.
 *
 */
public class DtlsTransformEngine implements SrtpControl.TransformEngine {

	/**
	 * The Logger used by the DtlsTransformEngine class and its instances for
	 * logging output.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DtlsTransformEngine.class);

	/**
	 * Placeholder marking that no transformer has been created yet.
	 */
	private static final DtlsPacketTransformer nullTransformer = new DtlsPacketTransformer(null);

	/**
	 * The <code>AbstractRTPConnector</code> which uses this
	 * <code>TransformEngine</code>.
	 */
	private AbstractRTPConnector connector;

	/**
	 * True if and only if this transform engine has been closed.
	 */
	private boolean cleanedUp;

	/**
	 * The <code>DtlsControl</code> which created this engine.
	 */
	private DtlsControlImpl control;

	/**
	 * PacketTransformer which implements the actual work.
	 */
	private AtomicReference<DtlsPacketTransformer> transformer = new AtomicReference<DtlsPacketTransformer>(nullTransformer);

	/**
	 * The mode of this <code>DtlsPacketTransformer</code> operation- as a DTLS
	 * client or as a DTLS server.
	 */
	private DtlsControl.Setup setup;

	/**
	 * Initializes a new <code>DtlsTransformEngine</code> instance.
	 */
	public DtlsTransformEngine() {
	}

	/**
	 * Closes this transform engine.
	 */
	@Override
	public void cleanup() {
		logger.debug("cleanup");
		cleanedUp = true;
		// May create a transformer only to close it. Setting null afterwards stops any later call
		// from creating another.
		DtlsPacketTransformer transformer = getOrCreateTransformer();
		if (transformer != null) {
			transformer.close();
			this.transformer.set(null);
		}
		// The transformer is already null here, so this only clears the engine's own connector.
		setConnector(null);
	}

	/**
	 * Sets the <code>DtlsControl</code> which will control the DTLS-SRTP
	 * negotiation.
	 *
	 * @param control the <code>DtlsControl</code> which will control the DTLS-SRTP
	 *                negotiation
	 */
	public void setDtlsControl(DtlsControlImpl control) {
		logger.debug("setDtlsControl - master: {}", control.isMaster());
		this.control = control;
	}

	/**
	 * Gets the <code>DtlsControl</code> which is controlling/controlled the DTLS or
	 * SRTP on the local end as the DTLS server or client.
	 *
	 * @return the <code>DtlsControl</code> which is controlling/controlled the DTLS
	 *         or SRTP on the local end as the DTLS server or client
	 */
	DtlsControlImpl getControl() {
		return control;
	}

	/**
	 * Get or create the associated DtlsPacketTransformer.
	 *
	 * @return DtlsPacketTransformer
	 */
	private DtlsPacketTransformer getOrCreateTransformer() {
		// A candidate is built on every call but installed only while the sentinel is in place. So
		// at most one transformer per engine, and none at all once cleanup has set null.
		if (transformer.compareAndSet(nullTransformer, new DtlsPacketTransformer(this))) {
			// During cleanup, a transformer that is created only to be closed gets no connector or
			// setup.
			if (!cleanedUp) {
				DtlsPacketTransformer t = transformer.get();
				t.setConnector(connector);
				t.setSetup(setup);
			}
		}
		return transformer.get();
	}

	/**
	 * Gets a boolean to check if srtp has been disable
	 * 
	 * @return srtp status
	 */
	boolean isSrtpDisabled() {
		// Requires setDtlsControl() to have been called first.
		return control.isSrtpDisabled();
	}

	/**
	 * Sets the <code>RTPConnector</code>, if any, which is to use this engine .
	 *
	 * @param connector the <code>RTPConnector</code> which is to use this engine.
	 */
	void setConnector(AbstractRTPConnector connector) {
		logger.trace("setConnector: {}", connector);
		if (this.connector != connector) {
			this.connector = connector;
			DtlsPacketTransformer t = getOrCreateTransformer();
			if (t != null) {
				t.setConnector(this.connector);
			}
		}
	}

	/**
	 * Sets the mode of operation as the DTLS server or client of this
	 * <code>DtlsPacketTransformer</code>.
	 *
	 * @param setup mode as the DTLS server or client
	 */
	void setSetup(DtlsControl.Setup setup) {
		logger.debug("setSetup: {}", setup);
		if (this.setup != setup) {
			this.setup = setup;
			DtlsPacketTransformer t = getOrCreateTransformer();
			if (t != null) {
				t.setSetup(this.setup);
			}
		}
	}

	/**
	 * Starts the initial (pre-SRTP ciphering) communication of the local peer with
	 * a remote peer.
	 */
	void start() {
		logger.debug("start");
		if (connector == null)
			throw new NullPointerException("connector");
		DtlsPacketTransformer t = getOrCreateTransformer();
		if (t != null) {
			try {
				// Start failures are logged and not rethrown, so the caller cannot tell that the
				// handshake never began.
				t.start();
			} catch (Throwable th) {
				logger.warn("Exception starting transformer", th);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PacketTransformer getRTPTransformer() {
		// RTP and RTCP share one transformer. After cleanup this returns null.
		return getOrCreateTransformer();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PacketTransformer getRTCPTransformer() {
		return getOrCreateTransformer();
	}
}
