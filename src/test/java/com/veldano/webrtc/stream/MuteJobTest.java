/*
 * Opens a publishing page, finds the Red5 broadcast stream it creates, and counts the audio and
 * video packets reaching it through a stream listener. After each mute command sent from the page,
 * it checks over a three-second window which counter still grows. The counters are atomic because
 * the listener updates them on a server thread while the test thread reads them.
 */
package com.veldano.webrtc.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.veldano.webrtc.Browser;
import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.WsClient;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.net.rtmp.message.Constants;

/**
 * A browser publisher mutes and unmutes its audio and video: what reaches the Red5 live stream follows.
 */
class MuteJobTest {

    private final AtomicInteger audio = new AtomicInteger();

    private final AtomicInteger video = new AtomicInteger();

    @AfterEach
    void atGate() throws Exception {
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void muteAndUnmuteChangeWhatReachesTheStream() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        try (Browser browser = Browser.open("mode=publish&stream=mute1&ws=" + WsClient.LIVE)) {
            browser.expect("mute1 starting", 30);
            IBroadcastStream stream = null;
            // The broadcast stream exists only once the publish has reached the server, so it is
            // looked up every 100 ms for up to 10 s; the sleep is the loop's update step.
            for (long end = System.currentTimeMillis() + 10000; stream == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                stream = ((MultiThreadedApplicationAdapter) live.getHandler()).getBroadcastStream(live, "mute1");
            }
            assertNotNull(stream);
            stream.addStreamListener((s, packet) -> {
                if (packet.getDataType() == Constants.TYPE_AUDIO_DATA || packet.getDataType() == Constants.TYPE_VIDEO_DATA) {
                    (packet.getDataType() == Constants.TYPE_AUDIO_DATA ? audio : video).incrementAndGet();
                }
            });
            // Both counters must be above zero before the first check, or a slow start would look
            // like muted media; the wait is at most 20 s.
            for (long end = System.currentTimeMillis() + 20000; (audio.get() == 0 || video.get() == 0) && System.currentTimeMillis() < end;) {
                Thread.sleep(100);
            }
            assertFlowing(true, true);
            browser.eval("send({mute: {audio: true}})");
            assertFlowing(false, true);
            browser.eval("send({mute: {audio: false}})");
            assertFlowing(true, true);
            browser.eval("send({mute: {video: true}})");
            assertFlowing(true, false);
            // One message carries both settings, so only video should flow afterwards.
            browser.eval("send({mute: {video: false, audio: true}})");
            assertFlowing(false, true);
        }
    }

    /** After a second to settle, whether audio and video packets reach the stream within the next three seconds. */
    private void assertFlowing(boolean audioFlows, boolean videoFlows) throws InterruptedException {
        // The first second lets the last command take effect so packets still in transit are not
        // counted; e.g. a count of 500 before and still 500 three seconds later means no flow.
        Thread.sleep(1000);
        int a = audio.get();
        int v = video.get();
        Thread.sleep(3000);
        System.out.println("Stream packets in 3 s: audio " + (audio.get() - a) + " video " + (video.get() - v));
        assertEquals(audioFlows, audio.get() > a, "audio");
        assertEquals(videoFlows, video.get() > v, "video");
    }
}
