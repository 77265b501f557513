/*
 * Runs play tests against the embedded server. One publishes a test pattern with a tone over RTMP
 * with ffmpeg, plays it in two pages asking for different audio codecs, and checks codecs, frame
 * size, the shared side stream and subscriber counts as each page unsubscribes; two more publish
 * from one page and play in a second. Page statistics come from a script polled until enough
 * frames and samples arrive. The ffmpeg publisher is static and stopped once after all tests,
 * while each test's connections are closed after it by peer-id suffix.
 */
package com.veldano.webrtc.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.override.ProStream;
import com.veldano.webrtc.Browser;
import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.TestApplication;
import com.veldano.webrtc.WsClient;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;

/**
 * Play job: a live stream published over RTMP with ffmpeg (H.264/AAC) plays in headless Chromium over the JSON
 * protocol, behind the licence gate.
 */
class PlayJobTest {

    /**
     * Static because the after-all hook that stops it is static; it stays null when the RTMP test
     * has not run, which that hook checks.
     */
    private static Process ffmpeg;

    /** Closes this test's connections (websocket closes leave them open without aggressive cleanup) and waits until they are gone. */
    @AfterEach
    void closeConnections() throws Exception {
        // Obtains the live scope the same way the tests do.
        IScope live = EmbeddedRed5.start();
        // Matches connections whose PEER_ID ends in a dash and one of the ids this class passes in
        // its websocket URLs; String.valueOf turns a missing attribute into "null", which never
        // matches.
        Predicate<IConnection> ours = conn -> String.valueOf(conn.getAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID)).matches(".*-(ws|opus|pcmu|cam|camplayer)");
        live.getClientConnections().stream().filter(ours).forEach(IConnection::close);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Closing is not immediate, so the scope is polled every 100 ms for up to 10 s until none
        // of these connections remain.
        while (live.getClientConnections().stream().anyMatch(ours) && System.nanoTime() < end) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopPublisher() throws Exception {
        if (ffmpeg != null) {
            ffmpeg.destroy();
            ffmpeg.waitFor(10, TimeUnit.SECONDS);
            IScope live = EmbeddedRed5.start();
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Waits up to 10 s for the stream1 broadcast scope to go once ffmpeg has stopped, so
            // later tests do not find it.
            while (live.getBroadcastScope("stream1") != null && System.nanoTime() < end) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    void liveStreamPlaysInTheBrowser() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        // Real-time input, baseline H.264 with a key frame every 30 frames (one per second at 30
        // fps), and AAC of a 440 Hz tone, sent as FLV to the live application.
        ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=30", "-f", "lavfi",
                "-i", "sine=frequency=440", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-profile:v", "baseline", "-g", "30", "-c:a", "aac", "-f", "flv",
                "rtmp://127.0.0.1:" + System.getProperty("rtmp.port", "1935") + "/live/stream1").inheritIO().start();
        WsClient client = WsClient.connect(WsClient.LIVE + "?id=ws");
        client.expect("NetConnection.Connect.Success", 10);
        // Repeats isAvailable every 200 ms for up to 20 s until the reply no longer contains
        // false, that is until ffmpeg's publish has reached the server.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        do {
            Thread.sleep(200);
            client.send("{\"isAvailable\":\"stream1\"}");
        } while (client.expect("isAvailable", 10).contains("false") && System.nanoTime() < end);
        client.send("{\"isAvailable\":\"nobody\"}");
        assertTrue(client.expect("isAvailable", 10).contains("\"isAvailable\":false"));
        // harmless mistakes get the code's answers
        client.send("{\"requestOffer\":\"nobody\",\"requestId\":\"x1\"}");
        client.expect("No stream or registration", 10);
        client.send("{\"subscribe\":\"stream1\",\"requestId\":\"x2\"}");
        client.expect("Session for stream1 was not found", 10);
        // An answer whose SDP is only a version line, for a stream this client has no session for,
        // must get a reply of type error whose text contains "is null".
        client.send("{\"handleAnswer\":\"stream1\",\"requestId\":\"x3\",\"data\":{\"sdp\":{\"sdp\":\"v=0\"}}}");
        assertEquals("error", JsonParser.parseString(client.expect("is null", 10)).getAsJsonObject().getAsJsonObject("data").get("type").getAsString());
        // Reaches the ProStream behind the broadcast scope to read its subscriber count directly.
        ProStream ps = (ProStream) ((IBroadcastScope) live.getBasicScope(ScopeType.BROADCAST, "stream1")).getClientBroadcastStream();
        TestApplication app = (TestApplication) live.getHandler();
        // Two pages play the same stream under different request ids; the second asks for PCMU
        // audio in its page options.
        try (Browser opus = Browser.open("mode=play&stream=stream1&requestId=r1&ws=" + WsClient.LIVE + "?id=opus");
                Browser pcmu = Browser.open("mode=play&stream=stream1&requestId=r2&audio=PCMU&ws=" + WsClient.LIVE + "?id=pcmu")) {
            opus.expect("Stream is registered", 60);
            opus.expect("stream1 starting", 60);
            pcmu.expect("stream1 starting", 60);
            // H.264 frames decoded at the stream's size and Opus samples; PCMU for the player that asked for it
            JsonObject first = playing(opus);
            assertEquals("video/H264", first.getAsJsonObject("video").get("codec").getAsString());
            assertEquals(640, first.getAsJsonObject("video").get("width").getAsInt());
            assertEquals(360, first.getAsJsonObject("video").get("height").getAsInt());
            assertEquals("audio/opus", first.getAsJsonObject("audio").get("codec").getAsString());
            JsonObject second = playing(pcmu);
            assertEquals("audio/PCMU", second.getAsJsonObject("audio").get("codec").getAsString());
            // both players are fed by the stream's one side stream, and count as its subscribers
            RTCBroadcastStream r1 = player(live, "-opus");
            RTCBroadcastStream r2 = player(live, "-pcmu");
            assertSame(r1.sideStream, r2.sideStream);
            assertTrue(r1.sideStream instanceof FlashToRTCTransformerStream);
            // The stream's count and the application's count must agree: 2 with both pages
            // playing, 1 after one unsubscribes, 0 after both.
            assertEquals(2, ps.getActiveSubscribers());
            assertEquals(2, app.subscribersOf("stream1"));
            // unsubscribe stops one player; the other goes on
            pcmu.eval("send({ unsubscribe: 'stream1', requestId: 'r2' })");
            pcmu.expect("stream1 stopping", 20);
            assertEquals(1, ps.getActiveSubscribers());
            assertEquals(1, app.subscribersOf("stream1"));
            // Takes a frame count, waits a second and checks it grew, showing the remaining player
            // still decodes video.
            long frames = playing(opus).getAsJsonObject("video").get("frames").getAsLong();
            Thread.sleep(1000);
            assertTrue(playing(opus).getAsJsonObject("video").get("frames").getAsLong() > frames);
            opus.eval("send({ unsubscribe: 'stream1', requestId: 'r1' })");
            opus.expect("stream1 stopping", 20);
            assertEquals(0, ps.getActiveSubscribers());
            assertEquals(0, app.subscribersOf("stream1"));
        }
    }

    @Test
    void streamPublishedFromABrowserPlaysInASecondBrowser() throws Exception {
        JsonObject stats = playedInASecondBrowser("cam2", "");
        assertEquals("video/H264", stats.getAsJsonObject("video").get("codec").getAsString());
        assertEquals("audio/opus", stats.getAsJsonObject("audio").get("codec").getAsString());
    }

    @Test
    void vp8StreamPlaysInABrowserThatAsksForVP8() throws Exception {
        JsonObject stats = playedInASecondBrowser("cam7", "&video=VP8");
        assertEquals("video/VP8", stats.getAsJsonObject("video").get("codec").getAsString());
        assertEquals(640, stats.getAsJsonObject("video").get("width").getAsInt());
        assertEquals(360, stats.getAsJsonObject("video").get("height").getAsInt());
        assertEquals("audio/opus", stats.getAsJsonObject("audio").get("codec").getAsString());
    }

    /** Publishes the stream from one browser and returns the inbound stats of a second one that plays it; both pages get the options. */
    static JsonObject playedInASecondBrowser(String name, String options) throws Exception {
        EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        try (Browser publisher = Browser.open("mode=publish&stream=" + name + options + "&ws=" + WsClient.LIVE + "?id=cam")) {
            publisher.expect(name + " starting", 30);
            // The requestId is the name followed by the options, so for "cam7" and "&video=VP8"
            // the URL holds requestId=cam7 and a separate video=VP8 parameter.
            try (Browser player = Browser.open("mode=play&stream=" + name + "&requestId=" + name + options + "&ws=" + WsClient.LIVE + "?id=camplayer")) {
                player.expect(name + " starting", 60);
                // Returns inside both try blocks, so both pages are closed after the stats are
                // read.
                return playing(player);
            }
        }
    }

    /** Waits until the page has decoded video frames and received audio samples, and returns its inbound stats. */
    static JsonObject playing(Browser browser) throws Exception {
        // For each inbound-rtp report, keyed by kind, collects the codec mime type from the linked
        // codec report, decoded frames, frame size, received samples, key frames and PLI count,
        // returned as a JSON string.
        String js = "(async () => { const out = {}; const all = await pc.getStats(); all.forEach((s) => { if (s.type === 'inbound-rtp') out[s.kind] = "
                + "{ codec: (all.get(s.codecId) || {}).mimeType, frames: s.framesDecoded, width: s.frameWidth, height: s.frameHeight, "
                + "samples: s.totalSamplesReceived, keyFrames: s.keyFramesDecoded, pli: s.pliCount }; }); return JSON.stringify(out); })()";
        // Polls every 500 ms for up to 30 s until there are more than 30 decoded frames and more
        // than 48000 audio samples; if time runs out, the asserts below fail with the last stats
        // as message.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        JsonObject stats;
        do {
            Thread.sleep(500);
            stats = JsonParser.parseString(browser.eval(js).getAsString()).getAsJsonObject();
        } while (!(stats.has("video") && stats.getAsJsonObject("video").has("frames") && stats.getAsJsonObject("video").get("frames").getAsLong() > 30
                && stats.has("audio") && stats.getAsJsonObject("audio").get("samples").getAsLong() > 48000) && System.nanoTime() < end);
        System.out.println("Player stats: " + stats);
        assertTrue(stats.getAsJsonObject("video").get("frames").getAsLong() > 30, stats.toString());
        assertTrue(stats.getAsJsonObject("audio").get("samples").getAsLong() > 48000, stats.toString());
        return stats;
    }

    /**
     * Returns the RTC stream of the session of the first client connection whose PEER_ID ends with
     * the suffix; throws AssertionError when none matches, so a missing player fails the test.
     */
    static RTCBroadcastStream player(IScope scope, String peerSuffix) {
        for (IConnection conn : scope.getClientConnections()) {
            if (String.valueOf(conn.getAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID)).endsWith(peerSuffix)) {
                return (RTCBroadcastStream) ((RTCConnection) conn).getSession().getRtcStream();
            }
        }
        throw new AssertionError("no player " + peerSuffix);
    }
}
