package com.veldano.webrtc;

import com.google.gson.JsonObject;
import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.override.ProStream;
import com.veldano.util.JSONConverter;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.session.IKeepAliveRTP;
import com.veldano.webrtc.session.RTCStreamSession;
import com.veldano.webrtc.stream.IRTCStream;
import com.veldano.webrtc.websocket.listener.SharedObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;

import org.apache.mina.core.buffer.IoBuffer;
import org.ice4j.Transport;
import org.red5.net.websocket.WebSocketConnection;
import org.red5.net.websocket.model.MessageType;
import org.red5.net.websocket.model.WSMessage;
import org.red5.server.ClientRegistry;
import org.red5.server.api.IConnection;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.stream.IClientStream;
import org.red5.server.api.stream.IStreamAwareScopeHandler;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.scope.Scope;
import org.red5.server.so.ISharedObjectMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Red5 connection of a WebRTC client. Its signal channel is a websocket carrying JSON text, in
 * place of an RTMP socket; its media runs over RTP.
 */
public class RTCConnection extends RTMPConnection implements IKeepAliveRTP {

    private static final Logger log = LoggerFactory.getLogger(RTCConnection.class);

    /**
     * Names of the attributes kept on the connection and on its websocket session.
     */
    public static final class ConnectionAttributeKey {

        public static final String PEER_ID = "rtc.peerId";

        public static final String CONNECTION_TAG = "rtc.connection";

        public static final String P2P_SESSION = "rtc.p2pSession";

        public static final String RTC_STYLE = "rtc.style";

        public static final String RECORDING_TYPE = "rtc.recordingType";

        public static final String TRICKLE_COMPLETE = "rtc.trickleComplete";

        public static final String OFFER = "rtc.offer";

        public static final String PUBLISH_ACTIVE = "rtc.publishActive";

        private ConnectionAttributeKey() {
        }
    }

    private volatile WebSocketConnection signalChannel;

    private volatile String userAgent;

    private volatile Transport transport;

    private volatile RTCStreamSession session;

    // parameters of the client's connect, passed to the application on connect()
    private Object[] connectParams;

    // subscriber stream announced to the application while this connection plays a stream
    private volatile RTCSubscriberStream subscriberStream;

    private final Map<String, SharedObjectWrapper> sharedObjects = new ConcurrentHashMap<>();

    // value of the last keep-alive ping, which a websocket pong answers
    private volatile int lastPingValue;

    private volatile long lastReceivePacketTime;

    /** Writes waiting for the websocket's handshake answer. */
    private final List<Runnable> beforeHandshake = new ArrayList<>();

    public RTCConnection() {
        super(IConnection.Type.PERSISTENT.name());
    }

    /**
     * Sets the client and scope of the connection; the scope is joined on connect().
     */
    public void doInit(String peerId, IScope scope, Object[] params) {
        this.scope = (Scope) scope;
        this.connectParams = params;
        ClientRegistry registry = (ClientRegistry) scope.getContext().getClientRegistry();
        RTCClient client = new RTCClient(peerId, registry);
        registry.addClient(client);
        initialize(client);
        // the server's RTMP scheduler runs the keep-alive pings, as for RTMP connections
        try {
            setScheduler((ThreadPoolTaskScheduler) scope.getContext().getCoreService("rtmpScheduler"));
        } catch (RuntimeException e) {
            // no core context or no rtmpScheduler bean in it
            log.debug("No rtmpScheduler, no keep-alive pings for {}", getSessionId());
        }
    }

    /**
     * Joins the scope through its handler (the application adapter).
     *
     * @return true when the application accepts the connection
     */
    public boolean connect() {
        boolean connected = connect(scope, connectParams);
        if (connected) {
            setStateCode(RTMP.STATE_CONNECTED);
        }
        return connected;
    }

    /**
     * Closes the stream session, the shared objects and the Red5 connection; the signal channel
     * stays open.
     */
    @Override
    public void close() {
        RTCStreamSession current = session;
        session = null;
        if (current != null) {
            current.stop();
        }
        sharedObjects.values().forEach(SharedObjectWrapper::close);
        sharedObjects.clear();
        super.close();
        setStateCode(RTMP.STATE_DISCONNECTED);
    }

    /**
     * Tells the client why the connection closes, closes it and its signal channel.
     */
    public void close(String reason) {
        log.debug("Close {}: {}", getSessionId(), reason);
        writeData("status", "NetConnection.Connect.Closed", "description", reason);
        close();
        closeSignalChannel();
    }

    @Override
    protected void onInactive() {
        // media still arriving shows that the peer is alive, even if its websocket is quiet
        if (System.currentTimeMillis() - lastReceivePacketTime > maxInactivity) {
            close("Inactivity timeout");
        }
    }

    /**
     * Writes a JSON message to the client as a websocket text frame.
     */
    public void writeMessage(String message) {
        WebSocketConnection channel = signalChannel;
        if (channel == null) {
            log.debug("No signal channel on {}, message dropped: {}", getSessionId(), message);
            return;
        }
        afterHandshake(channel, () -> {
            try {
                channel.send(message);
            } catch (UnsupportedEncodingException e) {
                log.warn("Message could not be encoded", e);
            }
        });
    }

    /**
     * Runs a write on the websocket now, or, while the websocket's handshake answer has not gone out yet (the
     * listener is told of a connection before it is answered), once it has, in the order written.
     */
    private void afterHandshake(WebSocketConnection channel, Runnable write) {
        synchronized (beforeHandshake) {
            if (!beforeHandshake.isEmpty() || !handshakeAnswered(channel)) {
                beforeHandshake.add(write);
                if (beforeHandshake.size() == 1) {
                    WebRTCPlugin.submit(() -> {
                        long end = System.currentTimeMillis() + 2000;
                        while (!handshakeAnswered(channel) && System.currentTimeMillis() < end) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        synchronized (beforeHandshake) {
                            beforeHandshake.forEach(Runnable::run);
                            beforeHandshake.clear();
                        }
                    });
                }
                return;
            }
        }
        write.run();
    }

    // written out, not only queued: a frame queued at the same time could go out before the answer
    private static boolean handshakeAnswered(WebSocketConnection channel) {
        return channel.getSession().getWrittenBytes() > 0;
    }

    /**
     * Writes a keep-alive ping as a websocket ping frame; other events go to notifyEvent.
     */
    @Override
    public void write(Packet out) {
        IRTMPEvent message = out.getMessage();
        if (message instanceof Ping) {
            lastPingValue = ((Ping) message).getValue2().intValue();
            WebSocketConnection channel = signalChannel;
            if (channel != null) {
                byte[] payload = ByteBuffer.allocate(4).putInt(lastPingValue).array();
                channel.getSession().write(org.red5.net.websocket.model.Packet.build(payload, MessageType.PING));
            }
        } else {
            notifyEvent(message);
        }
    }

    @Override
    public void writeRaw(IoBuffer out) {
        WebSocketConnection channel = signalChannel;
        if (channel != null) {
            byte[] data = new byte[out.remaining()];
            out.get(data);
            channel.send(data);
        }
    }

    /**
     * Sends shared object updates and sends to the client as JSON.
     */
    @Override
    public void notifyEvent(IEvent event) {
        if (event instanceof ISharedObjectMessage) {
            writeMessage(JSONConverter.toJson((ISharedObjectMessage) event));
        } else {
            super.notifyEvent(event);
        }
    }

    /**
     * Answers a websocket ping with a pong carrying the same data.
     */
    public void pong(WSMessage message) {
        IoBuffer payload = message.getPayload();
        byte[] data = new byte[payload.remaining()];
        payload.get(data);
        message.getConnection().sendPong(data);
    }

    /**
     * Marks that a ping was answered; null stands for a websocket pong, which answers the last
     * ping sent.
     */
    @Override
    public void pingReceived(Ping pong) {
        super.pingReceived(pong != null ? pong : new Ping(Ping.PONG_SERVER, lastPingValue));
    }

    @Override
    public void updateSendPacketTime(long packetTime) {
        writtenMessages.incrementAndGet();
    }

    @Override
    public void updateReceivePacketTime(long packetTime) {
        readMessages.incrementAndGet();
        lastReceivePacketTime = packetTime;
    }

    /**
     * The peer ended its media with an RTCP BYE.
     */
    @Override
    public void onBye() {
        close("RTCP BYE");
    }

    /**
     * Applies {audio: boolean, video: boolean} (either may be left out) to the stream of the
     * session: true mutes, false unmutes.
     */
    public void mute(JSONObject settings) {
        RTCStreamSession current = session;
        if (current == null || settings == null) {
            log.debug("Nothing to mute on {}", getSessionId());
            return;
        }
        IRTCStream stream = current.getRtcStream();
        Object audio = settings.get("audio");
        if (audio != null) {
            if (Boolean.parseBoolean(audio.toString())) {
                stream.muteAudio();
            } else {
                stream.unmuteAudio();
            }
        }
        Object video = settings.get("video");
        if (video != null) {
            if (Boolean.parseBoolean(video.toString())) {
                stream.muteVideo();
            } else {
                stream.unmuteVideo();
            }
        }
    }

    /**
     * Tells the playing client that the stream it plays is published.
     */
    public void notifyPublished(String streamName) {
        writeData("status", "NetStream.Play.PublishNotify", "name", streamName);
    }

    /**
     * Tells the client that its published stream (publisher true) or the stream it plays
     * (publisher false) is unpublished.
     */
    public void notifyUnpublished(boolean publisher) {
        RTCStreamSession current = session;
        ProStream stream = (current != null) ? current.getFlashStream() : null;
        String name = (stream != null) ? stream.getPublishedName() : null;
        writeData("status", publisher ? "NetStream.Unpublish.Success" : "NetStream.Play.UnpublishNotify", "name", name);
    }

    /**
     * Announces the stream of the session, which this connection now plays, to the application
     * and the client.
     */
    public void notifySubscribed() {
        RTCSubscriberStream subscriber = new RTCSubscriberStream(this, session.getFlashStream());
        subscriberStream = subscriber;
        IScopeHandler handler = subscriber.getScope().getHandler();
        if (handler instanceof IStreamAwareScopeHandler) {
            ((IStreamAwareScopeHandler) handler).streamSubscriberStart(subscriber);
        }
        writeData("status", "NetStream.Play.Start", "name", subscriber.getBroadcastStreamPublishName());
    }

    /**
     * Tells the application and the client that this connection stopped playing its stream.
     */
    public void notifyUnsubscribed() {
        RTCSubscriberStream subscriber = subscriberStream;
        subscriberStream = null;
        if (subscriber != null) {
            IScopeHandler handler = subscriber.getScope().getHandler();
            if (handler instanceof IStreamAwareScopeHandler) {
                ((IStreamAwareScopeHandler) handler).streamSubscriberClose(subscriber);
            }
            writeData("status", "NetStream.Play.Stop", "name", subscriber.getBroadcastStreamPublishName());
        }
    }

    public SharedObjectWrapper getSharedObjectWrapper(String name) {
        return sharedObjects.get(name);
    }

    public void addSharedObjectWrapper(SharedObjectWrapper wrapper) {
        sharedObjects.put(wrapper.getName(), wrapper);
    }

    public SharedObjectWrapper removeSharedObject(String name) {
        return sharedObjects.remove(name);
    }

    /**
     * Tells the client the result of a shared object operation, e.g. "SharedObject.Connect.Success".
     */
    public void sharedObjectStatus(String name, String operation, String status) {
        writeData("Fail".equals(status) ? "error" : "status", "SharedObject." + operation + '.' + status, "name", name);
    }

    // writes {"data":{"type":type,"code":code,key:value}}
    private void writeData(String type, String code, String key, String value) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("code", code);
        data.addProperty(key, value);
        JsonObject message = new JsonObject();
        message.add("data", data);
        writeMessage(message.toString());
    }

    public void setSignalChannel(WebSocketConnection signalChannel) {
        this.signalChannel = signalChannel;
    }

    public WebSocketConnection getSignalChannel() {
        return signalChannel;
    }

    public boolean hasSignalChannel() {
        WebSocketConnection channel = signalChannel;
        return channel != null && channel.isConnected();
    }

    /**
     * Closes the websocket in the background, after what is queued on it is written.
     */
    public void closeSignalChannel() {
        WebSocketConnection channel = signalChannel;
        signalChannel = null;
        if (channel != null) {
            afterHandshake(channel, () -> WebRTCPlugin.submit(new ConnectionCloseTask(this, channel)));
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Edge before its Chromium engine (EdgeHTML, ORTC); Chromium Edge ("Edg/") counts as Chrome.
     */
    public boolean isEdge() {
        return userAgentHas("Edge/");
    }

    public boolean isOpera() {
        return userAgentHas("OPR/") || userAgentHas("Opera");
    }

    public boolean isAndroid() {
        return userAgentHas("Android");
    }

    /**
     * An app's embedded browser: Android WebView ("; wv)"), or WebKit on iOS without Safari.
     */
    public boolean isWebView() {
        return userAgentHas("; wv)") || (userAgentHas("Mobile/") && userAgentHas("AppleWebKit") && !userAgentHas("Safari/"));
    }

    /**
     * Returns the browser of the client, from its User-Agent.
     */
    public SDPUserAgent getUserAgentEnum() {
        if (isEdge()) {
            return SDPUserAgent.EDGE;
        } else if (isOpera()) {
            return SDPUserAgent.OPERA;
        } else if (userAgentHas("Firefox/")) {
            return SDPUserAgent.FIREFOX;
        } else if (isWebView()) {
            return SDPUserAgent.WEBVIEW;
        } else if (isAndroid()) {
            return SDPUserAgent.ANDROID;
        } else if (userAgentHas("Chrome/") || userAgentHas("Chromium/")) {
            return SDPUserAgent.CHROME;
        } else if (userAgentHas("Safari/")) {
            return SDPUserAgent.SAFARI;
        }
        return SDPUserAgent.UNKNOWN;
    }

    private boolean userAgentHas(String token) {
        String agent = userAgent;
        return agent != null && agent.contains(token);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public Transport getTransport() {
        return transport;
    }

    public RTCStreamSession getSession() {
        return session;
    }

    public void setSession(RTCStreamSession session) {
        this.session = session;
    }

    /**
     * Registers the stream published by this connection, so that closing the connection closes it.
     */
    public void setStream(IClientStream stream) {
        addClientStream(stream);
    }

    /**
     * Returns whether the published stream is also recorded (publish mode "record" or "append").
     */
    public boolean isRecord() {
        return hasAttribute(ConnectionAttributeKey.RECORDING_TYPE);
    }

}
