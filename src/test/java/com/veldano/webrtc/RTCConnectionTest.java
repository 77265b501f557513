package com.veldano.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.webrtc.session.RTCStreamSession;
import com.veldano.webrtc.stream.IRTCStream;
import com.veldano.webrtc.websocket.listener.JSONDataListener;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.session.DummySession;
import org.junit.jupiter.api.Test;
import org.red5.net.websocket.WebSocketConnection;
import org.red5.net.websocket.model.MessageType;
import org.red5.net.websocket.model.WSMessage;

public class RTCConnectionTest {

    private final List<String> sent = new ArrayList<>();

    // websocket of the client, keeping the text frames written to it
    private WebSocketConnection signalChannel() {
        DummySession session = new DummySession();
        // the websocket handshake has been answered
        session.increaseWrittenBytes(1, System.currentTimeMillis());
        return new WebSocketConnection(session) {
            @Override
            public void send(String data) {
                sent.add(data);
            }
        };
    }

    @Test
    public void userAgentDetection() {
        Object[][] agents = {
            { "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36", SDPUserAgent.CHROME },
            { "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 Edg/120.0.2210.91", SDPUserAgent.CHROME },
            { "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36 Edge/17.17134", SDPUserAgent.EDGE },
            { "Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0", SDPUserAgent.FIREFOX },
            { "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36 OPR/105.0.0.0", SDPUserAgent.OPERA },
            { "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15", SDPUserAgent.SAFARI },
            { "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36", SDPUserAgent.ANDROID },
            { "Mozilla/5.0 (Linux; Android 13; Pixel 7; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.144 Mobile Safari/537.36", SDPUserAgent.WEBVIEW },
            { "Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148", SDPUserAgent.WEBVIEW },
            { "undefined", SDPUserAgent.UNKNOWN },
            { null, SDPUserAgent.UNKNOWN } };
        for (Object[] agent : agents) {
            RTCConnection conn = new RTCConnection();
            conn.setUserAgent((String) agent[0]);
            assertEquals(agent[1], conn.getUserAgentEnum(), String.valueOf(agent[0]));
        }
        RTCConnection android = new RTCConnection();
        android.setUserAgent((String) agents[7][0]);
        assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(android.isAndroid(), android.isWebView(), android.isEdge(), android.isOpera()));
    }

    @Test
    public void muteMessageReachesTheStream() throws Exception {
        List<String> calls = new ArrayList<>();
        IRTCStream stream = (IRTCStream) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRTCStream.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return 1;
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "stream";
                default:
                    calls.add(method.getName());
                    return null;
            }
        });
        RTCConnection conn = new RTCConnection();
        conn.setSession(new RTCStreamSession(stream, null));
        WebSocketConnection ws = signalChannel();
        ws.getSession().setAttribute(RTCConnection.ConnectionAttributeKey.CONNECTION_TAG, conn);
        JSONDataListener listener = new JSONDataListener();
        // as a client sends it: the dispatcher catches the mute key
        WSMessage message = new WSMessage();
        message.setConnection(ws);
        message.setMessageType(MessageType.TEXT);
        message.addPayload("{\"mute\":{\"audio\":true,\"video\":false}}".getBytes(StandardCharsets.UTF_8));
        listener.onWSMessage(message);
        assertEquals(Arrays.asList("muteAudio", "unmuteVideo"), calls);
    }

}
