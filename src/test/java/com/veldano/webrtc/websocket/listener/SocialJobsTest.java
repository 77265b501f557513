/*
 * Tests websocket broadcast and peer-to-peer signalling against an embedded server started by
 * EmbeddedRed5.start, with the gate switched on. In the broadcast test, three websocket clients
 * and one RTMP player join the scope. One client's broadcast must reach the other two and the
 * player, and the sender gets back only a count. The peer-to-peer test sends offers, answers and
 * candidates between clients by peer id. It then checks that closing one side empties the
 * ConnectionPair the two shared. The static switches that the tests set are reset after each test.
 */
package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.WsClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.event.Notify;

/**
 * Broadcast messages (to the websocket and RTMP clients of the scope) and peer-to-peer signalling between websocket
 * clients, behind the licence gate.
 */
class SocialJobsTest {

    /**
     * Both switches are static, so without this reset a gate or cleanup setting left by one test
     * would carry into the next.
     */
    @AfterEach
    void atGate() throws Exception {
        JSONDataListener.setAggressiveConnectionCleanup(false);
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void broadcastReachesTheOthersButNotTheSender() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        WsClient a = connected("bca");
        WsClient b = connected("bcb");
        WsClient c = connected("bcc");
        // an RTMP client of the scope that plays a stream
        BlockingQueue<String> rtmpData = new LinkedBlockingQueue<>();
        RTMPClient rtmp = new RTMPClient();
        rtmp.setStreamEventDispatcher(event -> {
            if (event instanceof Notify && ((Notify) event).getData() != null) {
                // duplicate() gives the copy its own position, so reading the payload leaves the
                // event's buffer unmoved.
                byte[] bytes = new byte[((Notify) event).getData().remaining()];
                ((Notify) event).getData().duplicate().get(bytes);
                // Records the message time stamp, then a space, then the payload text, so the
                // assertion further down can check the time with a prefix match.
                rtmpData.add(((Notify) event).getTimestamp() + " " + new String(bytes, StandardCharsets.UTF_8));
            }
        });
        CountDownLatch playing = new CountDownLatch(1);
        // The port comes from the rtmp.port system property and defaults to 1935. The latch is
        // released only once createStream has answered and play has been sent.
        rtmp.connect("127.0.0.1", Integer.parseInt(System.getProperty("rtmp.port", "1935")), "live", connect -> rtmp.createStream(created -> {
            rtmp.play((Number) created.getResult(), "nothing", -2, -1);
            playing.countDown();
        }));
        assertTrue(playing.await(10, TimeUnit.SECONDS));
        // Gives the server a second after the play call before anything is broadcast.
        Thread.sleep(1000);
        // The expected count is every client connection of the scope except the sender. With a, b,
        // c and the RTMP player connected, size() is 4 and others is 3.
        int others = live.getClientConnections().size() - 1;
        // a stream time stamp, as the task's comment has it (json-smart reads it as an Integer)
        a.send("{\"sendBroadcast\":\"cam1\",\"ts\":5000000,\"data\":{\"chat\":\"hello all\"}}");
        assertEquals("{\"chat\":\"hello all\"}", b.expect("hello all", 10));
        assertEquals("{\"chat\":\"hello all\"}", c.expect("hello all", 10));
        // the sender's next message is the count, not its own data
        assertTrue(a.expect("", 10).contains("NetStream.Broadcast.SendCompleted\",\"description\":\"Sent " + others + " broadcast messages"));
        // the RTMP player gets an AMF data message onMetaData {data: json} on its stream, at ts / 1000
        String rtmpMessage = rtmpData.poll(10, TimeUnit.SECONDS);
        assertNotNull(rtmpMessage);
        // The 5000000 sent as ts arrives as 5000, the same value divided by 1000, which is why the
        // recorded text must start with "5000 ".
        assertTrue(rtmpMessage.startsWith("5000 ") && rtmpMessage.contains("onMetaData") && rtmpMessage.contains("{\"chat\":\"hello all\"}"));
        rtmp.disconnect();
        // The server-side connections are found through ConnectionJobsTest.connection with the
        // dash-prefixed ids, and closed there.
        for (String id : new String[] { "-bca", "-bcb", "-bcc" }) {
            ConnectionJobsTest.connection(live, id).close();
        }
    }

    @Test
    void peerToPeerOfferAnswerAndCandidates() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        // Set before the clients connect. It is reset in atGate.
        JSONDataListener.setAggressiveConnectionCleanup(true);
        WsClient a = connected("a");
        WsClient b = connected("b");
        RTCConnection connA = ConnectionJobsTest.connection(live, "-a");
        RTCConnection connB = ConnectionJobsTest.connection(live, "-b");
        // Peer ids are read from the server-side connections, and the messages below address each
        // client by these ids.
        String peerA = connA.getStringAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID);
        String peerB = connB.getStringAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID);
        String offer = Files.readString(Path.of("src/test/resources/sdp/chromium-offer.sdp"));
        String answer = Files.readString(Path.of("src/test/resources/sdp/chromium-answer.sdp"));
        // a's offer reaches b
        a.send(p2p("handleP2P", peerA, peerB, Map.of("sdp", Map.of("type", "offer", "sdp", offer))));
        assertEquals(offer, sdpOf(b.expect("\"offer\"", 10)));
        // b's answer (no "to") goes back through the pair to a
        b.send(p2p("handleP2P", peerA, null, Map.of("sdp", Map.of("type", "answer", "sdp", answer))));
        assertEquals(answer, sdpOf(a.expect("\"answer\"", 10)));
        // candidates both ways
        String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host";
        a.send(p2p("handleP2PCandidate", peerB, null, Map.of("candidate", Map.of("candidate", candidate, "sdpMLineIndex", 0))));
        assertTrue(b.expect("candidate", 10).contains("50000 typ host"));
        b.send(p2p("handleP2PCandidate", peerA, null, Map.of("candidate", Map.of("candidate", candidate.replace("50000", "50002"), "sdpMLineIndex", 1))));
        assertTrue(a.expect("candidate", 10).contains("50002 typ host"));
        // an offer to a peer id that nobody has fails
        a.send(p2p("handleP2P", peerA, "nobody", Map.of("sdp", Map.of("type", "offer", "sdp", offer))));
        // A "to" that matches no peer comes back to the sender as an error message whose text
        // names NullPointerException.
        assertTrue(a.expect("\"error\"", 10).contains("NullPointerException"));
        // closing one side clears the pair
        ConnectionPair pair = (ConnectionPair) connB.getAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION);
        assertEquals(connA, pair.getConnection(peerA));
        a.close();
        // Polls every 50 ms for up to 5 seconds, because closing the client is seen on the server
        // only after some delay.
        long end = System.currentTimeMillis() + 5000;
        while (!connA.isClosed() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(connA.isClosed());
        // Both peer ids are cleared from the pair, and a's connection no longer carries the
        // P2P_SESSION attribute.
        assertNull(pair.getConnection(peerA));
        assertNull(pair.getConnection(peerB));
        assertFalse(connA.hasAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION));
        // b can still offer to a new peer
        WsClient c = connected("c");
        String peerC = ConnectionJobsTest.connection(live, "-c").getStringAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID);
        b.send(p2p("handleP2P", peerB, peerC, Map.of("sdp", Map.of("type", "offer", "sdp", offer))));
        assertEquals(offer, sdpOf(c.expect("\"offer\"", 10)));
        b.close();
        c.close();
    }

    /**
     * Waits for NetConnection.Connect.Success, so the server-side connection exists before a test
     * looks it up by id.
     */
    private static WsClient connected(String id) throws Exception {
        WsClient client = WsClient.connect(WsClient.LIVE + "?id=" + id);
        client.expect("NetConnection.Connect.Success", 10);
        return client;
    }

    /**
     * Builds {key: peer, "to": to, "data": data}. When to is null the field is left out, which is
     * how the answer and the candidates are sent.
     */
    private static String p2p(String key, String peer, String to, Map<String, Object> data) {
        JSONObject message = new JSONObject();
        message.put(key, peer);
        if (to != null) {
            message.put("to", to);
        }
        message.put("data", data);
        return message.toJSONString();
    }

    private static String sdpOf(String message) {
        // Reads the nested sdp.sdp string of a received message. A reply without an "sdp" object
        // fails here.
        JSONObject sdp = (JSONObject) ((JSONObject) JSONValue.parse(message)).get("sdp");
        return (String) sdp.get("sdp");
    }
}
