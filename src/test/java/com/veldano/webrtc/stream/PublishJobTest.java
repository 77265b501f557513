package com.veldano.webrtc.stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.webrtc.Browser;
import com.veldano.webrtc.EmbeddedRed5;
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

    private static final String RTMP = "rtmp://127.0.0.1:" + System.getProperty("rtmp.port", "1935") + "/live/";

    @AfterEach
    void atGate() throws Exception {
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void browserPublishesToRtmpPlayers() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        Path recording = Path.of("target/red5-test/webapps/live/streams/cam1.flv");
        Files.deleteIfExists(recording);
        int connections = live.getClientConnections().size();
        try (Browser browser = Browser.open("mode=publish&stream=cam1&record=record&keyFramerate=1000&ws=" + WsClient.LIVE)) {
            browser.expect("NetStream.Record.Start", 30);
            browser.expect("cam1 starting", 30);
            // H.264 and AAC (from Opus) for RTMP players, with the streaming mode in the metadata
            String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format_tags=streamingMode", "-of", "compact", RTMP + "cam1");
            assertTrue(probe.contains("codec_name=h264") && probe.contains("codec_name=aac") && probe.contains("streamingMode=Video/Audio"), probe);
            String frames = run("ffmpeg", "-v", "error", "-i", RTMP + "cam1", "-t", "5", "-f", "framemd5", "-");
            long video = frames.lines().filter(l -> l.startsWith("0,")).count();
            long audio = frames.lines().filter(l -> l.startsWith("1,")).count();
            System.out.printf("RTMP player decoded %d video and %d audio frames in 5 s%n", video, audio);
            assertTrue(video > 40 && audio > 200, frames.lines().filter(l -> !l.matches("[01],.*")).reduce("", String::concat));
            // key frame requests at the keyFramerate interval, and the bitrate the server asks for (REMB)
            JsonObject stats = JsonParser.parseString(browser.eval("pc.getStats().then(r => { const o = {}; r.forEach(s => { if (s.type === 'outbound-rtp'"
                    + " || (s.type === 'candidate-pair' && s.nominated)) o[s.type + (s.kind || '')] = s; }); return JSON.stringify(o); })").getAsString()).getAsJsonObject();
            System.out.println("Publisher stats: " + stats);
            assertTrue(stats.getAsJsonObject("outbound-rtpvideo").get("pliCount").getAsInt() >= 5, stats.toString());
            assertTrue(stats.getAsJsonObject("candidate-pair").get("availableOutgoingBitrate").getAsDouble() <= 500000, stats.toString());
            // unpublish: a playing RTMP player sees the end, the stream and the connection are gone
            Process player = new ProcessBuilder("ffmpeg", "-v", "error", "-i", RTMP + "cam1", "-f", "null", "-").redirectErrorStream(true).start();
            Thread.sleep(3000);
            browser.eval("send({ unpublish: 'cam1' })");
            browser.expect("cam1 stopping", 10);
            assertTrue(player.waitFor(15, TimeUnit.SECONDS), "the RTMP player still plays");
            long end = System.currentTimeMillis() + 5000;
            while ((live.getBroadcastScope("cam1") != null || live.getClientConnections().size() > connections) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(live.getBroadcastScope("cam1") == null && live.getClientConnections().size() == connections);
        }
        // the recording plays
        String recorded = run("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames", "-of", "compact", recording.toString());
        System.out.println("Recording: " + recorded);
        assertTrue(recorded.contains("codec_name=h264") && recorded.contains("codec_name=aac"), recorded);
    }

    private static String run(String... command) throws Exception {
        String[] bounded = new String[command.length + 2];
        bounded[0] = "timeout";
        bounded[1] = "40";
        System.arraycopy(command, 0, bounded, 2, command.length);
        Process process = new ProcessBuilder(bounded).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        byte[] out = process.getInputStream().readAllBytes();
        process.waitFor();
        return new String(out, StandardCharsets.UTF_8);
    }
}
