/*
 * Reacts to MINA I/O service events for the JSON data listener. Service-level events are ignored.
 * Session creation, closing and destruction are logged at debug level. On destruction, when the
 * listener's aggressiveCleanup flag is set, it closes any RTCConnection still attached to the
 * session under CONNECTION_TAG.
 */
package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Session event listener.
 */
class SessionEventListener implements IoServiceListener {

    final JSONDataListener dataListener;

    SessionEventListener(JSONDataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void serviceActivated(IoService service) throws Exception {

    }

    @Override
    public void serviceDeactivated(IoService service) throws Exception {

    }

    @Override
    public void serviceIdle(IoService service, IdleStatus idleStatus) throws Exception {

    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        JSONDataListener.log.debug("Session created {}", String.valueOf(session));

    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        JSONDataListener.log.debug("Session closed");

    }

    @Override
    public void sessionDestroyed(IoSession session) throws Exception {
        JSONDataListener.log.debug("Session destroyed {}", String.valueOf(session));
        // With the flag off, destruction only logs and any attached RTCConnection is left open.
        if (JSONDataListener.aggressiveCleanup) {
            // close a connection that is still open
            RTCConnection conn = (RTCConnection) session.getAttribute(RTCConnection.ConnectionAttributeKey.CONNECTION_TAG);
            // A missing attribute or an already disconnected connection is skipped, and then the
            // attribute stays on the session.
            if (conn != null && !conn.isDisconnected()) {
                conn.close();
                // clear the connection from the session
                session.removeAttribute(RTCConnection.ConnectionAttributeKey.CONNECTION_TAG);
            }
        }

    }

}
