package org.jitsi.impl.neomedia;

import com.veldano.io.rtcp.RTCPREMBPacket;
import com.veldano.io.rtcp.RTCPTMMBRPacket;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.RTPConnectorInputStream;
import com.veldano.io.rtp.RTPConnectorOutputStream;
import com.veldano.io.rtp.transform.RTPTransformTCPConnector;
import com.veldano.io.rtp.transform.RTPTransformUDPConnector;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.media.rtp.RTPSessionMgr;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.jmfext.procesor.IProRTPOutputProcessor;
import com.veldano.util.SSRCRegistrar;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPlugin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.media.Format;
import javax.media.MediaEvent;
import javax.media.MediaLocator;
import javax.media.format.UnsupportedFormatException;
import javax.media.protocol.DataSource;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PullSourceStream;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.protocol.PushDataSource;
import javax.media.protocol.PushSourceStream;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.SendStream;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.NewSendStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.SendStreamEvent;

import org.jitsi.impl.neomedia.device.AbstractMediaDevice;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.impl.neomedia.device.VideoMediaDeviceSession;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.rtp.StreamRTPManager;
import org.jitsi.impl.neomedia.transform.PacketTransformer;
import org.jitsi.impl.neomedia.transform.TransformEngine;
import org.jitsi.impl.neomedia.transform.TransformEngineChain;
import org.jitsi.service.neomedia.AbstractMediaStream;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaStreamTarget;
import org.jitsi.service.neomedia.RTPExtension;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.RetransmissionRequester;
import org.jitsi.service.neomedia.SSRCFactory;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.service.neomedia.stats.MediaStreamStats2;
import org.jitsi.util.RTPUtils;
import org.jitsi.utils.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a <tt>MediaStream</tt> using Red5.
 */
public abstract class MediaStreamImpl extends AbstractMediaStream implements IProRTPInputProcessor, IProRTPOutputProcessor {

	// Logging
	protected Logger log = LoggerFactory.getLogger(MediaStreamImpl.class);

	// Active RTP extensions
	private final ConcurrentMap<Byte, RTPExtension> activeRTPExtensions = new ConcurrentHashMap<Byte, RTPExtension>();

	// Future of the queue processing task
	protected Future<?> queProcessorFuture;

	protected AtomicBoolean pusherStarted = new AtomicBoolean(false);

	/**
	 * The <tt>MediaDirection</tt> in which this <tt>MediaStream</tt> is allowed
	 * to stream media.
	 */
	protected MediaDirection direction;

	/**
	 * The {@link MediaDevice} which represents the device that this stream uses
	 * to play back and capture media.
	 */
	protected AbstractMediaDevice mediaDevice;

	/**
	 * The <tt>Map</tt> of the local dynamic RTP payload type to
	 * <tt>MediaFormat</tt> associations of this instance.
	 */
	protected final ConcurrentMap<Byte, MediaFormat> dynamicRTPPayloadTypes = new ConcurrentHashMap<Byte, MediaFormat>();

	/**
	 * All the contributing source IDs currently being used by this
	 * <tt>MediaStream</tt>.
	 */
	protected int[] localContributingSourceIDs;

	/**
	 * The synchronization source identifier (SSRC) of the local peer as used by
	 * the streaming functionality of <tt>MediaStreamImpl</tt>. The value is
	 * generated at construction time.
	 */
	protected int localSourceID = SSRCRegistrar.generateSSRC();

	/**
	 * The <tt>ReceiveStream</tt>s this instance plays back on its associated
	 * <tt>MediaDevice</tt>.
	 */
	protected CopyOnWriteArraySet<ReceiveStream> receiveStreams;

	/**
	 * The synchronization source (SSRC) identifiers of the remote sources whose
	 * RTP streams this <tt>MediaStream</tt> is receiving.
	 */
	protected final Vector<Integer> remoteSourceIDs = new Vector<Integer>(1, 1);

	/**
	 * The <tt>RTPConnector</tt> through which this instance sends and receives
	 * RTP and RTCP traffic.
	 */
	protected AbstractRTPConnector rtpConnector;

	/**
	 * The target of {@link #rtpConnector}.
	 */
	protected MediaStreamTarget rtpConnectorTarget;

	/**
	 * The <tt>RTPManager</tt> which utilizes {@link #rtpConnector} and sends
	 * and receives RTP and RTCP traffic on behalf of this
	 * <tt>MediaStream</tt>.
	 */
	protected RTPSessionMgr rtpManager;

	/**
	 * Indicates whether the streams in {@link #rtpManager} have already been
	 * created and, more specifically, whether {@link #createSendStreams()} has
	 * already been called on this instance.
	 */
	protected boolean sendStreamsAreCreated;

	/**
	 * The <tt>SrtpControl</tt>, if any, used by this <tt>MediaStream</tt> to
	 * control the use of SRTP.
	 */
	protected SrtpControl srtpControl;

	/**
	 * The indicator which determines whether this <tt>MediaStream</tt> has been
	 * started.
	 */
	protected boolean started;

	/**
	 * The <tt>MediaDirection</tt> in which this <tt>MediaStream</tt> has been started.
	 */
	protected MediaDirection startedDirection;

	/**
	 * The chain of <tt>TransformEngine</tt>s of this <code>MediaStreamImpl</code>.
	 */
	protected TransformEngine transformEngineChain;

	// The payload type that we are currently receiving
	protected int payloadType = -1;

	// The <tt>RTCConnection</tt> that owns the stream
	protected RTCConnection owner;

	/** Order of the receive queue: RTP sequence number, across its wrap-around */
	protected static final Comparator<RawPacket> SEQUENCE_ORDER = (a, b) -> RTPUtils.getSequenceNumberDelta(a.getSequenceNumber(), b.getSequenceNumber());

	/** Queue for holding incoming packets before decoding */
	protected PriorityBlockingQueue<RawPacket> reorderingPacketQue;

	/** Target depth for queue */
	protected int targetQueueSize;
	
	////////////////////////////////////////////////////////////////
	//BWE RELATED
	// Last received sequence number
	protected int lastSequenceNumber = Integer.MAX_VALUE;
	 // REMB feedback count.
    protected int rtcpFbCountdown = 2;
	//END BWE RELATED
	////////////////////////////////////////////////////////////////

	// Closed flag
	protected boolean closed;
	/**
	 * Creates a <tt>String</tt> representation of a specific <tt>DataSource</tt>
	 * instance for the purposes of debug logging.
	 *
	 * @param dataSource the <tt>DataSource</tt> which is to be represented as a
	 * <tt>String</tt> for the purposes of debug logging
	 * @return a <tt>String</tt> representation of the specified <tt>dataSource</tt>
	 * for the purposes of debug logging
	 */
	public static String toString(DataSource dataSource) {
		StringBuilder str = new StringBuilder();

		// dataSource must not be null.
		str.append(dataSource.getClass().getSimpleName());
		str.append(" with hashCode ").append(dataSource.hashCode());

		MediaLocator locator = dataSource.getLocator();

		if (locator != null) {
			str.append(" and locator ").append(locator);
		}
		return str.toString();
	}
	
	////////////////////////////////////////////////////////////////
	//BWE RELATED
	// Dropped packet count
	@SuppressWarnings("unused")
	protected long dropped;

	// Received packets
	@SuppressWarnings("unused")
	protected long numReceived;
	 // An initial bitrate to be sent in a REMB packet.
    protected long initialBitrate;
    // An SSRC used as the media source SSRC in a REMB packet.
    protected int remoteSsrc;
	//END BWE RELATED
    ////////////////////////////////////////////////////////////////
    
	/**
	 * Initializes a new <tt>MediaStreamImpl</tt> without a
	 * <tt>StreamConnector</tt>.
	 *
	 * @param device the {@link MediaDevice} the <tt>MediaStreamImpl</tt> is to
	 * use for both capture and playback of media or <tt>null</tt> for the sake
	 * of explicitness
	 * @param srtpControl the <tt>SrtpControl</tt> to be used by this instance
	 */
	public MediaStreamImpl(MediaDevice device, SrtpControl srtpControl) {
		this(null, device, srtpControl);
	}

	/**
	 * Initializes a new <tt>MediaStreamImpl</tt>.
	 *
	 * @param connector the <tt>StreamConnector</tt> to be used by this instance
	 * or <tt>null</tt>
	 * @param device the {@link MediaDevice} the <tt>MediaStreamImpl</tt> is to
	 * use for both capture and playback of media or <tt>null</tt> for the
	 * purposes of explicitness
	 * @param srtpControl the <tt>SrtpControl</tt> to be used by this instance
	 */
	public MediaStreamImpl(StreamConnector connector, MediaDevice device, SrtpControl srtpControl) {
		// setDevice reaches getDeviceSession and setDeviceSession, which throw
		// UnsupportedOperationException in this class. A device passed here works only with a
		// subclass that overrides them.
		if (device != null) {
			setDevice(device);
		}

		if (srtpControl != null) {
			this.srtpControl = srtpControl;
		}

		// setConnector dereferences srtpControl, so srtpControl is assigned before the connector
		// is set.
		if (connector != null) {
			setConnector(connector);
		}

		if (log.isTraceEnabled()) {
			log.trace("Created {} with hashCode: {}", getClass().getSimpleName(), hashCode());
		}
	}

	/**
	 * Adds a specific pair of payload type and <tt>MediaFormat</tt> to the list
	 * of dynamic payload type mappings recognized by this
	 * <tt>MediaStreamImpl</tt> and, respectively, its <tt>StreamRTPManager</tt>.
	 *
	 * @param payloadType the dynamic RTP payload type to add to the list of
	 * dynamic payload type mappings recognized by this <tt>MediaStreamImpl</tt>
	 * and, respectively, its <tt>StreamRTPManager</tt>
	 * @param format the <tt>MediaFormat</tt> to associate with
	 * <tt>payloadType</tt> in the list of dynamic payload type mappings
	 * recognized by this <tt>MediaStreamImpl</tt> and, respectively, its
	 * <tt>StreamRTPManager</tt>
	 * @see MediaStream#addDynamicRTPPayloadType(byte, MediaFormat)
	 */
	public void addDynamicRTPPayloadType(byte payloadType, MediaFormat format) {
		// The format must be a MediaFormatImpl. The cast comes before the put, so a failing cast
		// leaves the map unchanged.
		MediaFormatImpl<? extends Format> mediaFormatImpl = (MediaFormatImpl<? extends Format>)format;
		dynamicRTPPayloadTypes.put(payloadType, format);
		// Without a manager the pair is only stored. registerCustomCodecFormats passes it on when
		// the manager is created.
		if (rtpManager != null) {
			rtpManager.addFormat(mediaFormatImpl.getFormat(), payloadType);
		}
	}

	/**
	 * Removes all previously registered dynamic RTP payload type mappings.
	 *
	 * @see #dynamicRTPPayloadTypes
	 */
	@Override
	public void clearDynamicRTPPayloadTypes() {
		// Only the local map is cleared. Formats already given to rtpManager are not removed from
		// it.
		dynamicRTPPayloadTypes.clear();
	}

	/**
	 * Adds a specific <tt>ReceiveStream</tt> to the list of
	 * <tt>ReceiveStream</tt> this instance plays back on its associated
	 * <tt>MediaDevice</tt>.
	 *
	 * @param receiveStream the <tt>ReceiveStream</tt> to be added to the list
	 * of <tt>ReceiveStream</tt>s this instance plays back on its associated
	 * <tt>MediaDevice</tt>
	 * @return <tt>true</tt> if the list of <tt>ReceiveStream</tt>s has changed
	 * as a result of the method call; otherwise, <tt>false</tt>
	 */
	private boolean addReceiveStream(ReceiveStream receiveStream) {
		boolean added = receiveStreams.add(receiveStream);

		// The device session is told only when the stream is new to the set, so a duplicate never
		// reaches it twice.
		if (added) {
			MediaDeviceSession deviceSession = getDeviceSession();
			if (deviceSession != null)	{
				deviceSession.addReceiveStream(receiveStream);
			}
		}
		return added;
	}

	public void addRemoteSourceID(int remoteSourceID) {
		// The old value is read before the add, so listeners get the previous last SSRC, or -1
		// when there was none.
		long oldValue = getRemoteSourceID();

		if (!remoteSourceIDs.contains(remoteSourceID)) {
			remoteSourceIDs.add(remoteSourceID);
		}
		// This fires even when the SSRC was already present. A duplicate is not added twice and
		// does not become the last element.
		firePropertyChange("remoteSSRCAvailable",
				oldValue, remoteSourceID);
	}

	/* (non-Javadoc)
	 * @see org.jitsi.service.neomedia.MediaStream#addRTPExtension(byte, org.jitsi.service.neomedia.RTPExtension)
	 */
	@Override
	public void addRTPExtension(byte extensionID, RTPExtension rtpExtension) {
		if (rtpExtension == null)
			return;

		// An extension whose direction is INACTIVE removes whatever is mapped under that ID, even
		// a different extension.
		boolean active = !MediaDirection.INACTIVE.equals(rtpExtension.getDirection());

		if (active)
			activeRTPExtensions.put(extensionID, rtpExtension);
		else
			activeRTPExtensions.remove(extensionID);
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Closes this <tt>MediaStream</tt> and releases its send streams,
	 * transformers and <tt>RTPManager</tt>.
	 */
	@Override
	public void close() {
		log.info("close");
		// The flag is set before any teardown, so a second call to close returns without doing
		// anything.
		if (!closed) {
			closed = true;
			// Media is stopped in both directions before the send streams are closed, and SRTP is
			// cleaned up before the transformer chain is closed and dropped.
			stop();
			closeSendStreams();
			if (srtpControl != null) {
				srtpControl.cleanup(this);
			}
			// closing chained transformers
			if (transformEngineChain != null) {
				PacketTransformer pt = transformEngineChain.getRTPTransformer();
				if (pt != null)
					pt.close();
				pt = transformEngineChain.getRTCPTransformer();
				if (pt != null)
					pt.close();
				transformEngineChain = null;
			}
			if (rtpManager != null) {
				try {
					// The field is cleared only when dispose succeeds. After a failure it still
					// holds the manager.
					rtpManager.dispose();
					rtpManager = null;
				}
				catch (Throwable t) {
					// ThreadDeath is rethrown so the thread can still end. Any other failure is
					// logged and closing goes on.
					if (t instanceof ThreadDeath)
					{
						throw (ThreadDeath) t;
					}
					else
					{
						log.warn("Failed to dispose of RTPManager", t);
					}
				}
			}
			rtpConnectorTarget = null;
		}
	}

	/**
	 * Closes all send streams in {@link #rtpManager}.
	 */
	private void closeSendStreams() {
		stopSendStreams(true);
	}

	/**
	 * Create the send stream(s) for the output <tt>DataSource</tt> of the
	 * <tt>MediaDeviceSession</tt> of this instance.
	 */
	protected void createSendStreams() {
		log.debug("createSendStreams");
		//create the stream RTP manager without creating the send streams as well
		getRTPManager(true);
		createSendStreams(rtpManager, getDeviceSession(), 0);
	}

	/**
	 * Creates send streams for specific <tt>StreamRTPManager</tt> using a
	 * specific <tt>MediaDeviceSession</tt> for the output <tt>DataSource</tt>.
	 *
	 * @param rtpManager the <tt>StreamRTPManager</tt> to create the send streams
	 * for
	 * @param deviceSession the <tt>MediaDeviceSession</tt> with the output
	 * <tt>DataSource</tt> for the created send streams
	 * @param broadcastCreationTime the creation time of the broadcast passed to the
	 * <tt>StreamRTPManager</tt> when creating the send streams
	 */
	protected void createSendStreams(RTPSessionMgr rtpManager, MediaDeviceSession deviceSession,
			long broadcastCreationTime) {
		DataSource dataSource = (deviceSession == null) ? null : deviceSession.getOutputDataSource();

		log.debug("createSendStreams - data source: {}", dataSource);
		int streamCount = 0;
		// One send stream is made per source stream. A null stream array counts as 0, a DataSource
		// of any other type counts as 1, and a missing session or output DataSource gives 0.
		if (dataSource instanceof PushBufferDataSource) {
			PushBufferStream[] streams = ((PushBufferDataSource) dataSource).getStreams();
			streamCount = (streams == null) ? 0 : streams.length;
		}
		else if (dataSource instanceof PushDataSource) {
			PushSourceStream[] streams = ((PushDataSource) dataSource).getStreams();
			streamCount = (streams == null) ? 0 : streams.length;
		}
		else if (dataSource instanceof PullBufferDataSource) {
			PullBufferStream[] streams = ((PullBufferDataSource) dataSource).getStreams();
			streamCount = (streams == null) ? 0 : streams.length;
		}
		else if (dataSource instanceof PullDataSource) {
			PullSourceStream[] streams = ((PullDataSource) dataSource).getStreams();
			streamCount = (streams == null) ? 0 : streams.length;
		}
		else {
			streamCount = (dataSource == null) ? 0 : 1;
		}

		log.debug("Datasource type {} streams: {}", (dataSource == null) ? null : dataSource.getClass().getName(), streamCount);

		registerCustomCodecFormats(rtpManager);

		SendStream sendStream = null;
		// A failure for one stream index is logged, and the loop goes on with the next index.
		for (int streamIdx = 0; streamIdx < streamCount; streamIdx++) {
			try {
				sendStream = rtpManager.createSendStream(dataSource, streamIdx, broadcastCreationTime);
				if (log.isTraceEnabled()) {
					log.trace("Created SendStream with hashCode {} for {} and streamIndex {} in RTPManager with hashCode {}",
							new Object[] {
							sendStream.hashCode(),
							toString(dataSource),
							streamIdx,
							rtpManager.hashCode()
					});
				}
				int ssrc = (int) sendStream.getSSRC();
				log.debug("Send stream SSRC: {} current SSRC: {}", Integer.toUnsignedString(ssrc), Integer.toUnsignedString(localSourceID));

			}
			catch (IOException ioe) {
				log.error("Failed to create send stream for data source {} and stream index {}",
						new Object[] { dataSource, streamIdx, ioe});
			} catch (UnsupportedFormatException ufe) {
				log.error(
						"Failed to create send stream for data source {} and stream index {} because of failed format {}",
						new Object[] { dataSource, streamIdx, ufe.getFailedFormat(), ufe});
			}
		}
		// This is set even when no stream was created, so startSendStreams does not try again
		// until closeSendStreams clears it.
		sendStreamsAreCreated = true;
	}

	/**
	 * Creates the <tt>TransformEngineChain</tt> that is needed for this media
	 * stream, made of the <tt>TransformEngine</tt> of {@link #srtpControl}.
	 *
	 * @return the <tt>TransformEngineChain</tt> to be used by this instance
	 */
	protected TransformEngineChain createTransformEngineChain() {
		log.debug("createTransformEngineChain - srtp: {}", srtpControl);
		LinkedList<TransformEngine> transformEngineChain = new LinkedList<TransformEngine>();

		transformEngineChain.add(srtpControl.getTransformEngine());
		log.debug("Engine chain: {}", transformEngineChain);
		return new TransformEngineChain(transformEngineChain.toArray(new TransformEngine[transformEngineChain.size()]));
	}

	/**
	 * Signals that the real <tt>MediaDeviceSession</tt> for this instance has
	 * changed from <tt>oldValue</tt> to <tt>newValue</tt>.
	 *
	 * @param oldValue the <tt>MediaDeviceSession</tt> of this instance before
	 * it changed to <tt>newValue</tt>
	 * @param newValue the new <tt>MediaDeviceSession</tt> of this instance
	 * which replaced <tt>oldValue</tt>
	 */
	protected void deviceSessionChanged(MediaDeviceSession oldValue, MediaDeviceSession newValue) {
		log.debug("deviceSessionChanged old: {} new: {} srtpControl: {}", new Object[] {oldValue, newValue, srtpControl});

		// recreate
		recreateSendStreams();
	}

	/**
	 * Sets the target of {@link #rtpConnector}.
	 *
	 * @param target the <tt>MediaStreamTarget</tt> to use
	 */
	private void doSetTarget(MediaStreamTarget target) {
		InetSocketAddress rtpConnectorTargetDataAddr = null;
		if (target != null)
			rtpConnectorTargetDataAddr = target.getDataAddress();
		
		if (this.rtpConnectorTarget != null) {
			InetSocketAddress oldDataAddr = this.rtpConnectorTarget.getDataAddress();
			if (log.isTraceEnabled())
				log.trace("doSetTarget - "
						+ "oldDataAddr: " + oldDataAddr);

			// A stored target with a different data address is cleared before the new one is
			// added, so a failed add leaves no target rather than the old one. Two null data
			// addresses count as equal.
			if (oldDataAddr == null ? rtpConnectorTargetDataAddr != null : !oldDataAddr
					.equals(rtpConnectorTargetDataAddr))
				this.rtpConnectorTarget = null;
		}

		boolean rtpConnectorTargetSet = true;
		// A null target clears the stored target but removes nothing from the connector.
		if (target == null)
			rtpConnectorTarget = null;
		else {
			if (log.isTraceEnabled()) {
				log.trace("doSetTarget - "
						+ "newDataAddr: " + rtpConnectorTargetDataAddr);
			}
			try
			{
				// This needs rtpConnector to be set.
				rtpConnector.addTarget(rtpConnectorTargetDataAddr);
			}
			catch (IOException ioe) {
				// On failure the stored target is not replaced. It still holds the old target only
				// when the old data address equals the new one.
				rtpConnectorTargetSet = false;
				log.error("Failed to set target " + target, ioe);
			}
		}
		if (rtpConnectorTargetSet)
		{
			this.rtpConnectorTarget = target;
		}
	}

	/**
	 * Gets the ID in use for <tt>rtpExtension</tt>
	 *
	 * @param ext the extension to get the ID of
	 * @return the ID for <tt>rtpExtension</tt> or -1 if it is not active
	 */
	public byte getActiveRTPExtensionID(RTPExtension ext) {

		// If the same extension sits under two IDs, the one the map yields first is returned. -1
		// means the extension is not active.
		for (Map.Entry<Byte, RTPExtension> e: activeRTPExtensions.entrySet()) {

			if (e.getValue().equals(ext))
			{
				return e.getKey();
			}
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see org.jitsi.service.neomedia.MediaStream#getActiveRTPExtensions()
	 */
	@Override
	public Map<Byte, RTPExtension> getActiveRTPExtensions() {
		// This returns the live map, not a copy, unlike getDynamicRTPPayloadTypes.
		return activeRTPExtensions;
	}

	/**
	 * Gets the <tt>MediaDevice</tt> the <tt>MediaStreamImpl</tt> is using for both
	 * capture and playback of media.
	 *
	 * @return the <tt>MediaDevice</tt> the <tt>MediaStreamImpl</tt> is using
	 * for both capture and playback of media
	 */
	@Override
	public AbstractMediaDevice getDevice() {
		// An explicitly set device wins; otherwise the session's device is used.
		if (mediaDevice != null)
			return mediaDevice;
		
		MediaDeviceSession deviceSession = getDeviceSession();
		return (deviceSession == null) ? null : deviceSession.getDevice();
	}

	/**
	 * Returns the <tt>MediaDirection</tt> supported by the device used by this
	 * <tt>MediaStream</tt>.
	 *
	 * @return the <tt>MediaDirection</tt> supported by the device used by this
	 * <tt>MediaStream</tt>
	 */
	private MediaDirection getDeviceDirection() {
		MediaDeviceSession deviceSession = getDeviceSession();
		// With no session, both directions are allowed.
		return (deviceSession == null) ?
				MediaDirection.SENDRECV
				: deviceSession.getDevice().getDirection();
	}

	/**
	 * Sets the <code>MediaDeviceSession</code> of this instance. Must be
	 * implemented by sub-classes.
	 *
	 * @param deviceSession the <code>MediaDeviceSession</code> of this instance
	 */
	void setDeviceSession(MediaDeviceSession deviceSession) {
		throw new UnsupportedOperationException("Call setDeviceSession on implementation instead");
	}

	/**
	 * Gets the <tt>MediaDeviceSession</tt> of this instance. Must be
	 * implemented by sub-classes.
	 *
	 * @return the <tt>MediaDeviceSession</tt> of this instance
	 */
	public MediaDeviceSession getDeviceSession() {
		throw new UnsupportedOperationException("Call getDeviceSession on implementation instead");
	}

	/**
	 * Gets the <tt>MediaDirection</tt> in which this <tt>MediaStream</tt> is
	 * allowed to stream media. If no direction was set, the direction of the
	 * device is used.
	 *
	 * @return the <tt>MediaDirection</tt> in which this
	 * <tt>MediaStreamImpl</tt> is allowed to stream media
	 */
	@Override
	public MediaDirection getDirection() {
		return (direction == null) ? getDeviceDirection() : direction;
	}

	/**
	 * Returns the dynamic RTP payload type whose {@link MediaFormat} encoding
	 * is equal to the specified <tt>encoding</tt>.
	 *
	 * @param encoding <tt>String</tt> encoding of required {@link MediaFormat}
	 * @return the dynamic RTP payload type whose encoding is equal to
	 * <tt>encoding</tt> or -1 if no such exists
	 */
	public byte getDynamicRTPPayloadType(String encoding) {
		for (Map.Entry<Byte, MediaFormat> e
				: dynamicRTPPayloadTypes.entrySet()) {
			if (e.getValue().getEncoding().equals(encoding))
				return e.getKey();
		}
		return -1;
	}

	/**
	 * Gets a copy of the map of dynamic RTP payload types configured for use
	 * in this <tt>MediaStreamImpl</tt>. The returned <tt>Map</tt> maps from
	 * <tt>Byte</tt> RTP payload types to <tt>MediaFormat</tt> instances.
	 *
	 * @return the map of dynamic RTP payload types negotiated in this
	 * <tt>MediaStreamImpl</tt>
	 * @see MediaStream#getDynamicRTPPayloadTypes()
	 */
	@Override
	public Map<Byte, MediaFormat> getDynamicRTPPayloadTypes() {
		return new HashMap<Byte, MediaFormat>(dynamicRTPPayloadTypes);
	}

	/**
	 * Gets the <tt>MediaFormat</tt> of the <tt>MediaDeviceSession</tt> of this
	 * instance.
	 *
	 * @return the <tt>MediaFormat</tt> of the device session or <tt>null</tt>
	 * if there is no device session
	 */
	@Override
	public MediaFormat getFormat() {
		MediaDeviceSession deviceSession = getDeviceSession();
		return (deviceSession == null) ? null : deviceSession.getFormat();
	}

	/**
	 * Gets all the contributing source IDs currently being used by this
	 * <tt>MediaStreamImpl</tt>.
	 *
	 * @return all the contributing source IDs currently being used by this
	 * <tt>MediaStreamImpl</tt>
	 */
	public int[] getLocalContributingSourceIDs() {
		return localContributingSourceIDs;
	}

	/**
	 * Gets the synchronization source (SSRC) identifier of the local peer.
	 *
	 * @return the synchronization source identifier (SSRC) of the local peer
	 * @see MediaStream#getLocalSourceID()
	 */
	@Override
	public long getLocalSourceID() {
		return Integer.toUnsignedLong(localSourceID);
	}

	/**
	 * Gets the <tt>MediaType</tt> of this instance.
	 *
	 * @return the <tt>MediaType</tt> of this instance
	 */
	public MediaType getMediaType() {
		MediaFormat format = getFormat();
		MediaType type = null;
		
		if (format != null)
			type = format.getMediaType();
		
		if (type == null) {
			MediaDeviceSession deviceSession = getDeviceSession();
			
			if (deviceSession != null)
				type = deviceSession.getDevice().getMediaType();
		}
		return type;
	}

	/**
	 * Gets the <tt>ReceiveStream</tt> with a specific SSRC, if any, through
	 * which this <tt>MediaStream</tt> receives RTP from a remote peer.
	 *
	 * @param ssrc the SSRC of the <tt>ReceiveStream</tt>
	 * @return The <tt>ReceiveStream</tt> with the specified SSRC or
	 *         <tt>null</tt>
	 */
	public ReceiveStream getReceiveStream(int ssrc) {
		for (ReceiveStream rs : getReceiveStreams()) {
			if ((int) rs.getSSRC() == ssrc)
				return rs;
		}
		return null;
	}

	/**
	 * Gets the <tt>ReceiveStream</tt> instances through which this
	 * <tt>MediaStream</tt> receives RTP from a remote peer.
	 *
	 * @return the <tt>ReceiveStream</tt> instances through which this
	 * <tt>MediaStream</tt> receives RTP from a remote peer
	 */
	public Collection<ReceiveStream> getReceiveStreams() {
		RTPSessionMgr rtpManager = getRTPManager(false);

		if (rtpManager != null) {
			// The manager's streams are merged into the set, which only grows here. Removal
			// happens only through removeReceiveStream.
			@SuppressWarnings("unchecked")

			Vector<ReceiveStream> rtpManagerReceiveStreams = (Vector) rtpManager.getReceiveStreams();

			/*
			 * Explicitly add rtpManagerReceiveStreams because deviceSession may
			 * have not received them yet.
			 */
			receiveStreams.addAll(rtpManagerReceiveStreams);
		}
		return receiveStreams;
	}

	/**
	 * Gets an array of <tt>int</tt> values which specify the synchronization
	 * source (SSRC) identifiers of the contributing sources whose RTP packets
	 * have been mixed into RTP packets received by this
	 * <tt>MediaStreamImpl</tt>.
	 *
	 * @return an array of <tt>int</tt> values which specify the synchronization
	 * source (SSRC) identifiers of the contributing sources whose RTP packets
	 * have been mixed into RTP packets received by this
	 * <tt>MediaStreamImpl</tt>
	 */
	public long[] getRemoteContributingSourceIDs() {
		// This needs a device session.
		return getDeviceSession().getRemoteSSRCList();
	}

	/*
	 * The last synchronization source from which this <tt>MediaStream</tt> is
	 * receiving data or -1 if there is none.
	 */
	@Override
	public long getRemoteSourceID() {
		// This is the most recently added distinct SSRC. A re-added duplicate keeps its earlier
		// position.
		return remoteSourceIDs.isEmpty() ? -1 : Integer.toUnsignedLong(remoteSourceIDs.lastElement());
	}

	/**
	 * Gets the synchronization source (SSRC) identifiers of the remote sources
	 * whose RTP streams are being received by this
	 * <tt>MediaStreamImpl</tt>.
	 *
	 * @return the synchronization source (SSRC) identifiers of the remote
	 * sources whose RTP stream are being received by this
	 * <tt>MediaStreamImpl</tt>
	 */
	@Override
	public List<Long> getRemoteSourceIDs() {
		return Collections.unmodifiableList(remoteSourceIDs.stream().map(Integer::toUnsignedLong).collect(Collectors.toList()));
	}

	/**
	 * Gets the <tt>RTPConnector</tt> through which this <tt>MediaStream</tt> is
	 * sending and receiving RTP and RTCP traffic.
	 *
	 * @return the <tt>RTPConnector</tt> through which this
	 * <tt>MediaStreamImpl</tt> is sending and receiving RTP and RTCP traffic
	 */
	protected AbstractRTPConnector getRTPConnector() {
		return rtpConnector;
	}

	/**
	 * Returns the <tt>RTPManager</tt> used by this <tt>MediaStream</tt>
	 * without creating it.
	 *
	 * @return  the <tt>RTPManager</tt> used by this <tt>MediaStream</tt>
	 * for sending/receiving RTP/RTCP traffic or <tt>null</tt>
	 */
	public RTPSessionMgr getRTPManager() {
		return getRTPManager(false);
	}

	/**
	 * Returns the <tt>RTPManager</tt> used by this <tt>MediaStream</tt>,
	 * optionally creating it if it has not been created yet.
	 *
	 * @param createIfAbsent whether to create the <tt>RTPManager</tt> if it does not
	 * exist yet
	 * @return the <tt>RTPManager</tt> used by this <tt>MediaStream</tt> for
	 * sending/receiving RTP/RTCP traffic
	 */
	public RTPSessionMgr getRTPManager(boolean createIfAbsent) {
		log.debug("getRTPManager - create if absent: {}", createIfAbsent);

		// The manager is created lazily and only when createIfAbsent is true. With false, this returns
		// null until some caller has created it.
		if ((rtpManager == null) && createIfAbsent) {
			AbstractRTPConnector rtpConnector = getRTPConnector();
			// Creation needs an RTP connector; without one, IllegalStateException is thrown.
			if (rtpConnector == null)
				throw new IllegalStateException("rtpConnector");
			// create the RTP Manager
			rtpManager = new RTPSessionMgr();
			registerCustomCodecFormats(rtpManager);
			// the local ssrc is initialized with the local source id
			rtpManager.initialize(rtpConnector, localSourceID);
			//default local ssrc from rtpManager
			int localSSRC = rtpManager.getLocalSSRC(); 
			// A different SSRC chosen by the manager is only logged. localSourceID keeps its
			// generated value, and that value is what stop ejects.
			if (localSourceID != localSSRC) {
				log.info("Local SSRC from rtpManager: {} didn't match current: {}", Integer.toUnsignedString(localSSRC), Integer.toUnsignedString(localSourceID));
			}
		}
		return rtpManager;
	}

	/**
	 * Returns the <tt>SrtpControl</tt> that this stream is using.
	 *
	 * @return the <tt>SrtpControl</tt> of this stream
	 */
	@Override
	public SrtpControl getSrtpControl() {
		return srtpControl;
	}

	/**
	 * Gets the target of this <tt>MediaStream</tt>.
	 *
	 * @return the <tt>MediaStreamTarget</tt> of {@link #rtpConnector} or
	 * <tt>null</tt>
	 */
	@Override
	public MediaStreamTarget getTarget() {
		return rtpConnectorTarget;
	}

	/**
	 * Gets the protocol of the <tt>StreamConnector</tt> used by this instance
	 * or null in case nothing is used.
	 * @return the protocol of the <tt>StreamConnector</tt> used by this instance
	 */
	@Override
	public StreamConnector.Protocol getTransportProtocol() {
		StreamConnector con = rtpConnector != null ? rtpConnector.getConnector() : null;
		// This is null when there is no RTP connector or it has no StreamConnector.
		return con == null ? null : con.getProtocol();
	}

	/*
	 * Determines whether this <tt>MediaStream</tt> has been started.
	 */
	@Override
	public boolean isStarted() {
		return started;
	}

	/**
	 * Re-creates send streams in {@link #rtpManager} if the state of this
	 * instance suggests that they should be created.
	 */
	protected void recreateSendStreams() {
		// Nothing is done before send streams were first created. After closing, they restart only
		// when a session and a manager exist and the started direction includes sending. Otherwise
		// they are created anew on the next startSendStreams.
		if (sendStreamsAreCreated) {
			closeSendStreams();
			if ((getDeviceSession() != null) && (rtpManager != null)
					&& (MediaDirection.SENDONLY.equals(startedDirection)
							|| MediaDirection.SENDRECV.equals(startedDirection))) {
				startSendStreams();
			}
		}
	}

	/**
	 * Passes all registered custom {@link MediaFormat}s of
	 * {@link #dynamicRTPPayloadTypes} to a specific <tt>StreamRTPManager</tt> by
	 * invoking its {@link StreamRTPManager#addFormat(Format, byte)}.
	 *
	 * @param rtpManager the <tt>StreamRTPManager</tt> to pass the registered
	 * custom <tt>MediaFormat</tt>s to
	 */
	protected void registerCustomCodecFormats(RTPSessionMgr rtpManager) {
		for (Map.Entry<Byte, MediaFormat> dynamicPayload : dynamicRTPPayloadTypes
				.entrySet()) {

			// Every value in the map must be a MediaFormatImpl or this cast throws. The second
			// pass skips such values instead.
			MediaFormatImpl<? extends Format> format = (MediaFormatImpl<? extends Format>) dynamicPayload.getValue();

			rtpManager.addFormat(format.getFormat(), dynamicPayload.getKey());
		}

		/*
		 * When the current format is a ParameterizedVideoFormat, also register
		 * it under every dynamic payload type whose format matches it in both
		 * directions.
		 */
		MediaFormat format = getFormat();
		// The current format is registered a second time under every dynamic payload type it
		// matches, but only when it is a ParameterizedVideoFormat. Format.matches is tried both
		// ways because it need not be symmetric.
		if (!(format instanceof MediaFormatImpl))
			return;
		Format fmtObject = ((MediaFormatImpl<? extends Format>)format).getFormat();
		if (!(fmtObject instanceof ParameterizedVideoFormat))
			return;
		ParameterizedVideoFormat ourFormat = (ParameterizedVideoFormat)fmtObject;
		for (Map.Entry<Byte, MediaFormat> dynamicPayload : dynamicRTPPayloadTypes
				.entrySet()) {
			MediaFormat dp = dynamicPayload.getValue();
			if (!(dp instanceof MediaFormatImpl))
				continue;

			boolean match = false;
			Format dpFormat = ((MediaFormatImpl<? extends Format>)dp).getFormat();
			if (ourFormat.matches(dpFormat) && dpFormat.matches(ourFormat)) {
				match = true;
			}
			if (match == true) {
				// This runs after the first pass, so addFormat is called again for a matching key,
				// now with the current format.
				rtpManager.addFormat(ourFormat, dynamicPayload.getKey());
			}
		}

	}

	/**
	 * Removes a specific <tt>ReceiveStream</tt> from the list of
	 * <tt>ReceiveStream</tt>s this instance plays back on its associated
	 * <tt>MediaDevice</tt>.
	 *
	 * @param receiveStream the <tt>ReceiveStream</tt> to be removed from the
	 * list of <tt>ReceiveStream</tt>s this instance plays back on its associated
	 * <tt>MediaDevice</tt>
	 * @return <tt>true</tt> if the list of <tt>ReceiveStream</tt>s of this
	 * instance has changed as a result of the method call; otherwise,
	 * <tt>false</tt>
	 */
	private boolean removeReceiveStream(ReceiveStream receiveStream) {
		boolean removed = receiveStreams.remove(receiveStream);

		// The device session is told only when the stream was actually in the set.
		if (removed) {
			MediaDeviceSession deviceSession = getDeviceSession();
			if (deviceSession != null) {
				deviceSession.removeReceiveStream(receiveStream);
			}
		}
		return removed;
	}

	@Override
	public void removeReceiveStreamForSsrc(long ssrc) {
		ReceiveStream receiveStream = getReceiveStream((int) ssrc);

		if (receiveStream != null) {
			removeReceiveStream(receiveStream);
		}
	}

	/**
	 * Notifies this instance that a new <tt>RTPConnectorInputStream</tt> was
	 * created by firing a property change event.
	 *
	 * @param inputStream the <tt>RTPConnectorInputStream</tt> which has been created
	 * @param data a <tt>boolean</tt> value indicating whether the specified
	 * <tt>inputStream</tt> is a data or a control <tt>RTPConnectorInputStream</tt>
	 */
	protected void rtpConnectorInputStreamCreated(RTPConnectorInputStream inputStream, boolean data) {
		log.debug("rtpConnectorInputStreamCreated: {}", inputStream);

		try {
			// The property name is, for example,
			// "org.jitsi.impl.neomedia.MediaStreamImpl.rtpConnector.dataInputStream" for data, or
			// "...controlInputStream" for control.
			firePropertyChange(
					MediaStreamImpl.class.getName()
					+ ".rtpConnector."
					+ (data ? "data" : "control") + "InputStream",
					null, inputStream);
		} catch (Throwable t) {
			// Listener failures do not propagate. The interrupt flag is restored, and ThreadDeath
			// is rethrown.
			if (t instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			} else {
				if (t instanceof ThreadDeath) {
					throw (ThreadDeath) t;
				} else {
					log.error("", t);
				}
			}
		}
	}

	/**
	 * Sets the <tt>StreamConnector</tt> to be used by this instance for sending
	 * and receiving RTP and RTCP traffic.
	 *
	 * @param connector the <tt>StreamConnector</tt> to be used by this instance
	 * for sending and receiving RTP and RTCP traffic
	 * @throws NullPointerException if <tt>connector</tt> is <tt>null</tt>
	 */
	@Override
	public void setConnector(StreamConnector connector) {
		log.debug("Set connector: {}", connector);
		if (connector == null)
			throw new NullPointerException("connector");

		// Passing the same connector object again returns early and keeps the existing RTP
		// connector and transform chain.
		AbstractRTPConnector r = rtpConnector;
		if (r != null && r.getConnector() == connector) {
			log.debug("Connector already set");
			return;
		}

		switch (connector.getProtocol()) {
		case UDP:
			log.debug("Setup UDP connectors in MS");
			rtpConnector = new RTPTransformUDPConnector(connector, this, owner);
			// srtpControl must already be set, because it is wired to the new connector and
			// supplies the only engine in the chain.
			srtpControl.setConnector(rtpConnector);
			transformEngineChain = createTransformEngineChain();

			((RTPTransformUDPConnector) rtpConnector).setEngine(transformEngineChain);
			break;
		case TCP:
			log.debug("Setup TCP connectors in MS");
			rtpConnector = new RTPTransformTCPConnector(connector, this, owner);
			srtpControl.setConnector(rtpConnector);
			transformEngineChain = createTransformEngineChain();
			((RTPTransformTCPConnector) rtpConnector).setEngine(transformEngineChain);
			break;
		default:
			throw new IllegalArgumentException("connector");
		}

		// An existing target is added to the newly built connector. Its data address is unchanged,
		// so doSetTarget keeps the stored target.
		if ((rtpConnector != null) && (rtpConnectorTarget != null))
			doSetTarget(rtpConnectorTarget);
	}


	/**
	 * Sets the <tt>MediaDevice</tt> the <tt>MediaStreamImpl</tt> is to use for
	 * both capture and playback of media. If the device differs from the one
	 * of the current <tt>MediaDeviceSession</tt>, the session is closed and a
	 * new one is created and started in its place.
	 *
	 * @param device the <tt>MediaDevice</tt> to be set for the
	 * <tt>MediaStreamImpl</tt> to use for both capture and playback of media
	 */
	@Override
	public void setDevice(MediaDevice device) {
		if (device == null)
			throw new NullPointerException("device");

		MediaFormat format = device.getFormat();
		if (format != null) {
			// The device format is applied and registered under the current payloadType narrowed
			// to a byte, once a payload type is set (an RTP manager takes no payload type -1).
			setFormat(format);
			if (payloadType != -1)
				addDynamicRTPPayloadType((byte)payloadType, format);
		}

		AbstractMediaDevice abstractDevice = (AbstractMediaDevice) device;
		MediaDeviceSession deviceSession = getDeviceSession();
		// A new session is built only when there is none or the current one belongs to another
		// device. The same device keeps its session.
		if ((deviceSession == null) || (deviceSession.getDevice() != device)) {
			MediaDeviceSession oldValue = deviceSession;
			MediaFormat oldFormat;
			MediaDirection oldStartedDirection;

			if (deviceSession != null) {
				oldFormat = getFormat();
				oldStartedDirection = deviceSession.getStartedDirection();

				// The listener is detached before the old session closes and is attached again to
				// the new one.
				removePropertyChangeListener();
				// Do not dispose of the Player of a VideoMediaDeviceSession.
				deviceSession.setDisposePlayerOnClose(!(deviceSession instanceof VideoMediaDeviceSession));
				deviceSession.close();
				deviceSession = null;
			}
			else {
				oldFormat = format;
				oldStartedDirection = MediaDirection.INACTIVE;
			}

			MediaDeviceSession newDeviceSession = abstractDevice.createSession();
			// Clearing direction makes getDirection fall back to the new device's direction.
			direction = null;

			if (newDeviceSession != null) {
				setDeviceSession(newDeviceSession);

				// Copies the playback..
				if (oldValue != null) {
					newDeviceSession.copyPlayback(oldValue);
				}
				addPropertyChangeListener();

				if (oldFormat != null) {
					newDeviceSession.setFormat(oldFormat);
				}
				newDeviceSession.setMute(isMute());
			}
			// This is called after the new session is set up but before it starts, so
			// recreateSendStreams works with the new session's output.
			deviceSessionChanged(oldValue, newDeviceSession);

			if (newDeviceSession != null) {
				// The new session resumes in the direction the old one had started, or INACTIVE
				// when there was no old session. The receive streams already known are then handed
				// to it.
				newDeviceSession.start(oldStartedDirection);
				
				// Re-add the existing receive streams to the new session.
				for (ReceiveStream receiveStream : receiveStreams) {
					newDeviceSession.addReceiveStream(receiveStream);
				}
			}
		}
	}


	/**
	 * Sets a specific <tt>MediaDirection</tt> value to determine whether this
	 * <tt>MediaStream</tt> should perform streaming in a specific direction or
	 * in no direction at all. For example, the method can be used to disable
	 * streaming in a direction in which streaming is allowed by the
	 * <tt>MediaDevice</tt> to be used by this instance.
	 *
	 * @param direction a <tt>MediaDirection</tt> value which determines the
	 * <tt>MediaDirection</tt> in which this <tt>MediaStream</tt> is to perform
	 * streaming
	 * @throws NullPointerException if the specified <tt>direction</tt>
	 * parameter is <tt>null</tt>.
	 */
	@Override
	public void setDirection(MediaDirection direction) {
		if (log.isTraceEnabled()) {
			log.trace(
					"Changing direction of stream "
							+ hashCode() + " from: "
							+ this.direction + " to: " + direction);
		}

		if (direction == null)
			throw new NullPointerException("direction");

		// Setting the current direction again is a no-op.
		if (this.direction != direction) {
			this.direction = direction;
			switch (direction) {
			case INACTIVE:
				// INACTIVE stops both halves and returns at once. The connector's direction is not
				// updated and nothing is restarted.
				stop(MediaDirection.SENDRECV);
				return;
			case RECVONLY:
				// RECVONLY and SENDONLY stop the half they exclude. If the stream is started,
				// start then brings up the half they allow.
				stop(MediaDirection.SENDONLY);
				break;
			case SENDONLY:
				stop(MediaDirection.RECVONLY);
				break;
			case SENDRECV:
				break;
			default:
				return;
			}
			if (started) {
				start(direction);
			}
			AbstractRTPConnector rtpConnector = getRTPConnector();
			if (rtpConnector != null) {
				rtpConnector.setDirection(direction);
			}
		}
	}

	/**
	 * Sets the <tt>MediaFormat</tt> in which this <tt>MediaStream</tt> is to send
	 * media to its remote peer. If this <tt>MediaStream</tt> is already sending
	 * media in another <tt>MediaFormat</tt>, this <tt>MediaStream</tt> will switch
	 * to sending in the specified <tt>format</tt>.
	 *
	 * @param format the <tt>MediaFormat</tt> in which this <tt>MediaStream</tt> is
	 * to send media to its remote peer
	 * @see MediaStream#setFormat(MediaFormat)
	 */
	@Override
	public void setFormat(MediaFormat format) {
		MediaDeviceSession deviceSession = getDeviceSession();
		MediaFormatImpl<? extends Format> currentFormat = null;
		if (deviceSession != null) {
			currentFormat = (MediaFormatImpl<? extends Format>)deviceSession.getFormat();
			// This returns early only when both the format and its advanced attributes equal the
			// session's current format.
			if (currentFormat != null && currentFormat.equals(format)) {
				if(currentFormat.advancedAttributesAreEqual(
						currentFormat.getAdvancedAttributes(), format.getAdvancedAttributes()))
				{
					log.debug("Device session format is acceptable");
					return;
				}
			}
		}

		if (log.isTraceEnabled()) {
			log.trace(
					"Changing format of stream "
							+ hashCode() + " from: "
							+ currentFormat + " to: " + format);
		}

		// format must not be null. Its attributes are handled even when there is no device
		// session.
		handleAttributes(format, format.getAdvancedAttributes());
		handleAttributes(format, format.getFormatParameters());
		if (deviceSession != null) {
			deviceSession.setFormat(format);	
		}
	}

	public long getDropped() {
		return dropped;
	}

	/**
	 * Sets the target of this <tt>MediaStream</tt> to which it is to send media
	 * and from which it is to receive.
	 *
	 * @param target the <tt>MediaStreamTarget</tt> to set
	 */
	@Override
	public void setTarget(MediaStreamTarget target) {
		log.debug("setTarget: {} rtpConnTarget: {}", target, rtpConnectorTarget);

		// Nothing happens when the target equals the stored one, including null replacing null.
		if (target == null) {
			if (rtpConnectorTarget == null) {
				return;
			}
		}
		else if (target.equals(rtpConnectorTarget))
			return;
		doSetTarget(target);
	}

	/**
	 * Starts capturing media from this instance's <tt>MediaDevice</tt> and
	 * streaming it through <tt>rtpConnector</tt>.
	 */
	@Override
	public void start() {
		log.debug("start");
		start(getDirection());
		// The flag is set only after start(direction) returns, so a failure there leaves the
		// stream marked as not started.
		started = true;
	}

	/**
	 * Starts the send and/or receive streams of this instance in a specific
	 * direction.
	 *
	 * @param direction a <tt>MediaDirection</tt> value which specifies the
	 * direction ( {@link MediaDirection#SENDONLY} or
	 * {@link MediaDirection#RECVONLY}) in which the augmented
	 * <tt>start</tt> method is to starts this <tt>MediaStream</tt>
	 */
	protected void start(MediaDirection direction) {
		log.debug("start - direction: {}", direction);
		if (direction == null)
			throw new NullPointerException("direction");

		MediaDeviceSession deviceSession = getDeviceSession();
		// Each half starts only when the requested direction allows it and that half is not
		// already running, so starting a running direction again does nothing. Send streams start
		// before the device session does.
		if (direction.allowsSending()
				&& ((startedDirection == null) || !startedDirection.allowsSending())) {
			startSendStreams();
			if (deviceSession != null) {
				deviceSession.start(MediaDirection.SENDONLY);
			}
			// This adds the sending half: RECVONLY becomes SENDRECV, and null becomes SENDONLY.
			if (MediaDirection.RECVONLY.equals(startedDirection))
				startedDirection = MediaDirection.SENDRECV;
			else if (startedDirection == null)
				startedDirection = MediaDirection.SENDONLY;
		}
		if (direction.allowsReceiving()
				&& ((startedDirection == null) || !startedDirection.allowsReceiving())) {
			startReceiveStreams();
			if (deviceSession != null) {
				deviceSession.start(MediaDirection.RECVONLY);
			}
			// This adds the receiving half: SENDONLY becomes SENDRECV, and null becomes RECVONLY.
			if (MediaDirection.SENDONLY.equals(startedDirection))
				startedDirection = MediaDirection.SENDRECV;
			else if (startedDirection == null)
				startedDirection = MediaDirection.RECVONLY;
		}
	}

	/**
	 * Starts the receive stream(s).
	 */
	protected void startReceiveStreams() {
		getRTPManager(true);
		for (ReceiveStream receiveStream : getReceiveStreams()) {
			try {
				DataSource receiveStreamDataSource = receiveStream.getDataSource();
				if (receiveStreamDataSource != null) {
					receiveStreamDataSource.start();
					if (log.isTraceEnabled()) {
						log.trace("Started ReceiveStream DataSource {}", receiveStreamDataSource.hashCode());
					}
				}
			}
			catch (IOException ioe) {
				log.warn("Failed to start receive stream {}", receiveStream, ioe);
			}
		}
	}

	/**
	 * Starts the send stream(s)
	 */
	protected void startSendStreams() {
		if (!sendStreamsAreCreated) {
			createSendStreams();
		}
		// This uses the manager that createSendStreams made or found.
		startSendStreams(rtpManager);
	}

	/**
	 * Starts the send stream(s) in a specific <tt>StreamRTPManager</tt>.
	 *
	 * @param rtpManager the <tt>StreamRTPManager</tt> in which the send
	 * stream(s) are to be started
	 */
	protected void startSendStreams(RTPSessionMgr rtpManager) {
		@SuppressWarnings("unchecked")
		Iterable<SendStream> sendStreams = rtpManager.getSendStreams();

		if (sendStreams != null) {
			for (SendStream sendStream : sendStreams) {
				try {
					DataSource sendStreamDataSource = sendStream.getDataSource();
					// The data source is connected, then the send stream is started, then the data
					// source is started. An IOException skips the rest of the steps for that
					// stream only.
					sendStreamDataSource.connect();
					sendStream.start();
					sendStreamDataSource.start();
					if (log.isTraceEnabled()) {
						log.trace("Started SendStream {}", sendStream.hashCode());
					}

				}
				catch (IOException ioe) {
					log.warn("Failed to start stream {}", sendStream, ioe);
				}
			}
		}
	}

	/**
	 * Stops capturing media from this instance's <tt>MediaDevice</tt> and
	 * streaming it through <tt>rtpConnector</tt>.
	 */
	@Override
	public void stop() {
		// The flag is cleared first, so pending REMB/TMMBR retries find the stream stopped and
		// neither send nor reschedule.
		this.started = false;
		log.debug("Stop media stream");
		stopInternal();
		stop(MediaDirection.SENDRECV);
	}

	/**
	 * Waits for the queue processing task and clears the reordering queue.
	 */
	protected void stopInternal() {
		//wait for the work task
		if (queProcessorFuture != null) {
			try {
				// This blocks until the queue processing task ends. An interrupted wait keeps the
				// thread's interrupt; a task that ended with an error is logged.
				queProcessorFuture.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				log.warn("Queue processing task failed", e);
			}
			queProcessorFuture = null;
		}
		// clean up the rest
		if (reorderingPacketQue != null) {
			// The queue is dropped, so offer needs a new queue assigned before it is called again.
			reorderingPacketQue.clear();
			reorderingPacketQue = null;
		}
	}


	/**
	 * Stops capturing and/or streaming.
	 *
	 * @param direction a <tt>MediaDirection</tt> value which specifies the
	 * direction ( {@link MediaDirection#SENDONLY} or
	 * {@link MediaDirection#RECVONLY}) in which the augmented
	 * <tt>stop</tt> method is to stop this <tt>MediaStream</tt>
	 */
	private void stop(MediaDirection direction) {
		if (direction == null)
			throw new NullPointerException("direction");

		// With no RTP manager, nothing is stopped and startedDirection is left as it is.
		if (rtpManager != null) {
			MediaDeviceSession deviceSession = getDeviceSession();

			// stop sending
			if ((MediaDirection.SENDRECV.equals(direction)
					|| MediaDirection.SENDONLY.equals(direction))
					&& (MediaDirection.SENDRECV.equals(startedDirection)
							|| MediaDirection.SENDONLY.equals(startedDirection))) {
				stopSendStreams(true);
				if (deviceSession != null) {
					deviceSession.stop(MediaDirection.SENDONLY);
				}
				// This removes the sending half: SENDRECV becomes RECVONLY, and SENDONLY becomes
				// null, meaning nothing is started.
				if (MediaDirection.SENDRECV.equals(startedDirection)) {
					startedDirection = MediaDirection.RECVONLY;
				}
				else if (MediaDirection.SENDONLY.equals(startedDirection))
					startedDirection = null;
			}

			// stop receiving
			if ((MediaDirection.SENDRECV.equals(direction)
					|| MediaDirection.RECVONLY.equals(direction))
					&& (MediaDirection.SENDRECV.equals(startedDirection)
							|| MediaDirection.RECVONLY.equals(startedDirection))) {

				stopReceiveStreams();
				if (deviceSession != null) {
					deviceSession.stop(MediaDirection.RECVONLY);
				}
				// This removes the receiving half: SENDRECV becomes SENDONLY, and RECVONLY becomes
				// null.
				if (MediaDirection.SENDRECV.equals(startedDirection)) {
					startedDirection = MediaDirection.SENDONLY;
				}
				else if (MediaDirection.RECVONLY.equals(startedDirection))
					startedDirection = null;
			}

			// The local SSRC is released from SSRCRegistrar on every call made while an RTP
			// manager exists, even when neither branch above stopped anything. Nothing in start
			// registers it again.
			SSRCRegistrar.eject(localSourceID);
		}
	}


	/**
	 * Stops the receive stream(s).
	 */
	private void stopReceiveStreams() {
		for (ReceiveStream receiveStream : getReceiveStreams()) {
			try {
				if (log.isTraceEnabled()) {
					log.trace("Stopping receive stream with hashcode {}", receiveStream.hashCode());
				}
				DataSource receiveDS = receiveStream.getDataSource();
				if (receiveDS != null)	{
					receiveDS.stop();
				}

			}
			catch (IOException ioe)	{
				// We'll try to stop as much as possible.
				log.warn("Failed to stop receive stream {}", receiveStream, ioe);
			}
		}
	}

	/**
	 * Stops the send stream(s) in {@link #rtpManager}.
	 *
	 * @param close <tt>true</tt> to close and remove the stream(s) in
	 * <tt>rtpManager</tt> after stopping them/in order to prepare for the
	 * subsequent re-creation of the stream(s)
	 * @return the <tt>Iterable</tt> of <tt>SendStream</tt> which have been
	 * stopped
	 */
	@SuppressWarnings("unchecked")
	private Iterable<SendStream> stopSendStreams(boolean close) {
		if (rtpManager == null)
			return null;
		Iterable<SendStream> sendStreams = stopSendStreams(rtpManager.getSendStreams(), close);

		// The created flag is reset only when closing, so a later startSendStreams builds the
		// streams again.
		if (close)
			sendStreamsAreCreated = false;
		return sendStreams;
	}

	/**
	 * Stops (and closes) the specified <tt>SendStream</tt> instances.
	 *
	 * @param sendStreams the <tt>SendStream</tt> instances to stop (and close)
	 * @param close <tt>true</tt> to close and remove the stream(s) in
	 * <tt>rtpManager</tt> after stopping them/in order to prepare for the
	 * subsequent re-creation of the stream(s)
	 * @return the <tt>Iterable</tt> of <tt>SendStream</tt> which have been
	 * stopped
	 */
	private Iterable<SendStream> stopSendStreams(Iterable<SendStream> sendStreams, boolean close) {
		if (sendStreams != null) {
			for (SendStream sendStream : sendStreams) {
				try {
					if (log.isTraceEnabled()) {
						log.trace("Stopping send stream with hashcode {}", sendStream.hashCode());
					}

					DataSource sendDS = sendStream.getDataSource();
					// The data source is stopped before the send stream. An IOException skips
					// closing that stream, and a NullPointerException from close is logged while
					// the loop continues.
					sendDS.stop();
					sendStream.stop();

					if (close) {
						try {
							sendStream.close();
						}
						catch (NullPointerException npe) {
							log.error("Failed to close send stream {}", sendStream, npe);
						}
					}
				}
				catch (IOException ioe) {
					// We'll try to stop and close as much as possible.
					log.warn("Failed to stop send stream {}", sendStream, ioe);
				}
			}

		}
		return sendStreams;
	}

	/**
	 * Notifies this instance that its {@link #rtpManager} has generated a
	 * <tt>MediaEvent</tt>.
	 *
	 * @param event the <tt>MediaEvent</tt> fired by <tt>rtpManager</tt>
	 */
	public void update(MediaEvent event) {
		log.info("update: {}", event); 			

		if (event instanceof NewReceiveStreamEvent) {				
			ReceiveStream receiveStream = ((ReceiveStreamEvent) event).getReceiveStream();
			if (receiveStream != null) {
				int receiveStreamSSRC = (int) receiveStream.getSSRC();
				log.info("Received new ReceiveStream with ssrc {}", Integer.toUnsignedString(receiveStreamSSRC));
				// The remote SSRC is recorded, and its change fired, before the stream is handed
				// to the device session.
				addRemoteSourceID(receiveStreamSSRC);
				addReceiveStream(receiveStream);					
			}
		}

		if (event instanceof NewSendStreamEvent) {
			int ssrc = (int) ((SendStreamEvent)event).getSendStream().getSSRC();
			log.info("Update stream event SSRC: {} current SSRC: {}", Integer.toUnsignedString(ssrc), Integer.toUnsignedString(localSourceID));
		}
		
	}

	/**
	 * Packets are not expected here; logs a warning.
	 */
	@Override
	public void packetReceived(RawPacket packet) {
		log.warn("Packet mis-routed");
	}

	/**
	 * Accepts packets into our receive queue.
	 * 
	 * @param packet the packet to queue
	 * @return <tt>true</tt> if the packet was accepted by the queue
	 */
	public boolean offer(RawPacket packet) {
		boolean result = false;

		// get the seqnum
		if (packet.getPayloadType() == payloadType) {

			int seqNum = packet.getSequenceNumber();

			// Offer the packet for processing
			result = reorderingPacketQue.offer(packet);

			// A gap is checked only after a packet of this payload type has already been seen,
			// meaning lastSequenceNumber no longer holds its Integer.MAX_VALUE sentinel, and only
			// while numReceived is positive. Only the low 8 bits of each number are compared. So
			// 255 followed by 256 counts as consecutive, because (255 + 1) & 0xff and 256 & 0xff
			// are both 0. By contrast, 10 followed by 12 is a gap, because 11 differs from 12.
			if ((numReceived > 0 && lastSequenceNumber != Integer.MAX_VALUE) && 
					(((lastSequenceNumber + 1) & 0xff) != (seqNum & 0xff))) {
				int diff = seqNum - lastSequenceNumber - 1;
				log.debug("Missing packet: {}  {}"
						, new Object[] { diff, 1.0 * dropped / numReceived, seqNum });
				onPublisherDropPackets(diff);
			}
			// This is updated for every packet of the expected payload type, even one the queue
			// refused, so the next gap check is made against this packet. Packets of any other
			// payload type never reach this line and leave the last sequence number unchanged.
			lastSequenceNumber = seqNum;

			
			if (result) {
				if (log.isTraceEnabled()) {
					log.debug("Packet accepted, incoming sequence number: {} payload size: {}", seqNum, packet.getPayloadLength());
				}
			}
		}
		else {
			log.warn("Packet rejected: " + packet + " wrong payload type: " + getFormat().getEncoding());
		}
		return result;
	}

	protected void onPublisherDropPackets(int drops) {
		dropped += drops;
	}

	/**
	 * Processes the array of {@link RawPacket}s that has been received from the
	 * remote peer. Packets are processed only for
	 * {@link MediaDirection#RECVONLY}.
	 *
	 * @param pkts the array of <tt>RawPacket</tt>s to be processed
	 * @param mediaDirection the <tt>MediaDirection</tt> in which the looped
	 * processing is to route the specified <tt>pkts</tt>
	 */
	void processPackets(RawPacket[] pkts, MediaDirection mediaDirection) {
		if ((pkts == null) || (pkts.length == 0))
			return;
		if (MediaDirection.SENDONLY.equals(mediaDirection)) {
			return;
		}

		// Only RECVONLY packets reach processPacket. SENDONLY packets are dropped silently, and
		// any other direction, SENDRECV included, is logged and dropped.
		if (MediaDirection.RECVONLY.equals(mediaDirection)) {
			for (RawPacket pkt : pkts)
				processPacket(pkt);
		}
		else {
			log.debug("Skipping process due to direction: {}", mediaDirection);
		}
	}

	/**
	 * Processes a single packet received from the RTP connector.
	 *
	 * @param pkt the packet to process
	 */
	abstract void processPacket(RawPacket pkt);

	/**
	 * Sets the {@link #rtpConnector} associated with this
	 * <tt>MediaStreamImpl</tt> (instead of letting the <tt>MediaStreamImpl</tt>
	 * create it).
	 *
	 * @param rtpConnector the <tt>AbstractRTPConnector</tt> to be associated with
	 * this <tt>MediaStreamImpl</tt>
	 */
	public void setRTPConnector(AbstractRTPConnector rtpConnector) {
		// Only the field is replaced. Unlike setConnector, this wires no SRTP, builds no transform
		// chain and re-adds no target.
		this.rtpConnector = rtpConnector;
	}

	/**
	 * @return the payloadType
	 */
	public int getPayloadType() {
		return payloadType;
	}

	/**
	 * @param payloadType the payloadType to set
	 */
	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	@Override
	public void setOwner(RTCConnection owner) {
		this.owner = owner;
	}

	void addPropertyChangeListener() {
		throw new UnsupportedOperationException("Call addPropertyChangeListener on implementation instead");
	}

	void removePropertyChangeListener() {
		throw new UnsupportedOperationException("Call removePropertyChangeListener on implementation instead");
	}

	@Override
	public void clearRTPExtensions() {
		activeRTPExtensions.clear();
	}

	@Override
	public InetSocketAddress getRemoteControlAddress() {
		return rtpConnectorTarget == null ? null : rtpConnectorTarget.getControlAddress();
	}

	@Override
	public InetSocketAddress getRemoteDataAddress() {
		return rtpConnectorTarget == null ? null : rtpConnectorTarget.getDataAddress();
	}

	@Override
	public boolean isKeyFrame(RawPacket pkt) {
		return isKeyFrame(pkt.getBuffer(), pkt.getOffset(), pkt.getLength());
	}

	/**
	 * This stream does not tell key frames apart in RTP; its media devices do.
	 */
	@Override
	public boolean isKeyFrame(byte[] buf, int off, int len) {
		throw new UnsupportedOperationException("isKeyFrame");
	}

	/**
	 * This stream sends through its own {@link RTPSessionMgr} ({@link #getRTPManager()}).
	 */
	@Override
	public StreamRTPManager getStreamRTPManager() {
		throw new UnsupportedOperationException("getStreamRTPManager");
	}

	/**
	 * No retransmissions are requested by this stream.
	 */
	@Override
	public RetransmissionRequester getRetransmissionRequester() {
		return null;
	}

	// The members below belong to libjitsi's own send and receive path, which this stream does not use.

	@Override
	public void addDynamicRTPPayloadTypeOverride(byte originalPt, byte overloadPt) {
		throw new UnsupportedOperationException("addDynamicRTPPayloadTypeOverride");
	}

	@Override
	public MediaStreamStats2 getMediaStreamStats() {
		throw new UnsupportedOperationException("getMediaStreamStats");
	}

	@Override
	public void setSSRCFactory(SSRCFactory ssrcFactory) {
		throw new UnsupportedOperationException("setSSRCFactory");
	}

	@Override
	public void setExternalTransformer(TransformEngine transformEngine) {
		throw new UnsupportedOperationException("setExternalTransformer");
	}

	@Override
	public void injectPacket(RawPacket pkt, boolean data, TransformEngine after) {
		throw new UnsupportedOperationException("injectPacket");
	}
	
	////////////////////////////////////////////////////////////////
	//BWE RELATED
	
    
	public void maybeSendRemb(final int remoteSsrc, final long initialBitrate) throws IOException {
		
		// The bitrate and SSRC are stored before the readiness check, so they are kept even when
		// the packet cannot be sent yet.
		this.initialBitrate = initialBitrate;
		this.remoteSsrc = remoteSsrc;
		
		// This needs rtpConnector to be set, and its output stream must be an
		// RTPConnectorOutputStream.
		RTPConnectorOutputStream out = rtpConnector.getOutputStream();
		// Feedback is written only when the output stream exists, DTLS is ready and SRTP has
		// started. Otherwise the retry path below is taken.
		if(out != null && out.isDTLSReady() && this.srtpControl.isStarted()){		
			log.trace("Sending remb");
	        RTCPREMBPacket remb = new RTCPREMBPacket(localSourceID, /* REMB= */0, initialBitrate, new int[]{remoteSsrc});
	        remb.assemble(out);
	        if (log.isDebugEnabled()) {
	            log.debug("Sent remb: {}", remb.getBitrate());
	        }			   
		} else {
			// The retry countdown is shared by REMB and TMMBR and is decremented before it is
			// tested. It starts at 2, so the first failed attempt leaves 1 and schedules one
			// retry, and the next failure leaves 0 and schedules none. This class never resets it,
			// so at most one retry is queued across both kinds of feedback. No retry is queued
			// while the stream is not started.
			log.info("SRTP not started, REMB not sent");
			// retry later while started and retries remain
			if (this.started && --rtcpFbCountdown > 0) {
				final String threadName = String.format("REMBSend@%s", Integer.toUnsignedString(localSourceID));
				WebRTCPlugin.submit(new Runnable() {
					@Override
					public void run() {
						String originalName = Thread.currentThread().getName();
						// The worker thread carries the local SSRC in its name during the retry.
						// The old name is restored outside the try, so it comes back even after a
						// caught exception.
						Thread.currentThread().setName(threadName);
						try {
							// The retry waits 4 seconds on a WebRTCPlugin task and sends again
							// only if the stream is still started after the wait. Any exception
							// from the sleep or from the resend is dropped.
							Thread.sleep(4000L);
							if (started) {
								maybeSendRemb(remoteSsrc, initialBitrate);
							}
						} catch (Exception e) {
						}
						Thread.currentThread().setName(originalName);
					}
				});
			}
		}

	}
	
	public void maybeSendTmmbr(final int remoteSsrc, final long bitrate) throws IOException {
		
		RTPConnectorOutputStream out = rtpConnector.getOutputStream();
		if(out != null && out.isDTLSReady() && this.srtpControl.isStarted()){		
			log.trace("Sending tmmbr");
 			RTCPTMMBRPacket tmmbr = new RTCPTMMBRPacket(localSourceID, 0 /*TMMBR*/, bitrate, new int[] {remoteSsrc});
	        tmmbr.assemble(out);
	        if (log.isDebugEnabled()) {
	            log.debug("Sent ttmbr: {}", tmmbr.getBitrate());
	        }
		} else {
			log.info("SRTP not started, TMMBR not sent");
			// retry later while started and retries remain
			if (this.started && --rtcpFbCountdown > 0) {
				final String threadName = String.format("TMMBRSend@%s", Integer.toUnsignedString(localSourceID));
				WebRTCPlugin.submit(new Runnable() {
					@Override
					public void run() {
						String originalName = Thread.currentThread().getName();
						Thread.currentThread().setName(threadName);
						try {
							Thread.sleep(4000L);
							if (started) {
								maybeSendTmmbr(remoteSsrc, bitrate);
							}
						} catch (Exception e) {
						}
						Thread.currentThread().setName(originalName);
					}
				});
			}
		}

	}


    
	//END BWE RELATED
	////////////////////////////////////////////////////////////////

}
