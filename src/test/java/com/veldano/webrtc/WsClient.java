package com.veldano.webrtc;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A websocket client of the embedded server (the JDK's, which sends the header names Red5 1.0 matches).
 */
public final class WsClient implements WebSocket.Listener {

    /** The live application; the ports are the server config's, or the system properties ws.port and rtmp.port. */
    public static final String LIVE = "ws://127.0.0.1:" + System.getProperty("ws.port", "8081") + "/live";

    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    private final StringBuilder partial = new StringBuilder();

    public final AtomicInteger pongs = new AtomicInteger();

    private WebSocket socket;

    public static WsClient connect(String url) throws Exception {
        WsClient client = new WsClient();
        client.socket = HttpClient.newHttpClient().newWebSocketBuilder().header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0 Safari/537.36")
                .buildAsync(URI.create(url), client).get(10, TimeUnit.SECONDS);
        return client;
    }

    public void send(String text) {
        socket.sendText(text, true).join();
    }

    public void ping() {
        socket.sendPing(ByteBuffer.wrap(new byte[] { 1, 2, 3 })).join();
    }

    /** Waits for the next message that contains the text, dropping the others, and returns it. */
    public String expect(String text, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (long left; (left = end - System.nanoTime()) > 0;) {
            String message = messages.poll(left, TimeUnit.NANOSECONDS);
            if (message != null && message.contains(text)) {
                return message;
            }
        }
        fail("no message with " + text);
        return null;
    }

    /** True when a message with the text arrives within the time. */
    public boolean receives(String text, long millis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        for (long left; (left = end - System.nanoTime()) > 0;) {
            String message = messages.poll(left, TimeUnit.NANOSECONDS);
            if (message != null && message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            messages.add(partial.toString());
            partial.setLength(0);
        }
        webSocket.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
        pongs.incrementAndGet();
        webSocket.request(1);
        return null;
    }
}
