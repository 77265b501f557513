/*
 * Publishes from browser pages and from raw websocket messages into the embedded server, then
 * checks the result with ffprobe and ffmpeg as RTMP players and with the browser's own statistics.
 * The H.264 case also records to FLV, checks key frame requests and the bitrate cap, unpublishes
 * under a running player and probes the recording afterwards; the VP8 case checks that RTMP gets
 * audio alone. Two cases drive the JSON protocol by hand: error answers with ORTC-style
 * parameters, and an offer without BUNDLE whose sections get their own ICE and DTLS settings.
 */
package com.veldano.webrtc.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.media.rtp.RTPCodec;
import com.veldano.server.stream.util.PortManager;
import com.veldano.webrtc.Browser;
import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.WsClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.red5.server.api.scope.IScope;

/**
 * Publish from headless Chromium into a Red5 live stream (behind the licence gate), seen by RTMP players.
 */
class PublishJobTest {

    /**
     * Fingerprint line placed in the hand-written offers and, without its prefix, in the ORTC
     * parameters.
     */
    private static final String FINGERPRINT = "sha-256 0F:8D:5E:6A:21:07:C4:3B:99:AE:52:10:DD:7F:36:E8:4B:A1:C9:02:5D:73:EE:18:64:B0:2A:9F:C5:31:7D:86";

    /**
     * Base URL of the live application on the RTMP port, 1935 unless the rtmp.port property sets
     * another; stream names are appended.
     */
    private static final String RTMP = "rtmp://127.0.0.1:" + System.getProperty("rtmp.port", "1935") + "/live/";

    @AfterEach
    void atGate() throws Exception {
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void browserPublishesToRtmpPlayers() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        // Where the recording of cam1 is expected; deleted first so an older file cannot pass the
        // final probe.
        Path recording = Path.of("target/red5-test/webapps/live/streams/cam1.flv");
        Files.deleteIfExists(recording);
        // Connection count before the page connects, compared after unpublish to show the page's
        // connections are gone.
        int connections = live.getClientConnections().size();
        // The page records the stream and uses keyFramerate 1000, which the key frame request
        // check below relies on.
        try (Browser browser = Browser.open("mode=publish&stream=cam1&record=record&keyFramerate=1000&ws=" + WsClient.LIVE)) {
            browser.expect("NetStream.Record.Start", 30);
            browser.expect("cam1 starting", 30);
            // RTP from the browser counts as activity of its connection
            Thread.sleep(1000);
            // The one-second pause lets enough packets arrive to pass the threshold of 50 read
            // messages.
            assertTrue(live.getClientConnections().stream().anyMatch(c -> c instanceof RTCConnection && ((RTCConnection) c).getReadMessages() > 50));
            // H.264 and AAC (from Opus) for RTMP players, with the streaming mode in the metadata
            String probe = play("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format_tags=streamingMode", "-of", "compact", RTMP + "cam1");
            assertTrue(probe.contains("codec_name=h264") && probe.contains("codec_name=aac") && probe.contains("streamingMode=Video/Audio"), probe);
            // framemd5 writes one line per decoded frame starting with its stream index, 0 for
            // video and 1 for audio here, so counting prefixes counts frames in the 5 seconds
            // read.
            String frames = play("ffmpeg", "-v", "error", "-i", RTMP + "cam1", "-t", "5", "-f", "framemd5", "-");
            long video = frames.lines().filter(l -> l.startsWith("0,")).count();
            long audio = frames.lines().filter(l -> l.startsWith("1,")).count();
            System.out.printf("RTMP player decoded %d video and %d audio frames in 5 s%n", video, audio);
            // On failure the message is every line that is not a frame line, so ffmpeg's errors
            // show; 40 video frames in 5 s means at least 8 frames per second.
            assertTrue(video > 40 && audio > 200, frames.lines().filter(l -> !l.matches("[01],.*")).reduce("", String::concat));
            // key frame requests at the keyFramerate interval, and the bitrate the server asks for (REMB)
            JsonObject stats = JsonParser.parseString(browser.eval("pc.getStats().then(r => { const o = {}; r.forEach(s => { if (s.type === 'outbound-rtp'"
                    + " || (s.type === 'candidate-pair' && s.nominated)) o[s.type + (s.kind || '')] = s; }); return JSON.stringify(o); })").getAsString()).getAsJsonObject();
            // Outbound reports are keyed by type plus kind, e.g. "outbound-rtpvideo", and the
            // nominated candidate pair by type alone, as it has no kind.
            System.out.println("Publisher stats: " + stats);
            // At least 5 key frame requests must have reached the browser over the several seconds
            // of probing above.
            assertTrue(stats.getAsJsonObject("outbound-rtpvideo").get("pliCount").getAsInt() >= 5, stats.toString());
            // An available outgoing bitrate of at most 500000 bit/s shows the browser follows the
            // REMB limit the server sends.
            assertTrue(stats.getAsJsonObject("candidate-pair").get("availableOutgoingBitrate").getAsDouble() <= 500000, stats.toString());
            // unpublish: a playing RTMP player sees the end, the stream and the connection are gone
            Process player = new ProcessBuilder("ffmpeg", "-v", "error", "-i", RTMP + "cam1", "-f", "null", "-").redirectErrorStream(true).start();
            Thread.sleep(3000);
            browser.eval("send({ unpublish: 'cam1' })");
            browser.expect("cam1 stopping", 10);
            assertTrue(player.waitFor(15, TimeUnit.SECONDS), "the RTMP player still plays");
            long end = System.currentTimeMillis() + 5000;
            // The scope and connections may outlive the stopping message briefly, so both are
            // polled every 100 ms for up to 5 s.
            while ((live.getBroadcastScope("cam1") != null || live.getClientConnections().size() > connections) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(live.getBroadcastScope("cam1") == null && live.getClientConnections().size() <= connections);
        }
        // the recording plays
        String recorded = run("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames", "-of", "compact", recording.toString());
        System.out.println("Recording: " + recorded);
        assertTrue(recorded.contains("codec_name=h264") && recorded.contains("codec_name=aac"), recorded);
    }

    @Test
    void vp8OnlyPublisher() throws Exception {
        EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        try (Browser browser = Browser.open("mode=publish&stream=vp8cam&video=VP8&ws=" + WsClient.LIVE)) {
            // The page is expected to print the VP8 rtpmap entry before publishing starts.
            browser.expect("VP8/90000", 30);
            browser.expect("vp8cam starting", 30);
            // Three seconds let enough VP8 frames go out for the framesSent check below, and let
            // the stream settle before probing.
            Thread.sleep(3000);
            // VP8 does not go into RTMP: RTMP players get the audio alone (VP8 goes to the stream's side streams)
            String probe = play("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format_tags=streamingMode", "-of", "compact", RTMP + "vp8cam");
            assertTrue(probe.contains("codec_name=aac") && !probe.contains("codec_name=h264") && probe.contains("streamingMode=Audio"), probe);
            // mediaStats is a page function whose keys differ from the first test's, e.g.
            // "outbound-rtp-video" with a dash.
            JsonObject stats = JsonParser.parseString(browser.eval("mediaStats().then(s => JSON.stringify(s))").getAsString()).getAsJsonObject();
            assertTrue(stats.getAsJsonObject("outbound-rtp-video").get("framesSent").getAsInt() > 20, stats.toString());
            browser.eval("send({ unpublish: 'vp8cam' })");
            browser.expect("vp8cam stopping", 10);
        }
    }

    @Test
    void errorAnswersAndOrtcParameters() throws Exception {
        EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        WsClient client = WsClient.connect(WsClient.LIVE + "?id=errors");
        client.expect("NetConnection.Connect.Success", 10);
        // publish with no offer before it
        client.send("{\"publish\":\"nocam\"}");
        // A publish with no prior offer has no session to find, so the reply is an error with this
        // message.
        assertEquals("Session for nocam was not found", error(client));
        // an offer with no codec the server takes
        String sdp = "v=0\\r\\no=- 4294967296 0 IN IP4 0.0.0.0\\r\\ns=-\\r\\nt=0 0\\r\\na=fingerprint:" + FINGERPRINT + "\\r\\na=group:BUNDLE 0 1\\r\\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 9\\r\\nc=IN IP4 0.0.0.0\\r\\na=mid:0\\r\\na=setup:actpass\\r\\na=ice-ufrag:Fq3w\\r\\na=ice-pwd:Yx1c9Vn4Lm7Qz2Rt5Ks8Hb0D\\r\\na=rtpmap:9 G722/8000/1\\r\\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 98\\r\\nc=IN IP4 0.0.0.0\\r\\na=mid:1\\r\\na=rtpmap:98 VP9/90000\\r\\n";
        // The SDP is written with escaped line ends so it can sit inside the JSON string; it
        // offers only G722 audio and VP9 video, so stream set-up fails and the error says so.
        client.send("{\"handleOffer\":\"nocodec\",\"data\":{\"sdp\":{\"type\":\"offer\",\"sdp\":\"" + sdp + "\"}}}");
        assertEquals("java.lang.IllegalStateException: Stream init failed for nocodec", error(client));
        // A separate client with its own id sends the ORTC-style parameters.
        WsClient edge = WsClient.connect(WsClient.LIVE + "?id=ortc");
        edge.expect("NetConnection.Connect.Success", 10);
        // substring(8) drops the 8 characters "sha-256 " from FINGERPRINT, since the algorithm has
        // its own field here; the caps offer Opus on payload type 111 and H.264 on 107 with PLI
        // and REMB feedback.
        String caps = "{\"iceParameters\":{\"usernameFragment\":\"Fq3w\",\"password\":\"Yx1c9Vn4Lm7Qz2Rt5Ks8Hb0D\"},"
                + "\"dtlsParameters\":{\"role\":\"auto\",\"fingerprints\":[{\"algorithm\":\"sha-256\",\"value\":\"" + FINGERPRINT.substring(8) + "\"}]},"
                + "\"audio\":{\"muxId\":\"0\",\"codecs\":[{\"name\":\"opus\",\"payloadType\":111,\"clockRate\":48000,\"numChannels\":2,"
                + "\"parameters\":{\"minptime\":10,\"useinbandfec\":1},\"rtcpFeedback\":[]}],"
                + "\"encodings\":[{\"ssrc\":3735928559,\"maxBitrate\":64000}],\"rtcp\":{\"cname\":\"edgecam\",\"reducedSize\":true,\"mux\":true}},"
                + "\"video\":{\"muxId\":\"1\",\"codecs\":[{\"name\":\"H264\",\"payloadType\":107,\"clockRate\":90000,"
                + "\"parameters\":{\"packetization-mode\":1,\"profile-level-id\":\"42e01f\"},"
                + "\"rtcpFeedback\":[{\"type\":\"nack\",\"parameter\":\"pli\"},{\"type\":\"goog-remb\",\"parameter\":\"\"}]}],"
                + "\"encodings\":[{\"ssrc\":12345678}],\"rtcp\":{\"cname\":\"edgecam\",\"reducedSize\":false,\"mux\":true}}}";
        edge.send("{\"handleOfferParams\":\"edgecam\",\"data\":" + caps + "}");
        JsonObject params = JsonParser.parseString(edge.expect("onAnswerParams", 10)).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("params");
        // the receiver parameters of the answer: passive DTLS, Opus and H.264 with the offered payload types
        assertEquals("server", params.getAsJsonObject("dtlsParameters").get("role").getAsString());
        assertEquals(111, params.getAsJsonObject("audio").getAsJsonArray("codecs").get(0).getAsJsonObject().get("payloadType").getAsInt());
        assertEquals(107, params.getAsJsonObject("video").getAsJsonArray("codecs").get(0).getAsJsonObject().get("payloadType").getAsInt());
        // Unpublishing by name shows that the parameters created a stream that can be stopped.
        edge.send("{\"unpublish\":\"edgecam\"}");
        edge.expect("edgecam stopping", 10);
    }

    @Test
    void offerWithoutBundle() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        // The range 45010 to 45011 holds exactly two ports, one per ICE stream, so the check at
        // the end passes only if both come back.
        System.setProperty("webrtc.port.min", "45010");
        System.setProperty("webrtc.port.max", "45011");
        try {
            WsClient client = WsClient.connect(WsClient.LIVE + "?id=nobundle");
            client.expect("NetConnection.Connect.Success", 10);
            // audio takes the session's ICE credentials, video has its own
                String sdp = "v=0\\r\\no=- 4294967296 0 IN IP4 0.0.0.0\\r\\ns=-\\r\\nt=0 0\\r\\na=ice-ufrag:Fq3w\\r\\na=ice-pwd:Yx1c9Vn4Lm7Qz2Rt5Ks8Hb0D\\r\\n"
                    + "m=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\nc=IN IP4 0.0.0.0\\r\\na=mid:0\\r\\na=fingerprint:" + FINGERPRINT + "\\r\\na=setup:actpass\\r\\na=rtpmap:111 opus/48000/2\\r\\n"
                    + "m=video 9 UDP/TLS/RTP/SAVPF 107\\r\\nc=IN IP4 0.0.0.0\\r\\na=mid:1\\r\\na=ice-ufrag:Vd7k\\r\\na=ice-pwd:Pq2w8Ze4Xc6Vb1Nm3Lk5Jh7G\\r\\na=fingerprint:" + FINGERPRINT
                    + "\\r\\na=setup:active\\r\\na=rtpmap:107 H264/90000\\r\\na=fmtp:107 packetization-mode=1;profile-level-id=42e01f\\r\\n";
            // The session-level ufrag Fq3w applies to audio, which has none of its own, while
            // video sets Vd7k; video also sets setup:active, so the server side takes passive.
            client.send("{\"handleOffer\":\"nobundle\",\"data\":{\"sdp\":{\"type\":\"offer\",\"sdp\":\"" + sdp + "\"}}}");
            client.expect("answer", 10);
            // Finds this client's connection by the -nobundle peer-id suffix and takes its
            // session's RTC stream.
            RTCStream stream = live.getClientConnections().stream().filter(c -> String.valueOf(c.getAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID)).endsWith("-nobundle"))
                    .map(c -> (RTCStream) ((RTCConnection) c).getSession().getRtcStream()).findFirst().get();
            // each ICE stream and DTLS control gets its own section's properties
            assertEquals("Fq3w", stream.agent.getStream(RTPCodec.MEDIA_0).getRemoteUfrag());
            assertEquals("Vd7k", stream.agent.getStream(RTPCodec.MEDIA_1).getRemoteUfrag());
            assertEquals(DtlsControl.Setup.PASSIVE, stream.controls.get("video").getSetup());
            client.send("{\"unpublish\":\"nobundle\"}");
            client.expect("nobundle stopping", 10);
            // Ports come back when the stream stops, which can lag the stopping message, so
            // isStopped is polled for up to 5 s.
            for (long end = System.currentTimeMillis() + 5000; !stream.isStopped() && System.currentTimeMillis() < end;) {
                Thread.sleep(100);
            }
            // the ports of both ICE streams are back in the pool
            int first = PortManager.getRTPServerPort(), second = PortManager.getRTPServerPort();
            PortManager.clearRTPServerPort(first);
            PortManager.clearRTPServerPort(second);
            assertTrue(first > 0 && second > 0, first + " " + second);
        } finally {
            // Cleared in finally so later tests use the default port range even when an assertion
            // fails.
            System.clearProperty("webrtc.port.min");
            System.clearProperty("webrtc.port.max");
        }
    }

    /**
     * Waits up to 10 s for a message containing "error" in quotes and returns the message field of
     * its data object.
     */
    private static String error(WsClient client) throws Exception {
        JsonObject data = JsonParser.parseString(client.expect("\"error\"", 10)).getAsJsonObject().getAsJsonObject("data");
        return data.get("message").getAsString();
    }

    /**
     * Runs an RTMP player. Red5 1.0 may send a live player its first frames before the stored decoder configurations,
     * which it then sends with times before the start; such a player cannot start, so it is tried again.
     */
    private static String play(String... command) throws Exception {
        // Runs once, then up to two more times while the output contains "No start code", so at
        // most three runs.
        String out = run(command);
        for (int i = 0; i < 2 && out.contains("No start code"); i++) {
            out = run(command);
        }
        return out;
    }

    /**
     * Prefixes the command with "timeout 40" so a tool that hangs is stopped after 40 s; e.g.
     * {ffprobe, x} becomes {timeout, 40, ffprobe, x}.
     */
    private static String run(String... command) throws Exception {
        String[] bounded = new String[command.length + 2];
        bounded[0] = "timeout";
        bounded[1] = "40";
        System.arraycopy(command, 0, bounded, 2, command.length);
        // Error output joins standard output so messages reach the result, and input comes from
        // /dev/null so tools such as ffmpeg cannot wait on the console.
        Process process = new ProcessBuilder(bounded).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        // All output is read before waitFor, so a full pipe cannot hold the process; the exit code
        // is ignored and only the text is returned.
        byte[] out = process.getInputStream().readAllBytes();
        process.waitFor();
        return new String(out, StandardCharsets.UTF_8);
    }
}
