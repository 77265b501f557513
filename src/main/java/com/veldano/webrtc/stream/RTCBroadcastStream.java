/*
 * Sends a live published stream to one WebRTC viewer over a single bundled ICE transport that
 * carries send-only audio and video. init must run first. It prepares DTLS, ICE and the bundle
 * stream, binds the matching side stream and builds the SDP offer. setAnswer adopts the codecs and
 * the bandwidth-feedback style the browser accepted, and start waits for ICE, starts the media and
 * subscribes to the side stream, whose buffers then reach onAudioOut and onVideoOut. REMB and
 * receiver-report callbacks build counters that onVideoOut checks to request another variant, and
 * switchingTo completes that request by moving the subscription.
 */
package com.veldano.webrtc.stream;

import net.sf.fmj.media.rtp.RTCPRRPacket;
import net.sf.fmj.media.rtp.RTCPReportBlock;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.jmfext.media.protocol.BufferTransferSink;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.ConnectionField;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.MediaType;
import com.veldano.media.sdp.model.OriginField;
import com.veldano.override.ProStream;
import com.veldano.webrtc.plugin.WebRTCPlugin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.impl.neomedia.AudioMediaStreamImpl;
import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.jitsi.impl.neomedia.VideoMediaStreamImpl;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaDirection;
import org.red5.codec.StreamCodecInfo;
import org.red5.net.websocket.util.IdGenerator;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.util.ScopeUtils;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Delivers a live Flash stream to a WebRTC subscriber.
 * </p>
 * <p>
 * The stream creates the SDP offer, waits for ICE to complete, starts the send-only audio/video
 * media streams and transmits the buffers of its side stream. Based on REMB values and receiver
 * reports it may switch the subscriber to another provision level (variant) of the side stream.
 * </p>
 *
 */
public class RTCBroadcastStream extends RTCStream implements RTCSideStreamSubscriber {

    // Switch request time out is 30s.
    public static long ServiceRequestTimeout = 30000L;
    /**
     * Fraction of the current variant bitrate used twice. onREMB counts a REMB below 75% of that
     * bitrate, or at 125% or more, as downgrade or upgrade pressure. onVideoOut upgrades naturally
     * once REMB reaches the target minus this fraction, e.g. 1,500,000 for a 2,000,000 target.
     */
    public static double bandwidthTolerance1 = 0.25;
    /**
     * Multiplier for the trial upgrade: if REMB is at least the current bitrate times this value,
     * e.g. 1,400,000 for an 800,000 stream, onVideoOut moves up one level even when the natural
     * test fails; a value of zero or less skips the trial test.
     */
    public static double bandwidthTolerance2 = 1.75;
    
    /**
     * Number of video packets newly lost since the last check at which onVideoOut asks for the
     * next higher-numbered variant, which its log calls the lower variant.
     */
    public static int videoDropTolerance = 5;

    /**
     * Identifier of this subscriber stream, returned by getId, set as the bundle stream id
     * property and used in the SDP origin, the logs and hashCode.
     */
    String streamId;

    /**
     * Offer text with its line breaks turned into literal backslash-n pairs; it stays null until
     * createOffer succeeds, which lets getLocalSdp and getOfferSdp build it lazily.
     */
    private String localSdpString;

    /**
     * Browser answer as stored by setAnswer; getSdp returns this rather than the offer.
     */
    private SessionDescription answerSdp;

    /**
     * Set during init once DTLS, the bundle and ICE are prepared; createOffer builds nothing until
     * it is true.
     */
    private boolean initialized;

    /**
     * Resource path computed from the published stream by asResource at construction and read back
     * through getPath.
     */
    private String path;

    /**
     * Video output wrapper for the selected codec, fetched from the side stream in start once
     * video runs; its bitrate seeds the first REMB or TMMBR, and createOffer reads its decoder for
     * the H.264 profile.
     */
    private RTCVideoOutputDevice videoDevice;

    /**
     * Audio media stream taken from the bundle in start; null before start, when no audio codec is
     * selected, or after releaseAudio.
     */
    AudioMediaStreamImpl audioStream;

    /**
     * Video media stream taken from the bundle in start; null before start, when no video codec is
     * selected, or after releaseVideo.
     */
    VideoMediaStreamImpl videoStream;

    /**
     * Audio sink fetched lazily from audioStream by the first audio buffer after start; while
     * fetching fails it stays null, so each later buffer tries again.
     */
    private BufferTransferSink audioSink;

    /**
     * Video sink fetched lazily like the audio sink; it is also the target of setVideoGroupSize
     * and of the group-size reset in switchingTo.
     */
    private BufferTransferSink videoSink;

    /**
     * Set and cleared by muteAudio and unmuteAudio and read by isAudioMuted.
     */
    private boolean audioMuted;

    /**
     * Set and cleared by muteVideo and unmuteVideo and read by isVideoMuted.
     */
    private boolean videoMuted;

    /**
     * Variant of the published stream currently feeding this subscriber; switchingTo replaces it,
     * and its provision level and bitrate drive all switching decisions.
     */
    RTCSideStream sideStream;

    /**
     * Starts true and is set again on new video loss and after each variant switch;
     * isRequestingPLI reports it.
     */
    private boolean pliRequested = true;
    
    /**
     * Last receiver estimated bitrate decoded by onREMB, in bits per second; zero until the first
     * REMB arrives.
     */
    private long rembValue;
    
    /**
     * Cumulative lost-packet count from the latest audio receiver report, stored as received.
     */
    private long reportedAudioLost;
    
    /**
     * Cumulative lost-packet count from the latest video receiver report; onRR subtracts it from
     * the next report to find new losses.
     */
    private long reportedVideoLost;

    /**
     * Cleared by stop.
     */
    protected boolean doMediaPull = true;

    /**
     * Takes the scope, the published name and the resource path from the published stream; codec
     * checks, DTLS, ICE and the offer are left to init.
     */
    public RTCBroadcastStream(ProStream flashStream, String streamId) {
        super(flashStream.getScope());
        log = LoggerFactory.getLogger(RTCBroadcastStream.class);
        this.flashStream = flashStream;
        sourceStreamName = flashStream.getPublishedName();
        this.path = asResource(flashStream);
        this.streamId = streamId;

    }

    /**
     * Initializes the MediaStream by creating the local session description,
     * the send-only media streams and the local offer.
     *
     * @param agent
     *            the user agent which brought about this MediaStream.
     */
    @Override
    public void init(SDPUserAgent agent) throws Exception {
        log.debug("init id: {} ua: {}", streamId, agent);

        // Each offer gets a fresh media stream id, a generated number in hex, reused as the msid
        // in every media section.
        localSdp = new SessionDescription();
        localSdp.setMsid(Long.toHexString(IdGenerator.generateId()));
        localSdp.setUA(agent);

        // Get media service
        mediaService = LibJitsi.getMediaService();
        
        log.debug("Media service: {}", mediaService);

        // Get codecs
        StreamCodecInfo codecInfo = (StreamCodecInfo) flashStream.getCodecInfo();

        log.debug("Codecs requested: {} {} available - audio: {} video: {}", selectedAudioCodec, selectedVideoCodec, codecInfo.hasAudio(), codecInfo.hasVideo());

        // A codec the published stream cannot supply is reset to NONE, so init creates no media
        // stream for that kind and createOffer writes no section for it.
        if (!codecInfo.hasAudio() && !RTPCodecEnum.NONE.equals(selectedAudioCodec)) {
            log.debug("Flash stream has no audio, resetting selected audio codec");
            selectedAudioCodec = RTPCodecEnum.NONE;
        }

        if (!codecInfo.hasVideo() && !RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
            log.debug("Flash stream has no video, resetting selected video codec");
            selectedVideoCodec = RTPCodecEnum.NONE;
        }

        // DTLS setup comes before the audio and video blocks below, which fetch their DtlsControl
        // from controls under the keys audio and video.
        setupDTLS();

        // Create bundle stream
        BundleMediaStreamImpl bundleStream = new BundleMediaStreamImpl();
        // The bundle stream carries the stream id and owning connection, and this object receives
        // its REMB reports through getThis.
        bundleStream.setProperty("id", getId());
        bundleStream.setOwner(conn);

        bundleStream.setREMBHandler(getThis());
        
        // The bundle must be the first entry in mediaStreams, because start and createOffer read
        // it back with get(0).
        mediaStreams.add(bundleStream);

        setupICE(true);

        // Set before the side stream lookup, so if the lookup throws, a later getLocalSdp call can
        // still build an offer from whatever the bundle holds.
        initialized = true;

        // Set side stream media streams
        boolean success = true;

        // The side stream id is formatted from the scope name and the published name; a missing
        // side stream makes init throw before any audio or video media stream is built.
        String sideStreamId = String.format(RTCSideStream.URI_FORMAT, scope.getName(), sourceStreamName);
        log.debug("Side stream id: {}", sideStreamId);
        sideStream = (RTCSideStream) flashStream.getSideStream(sideStreamId);

        if (sideStream == null) {
            throw new Exception(String.format("Side stream: %s for %s does not exist, requested by: %s", sideStreamId, sourceStreamName, streamId));
        }
        
        // Create Tx side of audioStream
        if (!RTPCodecEnum.NONE.equals(selectedAudioCodec)) {
            // The audio stream is created send-only with the selected payload type and attached to
            // the bundle; on failure it is logged, released and the flag cleared, and init goes on
            // with video.
            try {
                DtlsControl control = controls.get("audio");
                AudioMediaStreamImpl audioMedia = new AudioMediaStreamImpl(null, null, control);
                audioMedia.setOwner(conn);

                audioMedia.setDirection(MediaDirection.SENDONLY);

                audioMedia.setPayloadType(selectedAudioCodec.payloadType);

                bundleStream.setAudioMediaStream(audioMedia);

                bundleStream.setSrtpControl(control);
            } catch (Exception e) {
                log.warn("Exception in audio init", e);
                releaseAudio();
                success = false;
            }
        }

        // Create Tx side of videoStream
        if (!RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
            // The video stream is built the same way as audio, with the video DtlsControl and
            // payload type, and a failure is handled the same way.
            try {
                DtlsControl control = controls.get("video");
                VideoMediaStreamImpl videoMedia = new VideoMediaStreamImpl(null, null, control);
                videoMedia.setOwner(conn);

                videoMedia.setDirection(MediaDirection.SENDONLY);

                videoMedia.setPayloadType(selectedVideoCodec.payloadType);

                bundleStream.setVideoMediaStream(videoMedia);

                bundleStream.setSrtpControl(control);
            } catch (Exception e) {
                log.warn("Exception in video init", e);
                releaseVideo();
                success = false;
            }
        }

        // The success flag affects only logging; the offer is created either way from whatever
        // media streams the bundle holds.
        if (success) {
            log.debug("A/V device setup is complete");
        } else {
            log.warn("A failure occured setting up A/V devices");
        }

        // Create SDP offer
        createOffer();

        log.trace("init - exit");
    }

    @Override
	public boolean start() {

        log.debug("start id: {}\n{}", streamId, mediaStreams);

        boolean started = false;

        // Only the first caller runs the startup; any later call skips straight to the end and
        // returns false.
        if (starting.compareAndSet(false, true)) {
            // Start ICE connectivity establishments
            agent.startConnectivityEstablishment();

            log.debug("Connectivity establishment in process");                    

            // The wait ends when iceSetupLatch reaches zero or after the configured maximum;
            // timing out stops the stream.
            int maxICETimeoutMs = rtcSessionService.getMaxICETimeoutMs();
            try {
                // Wait for iceSetupLatch to count down
                if (iceSetupLatch.await(maxICETimeoutMs, TimeUnit.MILLISECONDS)) {
                    log.debug("ICE establishment is complete");
                    try {
                        // The streams are connected before the audio and video media streams are
                        // read from the bundle.
                        connectStreams();

                        BundleMediaStreamImpl bundleStream = (BundleMediaStreamImpl) mediaStreams.get(0);

                        audioStream = bundleStream.getAudioMediaStream();
                        videoStream = bundleStream.getVideoMediaStream();

                        log.debug("Media streams -\naudio: {}\nvideo: {}", audioStream, videoStream);                                    

                        // The bundle is started on the plugin executor with a one-count latch, and
                        // start waits up to 20 seconds for it.
                        CountDownLatch latch = new CountDownLatch(1);
                        WebRTCPlugin.submit(new BundleStartRunnable(this, bundleStream, latch));
                        // Wait for stream to start
                        started = latch.await(20, TimeUnit.SECONDS);
                        if (started) {                            
                            log.debug("Stream started correctly");                            
                        } else {
                            log.debug("Stream didn't fully start, latch count: {}", latch.getCount());
                            // After a timeout the stream still counts as started if either media
                            // stream reports itself started.
                            if (audioStream != null && audioStream.isStarted()) {
                                log.debug("Audio media stream is started");
                                started = true;
                            }
                            if (videoStream != null && videoStream.isStarted()) {
                                log.debug("Video media stream is started");                                
                                started = true;                                
                            }                            
                        }
                        if (started) {
                            // init remb
                            if (audioStream != null && audioStream.isStarted() && (videoStream == null || !videoStream.isStarted())) {
                              // only audio
                                RTCAudioOutputDevice audioDeviceWrapper = sideStream.getAudioDeviceWrapper(selectedAudioCodec);

                                if (audioDeviceWrapper != null) {
                                    int bitrate = audioDeviceWrapper.getBitrate();
                                    log.debug("Audio media stream is started, sending bitrate: {}", bitrate);
                                    if (useTmmbr) {
                                        maybeSendTmmbr(audioStream, 0, bitrate);
                                    } else {
                                        maybeSendRemb(audioStream, 0, bitrate);
                                    }
                                }
                            } else if (videoStream != null && videoStream.isStarted()) {
                                videoDevice = sideStream.getVideoDeviceWrapper(selectedVideoCodec);

                                if (videoDevice != null) {
                                    int bitrate = videoDevice.getBitrate();
                                    log.debug("Video media stream is started, sending bitrate: {}", bitrate);                        
                                    if (useTmmbr) {
                                        maybeSendTmmbr(videoStream, 0, bitrate);
                                    } else {
                                        maybeSendRemb(videoStream, 0, bitrate);
                                    }
                                }
                            } else {
                                // With neither media stream started, the stream is stopped and
                                // start returns false without subscribing.
                                log.debug("No media streams were started, stopping the stream");
                                stop();
                                return false;
                            }
                            // attach the data sink   
                            sideStream.onAddSubscriber(this); 
                            conn.notifySubscribed();
                        }                        
                    } catch (Throwable t) {
                        // Any failure here is only logged; started keeps whatever value it had
                        // reached, and stop is not called.
                        log.warn("Exception starting streams for: {}", streamId, t);
                    }
                } else {
                    // An ICE timeout stops the stream, which releases its devices, and start
                    // returns false.
                    log.warn("ICE establishment failed for: {} on {}", streamId, sourceStreamName);
                    stop(); // Releases devices
                }
            } catch (InterruptedException e) {
                // An interrupted wait is treated like a failed start: the stream is stopped and
                // start returns false.
                log.warn("Countdown latch interrupted for {} on {}", sourceStreamName, streamId, e);
                stop();
            }
        }

        log.debug("start - exit");

        return started;
    }

    
    public void onAudioOut(Buffer buffer) {

        // The sink is fetched once audioStream exists; exceptions are swallowed, so the next
        // buffer tries again, and buffers that arrive after stopping are dropped.
        if (audioStream != null && audioSink == null) {
            try {
                audioSink = audioStream.getAudioSink();
            } catch (Exception e) {}
        }
        if (audioSink != null && !stopped)
            audioSink.transmit(buffer);
        
    }
    
    
    private long targetDelta = 0;
    private long lastCheckTime = 0; 
    private boolean switchInProgress;
    private boolean doNotSwitch;
    private long videoLostDelta;
    private StreamSwitchFuture pendingSwitch;
    private AtomicBoolean stopRequested = new AtomicBoolean();
    
    public void onVideoOut(Buffer buffer) {

        // The video sink is fetched lazily the same way as the audio sink, and each buffer is
        // transmitted before any switching logic runs.
        if (videoStream != null && videoSink == null) {
            try {
                videoSink = videoStream.getVideoSink();
            } catch (Exception e) {}
        }        

        boolean markerFrame = false;
        // A buffer counts as a marker frame only when both the RTP marker flag and the key frame
        // flag are set.
        if ((buffer.getFlags() & (Buffer.FLAG_RTP_MARKER | Buffer.FLAG_KEY_FRAME)) == (Buffer.FLAG_RTP_MARKER | Buffer.FLAG_KEY_FRAME)) {
            markerFrame = true;                                
        }        

        if (videoSink != null && !stopped) 
            videoSink.transmit(buffer);
        
        // The first buffer only starts the timer, and it cannot trigger a check even if it is a
        // marked key frame.
        if (lastCheckTime == 0L) {
            markerFrame = false;
            lastCheckTime = System.currentTimeMillis();
        }

        // A switching check runs only while the provision level is above 0, at most every 4
        // seconds by the timer or on any marked key frame.
        if (sideStream.getProvisionLevel() > 0 && (System.currentTimeMillis() - lastCheckTime > 4000 || markerFrame)) {
            lastCheckTime = System.currentTimeMillis();

            // doNotSwitch stops the check after the timer restart, so the counters keep building
            // until switching is allowed again.
            if (doNotSwitch) {
                return;
            }
            
            if (log.isDebugEnabled())
                log.debug("test targetDelta:{} videoLostDelta:{}  rtcRembValue:{}  sideStream br:{}  " ,targetDelta ,videoLostDelta ,rembValue, sideStream.getBitrate());    
                
            
            // More than 50 lost packets since the last check cancel a pending request for a lower
            // level number, which is an upgrade in this numbering. lastCheckTime is also set to
            // zero, so the timer restarts.
            if (videoLostDelta > 50) {
                if (pendingSwitch != null && pendingSwitch.getTarget().getProvisionLevel() < sideStream.getProvisionLevel()) {
                    pendingSwitch.cancel();
                    pendingSwitch = null;
                    switchInProgress = false;
                }
                lastCheckTime = 0;
            }
            // A request older than ServiceRequestTimeout, 30000 ms, is cancelled so that a new one
            // can be made.
            if (pendingSwitch != null && (System.currentTimeMillis() - pendingSwitch.getRequestTime()) > ServiceRequestTimeout) {
                pendingSwitch.cancel();
                pendingSwitch = null;
                switchInProgress = false;
            }

            // A decision needs a REMB value or nonzero counters and no switch in flight; with no
            // REMB yet and both counters zero, nothing is requested and the counters are cleared
            // below.
            if ((rembValue != 0 || (targetDelta + videoLostDelta) != 0) && !switchInProgress) {

                // Adding 4000 spaces out the next timed check: a check at 10000 leaves
                // lastCheckTime at 14000, so the next timed check waits until after 18000. If
                // lastCheckTime was just zeroed, the result, 4000, lets the very next buffer check
                // again.
                lastCheckTime+=4000;

                if (sideStream != null) {

                    int lev = sideStream.getProvisionLevel();
                    
                    // Loss at or above videoDropTolerance requests level lev+1, but only when
                    // hasVariant reports a non-negative bitrate for it.
                    if (videoLostDelta >= videoDropTolerance) {
                        videoLostDelta = 0;
                        long target = mbrApiGetLevelBitrate(lev+1);
                        if (target >= 0) {
                            log.debug("switch to lower variant {} {} {}",sideStream.getProvisionLevel(), target , rembValue );
                            mbrApiSwitch(lev+1);
                            
                        } 
                    } else if (targetDelta < -5 && videoLostDelta < videoDropTolerance) {

                        if (lev == 1)
                            return;

                        // A negative bitrate from hasVariant means the level is not present.
                        long target = mbrApiGetLevelBitrate(sideStream.getProvisionLevel()-1);

                        if (target < 0) {
                            log.trace("variant not present. {}   {}", rembValue , lev);
                        } else {
                            // Natural upgrade: the REMB must reach the target minus tolerance1 of
                            // it, e.g. 1,500,000 or more for a 2,000,000 target with 0.25.
                            if ((target - target * bandwidthTolerance1) <= rembValue) {
                                log.debug("switch to variant naturally. {}   {}   {}  {} "  ,  rembValue , lev - 1, target );
                                mbrApiSwitch(lev-1);
                                videoLostDelta = 0;
                                targetDelta = 0;
                                return;
                            } else if (bandwidthTolerance2 > 0) {
                                // Trial upgrade: with a current bitrate of 800,000 and 1.75, a
                                // REMB of 1,400,000 or more is enough even below the natural
                                // threshold.
                                if ((sideStream.getBitrate() * bandwidthTolerance2) <= rembValue) {
                                    log.debug("switch to variant trial. {}   {}   {}  "  ,  rembValue , lev - 1, target );
                                    mbrApiSwitch(lev - 1);
                                    videoLostDelta = 0;
                                    targetDelta = 0;
                                    return;
                                }
                            }

                            log.debug("client does not qualify to switch. rtcRembValue:{}   lev:{}   current:{}  target:{} ",rembValue,lev, sideStream.getBitrate(), target );    
                        }
                    } 
                }
            } 
            // The counters are cleared after every check that gets this far, so each window is
            // judged on fresh counts.
            videoLostDelta = 0;
            targetDelta = 0;
        }



    }
    
    /**
     * Forwards each buffer, in iteration order, to the single-buffer audio handler.
     */
    public void onAudioOut(Collection<Buffer> bufs) {
        for (Buffer buffer : bufs) {
            onAudioOut(buffer);
        }
    }
    
    /**
     * Forwards each buffer, in iteration order, to the single-buffer video handler, so each one
     * can trigger a switching check.
     */
    public void onVideoOut(Collection<Buffer> bufs) {
        for (Buffer buffer : bufs) {
            onVideoOut(buffer);
        }
    }

    @Override
	public void stop() {

        // The teardown runs at most once, even if stop is called repeatedly or from several
        // threads.
        if (stopRequested.compareAndSet(false, true)) {
            log.debug("stop id: {}", streamId);

            doMediaPull = false;
	        // A pending switch is cancelled and this stream removed from its side stream before
	        // the base class stop runs.
	        if (pendingSwitch != null) {
	            pendingSwitch.cancel();
	            pendingSwitch = null;
	        }
            if (sideStream != null) {
                sideStream.onRemoveSubscriber(this);
            }

            super.stop();
            
            // The connection is told about the unsubscription only after the base class stop.
            conn.notifyUnsubscribed();
            
            log.debug("stopped id: {}", streamId);
        }
    }

    /**
     * Mutes the audio part of the MediaStream.
     */
    @Override
    public void muteAudio() {
        // Only sets the flag read by isAudioMuted.
        audioMuted = true;
    }

    @Override
    public void unmuteAudio() {
        audioMuted = false;
    }

    /**
     * Mutes the video part of the MediaStream.
     */
    @Override
    public void muteVideo() {
        // Only sets the flag read by isVideoMuted.
        videoMuted = true;
    }

    @Override
    public void unmuteVideo() {
        videoMuted = false;
    }

    @Override
    void releaseAudio() {
        // Cleans up the audio DTLS state for the stream and drops the reference; nothing happens
        // when there is no audio stream.
        if (audioStream != null) {
            log.trace("Stopping audio");
            DtlsControl control = controls.get("audio");
            if (control != null) {
                control.cleanup(audioStream);
            }
            audioStream = null;
            log.debug("Audio stopped");
        }
    }

    @Override
    void releaseVideo() {
        // Cleans up the video DTLS state for the stream and drops the reference; nothing happens
        // when there is no video stream.
        if (videoStream != null) {
            log.trace("Stopping video");
            DtlsControl control = controls.get("video");
            if (control != null) {
                control.cleanup(videoStream);
            }
            videoStream = null;
            log.debug("Video stopped");
        }
    }

    /**
     * Specific media service creates the SDP parameters based on the
     * capabilities of the user agent.
     *
     */
    public void createOffer() {
        log.trace("createOffer id: {}", streamId);

        // Before init nothing is built, and localSdpString keeps its previous value.
        if (initialized) {

            String address = "0.0.0.0";

            // Set origin parameters
            String randomId = randomNumericStringGenerator.generate(13);
            // The origin username joins the published name and the stream id, with a random
            // 13-digit session id and version 1.
            long version = 1L;

            OriginField origin = new OriginField(String.format("veldano_%s_%s", sourceStreamName, streamId), randomId, version, address);
            localSdp.setOrigin(origin);

            // Trickle ICE is advertised at session level only when the agent trickles.
            if (agent != null && agent.isTrickling()) {
                localSdp.addAttributeField(new AttributeField(AttributeKey.iceoptions, "trickle"));
            }

            localSdp.setBundle(true);

            MediaField mediaDescription = null;

            String msid = localSdp.getMsid();

            // Set Unified value here to determine unified plan later.
            if (localSdp.isFirefox()) {
                // Offers for Firefox are flagged unified.
                localSdp.setUnified(true);
            }

            // Get media streams
            BundleMediaStreamImpl bundleStream = (BundleMediaStreamImpl) mediaStreams.get(0);
            AudioMediaStreamImpl audioMediaStream = bundleStream.getAudioMediaStream();
            VideoMediaStreamImpl videoMediaStream = bundleStream.getVideoMediaStream();

            log.debug("Media present - audio: {} video: {}", (audioMediaStream != null), (videoMediaStream != null));

            if (audioMediaStream != null) {
                // Create media description
                mediaDescription = new MediaField(MediaType.audio, 9, MediaField.PROTOCOL_UDP, 1);
                localSdp.addMediaDescription(mediaDescription);

                // Add format description
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtpmap, RTPCodecEnum.getRTPMapString(selectedAudioCodec)));

                // Only the selected audio payload type is offered.
                mediaDescription.setFormats(new int[] { selectedAudioCodec.payloadType });

                // A random label per section is paired with the session msid in the msid and ssrc
                // lines.
                String label = UUID.randomUUID().toString();

                // The SSRC is written as an unsigned 32-bit number: a source id of 4294967295
                // becomes -1 as an int and is printed back as 4294967295.
                String ssrcLocal = Integer.toUnsignedString((int) audioMediaStream.getLocalSourceID());

                log.debug("SSRC (audio) local: {} remote: {}", ssrcLocal, Integer.toUnsignedString((int) audioMediaStream.getRemoteSourceID()));

                mediaDescription.setConnection(new ConnectionField(address));

                if (localSdp.isChrome()) {
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcp, String.format("9 IN IP4 %s", address)));
                }

                // Each section repeats the same ICE credentials plus the fingerprint and setup
                // role of its own DtlsControl.
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.iceufrag, agent.getLocalUfrag()));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.icepwd, agent.getLocalPassword()));

                DtlsControl control = controls.get("audio");

                mediaDescription.addAttributeField(new AttributeField(AttributeKey.fingerprint, control.getLocalFingerprintHashFunction() + ' ' + control.getLocalFingerprint()));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.setup, control.getSetup().toString()));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.mid, mediaDescription.getMediaId()));
                // The section is send-only and uses multiplexed, reduced-size RTCP.
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.sendonly, null));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));

                if (selectedAudioCodec == RTPCodecEnum.OPUS) {
                    // Opus is offered in stereo with a 48000 maximum playback rate and a 10 ms
                    // minimum packet time.
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format("%d minptime=10;maxplaybackrate=48000;stereo=1;sprop-stereo=1", RTPCodecEnum.OPUS.payloadType)));
                }

                // Only audio-only sessions add REMB and TMMBR feedback on the audio section, keyed
                // to the Opus payload type.
                if (RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
                    // only needed if this is an audio-only session
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", RTPCodecEnum.OPUS.payloadType)));
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", RTPCodecEnum.OPUS.payloadType)));
                }

                // Firefox gets the msid and ssrc values wrapped in braces; other browsers get them
                // plain, with an msid line for Edge and extra mslabel and label lines for Chrome
                // and Safari.
                if (localSdp.isFirefox()) {
                    log.debug("Using Mozilla extmap/ssrc/msid for audio");

                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.msid, String.format("{%s} {%s}", msid, label)));

                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s msid:{%s} {%s}", ssrcLocal, msid, label)));

                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s cname:{%s}", ssrcLocal, sourceStreamName)));
                } else {

                    if (localSdp.isEdge()) {
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.msid, String.format("%s %s", msid, label)));
                    }

                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s cname:%s", ssrcLocal, sourceStreamName)));
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s msid:%s %s", ssrcLocal, msid, label)));
                    // Safari and Chrome like mslabel
                    if (localSdp.isChrome() || localSdp.isSafari()) {
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s mslabel:%s", ssrcLocal, msid)));
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s label:%s", ssrcLocal, label)));
                    }
                }
            } else if (localSdp.hasAudio()) {
                // remove the section from the offer
                mediaDescription = localSdp.getMediaDescription(MediaType.audio);
                // When no audio stream exists but localSdp already holds an audio section, that
                // section is removed so the offer lists only what is sent.
                if (mediaDescription != null) {
                    localSdp.remove(mediaDescription);
                }
            }

            if (videoMediaStream != null) {
                // Create media description
                mediaDescription = new MediaField(MediaType.video, 9, MediaField.PROTOCOL_UDP, 1);
                localSdp.addMediaDescription(mediaDescription);

                // Add format description
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtpmap, RTPCodecEnum.getRTPMapString(selectedVideoCodec)));

                // For Android or Opera with a codec other than VP8, also offer VP8
                if ((conn.isAndroid() || conn.isOpera()) && !selectedVideoCodec.equals(RTPCodecEnum.VP8)) {
                    // Android or Opera with a codec other than VP8 get VP8 offered as the second
                    // format.
                    mediaDescription.setFormats(new int[] { selectedVideoCodec.payloadType, RTPCodecEnum.VP8.payloadType });
                } else {
                    mediaDescription.setFormats(new int[] { selectedVideoCodec.payloadType });                        
                }

                String label = UUID.randomUUID().toString();

                String ssrcLocal = Integer.toUnsignedString((int) videoMediaStream.getLocalSourceID());

                log.debug("SSRC (video) local: {} remote: {}", ssrcLocal, Integer.toUnsignedString((int) videoMediaStream.getRemoteSourceID()));

                mediaDescription.setConnection(new ConnectionField(address));

                if (localSdp.isChrome()) {
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcp, String.format("9 IN IP4 %s", address)));
                }

                mediaDescription.addAttributeField(new AttributeField(AttributeKey.iceufrag, agent.getLocalUfrag()));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.icepwd, agent.getLocalPassword()));

                DtlsControl control = controls.get("video");

                mediaDescription.addAttributeField(new AttributeField(AttributeKey.fingerprint, control.getLocalFingerprintHashFunction() + ' ' + control.getLocalFingerprint()));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.setup, control.getSetup().toString()));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.mid, mediaDescription.getMediaId()));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.sendonly, null));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
                mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));

                int[] formats = mediaDescription.getFormats();
                // The selected codec must come first; if the list is empty or starts with another
                // type, it is reduced to the selected codec alone.
                if (formats.length == 0 || formats[0] != selectedVideoCodec.payloadType) {
                    mediaDescription.setFormats(new int[] { selectedVideoCodec.payloadType });
                }

                // The non-VP8 branch writes H.264 fmtp lines, using the configured profile, the
                // decoder profile or a default.
                if (selectedVideoCodec != RTPCodecEnum.VP8) {                    

                    // set the default profile code to 42001f (66 0 31 = base profile, level 3.1)
                    String profileCode = "42001f";
                    // check for h264 profile available on output video
                    if (rtcSessionService.getH264Profile() == null) {                        
                        try {
                            // Only a six-character decoder profile starting with 42 replaces the
                            // default; High (64) and Main (4d) are logged and the default kept,
                            // and any exception here also keeps the default.
                            String profileCodeFromDecoder = videoDevice.decoder.getVideoInfo().getProfile();

                            log.debug("Decoder video info profile: {}", profileCodeFromDecoder);
                            // only a baseline profile from the decoder is signaled as is
                            if (profileCodeFromDecoder.startsWith("42")) {
                                if (StringUtils.isNotEmpty(profileCodeFromDecoder)) {
                                    if (profileCodeFromDecoder.length() == 6) {
                                        profileCode = profileCodeFromDecoder;
                                        log.info("Using decoder profile: {}", profileCode);
                                    } 
                                }
                            } else if (profileCodeFromDecoder.startsWith("64")) {
                                log.warn("Browser doesnt support h.264 High profile {}, Baseline will be signaled", profileCodeFromDecoder);
                            } else if (profileCodeFromDecoder.startsWith("4d")) {
                                log.warn("Browser may not support h.264 Main profile {}, Baseline will be signaled", profileCodeFromDecoder);                                        
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled()) {
                                log.warn("H264 Profile unavailable, sending default",e);
                            }                                    
                        }
                    } else {
                        // A configured profile takes precedence, and the decoder is not consulted.
                        profileCode = rtcSessionService.getH264Profile();
                        log.debug("Overriding profile via local config: {}", profileCode);
                    }

                    // Edge always receives 42e01f, whatever profile was chosen above.
                    if (localSdp.isEdge()) {
                        // 42e01f (Baseline Profile Level 3.1)
                        profileCode = "42e01f";
                    }
                    
                    // The packetization mode written depends on which H.264 entry was selected;
                    // other codecs on this branch get no packetization fmtp.
                    if (selectedVideoCodec == RTPCodecEnum.H264_PMODE1) {
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format(
                                "%d level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=%s",
                                selectedVideoCodec.payloadType, profileCode)));
                    } else if (selectedVideoCodec == RTPCodecEnum.H264_PMODE0) {
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format(
                                "%d level-asymmetry-allowed=1;packetization-mode=0;profile-level-id=%s",
                                selectedVideoCodec.payloadType, profileCode)));
                    }

                    if (localSdp.isFirefox()) {
                        // Firefox gets an extra fmtp line limiting the frame size.
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format("%d max-fs=12288", selectedVideoCodec.payloadType)));
                    }

                    // REMB and TMMBR feedback are offered on the selected video payload type.
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", selectedVideoCodec.payloadType)));                        
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", selectedVideoCodec.payloadType)));

                    // For Android or Opera, also add VP8
                    if (conn.isAndroid() || conn.isOpera()) {
                        // Android and Opera get a VP8 rtpmap and feedback lines to match the extra
                        // VP8 format listed earlier.
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtpmap, RTPCodecEnum.getRTPMapString(RTPCodecEnum.VP8)));
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", RTPCodecEnum.VP8.payloadType)));
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", RTPCodecEnum.VP8.payloadType)));                            
                    }
                } else {
                    // For VP8, only the feedback lines are added here, since the rtpmap was
                    // written above.
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", RTPCodecEnum.VP8.payloadType)));
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", RTPCodecEnum.VP8.payloadType)));
                }

                if (localSdp.isFirefox()) {
                    log.debug("Using Mozilla msid/ssrc for video");

                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.msid, String.format("{%s} {%s}", msid, label)));
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s msid:{%s} {%s}", ssrcLocal, msid, label)));
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s cname:{%s}", ssrcLocal, sourceStreamName)));
                } else {
                    if (localSdp.isEdge()) {
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.msid, String.format("%s %s", msid, label)));
                    }
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s cname:%s", ssrcLocal, sourceStreamName)));
                    mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s msid:%s %s", ssrcLocal, msid, label)));
                    // Safari and Chrome like mslabel
                    if (localSdp.isChrome() || localSdp.isSafari()) {
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s mslabel:%s", ssrcLocal, msid)));
                        mediaDescription.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s label:%s", ssrcLocal, label)));
                    }
                }
            } else if (localSdp.hasVideo()) {
                // remove the section from the offer
                mediaDescription = localSdp.getMediaDescription(MediaType.video);
                // A leftover video section is removed when no video stream exists, as for audio.
                if (mediaDescription != null) {
                    localSdp.remove(mediaDescription);
                }
            }

            log.debug("Generated offer: {}", localSdp);

            // For example, v=0, CRLF, o=... becomes v=0, backslash, n, o=..., which keeps the
            // whole offer on one line.
            localSdpString = localSdp.toString().replaceAll("\\r?\\n", "\\\\n");

        } else {
            log.debug("Not initialized yet");
        }

    }
    
    @Override
    public SessionDescription getSdp() {
        // Returns the stored answer, null before setAnswer; the offer is available through
        // getOfferSdp.
        return this.answerSdp;
    }

    /**
     * Sets the answer onto the MediaStream.
     *
     * @param sdp
     *            the answer session description
     * @throws Exception
     */
    public void setAnswer(SessionDescription sdp) throws Exception {

        // set raw answer
        this.answerSdp = sdp;

        log.debug("Answer id: {} {}", streamId, answerSdp.toString());

        // A non-bundled answer only causes a warning; bundling still proceeds.
        if (useBundle && !answerSdp.isBundle()) {
            log.warn("Answer requests non-bundled");
        }

        RTPCodecEnum codec;
        AttributeField[] attributes;

        // check audio
        MediaField audioMediaDescription = this.answerSdp.getMediaDescription(MediaType.audio);
        // check video
        MediaField videoMediaDescription = this.answerSdp.getMediaDescription(MediaType.video);

        if (audioMediaDescription != null) {
            // get audio codec
            codec = RTPCodecEnum.NONE;
            // Only the first rtpmap counts: a value such as 111 opus/48000/2 splits on whitespace,
            // pipe or slash into 111, opus, 48000 and 2, and opus is looked up.
            attributes = audioMediaDescription.getAttributes(AttributeKey.rtpmap);
            if (answerSdp.hasAudio() && attributes != null && attributes.length > 0) {
                // grab codec name
                codec = RTPCodecEnum.getByEncodingName(attributes[0].getValue().split("[\\s|/]")[1]);
            }

            // The selected audio codec becomes whatever the answer names, or NONE when the section
            // lacks an rtpmap or hasAudio is false.
            if (!selectedAudioCodec.equals(codec)) {
                log.debug("Audio codec changed with answer {} != {}", selectedAudioCodec, codec);
                selectedAudioCodec = codec;
            } 
        }

        if (videoMediaDescription != null) {
            // get video codec
            codec = RTPCodecEnum.NONE;
            attributes = videoMediaDescription.getAttributes(AttributeKey.rtpmap);
            log.debug("Answered video codecs: {}", Arrays.toString(attributes));
            if (answerSdp.hasVideo() && attributes != null && attributes.length > 0) {
                // grab codec name
                codec = RTPCodecEnum.getByEncodingName(attributes[0].getValue().split("[\\s|/]")[1]);
            }
            
            // An answered video codec is dropped back to NONE when the section is marked inactive.
            if (!RTPCodecEnum.NONE.equals(codec)) {
                // Check for answer that is inactive
                if (videoMediaDescription.getAttribute(AttributeKey.inactive) != null) {
                    // Video is deactivated, set codec to NONE
                    codec = RTPCodecEnum.NONE;
                }
            }

            if (!selectedVideoCodec.equals(codec)) {
                log.debug("Video codec changed with answer {} != {}", selectedVideoCodec, codec);
                selectedVideoCodec = codec;                            
            }

            // Force VP8 for WebView
            if (selectedVideoCodec != RTPCodecEnum.VP8 && conn.isWebView()) {
                // WebView connections are forced to VP8 whatever the answer said.
                log.info("Forcing selected video codec to VP8 for WebView");
                selectedVideoCodec = RTPCodecEnum.VP8;
            }
        }            

        log.debug("Codecs after answer: {} {}", selectedAudioCodec, selectedVideoCodec);

        if (videoMediaDescription != null) {
            // determine the mechanism to use.
            useGoogRemb = videoMediaDescription.hasAttributeWithValue(AttributeKey.rtcpfb, "goog-remb");
            if (!useGoogRemb) {
                useTmmbr = videoMediaDescription.hasAttributeWithValue(AttributeKey.rtcpfb, "tmmbr");
            }
        }

        // Remote properties are applied last, after the codecs and feedback mode are settled.
        setRemoteProperties(this.answerSdp);
    }

    /**
     * Returns the local SDP offer as a string, creating it if needed.
     */
    @Override
    public String getLocalSdp() {
        // if we dont already have a local sdp, create one
        if (null == localSdpString) {
            // If createOffer cannot build an offer because init has not run, this returns null.
            createOffer();
        }

        return localSdpString;
    }
    
    /**
     * @return the offerSdp
     */
    public SessionDescription getOfferSdp() {
        // if we dont already have a local sdp, create one
        if (null == localSdpString) {
            // Builds the offer lazily like getLocalSdp but returns the SessionDescription object
            // instead of its escaped text.
            createOffer();
        }

        return localSdp;
    }

    /**
     * Returns the Flash stream associated with this media stream. May return
     * null if not available.
     *
     * @return Flash stream
     */
    @Override
    public ProStream getFlashStream() {
        return flashStream;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getId() {
        return streamId;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

	public void sendPublish() {
		// Tells a connected client the source is published; exceptions are ignored.
		if (conn != null && conn.isConnected()) {
			try {
				conn.notifyPublished(sourceStreamName);
			} catch (Exception e) {}
		}
	}
	
	public void sendUnpublish() {
		// Tells a connected client of the unpublish, pauses 100 ms, then closes the connection in
		// the finally block, even when the notification or the pause throws.
		if (conn != null && conn.isConnected()) {
			try {
				conn.notifyUnpublished(false);
				// short pause before the connection is closed
				Thread.sleep(100);
			} catch (Exception e) {
				return;
			} finally {
			    conn.close("Publisher unpublished");
			}
		}
	}

    @Override
    public void onRR(RTCPRRPacket rtcpRRPacket) {

        // An SSRC stays 0 when its media stream is absent.
        int videoSsrc = 0;
        int audioSsrc = 0;
        
        if (videoStream != null) {
            videoSsrc = (int) videoStream.getLocalSourceID();
        }
        if (audioStream != null) {
            audioSsrc = (int) audioStream.getLocalSourceID();
        }
        // Report blocks are matched against the local source ids cast to int, with audio checked
        // before video.
        for (RTCPReportBlock rrb : rtcpRRPacket.reports) {

            if (rrb.getSSRC() == audioSsrc) {
                if (log.isTraceEnabled())
                    log.trace("Audio receiver report SSRC:{} NumLost:{} Jitter:{} FractionLost:{} current rtcRembValue {}",
                            Integer.toUnsignedString((int) rrb.getSSRC()), rrb.getNumLost(), rrb.getJitter(), ((double) (rrb.getFractionLost() / 4095)), rembValue);
                // Audio loss is only recorded, and it plays no part in switching.
                reportedAudioLost = rrb.getNumLost();
                if (log.isTraceEnabled())
                    log.trace("Audio receiver report SSRC:{} NumLost:{} Jitter:{} FractionLost:{} current rtcRembValue {}",
                            Integer.toUnsignedString((int) rrb.getSSRC()), rrb.getNumLost(), rrb.getJitter(), ((double) (rrb.getFractionLost() / 4095)), rembValue);
            } else if (rrb.getSSRC() == videoSsrc) {
                if (log.isTraceEnabled())
                    log.trace("Video receiver report SSRC:{} NumLost:{} Jitter:{} FractionLost:{} current rtcRembValue {}",
                            Integer.toUnsignedString((int) rrb.getSSRC()), rrb.getNumLost(), rrb.getJitter(), ((double) (rrb.getFractionLost() / 4095)), rembValue);
                // Only growth in the cumulative count is new loss: a baseline of 120 and a report
                // of 135 add 15 and request a key frame, while a lower count adds nothing and just
                // resets the baseline.
                if (rrb.getNumLost() > reportedVideoLost) {

                    videoLostDelta += (rrb.getNumLost() - reportedVideoLost);
                    
                    // packets were lost, request a key frame
                    pliRequested = true;
                    
                    log.debug("lost more packets {}   total:{}",(rrb.getNumLost() - reportedVideoLost),videoLostDelta);
                }
                reportedVideoLost = rrb.getNumLost();                    
            } else {
                log.trace("Unknown receiver report SSRC:{}  NumLost:{} Jitter:{} FractionLost:{}", Integer.toUnsignedString((int) rrb.getSSRC()), rrb.getNumLost(), rrb.getJitter(), rrb.getFractionLost());
            }
        }
    }

    public RTCBroadcastStream getThis() {
        // Passed as the REMB handler in init.
        return this;
    }
    
    @Override
    public long getRtcRembValue() {
        return this.rembValue;
    }

    @Override
    public void onREMB(long exp, long mantissa) {

        // The REMB value is mantissa shifted left by exp and masked to 32 bits: mantissa 15625
        // with exp 6 gives 1,000,000.
        rembValue = ((mantissa << (int)exp) & 0xFFFFFFFFL);
        // Before the side stream is bound, the value is stored but targetDelta is left alone.
        if (sideStream == null) {
            return;
        }
        // A negative side-stream bitrate is treated as 0.
        long currentBitrate = Math.max(0, sideStream.getBitrate());
        long tolerance = (long)(bandwidthTolerance1 * currentBitrate);

        // For a current bitrate of 1000000, tolerance is 250000. A REMB below 750000 adds one to
        // targetDelta, and one at or above 1250000 subtracts one, so upgrade pressure shows as a
        // negative count. Anything in between halves the count toward zero.
        if (rembValue < currentBitrate - tolerance) {
            log.trace("remb suggests downgrade {} {} from {}" ,rembValue ,currentBitrate - tolerance, sideStream.getBitrate() );                
            targetDelta++;
        } else if (rembValue >= currentBitrate + tolerance) {
            log.trace("remb suggests upgrade {} {} from {}   t:{}" ,rembValue ,currentBitrate , sideStream.getBitrate(), tolerance / 3 );
            targetDelta--;
        } else {
            // In-band values pull the count toward zero by integer division: -7 becomes -3 and 3
            // becomes 1.
            targetDelta /= 2;
        }
    }

    public int getProvisionLevel() {
        // Returns -1 when no side stream is bound.
        if (sideStream != null) 
            return sideStream.getProvisionLevel();
        else
            return -1;
    }
    
    public long getProvisionBitRate() {
        if (sideStream != null) 
            return sideStream.getBitrate();
        else
            return -1;
    }

    public long mbrApiGetLevelBitrate(int level) {
        // Returns the bitrate hasVariant reports for the level; callers treat a negative result as
        // a missing level.
        return sideStream.hasVariant(level);        
    }
    
    public void mbrApiSwitch(int level) {
        log.debug("cue switch  level {}" ,level);
        // A request is ignored while another is in flight or when the level is missing; this
        // stream is passed so the side stream can call back switchingTo.
        if (sideStream.hasVariant(level) > -1 && !switchInProgress) {
            switchInProgress = true;
            pendingSwitch = sideStream.switchToVariant(level, this);
        }
    }

    @Override
    public void switchingTo(final RTCSideStream sideStream) {
        
        // Clears the pending request and restarts the check timer before anything else, so a
        // denied switch also leaves no request outstanding.
        log.debug("Activate switch to level  {}" ,sideStream.getProvisionLevel());
        pendingSwitch = null;
        switchInProgress = false;
        // we have to reset our timeout
        lastCheckTime = System.currentTimeMillis();
        
        // Check playback security before doing work
        
        IScope scope = conn.getScope();
        // Playback handlers run with this connection set as the thread-local connection; the first
        // denial writes a JSON error to the client and returns, keeping the current side stream.
        IStreamSecurityService securityService = (IStreamSecurityService)  ScopeUtils.getScopeService(scope, IStreamSecurityService.class);
        if (securityService != null)
        {
          Red5.setConnectionLocal(conn);
          Set<IStreamPlaybackSecurity> handlers = securityService.getStreamPlaybackSecurity();
          for (IStreamPlaybackSecurity security : handlers) {
            if (!security.isPlaybackAllowed(scope, sideStream.getStreamName(), 0, 0, true)) {
                String message = String.format(
                        "{\"data\":{\"type\":\"error\",\"message\":\"Session playback disallowed for %s\"}}", sideStream.getStreamName());
                conn.writeMessage(message);
                return;
            }
          }
        }
        
        // The old variant is unsubscribed and the connection notified, then the session flash
        // stream is updated and the connection told it is subscribed again.
        this.sideStream.onRemoveSubscriber(this);      
        
        conn.notifyUnsubscribed(); 
        
        conn.getSession().updateFlashStream(sideStream.getStream());         
        
        conn.notifySubscribed();
  
        // Moving to a higher level number resets the video sink group size, when a sink exists.
        if (this.sideStream.getProvisionLevel() < sideStream.getProvisionLevel() && this.videoSink != null) {
            this.videoSink.resetVideoGroupSize();
        }
        
        // The swap is followed by a cleared REMB count and a key frame request before this stream
        // subscribes to the new variant.
        this.sideStream = sideStream;
        
        targetDelta = 0;
        
        pliRequested = true; 

        sideStream.onAddSubscriber(this);
    }
    
    @Override
    public int hashCode() {
      final int prime = 31;
      // Combines the base hash with the stream id and the published name, treating a null value as
      // 0.
      int result = super.hashCode();
      result = prime * result + ((streamId == null) ? 0 : streamId.hashCode());
      result = prime * result + ((sourceStreamName == null) ? 0 : sourceStreamName.hashCode());
      return result;
    }
    
    
    @Override
    public boolean isRequestingPLI() {
        // True after construction, after new video loss and after each variant switch.
        return pliRequested;
    }

    
    public long getReportedAudioLost() {
        return reportedAudioLost;
    }

    public void setReportedAudioLost(long reportedAudioLost) {
        this.reportedAudioLost = reportedAudioLost;
    }

    public long getReportedVideoLost() {
        return reportedVideoLost;
    }

    public void setReportedVideoLost(long reportedVideoLost) {
        this.reportedVideoLost = reportedVideoLost;
    }

    public boolean isDoNotSwitch() {
        return doNotSwitch;
    }

    public void setDoNotSwitch(boolean doNotSwitch) {
        // Disabling switching is logged as a warning, and onVideoOut then skips its decisions.
        if (doNotSwitch)
            log.warn("Setting ABR disabled for {}", sourceStreamName);
        this.doNotSwitch = doNotSwitch;
    }

    @Override
    public String toString() {
        return "RTCBroadcastStream [id=" + streamId + ", initialized=" + initialized + ", starting=" + starting + ", sourceStreamName=" + sourceStreamName + ", scope=" + scope.getName() + "]";
    }

    public void setVideoGroupSize(int sz) {
        // Does nothing until the video sink has been fetched.
        if (videoSink != null) 
            videoSink.setVideoGroupSize(sz);
    }

}
