package com.veldano.server.stream.util;

import com.veldano.server.util.NetworkManager;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the ports of the media streams, from the range the settings webrtc.port.min and
 * webrtc.port.max give; a port is not handed out again until it is cleared.
 */
public class PortManager {

    private static final Logger log = LoggerFactory.getLogger(PortManager.class);

    /** Ports handed out and not cleared yet. */
    private static final Set<Integer> allocated = new HashSet<>();

    /** Port the next search starts at. */
    private static int nextPort;

    /**
     * Returns the next port of the range that is not handed out and that a UDP socket can bind, and
     * marks it as handed out.
     *
     * @return port, or 0 when no port of the range is free
     */
    public static synchronized int getRTPServerPort() {
        int minPort = Integer.parseInt(NetworkManager.getSetting("webrtc.port.min", "49152"));
        int maxPort = Integer.parseInt(NetworkManager.getSetting("webrtc.port.max", "65535"));
        for (int i = minPort; i <= maxPort; i++) {
            int port = (nextPort < minPort || nextPort > maxPort) ? minPort : nextPort;
            nextPort = port + 1;
            if (!allocated.contains(port) && canBind(port)) {
                allocated.add(port);
                return port;
            }
        }
        log.warn("No free port in range {}-{}", minPort, maxPort);
        return 0;
    }

    /**
     * Releases a port handed out before.
     *
     * @param port port
     */
    public static synchronized void clearRTPServerPort(int port) {
        allocated.remove(port);
    }

    /**
     * Returns a UDP port the system has free, outside or inside the range, and marks it as handed out.
     *
     * @return port
     * @throws SocketException when no socket can be bound
     */
    public static synchronized int findFreeUdpPort() throws SocketException {
        int port;
        do {
            try (DatagramSocket socket = new DatagramSocket(0)) {
                port = socket.getLocalPort();
            }
        } while (!allocated.add(port));
        return port;
    }

    private static boolean canBind(int port) {
        try {
            new DatagramSocket(port).close();
            return true;
        } catch (SocketException e) {
            log.debug("Port {} is in use", port);
            return false;
        }
    }

}
