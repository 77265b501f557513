/*
 * Contract for the per-scope WebRTC session service. The service is registered under SERVICE_NAME,
 * bound to an application scope and stopped when that scope is removed. It sets up WebRTC
 * subscribers and publishers against Flash-side streams and exposes the codec, ICE timeout and
 * debug settings they use.
 */
package com.veldano.webrtc.service;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.session.RTCStreamSession;

import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.messaging.IPipeConnectionListener;
import org.springframework.beans.BeansException;

public interface IRTCSessionService {

    /**
     * Scopes register the service handler under this key, and WebRTCScopeListener looks it up and
     * unregisters it by the same name.
     */
    static final String SERVICE_NAME = "service.session";

    public void start();

    public void stop();

    public void setApplicationScope(IScope scope) throws BeansException;

    public boolean isDebugStreams();

    public int getMaxICETimeoutMs();

    public ProStream getFlashStream(String name, IScope scope, IPipeConnectionListener listener);

    public RTPCodecEnum getRtcOutAudioCodec();

    public RTPCodecEnum getRtcOutVideoCodec();

    /**
     * opts are positional. SubscriberSetupTask reads opts[0] as the bundle flag and opts[1] and
     * opts[2] as the selected audio and video codecs, and RTCSessionService reads opts[3], when
     * present, as the do-not-switch flag.
     */
    public void setupRTCSubscriber(RTCConnection conn, ProStream flashStream, String requestId, Object... opts);

    public void setupRTCPublisher(RTCConnection conn, String streamName, SessionDescription sd) throws Exception;

    public void cleanupStreamSession(IBroadcastStream stream);

    public void cleanupStreamSession(RTCStreamSession session);

    /**
     * Retrieve the H.264 encoding profile.
     * 
     * @return h264Profile
     */
    public String getH264Profile();
}
