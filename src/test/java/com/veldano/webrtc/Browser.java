package com.veldano.webrtc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Headless Chromium (fake camera and microphone) on example/webrtc.html, driven through the DevTools protocol.
 */
public final class Browser implements WebSocket.Listener, AutoCloseable {

    private final Process process;

    private final Path profile;

    private final Map<Integer, CompletableFuture<JsonObject>> replies = new ConcurrentHashMap<>();

    private final AtomicInteger ids = new AtomicInteger();

    private final StringBuilder partial = new StringBuilder();

    private WebSocket devtools;

    private Browser(Process process, Path profile) {
        this.process = process;
        this.profile = profile;
    }

    /** Opens the page with the query, e.g. "mode=publish&amp;stream=cam1&amp;ws=" + WsClient.LIVE. */
    public static Browser open(String query) throws Exception {
        Path profile = Files.createTempDirectory("chromium");
        String page = new File("example/webrtc.html").toURI() + "?" + query;
        Process process = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--use-fake-device-for-media-stream",
                "--use-fake-ui-for-media-stream", "--user-data-dir=" + profile, "--remote-debugging-port=0", page)
                .redirectErrorStream(true).redirectOutput(profile.resolve("chromium.log").toFile()).start();
        Browser browser = new Browser(process, profile);
        try {
            Path portFile = profile.resolve("DevToolsActivePort");
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (!Files.exists(portFile) || Files.readAllLines(portFile).isEmpty()) {
                if (System.nanoTime() > end || !process.isAlive()) {
                    throw new IllegalStateException("Chromium did not start: " + Files.readString(profile.resolve("chromium.log")));
                }
                Thread.sleep(100);
            }
            HttpClient http = HttpClient.newHttpClient();
            String list = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Files.readAllLines(portFile).get(0) + "/json/list")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            for (JsonElement target : JsonParser.parseString(list).getAsJsonArray()) {
                if ("page".equals(target.getAsJsonObject().get("type").getAsString())) {
                    browser.devtools = http.newWebSocketBuilder().buildAsync(URI.create(target.getAsJsonObject().get("webSocketDebuggerUrl").getAsString()), browser)
                            .get(10, TimeUnit.SECONDS);
                    return browser;
                }
            }
            throw new IllegalStateException("Chromium shows no page: " + list);
        } catch (Exception e) {
            browser.close();
            throw e;
        }
    }

    /** The value of a JavaScript expression in the page (promises awaited), e.g. "window.messages" or "mediaStats()". */
    public JsonElement eval(String expression) throws Exception {
        int id = ids.incrementAndGet();
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        replies.put(id, reply);
        JsonObject params = new JsonObject();
        params.addProperty("expression", expression);
        params.addProperty("awaitPromise", true);
        params.addProperty("returnByValue", true);
        JsonObject call = new JsonObject();
        call.addProperty("id", id);
        call.addProperty("method", "Runtime.evaluate");
        call.add("params", params);
        devtools.sendText(call.toString(), true).join();
        JsonObject result = reply.get(20, TimeUnit.SECONDS).getAsJsonObject("result");
        if (result.has("exceptionDetails")) {
            throw new IllegalStateException(result.get("exceptionDetails").toString());
        }
        return result.getAsJsonObject("result").get("value");
    }

    /** Waits until the page holds a server message that contains the text, and returns it. */
    public JsonObject expect(String text, long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        String js = "(window.messages || []).map(m => JSON.stringify(m)).find(m => m.includes(" + new JsonPrimitive(text) + ")) || null";
        while (System.nanoTime() < end) {
            JsonElement found = eval(js);
            if (found != null && !found.isJsonNull()) {
                return JsonParser.parseString(found.getAsString()).getAsJsonObject();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no message with " + text + " in " + eval("JSON.stringify(window.messages)"));
    }

    @Override
    public void close() throws Exception {
        if (devtools != null) {
            devtools.abort();
        }
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        FileUtils.deleteQuietly(profile.toFile());
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            JsonObject message = JsonParser.parseString(partial.toString()).getAsJsonObject();
            partial.setLength(0);
            if (message.has("id")) {
                CompletableFuture<JsonObject> reply = replies.remove(message.get("id").getAsInt());
                if (reply != null) {
                    reply.complete(message);
                }
            }
        }
        webSocket.request(1);
        return null;
    }
}
