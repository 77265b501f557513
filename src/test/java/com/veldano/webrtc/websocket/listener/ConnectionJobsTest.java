package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.WsClient;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.service.RTCSessionService;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;

/**
 * Websocket connect, ping and disconnect on the embedded server: at the licence gate, and behind it.
 */
class ConnectionJobsTest {

    @AfterEach
    void atGate() throws Exception {
        JSONDataListener.setAggressiveConnectionCleanup(false);
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void theLicenceGateRejectsAndCloses() throws Exception {
        EmbeddedRed5.start();
        EmbeddedRed5.behindGate(false);
        try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("ws.port", 8081))) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("GET /live HTTP/1.1\r\nHost: 127.0.0.1:8081\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            byte[] all = in.readAllBytes(); // returns once the server has closed the socket
            String text = new String(all, StandardCharsets.UTF_8);
            assertTrue(text.startsWith("HTTP/1.1 101"));
            assertTrue(text.contains("{\"data\":{\"type\":\"error\",\"code\":\"NetConnection.Connect.Rejected\"}}"));
        }
    }

    @Test
    void connectBehindTheGate() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        WsClient client = WsClient.connect(WsClient.LIVE + "?id=abc&color=red");
        client.expect("NetConnection.Connect.Success", 10);
        RTCConnection conn = connection(live, "-abc");
        assertTrue(conn.getStringAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID).matches("[0-9a-f]+-abc"));
        assertEquals("red", conn.getConnectParams().get("color").toString().replace("?", ""));
        // a ping frame is answered with a pong
        client.ping();
        long end = System.currentTimeMillis() + 5000;
        while (client.pongs.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, client.pongs.get());
        // the server's keep-alive pings are answered by the client's pongs, which count as pings received
        end = System.currentTimeMillis() + 10000;
        while (conn.getLastPingTime() < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(conn.getLastPingTime() >= 0);
        // the application rejects
        WsClient rejected = WsClient.connect(WsClient.LIVE + "?id=no&reject=1");
        rejected.expect("NetConnection.Connect.Rejected", 10);
        assertFalse(live.getClientConnections().stream().anyMatch(c -> String.valueOf(c.getAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID)).endsWith("-no")));
        // a client on a room path connects in the room's scope, which has the session service
        WsClient inRoom = WsClient.connect(WsClient.LIVE + "/room1?id=inroom");
        inRoom.expect("NetConnection.Connect.Success", 10);
        IScope room = connection(live.getScope("room1"), "-inroom").getScope();
        assertEquals("room1", room.getName());
        assertTrue(room.getServiceHandler(IRTCSessionService.SERVICE_NAME) instanceof RTCSessionService);
    }

    @Test
    void disconnectClosesTheConnectionOnlyWithAggressiveCleanup() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        WsClient stays = WsClient.connect(WsClient.LIVE + "?id=stays");
        stays.expect("NetConnection.Connect.Success", 10);
        RTCConnection kept = connection(live, "-stays");
        stays.close();
        Thread.sleep(1000);
        assertFalse(kept.isClosed());
        JSONDataListener.setAggressiveConnectionCleanup(true);
        WsClient goes = WsClient.connect(WsClient.LIVE + "?id=goes");
        goes.expect("NetConnection.Connect.Success", 10);
        RTCConnection closed = connection(live, "-goes");
        goes.close();
        long end = System.currentTimeMillis() + 5000;
        while (!closed.isClosed() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(closed.isClosed());
        kept.close();
    }

    static RTCConnection connection(IScope scope, String peerSuffix) {
        for (IConnection conn : scope.getClientConnections()) {
            if (String.valueOf(conn.getAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID)).endsWith(peerSuffix)) {
                return (RTCConnection) conn;
            }
        }
        throw new AssertionError("no connection " + peerSuffix + " in " + Arrays.toString(scope.getClientConnections().toArray()));
    }
}
