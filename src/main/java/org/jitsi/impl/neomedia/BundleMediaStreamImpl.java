package org.jitsi.impl.neomedia;

import net.sf.fmj.media.rtp.RTCPCompoundPacket;
import net.sf.fmj.media.rtp.RTCPPacket;
import com.veldano.io.rtcp.RTCPPacketParser;
import com.veldano.io.rtcp.RTCPREMBPacket;
import net.sf.fmj.media.rtp.RTCPRRPacket;
import org.jitsi.impl.neomedia.rtcp.RTCPFBPacket;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.RTPTransformTCPConnector;
import com.veldano.io.rtp.transform.RTPTransformUDPConnector;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.media.rtp.RTPSessionMgr;
import com.veldano.webrtc.stream.RTCSideStreamSubscriber;

import java.io.IOException;
import java.util.Map;

import javax.media.Format;
import javax.media.protocol.DataSource;
import javax.media.rtp.ReceiveStream;

import net.sf.fmj.media.rtp.util.BadFormatException;

import org.jitsi.impl.neomedia.device.AbstractMediaDevice;
import org.jitsi.impl.neomedia.device.AudioMediaDeviceSession;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.impl.neomedia.device.VideoMediaDeviceSession;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.util.RTCPUtils;
import org.jitsi.utils.MediaType;
import org.slf4j.LoggerFactory;

public class BundleMediaStreamImpl extends MediaStreamImpl {
    
    /**
     * audio stream when you have bundled audio and video streams
     */
    private AudioMediaStreamImpl audioMediaStream;

    /**
     * video stream when you have bundled audio and video streams
     */
    private VideoMediaStreamImpl videoMediaStream;
    
    /**
     * -1 means no sub-stream of that kind was started. The values are set in start(boolean) from
     * each sub-stream and used to demultiplex incoming RTP.
     */
    private int audioPayloadType = -1, videoPayloadType = -1; 
    
    private RTCPPacketParser rtcpPacketParser;
    
    // store the most recent time conversion for temporal alignment debugging
    private long lastAudioTime, firstAudioTime = -1, firstVideoTime = -1;
    
    private long proStreamStartTime;

    /**
     * -1 until the first packet of that kind arrives. The first packet fixes both the offset from
     * proStreamStartTime and the per-stream base, so only later packets are measured against them.
     */
    private long audioStreamOffset = -1;

    private long videoStreamOffset = -1;
    
    /**
     * REMB handler
     */
    private RTCSideStreamSubscriber rembHandler;

    /**
     * Sub-streams and srtpControl are supplied later through setters; the superclass gets no
     * device, connector or control.
     */
    public BundleMediaStreamImpl() {
        super(null, null, null);
        log = LoggerFactory.getLogger(BundleMediaStreamImpl.class);
        rtcpPacketParser = new RTCPPacketParser();
    }      

    public BundleMediaStreamImpl(AudioMediaStreamImpl audioMediaStream, VideoMediaStreamImpl videoMediaStream) {
        super(null, null, null);
        log = LoggerFactory.getLogger(BundleMediaStreamImpl.class);
        rtcpPacketParser = new RTCPPacketParser();
        this.audioMediaStream = audioMediaStream;
        this.videoMediaStream = videoMediaStream;        
    }    

    /**
     * Start the stream.
     * 
     */
    public void start(boolean subscriber) {
        // The "id" property must be set before start. Its string form is copied to both
        // sub-streams so they report under the bundle's id.
        String id = this.getProperty("id").toString();
        log.debug("start {}", id);
        // start dtls
        srtpControl.start();
        // srtpControl must already be set by setSrtpControl and must be a DtlsControl, or this
        // cast throws.
        log.debug("Bundle dtls ({}) started, starting streams", ((DtlsControl) srtpControl).getSetup());
        if (audioMediaStream != null) {
            // set proper id
            audioMediaStream.setProperty("id", id);
            // Registering each sub-stream's payload type and format on the bundle lets
            // packetReceived route by payload type.
            audioPayloadType = audioMediaStream.getPayloadType();
            addDynamicRTPPayloadType((byte)audioPayloadType, audioMediaStream.getFormat());
            // take the direction from the device
            direction = audioMediaStream.getDeviceSession().getDevice().getDirection();
            audioMediaStream.setSubscriber(subscriber);
            audioMediaStream.bundledStart();
            // now that the audio is up, start this one as well
            audioMediaStream.startInternal(srtpControl);
            log.debug("Audio media stream starting {}, payload type: {}", this.direction, audioPayloadType);
        }
        if (videoMediaStream != null) {
            // set proper id
            videoMediaStream.setProperty("id", id);
            videoPayloadType = videoMediaStream.getPayloadType();
            addDynamicRTPPayloadType((byte)videoPayloadType, videoMediaStream.getFormat());            
            // Direction comes from the audio device when audio is present, otherwise from the
            // video device.
            if (audioMediaStream == null) {
                direction = videoMediaStream.getDeviceSession().getDevice().getDirection();
            }
            videoMediaStream.setSubscriber(subscriber);
            videoMediaStream.bundledStart();
            videoMediaStream.startInternal(srtpControl);
            log.debug("Video media stream starting {}, payload type: {}", this.direction, videoPayloadType);
        }   
        // "start" me
        super.start();        
    }    
    
    /**
     * Starts capturing from the media device which is to provide the captured
     * data to be sent to the remote peer, initializes and starts the {@link #deviceSession}
     * that represents the media device, and then starts the
     * <code>ReceiveStream</code>s of the <code>rtpManager</code> of this instance.
     *
     * @param direction the <code>MediaDirection</code> in which the local
     * <code>MediaStream</code> is to be started
     */
    @Override
    protected void start(MediaDirection direction)
    {
        log.debug("start - direction: {}", direction);

        if (direction.allowsSending())
        {
            /*
             * The deviceSession will be started sendonly on the basis that this
             * instance may know a preference for the direction in which it is
             * started and it wants to have the deviceSession in that direction.
             * Subclasses will definitely want to know about the direction in
             * which this instance is started anyway.
             */
            startSendStreams();
            // audio
            if (audioMediaStream != null) {
                MediaDeviceSession deviceSession = audioMediaStream.getDeviceSession();
                if (deviceSession != null)
                    // this starts it
                    deviceSession.start(MediaDirection.SENDONLY);
            }
            // video
            if (videoMediaStream != null) {
                MediaDeviceSession deviceSession = videoMediaStream.getDeviceSession();
                if (deviceSession != null)
                    // this starts it
                    deviceSession.start(MediaDirection.SENDONLY);
            }            
            // Send and receive starts merge: a stream already started RECVONLY becomes SENDRECV,
            // and a first start becomes SENDONLY.
            if (MediaDirection.RECVONLY.equals(startedDirection))
                startedDirection = MediaDirection.SENDRECV;
            else if (startedDirection == null)
                startedDirection = MediaDirection.SENDONLY;
        }

        if (direction.allowsReceiving())
        {
            startReceiveStreams();
            // audio
            if (audioMediaStream != null) {
                MediaDeviceSession deviceSession = audioMediaStream.getDeviceSession();
                if (deviceSession != null)
                    // this starts it
                    deviceSession.start(MediaDirection.RECVONLY);
            }
            // video
            if (videoMediaStream != null) {
                MediaDeviceSession deviceSession = videoMediaStream.getDeviceSession();
                if (deviceSession != null)
                    // this starts it
                    deviceSession.start(MediaDirection.RECVONLY);
            }                 
            // Mirror of the sending case: SENDONLY plus receiving becomes SENDRECV.
            if (MediaDirection.SENDONLY.equals(startedDirection))
                startedDirection = MediaDirection.SENDRECV;
            else if (startedDirection == null)
                startedDirection = MediaDirection.RECVONLY;
        }
        log.debug("started - direction: {}",startedDirection);
    }

    /**
     * Advises this <code>MediaStream</code> that its <code>ReceiveStream</code>s
     * are to start sending media rather than discarding it. Depending on the
     * <code>RTPConnector</code> implementation, may signal the remote peer to
     * start sending media.
     *
     * @see #stopReceiveStreams()
     */
    @Override
    protected void startReceiveStreams() {
        log.debug("startReceiveStreams");
        // Audio first
        if (audioMediaStream != null) {
            // this does not send audio to start, its just setting up the media stream
            audioMediaStream.getRTPManager(true);
            // audio streams
            for (ReceiveStream s : audioMediaStream.getReceiveStreams()) {
                log.debug("Audio receive stream: {}", s);
                try {
                    DataSource dataSource = s.getDataSource();
                    if (dataSource != null) {
                        dataSource.start();
                        if (log.isTraceEnabled()) {
                            log.trace("Started ReceiveStream DataSource {}", dataSource.hashCode());
                        }
                    } else {
                        log.debug("Receive stream datasource was null");
                    }
                } catch (IOException e) {
                    log.warn("Failed to start receive stream {}", s, e);
                }
            }
        }
        // video
        if (videoMediaStream != null) {
            // this does not send video to start, its just setting up the media stream
            videoMediaStream.getRTPManager(true);
            // video streams
            for (ReceiveStream s : videoMediaStream.getReceiveStreams()) {
                log.debug("Video receive stream: {}", s);
                try {
                    DataSource dataSource = s.getDataSource();
                    if (dataSource != null) {
                        dataSource.start();
                        if (log.isTraceEnabled()) {
                            log.trace("Started ReceiveStream DataSource {}",dataSource.hashCode());
                        }
                    } else {
                        log.debug("Receive stream datasource was null");
                    }
                } catch (IOException e) {
                    log.warn("Failed to start receive stream {}", s, e);
                }
            }
        }
        log.debug("startReceiveStreams - exit");
    }    

   /**
     * Starts sending media through the <code>rtpManager</code> of this
     * <code>MediaStream</code>.
     * <p>
     * Allows extenders to override the behavior of creating new send streams
     * and to perform additional processing once the streams have been created.
     * </p>
     */
    @Override
    protected void startSendStreams() {
        if (!sendStreamsAreCreated) {
            createSendStreams();
        }
        if (audioMediaStream != null) { 
            RTPSessionMgr rtpManager = audioMediaStream.getRTPManager(false);
            startSendStreams(rtpManager);
        }
        if (videoMediaStream != null) { 
            RTPSessionMgr rtpManager = videoMediaStream.getRTPManager(false);
            startSendStreams(rtpManager);
        }
    }

    /**
     * Initializes the send streams for all the tracks of the device sessions
     * of the bundled audio and video streams.
     */
    @Override
    protected void createSendStreams()
    {
        log.debug("createSendStreams  {}", proStreamStartTime);
        if (audioMediaStream != null) {
            AudioMediaDeviceSession deviceSession = audioMediaStream.getDeviceSession();
            if (deviceSession != null)
            {
                // The RTP stream to be sent to the remote peer by the media stream.
                RTPSessionMgr rtpManager = audioMediaStream.getRTPManager(true);
                // create send streams
                this.createSendStreams(rtpManager, deviceSession, proStreamStartTime);
                // The RTP payload types configured in the associated format
                // parameters are well-known so register them without waiting for
                // (S)RTCP SDES to be sent.
                registerCustomCodecFormatsInternal(rtpManager, audioMediaStream.getFormat());
            }            
        }
        if (videoMediaStream != null) {
            MediaDeviceSession deviceSession = videoMediaStream.getDeviceSession();
            if (deviceSession != null) {
                // The RTP stream to be sent to the remote peer by the media stream.
                RTPSessionMgr rtpManager = videoMediaStream.getRTPManager(true);
                this.createSendStreams(rtpManager, deviceSession, proStreamStartTime);
                registerCustomCodecFormatsInternal(rtpManager, videoMediaStream.getFormat());
            }                    
        }            
    }

    /**
     * Registers custom <code>Format</code>-related JMF attributes such as
     * {@link MediaFormatImpl#ATTR_CLOCK_RATE} and
     * {@link MediaFormatImpl#ATTR_PARAMETERS} with a specific
     * <code>StreamRTPManager</code> in order to optimize the function of the
     * latter.
     *
     * @param manager the <code>StreamRTPManager</code> to register the custom
     * <code>Format</code>-related JMF attributes with
     */
    @Override
    protected void registerCustomCodecFormats(RTPSessionMgr manager)
    {
        for (Map.Entry<Byte, MediaFormat> dynamicRTPPayloadTypeEntry
                : dynamicRTPPayloadTypes.entrySet())
        {
            // Every dynamic payload type is registered. A value that is not a MediaFormatImpl
            // makes this cast throw.
            manager.addFormat(
                    ((MediaFormatImpl<? extends Format>)
                                dynamicRTPPayloadTypeEntry.getValue())
                            .getFormat(),
                    dynamicRTPPayloadTypeEntry.getKey());
        }
    }
    
    private void registerCustomCodecFormatsInternal(RTPSessionMgr manager, MediaFormat format)
    {
        // Only parameterized video formats are registered here; audio formats return immediately.
        if (!(format instanceof MediaFormatImpl<?>)) return;
        Format fmt = ((MediaFormatImpl<?>)format).getFormat();
        if (!(fmt instanceof ParameterizedVideoFormat)) return;
        
        for (Map.Entry<Byte, MediaFormat> dynamicRTPPayloadTypeEntry : dynamicRTPPayloadTypes.entrySet())
        {
            MediaFormat mf = dynamicRTPPayloadTypeEntry.getValue();
            if (!(mf instanceof MediaFormatImpl<?>)) continue;
            Format mfmt = ((MediaFormatImpl<?>)mf).getFormat();
            // The match is checked in both directions so only equivalent formats are registered.
            // The format is added under every dynamic payload type that matches.
            if (fmt.matches(mfmt) && mfmt.matches(fmt))
            {
                manager.addFormat(fmt,dynamicRTPPayloadTypeEntry.getKey());
            }
        }           
    }    
    
    /**
     * Stops sending media through the <code>rtpManager</code> of this
     * <code>MediaStream</code> and prepares it for garbage collection.
     */
    @Override
    public void stop() {
        log.debug("stop");
        // started is cleared first, so repeated stop calls do nothing after the first.
        if (started) {
            started = false;
            if (audioMediaStream != null) { 
                audioMediaStream.stop();
            }
            if (videoMediaStream != null) {
                videoMediaStream.stop();
            }
        }
    }


    @Override
    public void packetReceived(RawPacket pkt) {
        MediaDirection direction = this.getDirection();
        // TODO do separation here too
        if (MediaDirection.SENDONLY.equals(direction)) {
            // Anything shorter than 4 bytes cannot hold even an RTCP header, so it is skipped
            // before the type is read.
            if (pkt.getLength() > 3) {
                // if rtcp packet
                boolean rtcp = RTCPUtils.isRtcp(pkt.getBuffer(), pkt.getOffset(), pkt.getLength());
                // get the RTCP packet type or the RTP payload type
                int packetType = rtcp ? pkt.getRTCPPacketType() : pkt.getPayloadType();
                if (rtcp) {
                    // this should really filter out packet types thru configuration ..
                    parseFeedback(pkt);
                } else {
                    log.debug("RTP packet type: {} was not accepted", packetType);
                }
            } else {
                log.warn("Skipping packet: {}", pkt);
            }
        } else if (MediaDirection.RECVONLY.equals(direction)) {
            if (pkt.getLength() > 3) {
                // if rtcp packet
                boolean rtcp = RTCPUtils.isRtcp(pkt.getBuffer(), pkt.getOffset(), pkt.getLength());
                int packetType = rtcp ? pkt.getRTCPPacketType() : pkt.getPayloadType();
                if (rtcp) {
                    switch (packetType) {
                        // In receive mode only sender reports are parsed; other RTCP is logged and
                        // dropped.
                        case RTCPPacket.SR:
                            // sender report
                            log.debug("RTCP sender report");
                            try {
                                // The third argument is the end index (offset plus length), not a
                                // length. The same convention is used in parseFeedback.
                                rtcpPacketParser.parse(pkt.getBuffer(), pkt.getOffset(), pkt.getLength() + pkt.getOffset());
                            } catch (BadFormatException e) {
                                log.warn("Bad RTCP format", e);
                            }
                            break;
                        default:
                            // rtcp 
                            log.debug("Unparsed RTCP: {}", packetType);
                    }
                } else {
                    log.debug("Payload type: {}", packetType);
                    // keep track of times
                    if (audioPayloadType == packetType) {                    
                        // create a timebase for the timestamps using millis, since our video is likely to start later than the audio
                        if (firstAudioTime == -1) {
                            // Audio timestamps are rebased to milliseconds on a 48 kHz clock,
                            // measured from proStreamStartTime. For example, if the first packet
                            // arrives 150 ms after the start time with RTP ts 960000, then the
                            // base is 20000 ms and the offset is 150. A later ts of 1008000
                            // becomes 21000 - 20000 + 150 = 1150 ms, which is written back as
                            // 55200. Integer division drops up to 47 ticks below one millisecond.
                            audioStreamOffset = System.currentTimeMillis() - proStreamStartTime;
                            // first time: rewrite to be zero based
                            firstAudioTime = pkt.getTimestamp() / 48L;                           
                        }
                        // determine time
                        lastAudioTime = (pkt.getTimestamp() / 48L - firstAudioTime + audioStreamOffset);
                        // set timestamp:  48 samples in a millisecond
                        pkt.setTimestamp(lastAudioTime * 48L);
                        if (!audioMediaStream.offer(pkt))
                            log.warn("Audio packet was not accepted");
                    } else if (videoPayloadType == packetType) {              
                        if (firstVideoTime == -1) {
                            // Video gets the same rebasing on a 90 kHz clock with its own offset,
                            // so both media share the proStreamStartTime timebase. For example, if
                            // the first video arrives 400 ms after the start with ts 180000, the
                            // base is 2000 ms. A later ts of 270000 becomes 3000 - 2000 + 400 =
                            // 1400 ms, which is written as 126000.
                            videoStreamOffset = System.currentTimeMillis() - proStreamStartTime;
                            firstVideoTime = pkt.getTimestamp() / 90L;
                        }
                        pkt.setTimestamp(((pkt.getTimestamp() / 90L - firstVideoTime + videoStreamOffset) * 90L));
                        if (!videoMediaStream.offer(pkt)) 
                            log.warn("Video packet was not accepted");
                    }
                }
            } else {
                log.warn("Skipping packet: {}", pkt);
            }
        } else if (MediaDirection.SENDRECV.equals(direction)) {
            log.warn("SENDRECV not handled att");
        }
    }
    
    /**
     * Bundled traffic is handled in packetReceived, so this override only logs.
     */
    @Override
    void processPacket(RawPacket pkt) {
        log.warn("processPacket - we should not be here");
    }    
    
    /**
     * Drop notifications are ignored for the bundle.
     */
    @Override
    protected void onPublisherDropPackets(int dropped) {}    

    /**
     * Sets the <code>StreamConnector</code> which represents and provides
     * access to the sockets this instance uses for sending and receiving RTP and
     * RTCP traffic.
     *
     * @param connector the <code>StreamConnector</code> which represents and
     * provides access to the sockets this instance is to use for sending and
     * receiving RTP and RTCP traffic
     */
    @Override
    public void setConnector(StreamConnector connector) {
        log.debug("Set connector: {}", connector);
        if(connector == null)
            throw new NullPointerException("connector");
        AbstractRTPConnector rtpConnector = this.rtpConnector;
        // A connector equal to the one already installed is a no-op. Any other connector replaces
        // the transport for both sub-streams.
        if ((rtpConnector == null) || (rtpConnector.getConnector() != connector)) {
            // setup the connectors on sub streams
            log.debug("Audio: {} Video: {}", audioMediaStream, videoMediaStream);
            switch (connector.getProtocol()) {
                case UDP:
                    // rtp 
                    log.debug("Setup UDP connectors");
                    // video uses same as audio
                    this.rtpConnector = new RTPTransformUDPConnector(connector, this, this.owner);
                    // set connector on srtp control lastly
                    srtpControl.setConnector(this.rtpConnector);
                    // build the transform chains
                    transformEngineChain = createTransformEngineChain();
                    ((RTPTransformUDPConnector) this.rtpConnector).setEngine(this.transformEngineChain);
                   break;
                case TCP:
                    // rtp over tcp connector
                    log.debug("Setup TCP connectors");
                    this.rtpConnector = new RTPTransformTCPConnector(connector, this, this.owner);
                    // set connector on srtp control lastly
                    srtpControl.setConnector(this.rtpConnector);
                    // build the transform chains
                    transformEngineChain = createTransformEngineChain();
                    // set chains
                    ((RTPTransformTCPConnector) this.rtpConnector).setEngine(this.transformEngineChain);                    
                    break;
                default:
                    // Only UDP and TCP are supported; other protocols leave the existing connector
                    // untouched and throw.
                    throw new IllegalArgumentException("connector");                    
            }
            // set connector on the sub streams
            if (this.rtpConnector != null) {
                if (audioMediaStream != null) {
                    audioMediaStream.setRTPConnector(this.rtpConnector);
                }
                if (videoMediaStream != null) {
                    videoMediaStream.setRTPConnector(this.rtpConnector);
                }
            }
        } else {
            log.trace("Connector already set: {} {}", rtpConnector, this.rtpConnector);
        }
    }
    
    @Override
    public void setDevice(MediaDevice device) {
        if (device == null) {
            throw new NullPointerException("device");
        }
        // The device must be an AbstractMediaDevice; its media type picks which sub-stream's
        // session is replaced.
        AbstractMediaDevice abstractDevice = (AbstractMediaDevice) device;
        // Don't bother setting the same device twice.
        MediaType mediaType = device.getMediaType();
        log.debug("setDevice: {}", mediaType);
        MediaStreamImpl mediaStream = null;
        switch (mediaType) {
            case AUDIO:
                mediaStream = audioMediaStream;
                break;  
            case VIDEO:
                mediaStream = videoMediaStream;
                break;
        }
        boolean mute = mediaStream.isMute();
        MediaDeviceSession deviceSession = mediaStream.getDeviceSession();
        if ((deviceSession == null) || (deviceSession.getDevice() != device)) {
            MediaDeviceSession oldValue = deviceSession;
            MediaFormat format = mediaStream.getFormat();
            // The new session restarts in the old session's direction, or INACTIVE if there was
            // none. Mute state and format are carried over from the sub-stream.
            MediaDirection direction = MediaDirection.INACTIVE;
            if (deviceSession != null) {
                direction = deviceSession.getStartedDirection();
                // clean up listeners
                mediaStream.removePropertyChangeListener();
                // dispose the player on close unless this is a video session
                deviceSession.setDisposePlayerOnClose(!(deviceSession instanceof VideoMediaDeviceSession));
                // eventually clean
                deviceSession.close();
            }
            // create a new device session
            deviceSession = abstractDevice.createSession();
            this.direction = null;
            if (deviceSession != null) {
                mediaStream.setDeviceSession(deviceSession);
                // copy players over
                if (oldValue != null) {
                    // Moves the playback from the closed session. This works together with keeping
                    // the player alive on close for video sessions.
                    deviceSession.copyPlayback(oldValue);
                }
                // setup listener
                mediaStream.addPropertyChangeListener();
                if (format != null) {
                    deviceSession.setFormat(format);
                }
                deviceSession.setMute(mute);
            }
            deviceSessionChanged(oldValue, deviceSession);
            if (deviceSession != null) {
                // started
                deviceSession.start(direction);
                // streams
                for (ReceiveStream s : receiveStreams) {
                    deviceSession.addReceiveStream(s);
                }
            }
        }
    }    

    /**
     * Gets the <code>MediaType</code> in which this <code>MediaStream</code>
     * exchanges media.
     *
     * @return {@link MediaType#AUDIO} if this is an audio stream or
     * {@link MediaType#VIDEO} if this is a video stream
     */
    @Override
    public MediaType getMediaType() {
        // When both sub-streams exist, audio's media type is reported.
        if (audioMediaStream != null) {
            return audioMediaStream.getMediaType();
        }
        if (videoMediaStream != null) {
            return videoMediaStream.getMediaType();
        }
        return null;
    }

    /**
     * Determines whether this <code>MediaStream</code> is set to transmit "silence".
     *
     * @return <code>true</code> if this <code>MediaStream</code> is set to
     * transmit "silence"; <code>false</code>, otherwise
     * @see MediaStream#isMute()
     */
    @Override
    public boolean isMute() {
        // When both sub-streams exist, audio's mute state is reported, although setMute applies to
        // both.
        if (audioMediaStream != null) {
            return audioMediaStream.isMute();
        } else if (videoMediaStream != null) {
            return videoMediaStream.isMute();
        } else {
            return false;
        }
    }

    /**
     * Sets the mute state of this <code>MediaStream</code>. When a
     * <code>MediaStream</code> is muted, it transmits silence instead of the
     * media fed from its <code>MediaDevice</code>.
     *
     * @param mute <code>true</code> to mute this <code>MediaStream</code>;
     * <code>false</code>, otherwise
     */
    @Override
    public void setMute(boolean mute) {
        if (audioMediaStream != null) {
            audioMediaStream.setMute(mute);
        }
        if (videoMediaStream != null) {
            videoMediaStream.setMute(mute);
        }
    }

    public void setAudioMediaStream(AudioMediaStreamImpl audioMediaStream) {
        this.audioMediaStream = audioMediaStream;
    }
    
    public AudioMediaStreamImpl getAudioMediaStream() {
        return audioMediaStream;
    }

    public void setVideoMediaStream(VideoMediaStreamImpl videoMediaStream) {
        this.videoMediaStream = videoMediaStream;
    }
    
    public VideoMediaStreamImpl getVideoMediaStream() {
        return videoMediaStream;
    }

    public void setSrtpControl(SrtpControl srtpControl) {
        log.debug("setSrtpControl - master: {} {}", srtpControl.isMaster(), srtpControl);
        // The first master control wins. Non-master controls and any later call are ignored, and a
        // null argument throws at the log call.
        if (this.srtpControl == null) {
            if (srtpControl.isMaster()) {
                this.srtpControl = srtpControl;
            } else {
                log.debug("Not master, skipping: {}", srtpControl);
            }
        } else {
            log.debug("Already set: {}", this.srtpControl);
        }
    }

    /**
     * Must be set before start and before media arrives. If it is never set, it stays 0 and every
     * stream offset becomes the full wall-clock milliseconds.
     */
    public void setProstreamStartTime(long proStreamStartTime) {
        log.debug("setProstreamStartTime {}", proStreamStartTime);
        this.proStreamStartTime = proStreamStartTime;
    }

    /**
     * @param rembHandler the rembHandler to set
     */
    public void setREMBHandler(RTCSideStreamSubscriber rembHandler) {
        this.rembHandler = rembHandler;
    }        

    /**
     * Lets the RTCP parser accept reduced-size RTCP, that is packets not wrapped in a full
     * compound.
     */
    public void setReducedSizeRTCP(boolean reducedSizeRTCP) {
        rtcpPacketParser.setReducedSize(reducedSizeRTCP);
    }
    
    private void parseFeedback(RawPacket pkt) {        
        if (pkt != null) {
            byte[] data = pkt.getBuffer();
            int off = pkt.getOffset();
            int len = pkt.getLength();
            // These bounds guarantee the fixed reads of bytes off to off+3 stay inside the buffer.
            // Longer reads are gated separately by len checks below.
            if (data == null || off < 0 || len < 4 || off + len > data.length) {
                log.debug("Skipping malformed feedback packet: {}", pkt);
                return;
            }
            // The low 5 bits of the first byte are the FMT field for feedback messages, and the
            // second byte is the RTCP packet type.
            int fmt = data[off]  & 0x1F;
            int type = data[off + 1] & 0xFF;    
            log.debug("parseFeedback type: {}", type);
            // payload-specific feedback (PSFB)
            if (type == RTCPFBPacket.PSFB && len >= 12) {
                // SSRCs are read big-endian into an int and printed unsigned, since they are
                // 32-bit unsigned values.
                int senderSsrc = ((data[off + 4] & 0xFF) << 24) | ((data[off + 5] & 0xFF) << 16) | ((data[off + 6] & 0xFF) << 8) | (data[off + 7] & 0xFF);
                int mediaSsrc = ((data[off + 8] & 0xFF) << 24) | ((data[off + 9] & 0xFF) << 16) | ((data[off + 10] & 0xFF) << 8) | (data[off + 11] & 0xFF);
                log.debug("Payload-specific feedback {} SSRCs sender: {} media: {}", Integer.toHexString(fmt), Integer.toUnsignedString(senderSsrc), Integer.toUnsignedString(mediaSsrc));
                // switch on type
                switch (fmt) {
                    case 1:
                        // 3.1.1.  Picture Loss Indication (PLI) (FMT=1)
                        log.trace("Received PLI");
                        //TODO pass this up the chain
                        break;
                    case 2:
                        // 3.1.2.  Slice Loss Indication (SLI) (FMT=2)
                        break;
                    case 3:
                        // 3.1.3.  Reference Picture Selection Indication (RPSI) (FMT=3)
                        break;
                    case 4:
                        // 3.1.4.  Full Intra Request (FIR) (FMT=4)
                        log.trace("Received FIR");
                        //TODO pass this up the chain
                        break;     
                    case 15:
                        // Application layer feedback AFB - REMB is within
                        log.trace("Received REMB");
                        // 20 bytes covers the 12-byte feedback header, the 4-byte identifier, the
                        // SSRC count byte and the three bitrate bytes.
                        if (rembHandler != null && len >= 20) {
                            // get result of the remb msg
                            long exp = (data[off + 16+1] & 0xFF) >> 2; 
                            long mantissa = (((data[off + 16+1] & 0x03) << 16) & 0xFFFFFF )
                                    | (((data[off + 16+2] & 0xFF) << 8) & 0xFFFF )
                                    |  ((data[off + 16+3] & 0xFF) & 0xFF );
                            rembHandler.onREMB(exp, mantissa);
                        }
                        break;
                }
            // transport layer feedback (RTPFB)
            } else if (type == RTCPFBPacket.RTPFB && len >= 12) {
                int senderSsrc = ((data[off + 4] & 0xFF) << 24) | ((data[off + 5] & 0xFF) << 16) | ((data[off + 6] & 0xFF) << 8) | (data[off + 7] & 0xFF);
                int mediaSsrc = ((data[off + 8] & 0xFF) << 24) | ((data[off + 9] & 0xFF) << 16) | ((data[off + 10] & 0xFF) << 8) | (data[off + 11] & 0xFF);
                log.debug("Transport layer feedback {} SSRCs sender: {} media: {}", Integer.toHexString(fmt), Integer.toUnsignedString(senderSsrc), Integer.toUnsignedString(mediaSsrc));
                switch (fmt) {
                    case 1:
                        // 3.2.1.  Generic NACK (FMT=1)
                        log.trace("Received NACK");
                        //TODO pass this up the chain
                        break;
                    case 3:
                        // 3.2.2.  Temporary Maximum Media Stream Bit Rate Request (TMMBR) (FMT=3)
                        log.trace("Received TMMBR");
                        break;
                    case 4:
                        // 3.2.3.  Temporary Maximum Media Stream Bit Rate Notification (TMMBN) (FMT=4)
                        break;   
                    case 5:
                        // 3.2.4.  TCP Early Retransmission (TCPER) (FMT=5)
                        // 3.2.5.  RTP Congestion Control Feedback ...
                        break;                          
                }
            // receiver report (RR)
            } else if (type == RTCPPacket.RR) {
                // use existing RTCP parser
                try {
                    RTCPPacket rpkt = rtcpPacketParser.parse(data, off, len + off);
                    if (rpkt != null && rpkt instanceof RTCPCompoundPacket) {
                        RTCPCompoundPacket comp = (RTCPCompoundPacket) rpkt;
                        for (RTCPPacket packet : comp.packets) {
                            if (packet instanceof RTCPREMBPacket) {
                                RTCPREMBPacket remb = (RTCPREMBPacket) packet;
                                if (rembHandler != null) {
                                    rembHandler.onREMB(remb.exp, remb.mantissa);
                                }
                            } else if (packet != null && packet instanceof RTCPRRPacket) {
                                RTCPRRPacket rr = (RTCPRRPacket) packet;                                
                                if (rembHandler != null) {
                                    rembHandler.onRR(rr);
                                }
                            }
                        }                        
                    }
                } catch (Exception e) {
                    log.debug("Exception parsing RTCP", e);
                }
            } else {
                log.info("Ignoring feedback type: {}", type);
            }
        }
    }
    
}
