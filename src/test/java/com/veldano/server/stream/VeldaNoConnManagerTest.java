package com.veldano.server.stream;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldano.webrtc.RTCConnection;

import org.junit.jupiter.api.Test;

public class VeldaNoConnManagerTest {

    @Test
    public void licenceRefusesEveryConnection() {
        // the first connection already exceeds what the licence grants
        assertNull(VeldaNoConnManager.createProConnection(RTCConnection.class));
        assertNull(VeldaNoConnManager.createProConnection(RTCConnection.class));
    }

}
