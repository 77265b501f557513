/*
 * Publishes a test pattern over RTMP with an ffmpeg process, opens a websocket player session on
 * it, then closes the websocket and watches the session service. With aggressive connection
 * cleanup on, the close stops the session while the service still holds it, and the test then
 * polls until the service drops it. The after-each hook stops ffmpeg and turns cleanup and the
 * gate back off, so later tests start from the defaults.
 */
package com.veldano.webrtc.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.WsClient;
import com.veldano.webrtc.session.RTCStreamSession;
import com.veldano.webrtc.websocket.listener.JSONDataListener;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.red5.server.api.scope.IScope;

/**
 * A player's session that stopped without being cleaned up (its websocket closed) is reaped after its 30 seconds.
 */
class SessionReapingTest {

    /**
     * Held in a field so the after-each hook can stop the publisher even when an assertion fails.
     */
    private Process ffmpeg;

    @AfterEach
    void atGate() throws Exception {
        ffmpeg.destroy();
        ffmpeg.waitFor(10, TimeUnit.SECONDS);
        JSONDataListener.setAggressiveConnectionCleanup(false);
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void stoppedSessionIsReaped() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        // Without aggressive cleanup a websocket close leaves the connection open, and the session
        // would not stop after client.close().
        JSONDataListener.setAggressiveConnectionCleanup(true);
        ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-f", "flv", "rtmp://127.0.0.1:" + System.getProperty("rtmp.port", "1935") + "/live/reap1").inheritIO().start();
        WsClient client = WsClient.connect(WsClient.LIVE + "?id=reaped");
        client.expect("NetConnection.Connect.Success", 10);
        // ffmpeg needs time to connect and publish, so availability is asked every 200 ms for up
        // to 20 s until the reply no longer contains false.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        do {
            Thread.sleep(200);
            client.send("{\"isAvailable\":\"reap1\"}");
        } while (client.expect("isAvailable", 10).contains("false") && System.nanoTime() < end);
        client.send("{\"requestOffer\":\"reap1\",\"requestId\":\"reap-r1\"}");
        client.expect("\"type\":\"offer\"", 30);
        RTCSessionService service = (RTCSessionService) live.getServiceHandler(IRTCSessionService.SERVICE_NAME);
        RTCStreamSession session = service.getStreamSessionForRequest("reap-r1");
        assertTrue(session.isStarted());
        // the player goes away: its connection closes and stops the session, which stays in the service
        client.close();
        end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (session.isStarted() && System.nanoTime() < end) {
            Thread.sleep(100);
        }
        assertFalse(session.isStarted());
        assertTrue(service.sessions.contains(session));
        // the reaper runs every 15 s and drops sessions older than 30 s that are not started
        end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        // A stopped session may wait up to 30 s of age plus one 15 s reaper period, about 45 s, so
        // polling every 500 ms for 60 s leaves margin.
        while (service.sessions.contains(session) && System.nanoTime() < end) {
            Thread.sleep(500);
        }
        assertFalse(service.sessions.contains(session));
    }
}
