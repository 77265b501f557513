package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.Browser;
import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.WsClient;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.io.amf.Input;
import org.red5.io.object.Deserializer;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;

/**
 * Data events sent into a WebRTC publisher's stream, and calls to the application adapter, over the websocket
 * behind the licence gate.
 */
class AdapterJobsTest {

    @AfterEach
    void atGate() throws Exception {
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void sendAndCallAdapterOnAPublishingConnection() throws Exception {
        EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        try (Browser browser = Browser.open("mode=publish&stream=datacam&ws=" + WsClient.LIVE)) {
            browser.expect("datacam starting", 30);
            // an RTMP player of the stream
            BlockingQueue<Object[]> data = new LinkedBlockingQueue<>();
            AtomicInteger mediaTime = new AtomicInteger(-1);
            RTMPClient player = new RTMPClient();
            player.setStreamEventDispatcher(event -> {
                IRTMPEvent rtmp = (IRTMPEvent) event;
                if (rtmp instanceof Notify) {
                    IoBuffer buf = ((Notify) rtmp).getData().asReadOnlyBuffer();
                    Input in = new Input(buf);
                    data.add(new Object[] { Deserializer.deserialize(in, Object.class), Deserializer.deserialize(in, Object.class), rtmp.getTimestamp() });
                } else {
                    mediaTime.accumulateAndGet(rtmp.getTimestamp(), Math::max);
                }
            });
            IPendingServiceCallback play = call -> player.play((Number) call.getResult(), "datacam", -1, -1);
            player.connect("127.0.0.1", Integer.getInteger("rtmp.port", 1935), "live", call -> player.createStream(play));
            long end = System.currentTimeMillis() + 20000;
            while (mediaTime.get() < 1000 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(mediaTime.get() >= 1000, "the player gets the stream's media");
            browser.eval("send({send: JSON.stringify({method: 'onTextData', data: {text: 'hello'}})})");
            Object[] text = next(data, "onTextData");
            assertEquals("hello", ((Map<?, ?>) text[1]).get("text"));
            assertTrue(Math.abs((Integer) text[2] - mediaTime.get()) < 1000, "the data event carries the stream's timestamp");
            browser.eval("send({send: JSON.stringify({method: 'onMetaData', data: {title: 'cam'}})})");
            Object[] meta = next(data, "onMetaData");
            assertEquals("cam", ((Map<?, ?>) meta[1]).get("title"));
            player.disconnect();
            // calls to the methods the application's adapter class declares
            browser.eval("send({callAdapter: JSON.stringify({method: 'greet', arguments: ['ann', 2]}), id: '7'})");
            assertEquals("hello ann hello ann", browser.expect("\"id\":\"7\"", 10).get("data").getAsString());
            browser.eval("send({callAdapter: JSON.stringify({method: 'streamCount', arguments: []}), id: '8'})");
            assertTrue(browser.expect("\"id\":\"8\"", 10).get("data").getAsInt() >= 1);
            browser.eval("send({callAdapter: JSON.stringify({method: 'nothing', arguments: []}), id: '9'})");
            assertEquals("Method nothing not found.", browser.expect("\"id\":\"9\"", 10).get("error").getAsString());
        }
    }

    private static Object[] next(BlockingQueue<Object[]> data, String method) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (long left; (left = end - System.nanoTime()) > 0;) {
            Object[] event = data.poll(left, TimeUnit.NANOSECONDS);
            if (event != null && method.equals(event[0])) {
                return event;
            }
        }
        throw new AssertionError("the player got no " + method);
    }
}
