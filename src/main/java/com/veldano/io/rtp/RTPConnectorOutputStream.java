package com.veldano.io.rtp;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.io.rtp.transform.dtls.DtlsPacketTransformer;
import com.veldano.webrtc.RTCConnection;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;

import javax.media.rtp.OutputDataStream;

import org.ice4j.socket.IceSocketWrapper;
import org.jitsi.service.neomedia.RawPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Red5 Pro version
 */
public class RTPConnectorOutputStream implements OutputDataStream {

	/**
	 * Protects each packet with the DTLS/SRTP transformer and sends it through the ICE socket.
	 * Packets are dropped once the socket backlog reaches groupSize.
	 */
	private static final Logger log = LoggerFactory.getLogger(RTPConnectorOutputStream.class);

	/**
	 * The indicator which determines whether {@link #write(byte[], int, int)} is to perform
	 * any work. The default is <code>true</code> but after {@link #close()} has been
	 * called the value becomes <code>false</code> and any subsequent attempts to write
	 * are not to be performed.
	 */
	private boolean enabled = true;

	/**
	 * The number of bytes sent to the current target of this output stream i.e.
	 * successfully written to {@link #socket}.
	 */
	private long numberOfBytesSent = 0;
	
	/**
	 * Messages we told the socket to send
	 */
	private long sentMessages = 0L;
	
	/**
	 * Messages that have been written so that they can be subtracted
	 */
	private long writtenMessages = 0L;
	
	/**
	 * IP and Port for sending data to rtc client
	 */
	protected InetSocketAddress target;
		
	/**
	 * Handles the packet encryption
	 */
	private PacketTransformer transformer;	

	/**
	 * Holds reference to current rtc connection
	 */
	private RTCConnection rtcConnection;

	
	// peer socket
	private final IceSocketWrapper socket;
	
	/**
	 * The default video group size
	 */
	private static int defaultGroupSize = 128;
	
	/**
	 * Starts at 128. setVideoGroupSize only raises it, and resetVideoGroupSize returns it to the
	 * default.
	 */
	private int groupSize = defaultGroupSize;
	
	/**
	 * 
	 * @param connector
	 */
	public RTPConnectorOutputStream(StreamConnector connector) {
		this.socket = connector.getSocket();		
	}
	
	/**
	 * Sets our transformer
	 * 
	 * @param pt
	 */
	public void addTransformer(PacketTransformer pt) {
		log.info("Transformer: {} ready? {}", pt, pt.isReady());
        transformer = pt;		
	}

	/**
	 * Sets the target from an address and port if none is set yet.
	 */
	public void addTarget(InetAddress address, int port) {
		// The first target wins, and a different one passed later is only logged. close clears the
		// target, so the next call sets it again.
		if (target == null) {
			target = new InetSocketAddress(address, port);
		} else {
			if (target.getAddress().equals(address) && target.getPort() == port) {
				log.debug("Target already set: {}", target);
			} else {
				log.info("New target doesn't match exiting target: {} vs {}:{}", target, address, port);
			}
		}
	}
	
	public void addTarget(InetSocketAddress newTarget) {
		if (target == null) {
			target = newTarget;
		} else {
			if (target.equals(newTarget)) {
				log.debug("Target already set: {}", target);
			} else {
				log.info("New target doesn't match exiting target: {} vs {}", target, newTarget);
			}
		}
	}
	
	/**
	 * Afterwards write does nothing and returns the given length, until setEnabled(true) is
	 * called.
	 */
	public void close() {
		if (enabled) {
			log.info("close - bytes sent: {} messages sent: {} message written: {}", numberOfBytesSent, sentMessages, writtenMessages);
			enabled = false;
			target = null;
		}
	}

	/**
	 * @return number of bytes sent
	 */
	public long getNumberOfBytesSent() {
		return numberOfBytesSent;
	}	
	
	/**
	 * 
	 * @param enable
	 */
	public void setEnabled(boolean enable) {
		if (enabled != enable) {
			if (log.isDebugEnabled())
				log.debug("setEnabled: {}", enable);
			this.enabled = enable;
		}
	}
	
	/**
	 * Allows setting of the RTCConnection to use for writes
	 * 
	 * @param rtc
	 */
	public void setRTCConnection(RTCConnection rtc) {
		this.rtcConnection = rtc;
	}

	@Override
	public int write(byte[] data, int position, int length) {
		if (enabled) {
			if (target == null) {
				log.warn("Write called without a target!");
			}
			// the ICE socket sends synchronously, so every message handed to it has been written
			writtenMessages = sentMessages;
			// The backlog is messages handed to the socket minus those the socket reports as
			// written. It is read before this packet is counted.
			long scheduled = sentMessages - writtenMessages;
			if (log.isTraceEnabled()) {
				log.warn("scheduled: {} sent: {} written: {}", new Object[] { scheduled, sentMessages, writtenMessages });
			}
			// add for next loop run
			sentMessages++;
			// dont queue up too many messages
			if (data != null && scheduled < groupSize) {						
				//we let the transformer handle the packet, this is the returned packet ready for sending
				RawPacket outgoingPacket = ((DtlsPacketTransformer) transformer).transform(data, position, length);
				// if this becomes true it just means that the encryption hasn't completed setup yet
				if (log.isDebugEnabled() && !transformer.isReady()) {
					log.info("DTLS isn't ready yet. Transformer: {}", transformer);	
				}
				//Send packet 					
				if (outgoingPacket != null) {
					try {						
						//send the packet via the transport
						socket.send(new DatagramPacket(outgoingPacket.getBuffer(), outgoingPacket.getOffset(), outgoingPacket.getLength(), target));
						length = outgoingPacket.getLength() - outgoingPacket.getOffset() - outgoingPacket.getPaddingSize();
						if (length > 0) {
							if (length < outgoingPacket.getLength()) {
								log.warn("Sent amount: {} was less than the packet size: {}", length, outgoingPacket.getLength());
							}
							// setRTCConnection must have been called, since the send-time update
							// dereferences it.
							numberOfBytesSent += length;
							//update the last send time for rtc conn
							rtcConnection.updateSendPacketTime(System.currentTimeMillis());
						}
					} catch (ClosedChannelException ce) {
						if (log.isDebugEnabled()) {
							log.warn("Closed exception on send", ce);
						}
						// A closed channel disables the stream, so later writes return without
						// sending.
						close();
					} catch (Throwable t) {
						log.warn("Exception on send", t);
					}	
				} else {
					log.warn("Failed to send packet: {}, transformer ready? {}", outgoingPacket, transformer.isReady());
					// -1 tells the caller that nothing was sent.
					length = -1;
				}	
			} else {
				// check if buffer is null
				if (data == null) {
					log.warn("Write called with null buffer!");
					length = -1;
				} else {
					if (scheduled >= groupSize) {
						if (log.isTraceEnabled()) {
							log.trace("Packet queue is full");
						}	
					}
				}
			}
		}
		return length;
	}
	
	/**
	 * Requires addTransformer to have been called first.
	 */
	public boolean isDTLSReady() {
		return transformer.isReady();
	}

	/**
	 * Raises the limit of scheduled packets to fit the given video group size.
	 * 
	 * @param size
	 */
	public void setVideoGroupSize(int size) {
		// Keeps 25 packets of headroom above the group and never lowers the limit. A size of 200
		// gives 225, while any size up to 103 keeps the default 128.
		if (groupSize < (size + 25)) {
			groupSize = (size + 25);
    		log.debug("max Scheduled Packets limit raised {}", groupSize);
		}
	}
	
	/** 
	 * Resets the group size; the ICE socket keeps no queue of pending writes.
	 */
	public void resetVideoGroupSize() {
		groupSize = defaultGroupSize;
	}

}
