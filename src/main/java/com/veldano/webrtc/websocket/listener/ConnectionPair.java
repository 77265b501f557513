package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.red5.net.websocket.util.IdGenerator;

/**
 * Holds connection session ids and connections.
 */
class ConnectionPair {

    final long sessionId;

    final long createdAt;

    ConcurrentMap<String, RTCConnection> connections;

    final JSONDataListener dataListener;

    /**
     * sessionId is freshly generated and unrelated to the two WebSocket session ids. Equal session
     * ids leave a single entry, with the second connection kept. ConcurrentHashMap rejects null
     * keys and values.
     */
    ConnectionPair(JSONDataListener dataListener, String sessionIdOne, RTCConnection one, String sessionIdTwo, RTCConnection two) {
        this.dataListener = dataListener;
        sessionId = IdGenerator.generateId();
        createdAt = System.currentTimeMillis();
        connections = new ConcurrentHashMap<>(2);
        connections.put(sessionIdOne, one);
        connections.put(sessionIdTwo, two);
    }

    /**
     * Retrieves a connection given the session id.
     * 
     * @param sessionId of target connection
     * @return connection
     */
    public RTCConnection getConnection(String sessionId) {
        return connections.get(sessionId);
    }

    /**
     * Replaces a connection given the sessionId and the connection.
     * 
     * @param sessionId of the connection from the WS request
     * @param connection to replace
     */
    public void replaceConnection(String sessionId, RTCConnection connection) {
        // Replaces only an existing entry. An unknown session id changes nothing.
        connections.replace(sessionId, connection);
    }

    /**
     * Sends the message over the connection found by session id.
     * 
     * @param sessionId
     * @param message
     */
    void sendMessage(String sessionId, String message) {
        // An unknown session id sends nothing and reports nothing.
        RTCConnection conn = connections.get(sessionId);
        if (conn != null) {
            if (JSONDataListener.log.isDebugEnabled()) {
                JSONDataListener.log.debug("Sending to {}\n{}", sessionId, message);
            }
            conn.writeMessage(message);
        }
    }

    /**
     * Clears all of the underlying connections.
     */
    void clearConnections() {
        // Only empties the map. The connections themselves are not closed.
        connections.clear();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hash and equality use the listener, createdAt and sessionId, not the map. They stay
        // stable while connections are replaced or cleared.
        final int prime = 31;
        int result = 1;
        result = prime * result + getDataListener().hashCode();
        // Folds the 64-bit value into an int, in the same way Long.hashCode does.
        result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
        result = prime * result + (int) (sessionId ^ (sessionId >>> 32));
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectionPair other = (ConnectionPair) obj;
        if (!getDataListener().equals(other.getDataListener())) {
            return false;
        }
        if (createdAt != other.createdAt) {
            return false;
        }
        if (sessionId != other.sessionId) {
            return false;
        }
        return true;
    }

    /** getter for data listener */
    private JSONDataListener getDataListener() {
        return dataListener;
    }

}
