/*
 * Sends a NetConnection.Connect.Rejected error JSON to a websocket connection after a 10 ms pause,
 * then closes it. The finally block closes the connection whether the send works, the sleep is
 * interrupted or encoding fails.
 */
package com.veldano.webrtc.websocket.listener;

import java.io.UnsupportedEncodingException;

import org.red5.net.websocket.WebSocketConnection;

class RejectConnectionTask implements Runnable {

    final WebSocketConnection connection;

    final JSONDataListener dataListener;

    RejectConnectionTask(JSONDataListener dataListener, WebSocketConnection connection) {
        this.dataListener = dataListener;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            // wait briefly before sending the rejection
            Thread.sleep(10);
            connection.send("{\"data\":{\"type\":\"error\",\"code\":\"NetConnection.Connect.Rejected\"}}");
        } catch (InterruptedException e) {
            // An interrupt skips the send, but finally still closes the connection.
            return;
        } catch (UnsupportedEncodingException e) {
            return;
        } finally {
            // close the connection
            connection.close();
        }
    }
}
