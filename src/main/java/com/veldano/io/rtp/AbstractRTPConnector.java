package com.veldano.io.rtp;

import com.veldano.io.StreamConnector;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.media.rtp.RTPConnector;

import org.jitsi.service.neomedia.MediaDirection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides abstract implementation of a RTPConnector for Red5 Pro
 *
 */
public abstract class AbstractRTPConnector implements RTPConnector {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(AbstractRTPConnector.class);

	/**
	 * The {@link StreamConnector} of this {@link AbstractRTPConnector}
	 */
	protected final StreamConnector connector;

	/**
	 * The datagram packet processor which handles incoming RTP/RTCP packets for subscribers in a peer session
	 */
	protected final IProRTPInputProcessor processor;

	/**
	 * Holds reference to current rtc connection
	 */
	protected RTCConnection rtcConnection;

	/**
	 * The input stream of {@link #connector}; created once and reused.
	 */
	protected RTPConnectorInputStream inputStream;

	/**
	 * The output stream of {@link #connector}; created once and reused.
	 */
	protected RTPConnectorOutputStream outputStream;

	/**
	 * Initializes a new {@code AbstractRTPConnector}.
	 *
	 * @param connector
	 *            the stream connector to send and receive through; must not be null
	 * @param processor
	 *            the processor handling incoming packets
	 * @param conn
	 *            the owning rtc connection
	 */
	public AbstractRTPConnector(
			StreamConnector connector, IProRTPInputProcessor processor, RTCConnection conn) {
		// Rejected up front because getId and close dereference the connector without checks.
		if (connector == null) {
			throw new NullPointerException("connector");
		}
		this.connector = connector;
		this.processor = processor;
		this.rtcConnection = conn;
	}

	/**
	 * Creates the output stream on first use. If a subclass returns null, the target is silently
	 * left unset.
	 */
	public void addTarget(InetSocketAddress target) throws IOException {
		getOutputStream();		
		if (this.outputStream != null) {
			outputStream.addTarget(target);
		}

	}

	/**
	 * Streams are closed before the connector and their fields are nulled. A later getter call
	 * therefore creates fresh streams rather than returning closed ones.
	 */
	@Override
	public void close() {
		logger.info("close");
		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}

		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}

		connector.close();
	}

	/**
	 * Creates a {@link RTPConnectorInputStream} which is to become the input
	 * stream of {@link #connector} of this instance.
	 *
	 * @return a {@link RTPConnectorInputStream} which is to become the input
	 *         stream of {@link #connector} of this instance
	 * @throws IOException
	 *             if an I/O error occurs while creating the data input stream
	 */
	protected abstract RTPConnectorInputStream createInputStream()
			throws IOException;

	/**
	 * Creates a {@link RTPConnectorOutputStream} which is to become the output
	 * stream of {@link #connector} of this instance.
	 *
	 * @return a {@link RTPConnectorOutputStream} which is to become the output
	 *         stream of {@link #connector} of this instance
	 * @throws IOException
	 *             if an I/O error occurs while creating the data output stream
	 */
	protected abstract RTPConnectorOutputStream createOutputStream()
			throws IOException;

	/**
	 * Gets the <tt>StreamConnector</tt> used by this instance to
	 * send and receive RTP and RTCP traffic.
	 *
	 * @return the <tt>StreamConnector</tt> used by this instance to
	 * send and receive RTP and RTCP traffic
	 */
	public final StreamConnector getConnector() {
		return connector;
	}

	public String getId() {
		return connector.getName();
	}

	/**
	 * Created on the first call and then reused until close.
	 */
	public RTPConnectorInputStream getInputStream() throws IOException {
		if (inputStream == null)
			inputStream = createInputStream();
		return inputStream;
	}

	public RTPConnectorOutputStream getOutputStream() throws IOException {
		if (outputStream == null)
			outputStream = createOutputStream();
		return outputStream;
	}

	/**
	 * -1 reports that this connector sets no buffer sizes and no RTCP bandwidth fractions.
	 */
	@Override
	public int getReceiveBufferSize() {
		return -1;
	}

	@Override
	public double getRTCPBandwidthFraction() {
		return -1;
	}

	@Override
	public double getRTCPSenderBandwidthFraction() {
		return -1;
	}

	@Override
	public int getSendBufferSize() {
		return -1;
	}

	/**
	 * Ignored, because buffer sizes are not configured through this connector.
	 */
	@Override
	public void setReceiveBufferSize(int size) throws IOException {}

	@Override
	public void setSendBufferSize(int size) throws IOException {}

	/**
	 * Enables or disables the input and output streams according to the given MediaDirection.
	 */
	public void setDirection(MediaDirection direction){
		// Only streams already created are touched. A stream created afterwards starts enabled in
		// both directions, whatever direction was last set.
		if(logger.isDebugEnabled())logger.debug("setDirection {}", direction);
		if(inputStream != null){   			
			inputStream.setEnabled(direction.allowsReceiving());
		}
		if(outputStream != null){
			outputStream.setEnabled(direction.allowsSending());
		}
	}
}
