package com.veldano.server.stream.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class PortManagerTest {

    @Test
    public void portsAreHandedOutOnceUntilCleared() throws Exception {
        System.setProperty("webrtc.port.min", "45000");
        System.setProperty("webrtc.port.max", "45003");
        Set<Integer> ports = new HashSet<>();
        try (DatagramSocket busy = new DatagramSocket(45001)) {
            int port;
            while ((port = PortManager.getRTPServerPort()) != 0) {
                assertTrue(port >= 45000 && port <= 45003);
                assertTrue(ports.add(port), "handed out twice: " + port);
            }
            // a port that another socket holds is skipped, and the full range gives 0
            assertFalse(ports.contains(45001));
            assertEquals(3, ports.size());
            int freed = ports.iterator().next();
            PortManager.clearRTPServerPort(freed);
            assertEquals(freed, PortManager.getRTPServerPort());
            assertEquals(0, PortManager.getRTPServerPort());
        }
        assertTrue(ports.add(PortManager.findFreeUdpPort()));
        ports.forEach(PortManager::clearRTPServerPort);
        System.clearProperty("webrtc.port.min");
        System.clearProperty("webrtc.port.max");
    }

}
