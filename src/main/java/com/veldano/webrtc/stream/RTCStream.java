package com.veldano.webrtc.stream;

import org.jitsi.utils.MediaType;
import com.veldano.io.NIOStreamConnector;
import com.veldano.io.StreamConnector;
import com.veldano.io.cycle.CrtcEvent;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.io.rtp.transform.dtls.DtlsControlImpl;
import com.veldano.media.SourceType;
import com.veldano.media.rtp.RTPCodec;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.override.ProStream;
import com.veldano.server.stream.util.PortManager;
import com.veldano.server.util.NetworkManager;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.RTCConnection.ConnectionAttributeKey;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.util.CandidateParser;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.text.RandomStringGenerator;
import org.apache.mina.core.session.IoSession;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateExtendedType;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.HostCandidate;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.PeerReflexiveCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.ServerReflexiveCandidate;
import org.ice4j.ice.harvest.StunCandidateHarvester;
import org.ice4j.socket.IceSocketWrapper;
import org.jitsi.impl.neomedia.AudioMediaStreamImpl;
import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.jitsi.impl.neomedia.MediaStreamImpl;
import org.jitsi.impl.neomedia.VideoMediaStreamImpl;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.MediaStreamTarget;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamService;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.StreamService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;

/**
 * Base for a source or subscriber stream.
 *
 */
public abstract class RTCStream implements IRTCStream {

    /**
     * Not assigned in this class; a subclass must set it before any logging method runs.
     */
    protected Logger log;

    protected MediaService mediaService;

    protected IRTCSessionService rtcSessionService;

    protected IScope scope;

    protected RTCConnection conn;

    protected ProStream flashStream;

    protected String sourceStreamName;

    protected SessionDescription localSdp;

    // current dtls client setup
    protected DtlsControl.Setup dtlsControlSetup = DtlsControl.Setup.ACTPASS;

    protected Agent agent;

    protected long iceStartTime;

    protected CountDownLatch iceSetupLatch;

    /**
     * Both addresses are read once, when the stream is constructed.
     */
    protected String publicIPAddress = NetworkManager.getPublicAddress();

    protected String localIPAddress = NetworkManager.getLocalAddress();

    // available codecs
    public static EnumSet<RTPCodecEnum> availableAudioCodecs = EnumSet.of(RTPCodecEnum.OPUS);

    public static EnumSet<RTPCodecEnum> availableVideoCodecs = EnumSet.of(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.VP8);

    // preferred codecs from remote
    protected EnumSet<RTPCodecEnum> preferredAudioCodecs = EnumSet.of(RTPCodecEnum.OPUS);

    protected EnumSet<RTPCodecEnum> preferredVideoCodecs = EnumSet.of(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.VP8);

    protected String packetizationMode;

    // selected codecs for session
    protected RTPCodecEnum selectedAudioCodec = RTPCodecEnum.OPUS;

    protected RTPCodecEnum selectedVideoCodec = RTPCodecEnum.H264_PMODE1;

    // dtls controls keyed by media type
    protected Map<String, DtlsControl> controls = new HashMap<>();

    /**
     * Index 0 pairs with ICE stream MEDIA_0 and index 1 with MEDIA_1; bundle uses only index 0.
     */
    protected LinkedList<MediaStreamImpl> mediaStreams = new LinkedList<>();

    protected boolean useTrickleIce = true;

    protected boolean useIceLite;

    protected boolean useBundle;

    protected boolean useRed;

    protected boolean useUlpfec;

    protected boolean useFir;

    protected boolean useNack;

    protected boolean usePli = true;

    protected boolean useGoogRemb = true;

    protected boolean useTmmbr;

    protected boolean useTransportCC;

    private long bitrateSendDelay = 3000L;

    protected AtomicBoolean starting = new AtomicBoolean(false);

    protected boolean stopped;

    /**
     * Zero means no port is held by this stream.
     */
    int allocatedPort;

    // port used in case of fallback protocol
    private int fallbackPort;

    // ports of the ICE stream bound before the last one (media not bundled), released at stop
    private final List<Integer> earlierPorts = new ArrayList<>(2);
    
    private boolean subscriberModeStandby;

    /**
     * Slot 0 holds the MEDIA_0 connector and slot 1 the MEDIA_1 connector.
     */
    protected StreamConnector[] streamConnectors = new StreamConnector[2];

    /**
     * Code points 49 through 57 are the ASCII digits '1' to '9', so generated strings are numeric
     * and never contain '0'.
     */
    protected static RandomStringGenerator randomNumericStringGenerator = new RandomStringGenerator.Builder().withinRange(49, 57).build();

    /**
     * Constructor.
     * 
     * @param scope
     */
    public RTCStream(IScope scope) {
        this.scope = scope;
        // session service from the scope
        rtcSessionService = (IRTCSessionService) scope.getServiceHandler("service.session");
    }

    /**
     * Formats a unique internal stream resource name.
     *
     * @param stream
     * @return name
     */
    public static String asResource(ClientBroadcastStream stream) {
        // For example, a context path of "/live" and a published name of "stream1" give
        // "/live/stream1".
        return String.format("%s/%s", stream.getScope().getContextPath(), stream.getPublishedName());
    }

    /**
     * Sends an REMB packet.
     * 
     * @param ms
     * @param remoteSsrc
     * @param bitrate
     * @throws IOException
     */
    protected void maybeSendRemb(MediaStreamImpl ms, int remoteSsrc, long bitrate) throws IOException {
        if (ms != null) {
            ms.maybeSendRemb(remoteSsrc, bitrate);
        }
    }

    /**
     * Sends an RTCP TMMBR packet.
     * 
     * @param ms
     * @param remoteSsrc
     * @param bitrate
     * @throws IOException
     */
    protected void maybeSendTmmbr(MediaStreamImpl ms, int remoteSsrc, long bitrate) throws IOException {
        if (ms != null) {
            ms.maybeSendTmmbr(remoteSsrc, bitrate);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void finalize() {
        // This releases the ports that stop never freed. A value of 0 means no port is held.
        if (allocatedPort > 0) {
            log.warn("Destroyed without deallocation {}", allocatedPort);
            releasePorts();
        }
    }

    /**
     * Releases the allocated port, the fallback port and those of an earlier ICE stream. Zeroing the ports keeps
     * them from being released a second time.
     */
    private void releasePorts() {
        PortManager.clearRTPServerPort(allocatedPort);
        PortManager.clearRTPServerPort(fallbackPort);
        earlierPorts.forEach(PortManager::clearRTPServerPort);
        earlierPorts.clear();
        allocatedPort = 0;
        fallbackPort = 0;
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        log.info("Stream stop {} stopped? {}", getId(), stopped);
        if (!stopped) {
            starting.set(false);
            if (agent != null) {
                // The ports are released only when the agent created ICE streams. Otherwise
                // allocatedPort stays set and the warning below fires.
                if (agent.getStreamCount() > 0) {
                    // if we have an allocated port, clear it, with the fallback port and those of an earlier ICE stream;
                    // finalize then has none to release
                    releasePorts();
                } else {
                    log.debug("No ICE media streams");
                }
                CrtcEvent.Log(CrtcEvent.SessionEvent, "Freeing agent  {}", conn.getSessionId());
                agent.free();
            } else {
                log.debug("Agent is null");
            }
            mediaStreams.forEach(mediaStreamImpl -> {
                // release the codec from the resources
                if (mediaStreamImpl instanceof BundleMediaStreamImpl) {
                    releaseAudio();
                    releaseVideo();
                } else if (mediaStreamImpl instanceof AudioMediaStreamImpl) {
                    releaseAudio();
                } else if (mediaStreamImpl instanceof VideoMediaStreamImpl) {
                    releaseVideo();
                }
                mediaStreamImpl.close();
            });
            // marker
            stopped = true;
 
            // Duty is set by setConnection from the concrete class. Only source streams, which are
            // publishers, tear down the broadcast stream and scope.
            if (IConnection.Duty.PUBLISHER.equals(conn.getDuty())) {
                // stop the RED5 stream(s)
                Red5.setConnectionLocal(conn);
                IStreamService streamService = (IStreamService) ScopeUtils.getScopeService(scope, IStreamService.class, StreamService.class);
                if (streamService != null) {
                    try {
                        if (flashStream != null) {
                            flashStream.close(); // remove from broadcast manager on the scope
                        }
                        // remove from stream and/or broadcast managers
                        streamService.deleteStream(conn, 1);
                    } catch (Exception e) {}
                }
                IBroadcastScope bsScope = scope.getBroadcastScope(sourceStreamName);
                if (bsScope != null) {
                    scope.removeChildScope(bsScope);
                }
                Red5.setConnectionLocal(null);
            }

        } else {
            log.debug("Stream already stopped");
        }
        if (allocatedPort > 0) {
            log.warn("Port was not deallocated: {}", allocatedPort);
        }
        // The connection is closed even when the stream was already stopped, so repeated stop
        // calls close it again.
        if (conn != null) {
            conn.close();
        }
        CrtcEvent.Log(CrtcEvent.SessionEvent, "RTC Stream stopped {}", conn.getSessionId());
    }

    /**
     * muteAudio
     */
    public void muteAudio() {
        // Only the first stream carrying audio is affected; a bundled stream mutes its inner audio
        // stream.
        for (MediaStream media : mediaStreams) {
            if (media instanceof BundleMediaStreamImpl) {
                ((BundleMediaStreamImpl) media).getAudioMediaStream().setMute(true);
                log.debug("Audio muted");
                break;
            } else if (media instanceof AudioMediaStreamImpl) {
                media.setMute(true);
                log.debug("Audio muted");
                break;
            }
        }
    }

    public void unmuteAudio() {
        // Only the first stream carrying audio is affected.
        for (MediaStream media : mediaStreams) {
            if (media instanceof BundleMediaStreamImpl) {
                ((BundleMediaStreamImpl) media).getAudioMediaStream().setMute(false);
                log.debug("Audio unmuted");
                break;
            } else if (media instanceof AudioMediaStreamImpl) {
                media.setMute(false);
                log.debug("Audio unmuted");
                break;
            }
        }
    }

    public void muteVideo() {
        // Only the first stream carrying video is affected; a bundled stream mutes its inner video
        // stream.
        for (MediaStream media : mediaStreams) {
            if (media instanceof BundleMediaStreamImpl) {
                ((BundleMediaStreamImpl) media).getVideoMediaStream().setMute(true);
                log.debug("Video muted");
                break;
            } else if (media instanceof VideoMediaStreamImpl) {
                media.setMute(true);
                log.debug("Video muted");
                break;
            }
        }
    }

    public void unmuteVideo() {
        // Only the first stream carrying video is affected.
        for (MediaStream media : mediaStreams) {
            if (media instanceof BundleMediaStreamImpl) {
                ((BundleMediaStreamImpl) media).getVideoMediaStream().setMute(false);
                log.debug("Video unmuted");
                break;
            } else if (media instanceof VideoMediaStreamImpl) {
                media.setMute(false);
                log.debug("Video unmuted");
                break;
            }
        }
    }

    abstract void releaseAudio();

    abstract void releaseVideo();

    /**
     * Initial setup for DTLS, creating the controls.
     */
    public void setupDTLS() {
        log.debug("setupDTLS control: {}", dtlsControlSetup);

        // audio dtls
        DtlsControlImpl audioControl = null;
        // Controls are created only for media whose selected codec is not NONE, so the selected
        // codecs must be settled before this runs. setRemoteProperties later finds them under the
        // keys "audio" and "video".
        if (selectedAudioCodec != RTPCodecEnum.NONE) {
            // create the audio dtls control
            audioControl = new DtlsControlImpl(false);
            // master/slave in bundle mode
            audioControl.setMasterSession(useBundle);
            // type
            audioControl.setMediaType(MediaType.AUDIO);
            // store instance
            controls.put("audio", audioControl);
        }

        // video dtls
        if (selectedVideoCodec != RTPCodecEnum.NONE) {
            // create the vidoe dtls control
            DtlsControlImpl videoControl = null;
            // clear the master if audio is present
            if (selectedAudioCodec != RTPCodecEnum.NONE) {
                // use existing
                videoControl = new DtlsControlImpl(audioControl);
                // master/slave in bundle mode
                if (useBundle) {
                    videoControl.setMultistream(audioControl);
                }
            } else {
                // create new
                videoControl = new DtlsControlImpl(false);
                // master/slave in bundle mode
                videoControl.setMasterSession(useBundle);
            }
            // type
            videoControl.setMediaType(MediaType.VIDEO);
            // store instance
            controls.put("video", videoControl);
        }

    }

    /**
     * Creates the ICE agent.
     * 
     * @param controlling
     */
    public void setupICE(boolean controlling) {
        log.debug("setupICE - client: {} controlling: {}", conn.getClient().getId(), controlling);
        agent = new Agent();
        // Over any transport other than UDP the agent is always the controlled side, whatever the
        // caller asks for.
        if (conn.getTransport() == Transport.UDP) {
            agent.setControlling(controlling);
        } else {
            agent.setControlling(false);
        }
        agent.setTrickling(useTrickleIce);
        log.trace("Agent state: {}", agent.getState());
        // create a countdown latch
        iceSetupLatch = new CountDownLatch(1);
        // add a state change listener
        agent.addStateChangeListener(new IceStateListener(this));
        if (useBundle) {
            // if using bundle, a single stream is used
            try {
                // With bundle only MEDIA_0 exists, so remote candidates for any m-line index above
                // 0 are dropped by setRemoteCandidates.
                bindStreamPort(agent.createMediaStream(RTPCodec.MEDIA_0));
            } catch (BindException e) {
                log.warn("Exception in setupICE  for :{} ", this.getId());
            }
        } else {
            // if not using bundle, two streams are used
            try {
                bindStreamPort(agent.createMediaStream(RTPCodec.MEDIA_0));
                bindStreamPort(agent.createMediaStream(RTPCodec.MEDIA_1));
            } catch (BindException e) {
                log.warn("Exception in setupICE  for :{} ", this.getId());
            }
        }
    }

    /**
     * Binds an ICE medis stream to a port.
     * 
     * @param stream
     */
    private void bindStreamPort(IceMediaStream stream) throws BindException{
        // get the user requested transport (TCP or UDP)
        Transport transport = conn.getTransport();
        log.debug("Preferred transport for ICE media: {}", transport);
        Component component = null;
        // a second ICE stream (media not bundled) binds ports of its own: keep those of the first to release at stop
        if (allocatedPort > 0) {
            earlierPorts.add(allocatedPort);
        }
        if (fallbackPort > 0) {
            earlierPorts.add(fallbackPort);
        }
        // get the next port from port range
        int localPort = PortManager.getRTPServerPort();
        log.info("Attempting to use port: {} for {}", localPort, getId());
        try {
            // The same value is passed as preferred, minimum and maximum port, so the component
            // may bind only that single port.
            component = agent.createComponent(stream, transport, localPort, localPort, localPort);
            // get the port that was allocated / reserved: that of the default candidate's base (the component's own
            // socket merges those of its candidates and has no port)
            allocatedPort = component.getDefaultCandidate().getBase().getTransportAddress().getPort();
            if (log.isDebugEnabled()) {
                log.debug("Port requested: {} port bound: {}", localPort, allocatedPort);
            }
            // If the socket bound somewhere other than the port taken from the pool, the pool
            // reservation is returned so the port is not held twice.
            if (localPort != allocatedPort) {
                PortManager.clearRTPServerPort(localPort);
            }
        } catch (Throwable t) {
            log.warn("Port: {} allocation failed for {}", localPort, getId(), t);
            // attempt fallback to any free system port
            log.info("Checking for free system port for {}", getId());
            // Get a free system port, after binding and closing, the port it was bound to should be available for reuse
            try {
                // The free system port does not come from the PortManager range, yet it is still
                // stored in allocatedPort and later released through PortManager.
                localPort = PortManager.findFreeUdpPort();
                // create the ICE component
                component = agent.createComponent(stream, transport, localPort, localPort, localPort);
                allocatedPort = component.getDefaultCandidate().getBase().getTransportAddress().getPort();
                if (log.isDebugEnabled()) {
                    log.debug("After failure, port requested: {} port bound: {}", localPort, allocatedPort);
                }
                if (localPort != allocatedPort) {
                    PortManager.clearRTPServerPort(localPort);
                }
            } catch (Throwable t1) {
                log.warn("Free system port allocation failed for {}", getId(), t1);
                // setupICE catches this exception and only logs it. Without bundle, a failure on
                // MEDIA_0 means MEDIA_1 is never created.
                throw new BindException("Server capacity full, no available ports");
            }
        }
        // get public / private transport address
        StunCandidateHarvester stunHarvester = null;
        TransportAddress stunAddress = WebRTCPlugin.getStunTransportAddress();
        // stun/turn will be null if we cant do host-to-host with the configured stun info
        if (stunAddress != null && WebRTCPlugin.doHarvest()) {
            stunHarvester = new StunCandidateHarvester(stunAddress);
            agent.addCandidateHarvester(stunHarvester);
        }
        // default candidate (local)
        LocalCandidate defaultCandidate = component.getDefaultCandidate();
        if (defaultCandidate != null) {
            // get host and port for the local candidate
            TransportAddress localAddr = defaultCandidate.getTransportAddress();
            // create a host candidate with our public IP and the local port
            TransportAddress mappedAddress = new TransportAddress(publicIPAddress, localAddr.getPort(), transport);
            // A controlling agent advertises the public address as a peer-reflexive candidate
            // prioritised for that type. A controlled agent advertises it as a statically mapped
            // server-reflexive candidate, but only when the default candidate is a host candidate.
            if (agent.isControlling()) {
                // outbound  i.e. we are the initiator of conversation
                long priority = defaultCandidate.computePriorityForType(CandidateType.PEER_REFLEXIVE_CANDIDATE);
                component.addLocalCandidate(new PeerReflexiveCandidate(mappedAddress, component, defaultCandidate, priority));
            } else if (defaultCandidate instanceof HostCandidate) {
                // inbound
                // create statically mapped candidate, which will serve as
                // server reflexive
                ServerReflexiveCandidate srvrflxCand = new ServerReflexiveCandidate(mappedAddress, (HostCandidate) defaultCandidate, null, CandidateExtendedType.STATICALLY_MAPPED_CANDIDATE);
                component.addLocalCandidate(srvrflxCand);
            }
        }
        // setup ice4j protocol fall back
        if (WebRTCPlugin.isIceProtocolFallback()) {
            // we need another port for fallback
            fallbackPort = PortManager.getRTPServerPort();
            // stun/turn fallback
            if (!Transport.UDP.equals(transport)) {
                if (stunHarvester != null) {
                    // stun fallback = UDP
                    TransportAddress stunAddressUdp = new TransportAddress(stunHarvester.stunServer.getHostString(), stunHarvester.stunServer.getPort(), Transport.UDP);
                    // if TCP
                    StunCandidateHarvester stunHarvesterUdp = new StunCandidateHarvester(stunAddressUdp);
                    // add it
                    agent.addCandidateHarvester(stunHarvesterUdp);
                }
                // local candidate fallback
                if (defaultCandidate != null) {
                    // get host and port for the local candidate
                    TransportAddress localAddrUdp = new TransportAddress(defaultCandidate.getTransportAddress().getHostString(), fallbackPort, Transport.UDP);
                    // create a host candidate with our public IP and the local
                    // port
                    TransportAddress mappedAddressUdp = new TransportAddress(publicIPAddress, localAddrUdp.getPort(), Transport.UDP);
                    if (agent.isControlling()) {
                        // outbound  i.e. we are the initiator of conversation
                        long priorityUdp = defaultCandidate.computePriorityForType(CandidateType.PEER_REFLEXIVE_CANDIDATE);
                        component.addLocalCandidate(new PeerReflexiveCandidate(mappedAddressUdp, component, defaultCandidate, priorityUdp));
                    } else if (defaultCandidate instanceof HostCandidate) {
                        // inbound
                        // create statically mapped candidate, which will serve as server reflexive
                        ServerReflexiveCandidate srvrflxCandUdp = new ServerReflexiveCandidate(mappedAddressUdp, (HostCandidate) defaultCandidate, null, CandidateExtendedType.STATICALLY_MAPPED_CANDIDATE);
                        component.addLocalCandidate(srvrflxCandUdp);
                    }
                }
            }
            // stun/tcp fallback
            if (!Transport.TCP.equals(transport)) {
                if (stunHarvester != null) {
                    // stun fallback = TCP
                    TransportAddress stunAddressTcp = new TransportAddress(stunHarvester.stunServer.getHostString(), stunHarvester.stunServer.getPort(), Transport.TCP);
                    StunCandidateHarvester stunHarvesterTcp = new StunCandidateHarvester(stunAddressTcp);
                    // add it
                    agent.addCandidateHarvester(stunHarvesterTcp);
                }
                // local candidate fallback
                if (defaultCandidate != null) {
                    // get host and port for the local candidate
                    TransportAddress localAddrTcp = new TransportAddress(defaultCandidate.getTransportAddress().getHostString(), fallbackPort, Transport.TCP);
                    // create a host candidate with our public IP and the local
                    // port
                    TransportAddress mappedAddressTcp = new TransportAddress(publicIPAddress, localAddrTcp.getPort(), Transport.TCP);
                    if (agent.isControlling()) {
                        // outbound  i.e. we are the initiator of conversation
                        long priorityTcp = defaultCandidate.computePriorityForType(CandidateType.PEER_REFLEXIVE_CANDIDATE);
                        component.addLocalCandidate(new PeerReflexiveCandidate(mappedAddressTcp, component, defaultCandidate, priorityTcp));
                    } else if (defaultCandidate instanceof HostCandidate) {
                        // inbound
                        // create statically mapped candidate, which will serve as server reflexive
                        ServerReflexiveCandidate srvrflxCandTcp = new ServerReflexiveCandidate(mappedAddressTcp, (HostCandidate) defaultCandidate, null, CandidateExtendedType.STATICALLY_MAPPED_CANDIDATE);
                        component.addLocalCandidate(srvrflxCandTcp);
                    }
                }
            }
        }
        log.debug("Candidate count for {}: {}", transport, component.getLocalCandidateCount());
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getLocalCandidates() {
        log.trace("getLocalCandidates");
        List<String> candidates = new ArrayList<>(2);
        if (agent != null) {
            List<String> streams = agent.getStreamNames();
            for (String streamName : streams) {
                log.trace("Getting ICE media stream for {}", streamName);
                IceMediaStream stream = agent.getStream(streamName);
                Iterator<Component> iter = stream.getComponents().iterator();
                while (iter.hasNext()) {
                    for (LocalCandidate candidate : iter.next().getLocalCandidates()) {
                        log.debug("Local candidate: {}", candidate);
                        String candidateString = null;
                        // include only if "active" (aka client) or "passive" (aka server)
                        if (candidate.getTransport() == Transport.TCP) {
                            if (candidate.getTcpType() == null) {
                                // TCP candidates that have no tcptype are given "active" when we
                                // control ICE and "passive" otherwise. TCP candidates that already
                                // carry a tcptype are left out entirely.
                                candidateString = String.format("%s@%s tcptype %s", streamName, candidate.toString(), (agent.isControlling() ? CandidateTcpType.ACTIVE : CandidateTcpType.PASSIVE));
                            }
                        } else if (candidate.getTransport() == Transport.UDP) {
                            candidateString = String.format("%s@%s", streamName, candidate.toString());
                        }
                        // Duplicate strings are dropped. The final sort orders entries
                        // lexicographically, which groups them by stream-name prefix.
                        if (candidateString != null && !candidates.contains(candidateString)) {
                            candidates.add(candidateString);
                        }
                    }
                }
            }
            Collections.sort(candidates);
            if (log.isDebugEnabled()) {
                log.info("Local candidate results: {}", candidates);
            }
        }
        return candidates;
    }

    /**
     * Unlike getLocalCandidates, this returns the raw candidate strings with no stream-name prefix
     * and no transport filtering. Being a set, it has no defined order.
     */
    protected Set<String> getCandidates() {
        log.trace("getLocalCandidates");
        Set<String> candidates = new HashSet<>();
        // get the candidates from the ICE agent
        if (agent != null) {
            List<IceMediaStream> streams = agent.getStreams();
            for (IceMediaStream stream : streams) {
                Iterator<Component> iter = stream.getComponents().iterator();
                while (iter.hasNext()) {
                    for (LocalCandidate candidate : iter.next().getLocalCandidates()) {
                        log.debug("Local candidate: {}", candidate);
                        candidates.add(candidate.toString());
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.info("Local candidate results: {}", candidates);
            }
        }
        return candidates;
    }
    
    /**
     * Creates socket and stream connectors on the nominated candidate pairs.
     */
    void connectStreams() {
        log.debug("Setting up the socket and stream connections on {}", this.getId());
        // get the number of streams
        int streamCount = agent.getStreamCount();
        log.debug("ICE streams: {} bundle: {}", streamCount, useBundle);
        // get the names of all the streams
        List<String> streamNames = agent.getStreamNames();
        // take each stream
        for (String streamName : streamNames) {
            // get the stream
            log.debug("Checking ICE stream: {}", streamName);
            IceMediaStream stream = agent.getStream(streamName);
            if (log.isTraceEnabled()) {
                log.trace("ICE: {}", stream);
            }
            // get the first component in the pair (for now RTCP is ignored, and possibly always in mux)
            Component rtpComp = stream.getComponent(Component.RTP);
            // get the nominated pair
            CandidatePair nominated = rtpComp.getSelectedPair();
            // create the stream target for offer stream
            TransportAddress address = nominated.getRemoteCandidate().getTransportAddress();
            log.debug("Remote address: {}", address);
            MediaStreamTarget target = new MediaStreamTarget(address, address);
            log.debug("Stream target for {} - {}", streamName, target);
            // Check for the first media stream
            if (RTPCodec.MEDIA_0.equals(streamName)) {
                // get the local candidate
                LocalCandidate localCandidate = nominated.getLocalCandidate();
                int localPort = localCandidate.getTransportAddress().getPort();
                // if using the fallback port set it as the allocated port
                if (fallbackPort > 0 && fallbackPort == localPort) {
                    log.debug("Candidate with fallback port: {} was selected, allocated port: {} will be reset", fallbackPort, allocatedPort);
                    // clear initial port
                    PortManager.clearRTPServerPort(allocatedPort);
                    // reset allocated port
                    allocatedPort = localPort;
                    // toss fallback port (used only once)
                    fallbackPort = 0;
                }
                // pair the candidates and start the connection
                StreamConnector streamConnector = new NIOStreamConnector(localCandidate);
                streamConnector.setName(getId());
                // check for bundle use
                if (useBundle) {
                    // In bundle mode the single combined media stream at index 0 takes the only
                    // connector and target.
                    MediaStream stream0 = mediaStreams.get(0);
                    log.debug("Bundled media, setting connector and target: {}", stream0);
                    stream0.setConnector(streamConnector);
                    stream0.setTarget(target);
                } else {
                    // stream0 can be either audio or video
                    MediaStream stream0 = mediaStreams.get(0);
                    // if audio and audio codec not none
                    if (stream0 instanceof AudioMediaStreamImpl && selectedAudioCodec != RTPCodecEnum.NONE) {
                        log.debug("Audio media stream 0, setting connector and target");
                        stream0.setConnector(streamConnector);
                        stream0.setTarget(target);
                    } else if (stream0 instanceof VideoMediaStreamImpl && selectedVideoCodec != RTPCodecEnum.NONE) {
                        log.debug("Video media stream 0, setting connector and target");
                        stream0.setConnector(streamConnector);
                        stream0.setTarget(target);
                    }
                }
                // store the connector
                streamConnectors[0] = streamConnector;
            } else if (RTPCodec.MEDIA_1.equals(streamName)) {
                // get the local candidate
                LocalCandidate localCandidate = nominated.getLocalCandidate();
                // pair the candidates and start the connection
                StreamConnector streamConnector = new NIOStreamConnector(localCandidate);
                streamConnector.setName(getId());
                log.debug("Video media stream 1, setting connector and target");
                // stream1 can be either audio or video
                MediaStream stream1 = mediaStreams.get(1);
                // if audio and audio codec not none
                if (stream1 instanceof AudioMediaStreamImpl && selectedAudioCodec != RTPCodecEnum.NONE) {
                    log.debug("Audio media stream 1, setting connector and target");
                    stream1.setConnector(streamConnector);
                    stream1.setTarget(target);
                } else if (stream1 instanceof VideoMediaStreamImpl && selectedVideoCodec != RTPCodecEnum.NONE) {
                    log.debug("Video media stream 1, setting connector and target");
                    stream1.setConnector(streamConnector);
                    stream1.setTarget(target);
                }
                // store the connector
                streamConnectors[1] = streamConnector;
            }
        }
    }

    /**
     * Returns the id or name of the incoming stream.
     * 
     * @return stream id
     */
    public String getId() {
        // The id is the source stream name, so it is null until that name is set.
        return getName();
    }

    /**
     * Returns the id or name of the incoming stream.
     * 
     * @return stream name
     */
    @Override
    public String getName() {
        return sourceStreamName;
    }

    /**
     * Sets the remote session description into the controls and mediastreamimpls.
     * 
     * @param remoteSdp
     */
    @Override
    public void setRemoteProperties(SessionDescription remoteSdp) {
        log.trace("setRemoteProperties");
        // get remote media descriptions
        MediaField[] remoteDescriptions = remoteSdp.getMediaDescriptions();
        if (remoteDescriptions != null) {
            // get ice streams
            List<IceMediaStream> streams = agent.getStreams();
            for (IceMediaStream stream : streams) {
                if (stream != null) {
                    // get the remote description of the stream's m-line (the last one when the remote has fewer)
                    MediaField rdMediaField = remoteDescriptions[Math.min(streams.indexOf(stream), remoteDescriptions.length - 1)];
                    log.debug("setRemoteProperties: {} {}", rdMediaField.getMediaId(), stream.getName());
                    // get ice ufrag and password for the media stream
                    AttributeField ufragAttr = rdMediaField.getAttribute(AttributeKey.iceufrag), passwdAttr = rdMediaField.getAttribute(AttributeKey.icepwd);
                    String ufrag = ufragAttr != null ? ufragAttr.getValue() : null;
                    String passwd = passwdAttr != null ? passwdAttr.getValue() : null;
                    // if they're not set lookup within the root
                    if (ufrag == null) {
                        ufrag = remoteSdp.getAttribute(AttributeKey.iceufrag).getValue();
                    }
                    if (passwd == null) {
                        passwd = remoteSdp.getAttribute(AttributeKey.icepwd).getValue();
                    }
                    log.trace("Setting remote audio ufrag: {} passwd: {}", ufrag, passwd);
                    //ice user-name and password
                    stream.setRemoteUfrag(ufrag);
                    stream.setRemotePassword(passwd);
                    // get fingerprint and setup
                    Map<String, String> dtlsAttrMap = new HashMap<>();
                    // fingerprint may be missing from the media section, so get it from the session section
                    AttributeField fingerprint = rdMediaField.getAttribute(AttributeKey.fingerprint);
                    if (fingerprint == null) {
                        fingerprint = remoteSdp.getAttribute(AttributeKey.fingerprint);
                    }
                    // if we have a fingerprint then we need to handle it
                    if (fingerprint != null) {
                        //a=fingerprint:sha-256 83:57:CA:9A:62:66:B7:DE:AC:E4:B8:BA:ED:E4:A9:9C:62:35:47:F5:50:46:10:34:71:9B:19:03:BB:05
                        String[] parts = fingerprint.getValue().split(" ");
                        // hash function name and fingerprint value
                        dtlsAttrMap.put(parts[0], parts[1]);
                        //get dtls setup
                        AttributeField setupAttr = remoteSdp.getAttribute(AttributeKey.setup);
                        if (setupAttr == null) {
                            setupAttr = rdMediaField.getAttribute(AttributeKey.setup);
                        }
                        // The SDP value is upper-cased so that "actpass", "active" and "passive"
                        // map onto the enum names; any other value makes valueOf throw
                        // IllegalArgumentException.
                        DtlsControl.Setup dtlsSetup = DtlsControl.Setup.valueOf(setupAttr.getValue().toUpperCase());
                        log.debug("Remote DTLS: {}", dtlsSetup);

                        // dtlsControlSetup is a field, so the role chosen here carries over to
                        // later streams in this loop and to later calls. A remote ACTIVE or
                        // ACTPASS always leaves us PASSIVE. A remote PASSIVE switches us to ACTIVE
                        // only when we are currently PASSIVE; from the initial ACTPASS we stay
                        // ACTPASS.
                        switch (dtlsSetup) {
                            case ACTIVE:
                                // set control to passive
                                dtlsControlSetup = DtlsControl.Setup.PASSIVE;
                                break;
                            case PASSIVE:
                                // set control setup as ACTIVE to opposite the remote controls setup
                                if (dtlsControlSetup.equals(dtlsSetup)) {
                                    dtlsControlSetup = DtlsControl.Setup.ACTIVE;
                                }
                                break;
                            case ACTPASS:
                                //tells us the remote is ok with either
                                dtlsControlSetup = DtlsControl.Setup.PASSIVE;
                                break;
                            default:
                                break;
                        }
                        DtlsControl control = null;
                        if (rdMediaField.getMediaType().equals(com.veldano.media.sdp.model.MediaType.audio)) {
                            // update default audio dtls remote info
                            log.trace("Setting remote audio dtls: {}", dtlsAttrMap);
                            control = controls.get("audio");
                            if (control != null) {
                                control.setRemoteFingerprints(dtlsAttrMap);
                                control.setSetup(dtlsControlSetup);
                            } else {
                                log.debug("Audio control not found");
                            }
                        } else if (rdMediaField.getMediaType().equals(com.veldano.media.sdp.model.MediaType.video)) {
                            // update default video dtls remote info
                            log.trace("Setting remote video dtls: {}", dtlsAttrMap);
                            control = controls.get("video");
                            if (control != null) {
                                control.setRemoteFingerprints(dtlsAttrMap);
                                control.setSetup(dtlsControlSetup);
                            } else {
                                log.debug("Video control not found");
                            }
                        }
                        // check for bundle, if video was passed in update the video control as well
                        if (useBundle && remoteDescriptions.length > 1) {
                            log.trace("Setting remote video dtls: {}", dtlsAttrMap);
                            control = controls.get("video");
                            if (control != null) {
                                control.setRemoteFingerprints(dtlsAttrMap);
                                control.setSetup(dtlsControlSetup);
                            } else {
                                log.debug("Video control not found");
                            }
                            // bundled, nothing further to set
                            return;
                        }
                    } else {
                        log.warn("Fingerprint was not found in the sdp, media: {} will not be available", rdMediaField.getMediaId());
                    }
                }
            }
        } else {
            log.warn("No media entries exist in the sdp, session is not valid for streaming");
        }
    }

    @Override
    public void setRemoteCandidates(int mlineIndex, String candidate) {
        log.debug("setRemoteCandidates mlineIndex: {} {}", mlineIndex, candidate);
        // get the ice streams managed by the agent
        List<IceMediaStream> streams = agent.getStreams();
        // use the index to check the bounds and handle the video
        if (mlineIndex < streams.size()) {
            // get the stream for the current index
            IceMediaStream stream = streams.get(mlineIndex);
            if (stream != null) {
                // get the remote candidates
                List<RemoteCandidate> candidates = CandidateParser.parseRemoteCandidates(stream, candidate);
                // get the first component
                Component component = stream.getComponent(Component.RTP);
                for (RemoteCandidate remoteCandidate : candidates) {
                    component.addRemoteCandidate(remoteCandidate);
                    log.debug("Added remote candidate at {}: {}", mlineIndex, remoteCandidate);
                }
            } else {
                log.warn("Unhandled mlineIndex: {}", mlineIndex);
            }
        } else {
            log.debug("No ICE stream for index: {}", mlineIndex);
        }
    }

    /**
     * Sets the parent connection.
     * 
     * @param rtcConn
     */
    public void setConnection(RTCConnection rtcConn) {
        // The duty chosen here decides later whether stop performs publisher cleanup.
        this.conn = rtcConn;
        // check the type and set duty to the opposite
        if (this instanceof RTCBroadcastStream) {
            // its a subscriber
            conn.setDuty(IConnection.Duty.SUBSCRIBER);
        } else if (this instanceof RTCSourceStream) {
            // its a publisher
            conn.setDuty(IConnection.Duty.PUBLISHER);
        }
    }

    @Override
    public IScope getScope() {
        return scope;
    }

    @Override
    public ProStream getFlashStream() {
        if (flashStream == null) {
            log.info("Creating new rtc flash stream {}", scope);
            try {
                // Created lazily once per stream. If the bean lookup or setup throws, the warning
                // is logged and whatever flashStream holds at that point is returned, possibly
                // null. conn must be set before this is called.
                flashStream = (ProStream) scope.getContext().getBean("clientBroadcastStream");
                // set the flash stream as active
                conn.setAttribute(ConnectionAttributeKey.PUBLISH_ACTIVE, flashStream);
                flashStream.setSourceType(SourceType.RTC);
                flashStream.setScope(scope);
                flashStream.setName(sourceStreamName);
                flashStream.setPublishedName(sourceStreamName);
                flashStream.setStreamId(1);
                flashStream.setRegisterJMX(false);
                flashStream.setConnection(conn);
                // The listener is registered only when the flash stream is first created.
                conn.addListener(new RTCStreamConnectionListener(this));
            } catch (Exception e) {
                log.warn("Exception getting stream instance", e);
            }
        }
        return flashStream;
    }

    public static void setAvailableAudioCodecs(EnumSet<RTPCodecEnum> availableAudioCodecs) {
        RTCStream.availableAudioCodecs = availableAudioCodecs;
    }

    /**
     * Remove a codec from the available list.
     */
    public static boolean removeAvailableAudioCodec(RTPCodecEnum codec) {
        // The codec is removed from the shared static set, which affects every stream in the
        // process.
        return availableAudioCodecs.remove(codec);
    }

    public static void setAvailableVideoCodecs(EnumSet<RTPCodecEnum> availableVideoCodecs) {
        RTCStream.availableVideoCodecs = availableVideoCodecs;
    }

    /**
     * Remove a codec from the available list.
     */
    public static boolean removeAvailableVideoCodec(RTPCodecEnum codec) {
        // The codec is removed from the shared static set, which affects every stream in the
        // process.
        return availableVideoCodecs.remove(codec);
    }

    public EnumSet<RTPCodecEnum> getPreferredAudioCodecs() {
        return preferredAudioCodecs;
    }

    public void setPreferredAudioCodecs(EnumSet<RTPCodecEnum> preferredAudioCodecs) {
        this.preferredAudioCodecs = preferredAudioCodecs;
    }

    public void setPreferredAudioCodec(RTPCodecEnum codec) {
        // EnumSet.of throws NullPointerException for a null codec.
        this.preferredAudioCodecs = EnumSet.of(codec);
    }

    public EnumSet<RTPCodecEnum> getPreferredVideoCodecs() {
        return preferredVideoCodecs;
    }

    public void setPreferredVideoCodecs(EnumSet<RTPCodecEnum> preferredVideoCodecs) {
        this.preferredVideoCodecs = preferredVideoCodecs;
    }

    public void setPreferredVideoCodec(RTPCodecEnum codec) {
        // EnumSet.of throws NullPointerException for a null codec.
        this.preferredVideoCodecs = EnumSet.of(codec);
    }

    public void setPacketizationMode(String packetizationMode) {
        this.packetizationMode = packetizationMode;
    }

    public RTPCodecEnum getSelectedAudioCodec() {
        return selectedAudioCodec;
    }

    public void setSelectedAudioCodec(RTPCodecEnum selectedAudioCodec) {
        this.selectedAudioCodec = selectedAudioCodec;
    }

    public RTPCodecEnum getSelectedVideoCodec() {
        return selectedVideoCodec;
    }

    public void setSelectedVideoCodec(RTPCodecEnum selectedVideoCodec) {
        this.selectedVideoCodec = selectedVideoCodec;
    }

    public boolean isTrickleIce() {
        return useTrickleIce;
    }

    public void useTrickleIce(boolean useTrickleIce) {
        this.useTrickleIce = useTrickleIce;
    }

    public boolean isIceLite() {
        return useIceLite;
    }

    public void useIceLite(boolean useIceLite) {
        this.useIceLite = useIceLite;
    }

    @Override
    public void setTrickleComplete() {
        iceSetupLatch.countDown();
    }

    @Override
    public boolean isTrickleComplete() {
        return iceSetupLatch.getCount() == 0;
    }

    @Override
    public boolean isIceController() {
        return agent.isControlling();
    }

    public boolean isBundle() {
        return useBundle;
    }

    public void useBundle(boolean useBundle) {
        this.useBundle = useBundle;
    }

    public boolean isRed() {
        return useRed;
    }

    public void useRed(boolean useRed) {
        this.useRed = useRed;
    }

    public boolean isUlpFec() {
        return useUlpfec;
    }

    public void useUlpfec(boolean useUlpfec) {
        this.useUlpfec = useUlpfec;
    }

    public void useFir(boolean useFir) {
        this.useFir = useFir;
    }

    public void useNack(boolean useNack) {
        this.useNack = useNack;
    }

    public void usePli(boolean usePli) {
        this.usePli = usePli;
    }

    public void useGoogRemb(boolean useGoogRemb) {
        this.useGoogRemb = useGoogRemb;
    }

    public void setUseTmmbr(boolean useTmmbr) {
        this.useTmmbr = useTmmbr;
    }

    public void useTransportCC(boolean useTransportCC) {
        this.useTransportCC = useTransportCC;
    }

    public long getBitrateSendDelay() {
        return bitrateSendDelay;
    }

    public void setBitrateSendDelay(long bitrateSendDelay) {
        this.bitrateSendDelay = bitrateSendDelay;
    }

    public boolean isStopped() {
        return stopped;
    }

    public String getMediaId(int index) {
        try {
            // look up in the local sdp
            MediaField field = localSdp.getMediaDescriptions()[index];
            return field.getMediaId();
        } catch (Exception e) {
            log.warn("Invalid media id index: {}", index);
        }
        return null;
    }

    /**
     * Returns the total number of media streams (audio/video or combined for bundle).
     * 
     * @return count
     */
    public int getTotalStreamCount() {
        return mediaStreams.size();
    }

    @Override
    public void setSubscriberModeStandby(boolean subscriberModeState) {
        log.debug("setting subscribe state {}", subscriberModeState);
        subscriberModeStandby = subscriberModeState;
    }

    @Override
    public boolean isSubscriberModeStandby() {
        return subscriberModeStandby;
    }

    /**
     * Returns the IoSession for the stream.
     * 
     * @return session
     */
    @Override
    public IoSession getIoSession() {
        IoSession session = null;
        // get stream connect
        StreamConnector connector = streamConnectors[0];
        if (connector != null) {
            // get the socket
            IceSocketWrapper socket = connector.getSocket();
            if (socket != null) {
                // the served ice4j socket carries no mina IO session
                log.debug("No IO session on socket: {}", socket);
            }
        }
        return session;
    }
    
    public RTCConnection getConn() {
        return conn;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null name contributes 0, so a stream with no name hashes to 31 (31 * 1 + 0).
        result = prime * result + ((sourceStreamName == null) ? 0 : sourceStreamName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Equality rests only on the runtime class and the hash of sourceStreamName, so two
        // streams of the same class whose names hash the same compare equal even when they are
        // different instances.
        if (hashCode() != obj.hashCode()) {
            return false;
        }
        return true;
    }    
    
}
