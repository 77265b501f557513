package com.veldano.webrtc.service;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.session.RTCStreamSession;
import com.veldano.webrtc.stream.IRTCStream;
import com.veldano.webrtc.stream.RTCBroadcastStream;
import com.veldano.webrtc.stream.RTCSourceStream;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.logging.Red5LoggerFactory;
import org.red5.net.websocket.util.IdGenerator;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.stream.IProviderService;
import org.red5.server.stream.ProviderService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;

/**
 * Keeps stream sessions in copy-on-write sets, so the reaper and the lookups iterate a snapshot
 * while sessions are added or removed.
 */
public class RTCSessionService implements IRTCSessionService {

    /**
     * This field is static and start() reassigns it, so all instances share the logger of
     * whichever instance started last.
     */
    static Logger log = LoggerFactory.getLogger(RTCSessionService.class);

    /**
     * Collection of stream sessions
     */
    CopyOnWriteArraySet<RTCStreamSession> sessions = new CopyOnWriteArraySet<>();

    /**
     * Holds the reaper and subscriber setup futures. stop() reports them and cancels the reaper.
     */
    private CopyOnWriteArraySet<Future<?>> pendingFutures = new CopyOnWriteArraySet<>();

    IScope applicationScope;

    /**
     * Session reaper future
     */
    Future<?> reaperFuture;

    /**
     * Longest time, in milliseconds, that setupRTCSubscriber blocks its caller waiting for the
     * setup task. 60000 is one minute.
     */
    private int maxStreamCreationMs = 60000;

    /**
     * Exposed through getMaxICETimeoutMs; 5000 is five seconds.
     */
    private int maxICETimeoutMs = 5000;

    private boolean debugStreams;

    /**
     * Preferred codec
     */
    RTPCodecEnum rtcOutAudioCodec = RTPCodecEnum.OPUS;

    /**
     * Preferred codec
     */
    RTPCodecEnum rtcOutVideoCodec = RTPCodecEnum.H264_PMODE1;

    /**
     * Stays null unless set. It is passed unchanged to every subscriber stream by
     * SubscriberSetupTask.
     */
    String packetizationMode;

    /** Long for ICE agent sleep period */
    private long iceAgentSleepPeriod = 100;

    /** Whether or not to send periodic PLI */
    private boolean sendPeriodicPLI = true;

    /** H.264 profile info. */
    private String h264Profile;

    /**
     * Returns a generated id as a hex String token
     *
     * @return String token
     */
    public static String generateRequestId() {
        // Hex has no zero padding, so token length varies. For example, an id of 255 becomes "ff".
        return Long.toHexString(IdGenerator.generateId());
    }

    /** {@inheritDoc} */
    @Override
    public void start() {
        log.debug("Starting stream manager");
        // Requires setApplicationScope to have run first. The logger is rebound to the
        // application's name from here on.
        log = Red5LoggerFactory.getLogger(RTCSessionService.class, applicationScope.getName());
        log.trace("Started on: {}", applicationScope);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void stop() {
        try {
            if (log.isDebugEnabled()) {
                // Pending setup tasks and sessions are left running.
                if (!pendingFutures.isEmpty()) {
                    log.debug("{} tasks were queued at shutdown\n{}", pendingFutures.size(), pendingFutures);
                }
            } else {
                log.debug("Tasks queued at shutdown: {}", pendingFutures.size());
            }
            // the reaper stops with the service; the next add starts it again
            if (reaperFuture != null) {
                reaperFuture.cancel(true);
                pendingFutures.remove(reaperFuture);
                reaperFuture = null;
            }
        } catch (Throwable ex) {
            log.warn("Exception on stop", ex);
        }
    }

    /**
     * <p>add.</p>
     *
     * @param session a {@link com.veldano.webrtc.session.RTCStreamSession} object
     */
    public synchronized void add(RTCStreamSession session) {
        log.trace("add: {}", session);
        // Set semantics: a duplicate add neither replaces the session nor sets its handler again.
        if (sessions.add(session)) {
            log.debug("Session added: {}", session);
            session.setHandler(this);
        } else {
            log.debug("Session NOT added: {}", session);
        }
        // start the reaper future
        if (reaperFuture == null) {
            reaperFuture = WebRTCPlugin.schedule(new SessionReaper(this), 5, 15);
            pendingFutures.add(reaperFuture);
        }
    }

    /**
     * <p>remove.</p>
     *
     * @param session a {@link com.veldano.webrtc.session.RTCStreamSession} object
     * @return a boolean
     */
    public boolean remove(RTCStreamSession session) {
        log.trace("remove: {}", session);
        // Returns false when the session was already gone. Callers use that to stop a session only
        // once.
        return sessions.remove(session);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("all")
    public void setupRTCSubscriber(RTCConnection conn, ProStream flashStream, String requestId, Object... opts) {
        log.info("Setup RTC Subscriber, stream: {} options: {} request id: {} id: {}",
                flashStream.getBroadcastStreamPublishName(), Arrays.toString(opts), requestId, conn.getClient().getId());
        // check for pre-existing webrtc stream sessions with the given request id
        RTCStreamSession session = getStreamSessionForRequest(requestId);
        if (session == null) {
            // create the rtc stream wrapper
            RTCBroadcastStream rtcBroadcastStream = new RTCBroadcastStream(flashStream, requestId);
            // Index 3 is optional. Indexes 0 to 2 are read unconditionally by SubscriberSetupTask,
            // so they must be present.
            if (opts.length > 3) {
                rtcBroadcastStream.setDoNotSwitch((boolean) opts[3]);
            }
            // set the handler
            rtcBroadcastStream.setConnection(conn);
            // create the session wrapper
            session = new RTCStreamSession(rtcBroadcastStream, flashStream);
            // The connection's session must be set before the task is submitted, because the task
            // starts connection.getSession().
            log.debug("Stream session (new): {}", session);
            // set the session on the connection
            conn.setSession(session);
            // add the session
            this.add(session);
            // execute the stream creation inside a future
            Future<?> future = WebRTCPlugin.submit(new SubscriberSetupTask(this, requestId, rtcBroadcastStream, opts, conn));
            // Tracked so stop() can report it while it is outstanding. It is removed again in the
            // finally block.
            pendingFutures.add(future);
            // set the future so we can cancel it later if needed
            session.setCreationFuture(future);
            try {
                // wait for x amount of time to allow stream to be created
                future.get(maxStreamCreationMs, TimeUnit.MILLISECONDS);
                log.debug("Subscriber session creation completed: {}", session);
            } catch (CancellationException ce) {
                // ignore
            } catch (Throwable e) {
                log.warn("Exception canceling future, cancelled? {}", session.getCreationFuture().isCancelled(), e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            } finally {
                // On timeout, error, or a task that ran but did not start the session, the session
                // is dropped from the set and stopped, and the connection no longer has it.
                if (session != null && !session.isStarted()) {
                    log.warn("Session not started yet for {}", requestId);
                    if (this.remove(session)) {
                        log.debug("Removed session");
                    }
                    log.debug("Stopping session: {}", requestId);
                    session.stop();
                    conn.setSession(null);
                }
                // remove the future from the queued
                pendingFutures.remove(future);
            }
            log.debug("Stream creation - exit");
        } else {
            log.debug("Session already exists for {}", requestId);
        }
    }

    /** {@inheritDoc} */
    public void setupRTCPublisher(RTCConnection conn, String streamName, SessionDescription sd) throws Exception {
        log.debug("setupRTCPublisher: {}\nConnection: {}", streamName, conn);
        // Every match of WebRTCPlugin.safeStreamRegEx is deleted before trimming, so the
        // registered name can differ from the requested one.
        String name = streamName.replaceAll(WebRTCPlugin.safeStreamRegEx, "").trim();
        // set the connection local
        Red5.setConnectionLocal(conn);
        // create the stream
        RTCSourceStream rtcStream = new RTCSourceStream(conn.getScope(), name);
        // set the handler
        rtcStream.setConnection(conn);
        ProStream flashStream = rtcStream.getFlashStream();
        // The codec info is cast to StreamCodecInfo so the defaults below can be written into it.
        StreamCodecInfo codecInfo = (StreamCodecInfo) flashStream.getCodecInfo();
        // create default codecs for the publisher
        boolean hasAudio = sd.hasAudio();
        // AAC and AVC defaults are set only for media the offer actually contains.
        if (hasAudio) {
            codecInfo.setAudioCodec(new AACAudio());
            codecInfo.setHasAudio(true);
        }
        boolean hasVideo = sd.hasVideo();
        if (hasVideo) {
            codecInfo.setVideoCodec(new AVCVideo());
            codecInfo.setHasVideo(true);
        }
        if (log.isDebugEnabled()) {
            log.debug("Publisher stream: {} = {}  a {}  v {}", codecInfo, flashStream.getCodecInfo(), hasAudio, hasVideo);
        }
        // set the stream
        conn.setStream(flashStream);
        // create a stream session
        RTCStreamSession session = new RTCStreamSession(rtcStream, flashStream);
        // set the offer
        rtcStream.setOffer(sd);
        // set whether we send PLI periodically, despite it not being requested by a client
        rtcStream.setSendPeriodicPLI(sendPeriodicPLI);
        // set the 'debug stream' value
        if (debugStreams) {
            // The debug-streams flag switches the output device type to "raw".
            rtcStream.setOutputDeviceType("raw");
        }
        // add the session
        this.add(session);
        // start the publisher listener
        session.start(conn.getUserAgentEnum());
        // a stream that could not init (no codec taken, for one) has stopped its session and closed the connection
        if (!session.isStarted()) {
            throw new IllegalStateException("Stream init failed for " + name);
        }
        // register the stream for our connection
        if (registerPublishStream(conn, flashStream)) {
            log.debug("Successfully registered for publishing: {}", flashStream.getPublishedName());
            // set the session
            conn.setSession(session);
        } else {
            // On refusal the session is stopped and the connection never gets it.
            log.info("Failed to register for publishing: {}", flashStream.getPublishedName());
            // if registration fails for any reason, stop the stream session
            session.stop();
        }
        Red5.setConnectionLocal(null);
        log.debug("Stream creation - exit");
    }

    /**
     * Registers broadcast stream in the provider service and registers
     * system resources to be freed when connection closes.
     *
     * @param conn         client connection that publishes stream
     * @param flashStream registered broadcast stream
     * @return <code>false</code> if a publish security handler disallowed the stream and
     * <code>true</code> otherwise
     */
    private boolean registerPublishStream(RTCConnection conn, ProStream flashStream) {
        // Only a security handler denial yields false. A refused registerBroadcastStream also
        // returns true, matching the javadoc.
        boolean ok = true;
        // retrieve the published name
        String streamName = flashStream.getName();
        // get reference to application scope
        final IScope appScope = conn.getScope();
        final IProviderService providerSvc = (IProviderService) appScope.getContext().getBean("providerService");
        // register the stream
        if (providerSvc.registerBroadcastStream(appScope, streamName, flashStream)) {
            log.debug("Stream registered: {}", flashStream.getPublishedName());
            // get the scope for the stream
            IBroadcastScope bsScope = appScope.getBroadcastScope(streamName);
            // Links the broadcast scope to this stream before it is registered with the
            // connection.
            bsScope.setClientBroadcastStream(flashStream);
            // register the scope with the connection and subscribe the handler
            conn.registerBasicScope(bsScope);
            log.debug("Scope: {} registered with connection: {}", bsScope.getPath(), conn.getSessionId());
            // set the stream
            flashStream.setConnection(conn);
            // check security
            IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(appScope, IStreamSecurityService.class);
            // With no security service, registration alone decides the result.
            if (security != null) {
                Set<IStreamPublishSecurity> handlers = security.getStreamPublishSecurity();
                for (IStreamPublishSecurity handler : handlers) {
                    // Publish mode is always "live". The first denying handler notifies the client
                    // with a JSON error and ends the check.
                    if (!handler.isPublishAllowed(appScope, streamName, "live")) {
                        // close the stream source because its not allowed to publish
                        conn.writeMessage(
                                String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session publish disallowed for %s\"}}", streamName));
                        ok = false;
                        break;
                    }
                }
            }
        }
        return ok;
    }

    /** {@inheritDoc} */
    @Override
    public void cleanupStreamSession(IBroadcastStream stream) {
        // A null stream is ignored. The lookup goes by published name.
        if (stream != null) {
            RTCStreamSession session = this.getStreamSessionForName(stream.getPublishedName());
            if (session != null) {
                this.cleanupStreamSession(session);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void cleanupStreamSession(RTCStreamSession session) {
        // remove the session from sessions
        if (this.remove(session)) {
            // stop the session
            session.stop();
        }
    }

    /**
     * <p>getStreamSessionForName.</p>
     *
     * @param streamName a {@link java.lang.String} object
     * @return a {@link com.veldano.webrtc.session.RTCStreamSession} object
     */
    public RTCStreamSession getStreamSessionForName(String streamName) {
        // Matches the flash stream's published name before the RTC stream's name. The first match
        // in iteration order wins.
        for (RTCStreamSession session : sessions) {
            if (session.getFlashStream().getPublishedName().equals(streamName)) {
                return session;
            } else if (session.getRtcStream().getName().equals(streamName)) {
                return session;
            }
        }
        // Reached both when the name is unknown and when the session was already removed.
        log.debug("Publisher closed abruptly, or session not found for cleanup {}", streamName);
        return null;
    }

    /**
     * <p>getStreamSessionForRequest.</p>
     *
     * @param requestId a {@link java.lang.String} object
     * @return a {@link com.veldano.webrtc.session.RTCStreamSession} object
     */
    public RTCStreamSession getStreamSessionForRequest(String requestId) {
        if (log.isDebugEnabled()) {
            log.debug("Get session for {}\n{}", requestId, sessions);
        }
        for (RTCStreamSession session : sessions) {
            // get stream from session
            IRTCStream stream = session.getRtcStream();
            // Only subscriber streams carry a request id, so publisher sessions never match.
            if (stream instanceof RTCBroadcastStream) {
                if (((RTCBroadcastStream) stream).getId().equals(requestId)) {
                    log.debug("Session found for request: {}", session);
                    return session;
                }
            }
        }
        log.debug("Session not found for {}", requestId);
        return null;
    }

    /**
     * <p>removeListener.</p>
     *
     * @param name     a {@link java.lang.String} object
     * @param scope    a {@link org.red5.server.api.scope.IScope} object
     * @param listener a {@link org.red5.server.messaging.IPipeConnectionListener} object
     */
    public void removeListener(String name, IScope scope, IPipeConnectionListener listener) {
        // ProviderService is passed as the class argument alongside the IProviderService lookup.
        final IProviderService providerSvc = (IProviderService) ScopeUtils.getScopeService(scope, IProviderService.class, ProviderService.class);
        Set<String> streams = providerSvc.getBroadcastStreamNames(scope);
        // The listener is removed only if the name is a registered broadcast stream. A null
        // listener is skipped.
        if (streams.contains(name)) {
            log.debug("Number of local streams {}", streams.size());
            for (String stream : streams) {
                log.debug("Scope stream: {}", stream);
                if (stream.equals(name)) {
                    IBroadcastScope bsScope = scope.getBroadcastScope(name);
                    if (listener != null) {
                        bsScope.removePipeConnectionListener(listener);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Attempt to retrieve the stream from the application scope and add a listener for pipe
     * connection events.
     *
     * @param name     a {@link java.lang.String} object
     * @param scope    a {@link org.red5.server.api.scope.IScope} object
     * @param listener a {@link org.red5.server.messaging.IPipeConnectionListener} object
     */
    @Override
    public ProStream getFlashStream(String name, IScope scope, IPipeConnectionListener listener) {
        ProStream stream = null;
        // Unlike removeListener, this checks the scope's BROADCAST child names rather than the
        // provider service.
        Set<String> streams = scope.getBasicScopeNames(ScopeType.BROADCAST);
        if (streams.contains(name)) {
            log.debug("Number of local streams {}", streams.size());
            for (String streamName : streams) {
                log.debug("Scope stream: {}", streamName);
                // Returns null when the name is absent. The listener is attached only when the
                // stream is found.
                if (streamName.equals(name)) {
                    IBroadcastScope bsScope = scope.getBroadcastScope(name);
                    if (listener != null) {
                        bsScope.addPipeConnectionListener(listener);
                    }
                    // Assumes the client broadcast stream is a ProStream; any other type fails the
                    // cast.
                    stream = (ProStream) bsScope.getClientBroadcastStream();
                    break;
                }
            }
        }
        return stream;
    }

    /**
     * <p>Setter for the field <code>maxStreamCreationMs</code>.</p>
     *
     * @param maxStreamCreationMs a int
     */
    public void setMaxStreamCreationMs(int maxStreamCreationMs) {
        this.maxStreamCreationMs = maxStreamCreationMs;
    }

    /**
     * <p>Getter for the field <code>maxICETimeoutMs</code>.</p>
     *
     * @return a int
     */
    public int getMaxICETimeoutMs() {
        return maxICETimeoutMs;
    }

    /**
     * <p>Setter for the field <code>maxICETimeoutMs</code>.</p>
     *
     * @param maxICETimeoutMs a int
     */
    public void setMaxICETimeoutMs(int maxICETimeoutMs) {
        this.maxICETimeoutMs = maxICETimeoutMs;
    }

    /**
     * <p>Getter for the field <code>applicationScope</code>.</p>
     *
     * @return a {@link org.red5.server.api.scope.IScope} object
     */
    public IScope getApplicationScope() {
        return applicationScope;
    }

    /** {@inheritDoc} */
    @Override
    public void setApplicationScope(IScope applicationScope) throws BeansException {
        this.applicationScope = applicationScope;
    }

    /** {@inheritDoc} */
    @Override
    public RTPCodecEnum getRtcOutAudioCodec() {
        return rtcOutAudioCodec;
    }

    /**
     * <p>Setter for the field <code>rtcOutAudioCodec</code>.</p>
     *
     * @param encodingName a {@link java.lang.String} object
     */
    public void setRtcOutAudioCodec(String encodingName) {
        // The encoding name is resolved through RTPCodecEnum, and the result is stored as
        // returned.
        this.rtcOutAudioCodec = RTPCodecEnum.getByEncodingName(encodingName);
    }

    /** {@inheritDoc} */
    @Override
    public RTPCodecEnum getRtcOutVideoCodec() {
        return rtcOutVideoCodec;
    }

    /**
     * <p>Setter for the field <code>rtcOutVideoCodec</code>.</p>
     *
     * @param encodingName a {@link java.lang.String} object
     */
    public void setRtcOutVideoCodec(String encodingName) {
        // Same mapping as the audio setter.
        this.rtcOutVideoCodec = RTPCodecEnum.getByEncodingName(encodingName);
    }

    /**
     * <p>Getter for the field <code>packetizationMode</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getPacketizationMode() {
        return packetizationMode;
    }

    /**
     * <p>Setter for the field <code>packetizationMode</code>.</p>
     *
     * @param packetizationMode a {@link java.lang.String} object
     */
    public void setPacketizationMode(String packetizationMode) {
        this.packetizationMode = packetizationMode;
    }

    /**
     * <p>Setter for the field <code>debugStreams</code>.</p>
     *
     * @param debugStreams a boolean
     */
    public void setDebugStreams(boolean debugStreams) {
        this.debugStreams = debugStreams;
    }

    /** {@inheritDoc} */
    public boolean isDebugStreams() {
        return debugStreams;
    }

    /**
     * <p>Getter for the field <code>iceAgentSleepPeriod</code>.</p>
     *
     * @return a long
     */
    public long getIceAgentSleepPeriod() {
        return iceAgentSleepPeriod;
    }

    /**
     * <p>Setter for the field <code>iceAgentSleepPeriod</code>.</p>
     *
     * @param iceAgentSleepPeriod a long
     */
    public void setIceAgentSleepPeriod(long iceAgentSleepPeriod) {
        this.iceAgentSleepPeriod = iceAgentSleepPeriod;
    }

    /**
     * <p>Getter for the field <code>sendPeriodicPLI</code>.</p>
     *
     * @return a boolean
     */
    public boolean isSendPeriodicPLI() {
        return sendPeriodicPLI;
    }

    /**
     * <p>Setter for the field <code>sendPeriodicPLI</code>.</p>
     *
     * @param sendPeriodicPLI a boolean
     */
    public void setSendPeriodicPLI(boolean sendPeriodicPLI) {
        this.sendPeriodicPLI = sendPeriodicPLI;
    }

    /**
     * Retrieve the H.264 encoding profile.
     *
     * @return h264Profile
     */
    public String getH264Profile() {
        return h264Profile;
    }

    /**
     * Set the H.264 encoding profile.
     *
     * @param profile h264 profile string
     */
    public void setH264Profile(String profile) {
        // Null, empty or whitespace-only input keeps the previous profile, which starts out null.
        if (StringUtils.isNoneBlank(profile)) {
            this.h264Profile = profile;
        }
    }

}
