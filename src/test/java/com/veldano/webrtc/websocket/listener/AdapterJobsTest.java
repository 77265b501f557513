package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.WsClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Calls to the application adapter over the websocket, behind the licence gate.
 */
class AdapterJobsTest {

    @AfterEach
    void atGate() throws Exception {
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void callAdapterCallsTheApplicationsDeclaredMethod() throws Exception {
        EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        WsClient client = WsClient.connect(WsClient.LIVE + "?id=caller");
        client.expect("NetConnection.Connect.Success", 10);
        client.send("{\"callAdapter\":\"{\\\"method\\\":\\\"greet\\\",\\\"arguments\\\":[\\\"ann\\\",2]}\",\"id\":\"7\"}");
        assertEquals("{\"id\":\"7\", \"async\":true, \"data\": \"hello ann hello ann\"}", client.expect("\"7\"", 10));
        client.send("{\"callAdapter\":\"{\\\"method\\\":\\\"streamCount\\\"}\",\"id\":\"8\"}");
        assertEquals("{\"id\":\"8\", \"async\":true, \"data\": 0}", client.expect("\"8\"", 10));
        client.send("{\"callAdapter\":\"{\\\"method\\\":\\\"nothing\\\",\\\"arguments\\\":[]}\",\"id\":\"9\"}");
        assertEquals("{\"id\":\"9\", \"async\":true, \"error\":\"Method nothing not found.\"}", client.expect("\"9\"", 10));
        client.close();
    }
}
