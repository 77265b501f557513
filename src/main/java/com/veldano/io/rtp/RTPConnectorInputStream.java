package com.veldano.io.rtp;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.io.rtp.transform.dtls.DtlsPacketTransformer;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPlugin;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedTransferQueue;

import org.ice4j.socket.IceSocketWrapper;
import org.ice4j.stack.RawMessage;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.util.RTCPUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Red5 Pro version
 */
public class RTPConnectorInputStream {
	
	/**
	 * Classifies each incoming datagram by its first byte and passes it through the DTLS/SRTP
	 * transformer to the processor.
	 */
	static final Logger log = LoggerFactory.getLogger(RTPConnectorInputStream.class);
		
	// close flag
	boolean closed;

	// flag indicating if read enabled on socket
	private boolean enabled = true;	

	protected final IceSocketWrapper socket;

	// handles the incoming data
	private final IProRTPInputProcessor processor;
	
	// RTC connection owning this class
	RTCConnection rtcConnection;
	
	// incoming message queue of connect
	final LinkedTransferQueue<RawMessage> incomingQueue;
	
	// logging name
	final String name;

	// count of incoming bytes received
	private long numberOfReceivedBytes;

	// Task that runs in the webrtc plugin executor
	private Future<?> readTask;
		
    // handles dtls negotiation and packet transformation
    private PacketTransformer transformer;  
    
    // used in pulling items from the queue
	static boolean groupRead = false;
	/**
	 * These fields are static, so the setters below change them for every input stream in the JVM.
	 */
	static int priority = 6;
	static long publisherSleep = 5;
	static long subscriberSleep = 15;
	
	public RTPConnectorInputStream(StreamConnector connector, IProRTPInputProcessor processor) {
		// grab the udp transport socket
		this.socket = connector.getSocket();
		log.debug("Channel: {}", socket);
		// grab the incoming message queue
		incomingQueue = (LinkedTransferQueue<RawMessage>) connector.getIncomingMessageQueue();
		log.debug("IncomingMessageQueue size at ctor: {}", incomingQueue.size());
		// set the processor that will handle the inbound data
		this.processor = processor;
		log.debug("Processor: {}", processor);
		// name of the stream
		this.name = connector.getName();
	}
	
	/**
	 * Reading starts only once a transformer is set, because handleMessage casts and uses it for
	 * every packet. Without a socket nothing is read.
	 */
	public void addTransformer(PacketTransformer pt) {
		log.debug("Transformer: {} ready? {}", pt, pt.isReady());
		transformer = pt;
		// once the packet transformer is set, we will kick off the read task
		if (socket != null) {
		    readTask = WebRTCPlugin.submit(new InputReader(this));
		}		
	}

	/**
	 * Handles the incoming bytes
	 */
	final void handleMessage(RawMessage message) {
		byte[] bytes = message.getBytes();
		int len = bytes.length;
        numberOfReceivedBytes += Math.max(len, 0);
		if (log.isTraceEnabled()) {
			log.trace("Bytes received: {} total: {}  {}   {}", new Object[] { len, numberOfReceivedBytes, name, socket.getLocalPort() });
		}
		if (processor != null) {
			// marker byte used for quick classification of RTP/RTCP and DTLS
			int markByte = (0xFF & bytes[0]);
			// 128-191 means the top two bits are 10, RTP version 2, which covers both RTP and
			// RTCP. 20-63 are DTLS record content types, where the transformer advances the
			// handshake and its result is discarded.
			if (markByte > 127 && markByte < 192) {
				// With receiving disabled, RTP media is dropped; RTCP, told apart as the SRTP layer
				// does, still passes, as the sender needs its reports and feedback.
				if (!enabled && !RTCPUtils.isRtcp(bytes, 0, bytes.length)) {
					return;
				}
				// RTP content including RTCP
				RawPacket incomingPacket = ((DtlsPacketTransformer) transformer).reverseTransform(bytes, 0, bytes.length);
				log.trace("Incoming packet: {}", incomingPacket);
				// setRTCConnection must be called before RTP arrives, since the receive-time
				// update dereferences it.
				if (incomingPacket != null) {
					processor.packetReceived(incomingPacket);
					//update the last received time for rtp
					rtcConnection.updateReceivePacketTime(System.currentTimeMillis());					
				} else {
					if (log.isDebugEnabled()) {
					    SrtpControl control = processor.getSrtpControl();
					    log.debug("Skipping null packet. DTLS/SRTP started: {} master: {}", control.isStarted(), control.isMaster());
					}
				}
			// check for content marker which can be dtls data
			} else if (markByte > 19 && markByte < 64) {
				// start/continue dtls handshaking
				log.trace("Incoming dtls packet");
				// we let the transformer handle the packet
				((DtlsPacketTransformer) transformer).reverseTransform(bytes, 0, bytes.length);
			} else {
				// Any first byte outside both ranges is only logged and the datagram is dropped.
				log.warn("Unsupported content marker: {}", markByte);
			}
			
		}		
	}

	public void close() {
		log.debug("IncomingMessageQueue size on close({}): {}", name, incomingQueue.size());
		// Guarded so that repeated calls only log. cancel(false) lets a read already in progress
		// finish.
		if (!closed) {
			closed = true;
			if (readTask != null) {
				readTask.cancel(false);
			}
		}	
	}

	/**
	 * @return number of bytes received
	 */
	public long getNumberOfReceivedBytes() {
		return numberOfReceivedBytes;
	}

	/**
	 * 
	 * @param enable
	 */
	public void setEnabled(boolean enable) {
		if (this.enabled != enable) {
			if (log.isDebugEnabled())
				log.debug("setEnabled: {}", enable);
			this.enabled = enable;
		}
	}

	/**
	 * Sets the RTCConnection owning this stream.
	 * 
	 * @param rtc
	 */
	public void setRTCConnection(RTCConnection rtc) {
		this.rtcConnection = rtc;
	}

	public static void setGroupRead(boolean groupRead) {
		RTPConnectorInputStream.groupRead = groupRead;
	}
	
	public static void setPriority(int priority) {
		RTPConnectorInputStream.priority = priority;
	}
	
	public static void setPublisherSleep(long publisherSleep) {
		RTPConnectorInputStream.publisherSleep = publisherSleep;
	}
	
	public static void setSubscriberSleep(long subscriberSleep) {
		RTPConnectorInputStream.subscriberSleep = subscriberSleep;
	}

}
