package com.veldano.webrtc.stream;

import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;

import java.util.List;

import org.apache.mina.core.session.IoSession;
import org.red5.server.api.scope.IScope;

/**
 * WebRTC side of a stream session: the ICE, DTLS and RTP media of one peer connection, joined to a
 * Red5 stream.
 */
public interface IRTCStream {

    /**
     * Builds the local media description and transports for the given browser.
     */
    void init(SDPUserAgent agent) throws Exception;

    boolean start();

    void stop();

    String getName();

    IScope getScope();

    ProStream getFlashStream();

    /**
     * Returns the local session description.
     */
    SessionDescription getSdp();

    /**
     * Returns the local session description as SDP text for the client.
     */
    String getLocalSdp();

    void setRemoteProperties(SessionDescription remoteSdp);

    /**
     * Returns the local ICE candidates, each as "iceStreamName@candidate".
     */
    List<String> getLocalCandidates();

    void setRemoteCandidates(int mlineIndex, String candidate);

    void setTrickleComplete();

    boolean isTrickleComplete();

    boolean isIceController();

    void setSubscriberModeStandby(boolean subscriberModeState);

    boolean isSubscriberModeStandby();

    IoSession getIoSession();

    void muteAudio();

    void unmuteAudio();

    void muteVideo();

    void unmuteVideo();

}
