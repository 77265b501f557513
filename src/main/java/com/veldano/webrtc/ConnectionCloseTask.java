package com.veldano.webrtc;

import org.red5.net.websocket.WebSocketConnection;

/**
 * Task that closes a websocket connection.
 */
class ConnectionCloseTask implements Runnable {

    // RTC connection the socket belongs to
    final RTCConnection rtcConnection;
    
    // Connection to close when this task is run
    final WebSocketConnection connection;
    
    ConnectionCloseTask(RTCConnection rtcConnection, WebSocketConnection connection) {
        this.rtcConnection = rtcConnection;
        this.connection = connection;
    }

    /**
     * Close the connection.
     */
    @Override
    public void run() {
        // Closes only the websocket. rtcConnection is not touched here.
        this.connection.close();
    }
}
