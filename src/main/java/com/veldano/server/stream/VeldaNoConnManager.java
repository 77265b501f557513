package com.veldano.server.stream;

import com.veldano.server.license.LicenseServer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.red5.server.BaseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and keeps the server's own connections, within the connection limit of the licence.
 */
public final class VeldaNoConnManager {

    private static final Logger log = LoggerFactory.getLogger(VeldaNoConnManager.class);

    // connections created here and not closed yet
    private static final Set<BaseConnection> connections = ConcurrentHashMap.newKeySet();

    private VeldaNoConnManager() {
    }

    /**
     * Creates a connection of the given class and registers it.
     *
     * @return the connection, or null when the licence's connection limit is reached
     */
    public static Object createProConnection(Class<?> type) {
        connections.removeIf(BaseConnection::isClosed);
        int active = connections.size() + 1;
        if (!LicenseServer.grantConnections(active)) {
            log.warn("Licence does not grant {} connections, {} refused", active, type.getSimpleName());
            return null;
        }
        try {
            BaseConnection conn = (BaseConnection) type.getDeclaredConstructor().newInstance();
            connections.add(conn);
            return conn;
        } catch (ReflectiveOperationException e) {
            log.warn("Connection of {} could not be created", type.getName(), e);
            return null;
        }
    }

}
