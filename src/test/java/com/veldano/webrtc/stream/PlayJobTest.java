package com.veldano.webrtc.stream;

import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.WsClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.red5.server.api.scope.IScope;

/**
 * Plays a live stream published over RTMP with ffmpeg.
 */
class PlayJobTest {

    private static Process ffmpeg;

    static Process publish(String name) throws Exception {
        return new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=30", "-f", "lavfi", "-i",
                "sine=frequency=440", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-profile:v", "baseline", "-g", "30", "-c:a", "aac", "-f", "flv",
                "rtmp://127.0.0.1:" + System.getProperty("rtmp.port", "1935") + "/live/" + name).inheritIO().start();
    }

    @AfterAll
    static void stop() {
        if (ffmpeg != null) {
            ffmpeg.destroy();
        }
    }

    @Test
    void playOverWs() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        ffmpeg = publish("stream1");
        WsClient client = WsClient.connect(WsClient.LIVE + "?id=p1");
        client.expect("NetConnection.Connect.Success", 10);
        Thread.sleep(3000);
        client.send("{\"isAvailable\":\"stream1\"}");
        System.out.println("GOT " + client.expect("isAvailable", 10));
        client.send("{\"isAvailable\":\"nobody\"}");
        System.out.println("GOT " + client.expect("isAvailable", 10));
        client.send("{\"requestOffer\":\"stream1\",\"requestId\":\"r0\"}");
        System.out.println("GOT " + client.expect("requestId", 30));
        System.out.println("GOT " + client.expect("sdp", 30));
        try (com.veldano.webrtc.Browser browser = com.veldano.webrtc.Browser.open("mode=play&stream=stream1&ws=" + WsClient.LIVE + "?id=b1")) {
            while (!browser.eval("!!window.messages").getAsBoolean()) {
                Thread.sleep(100);
            }
            System.out.println("BROWSER " + browser.expect("starting", 40));
            Thread.sleep(8000);
            System.out.println("STATS " + browser.eval("mediaStats().then(s => JSON.stringify(s))"));
            System.out.println("MSGS " + browser.eval("JSON.stringify(window.messages)"));
            System.out.println("LOG " + browser.eval("document.getElementById('log').textContent"));
        }
    }
}
