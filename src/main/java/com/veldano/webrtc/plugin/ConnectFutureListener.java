package com.veldano.webrtc.plugin;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;
import org.ice4j.socket.IceSocketWrapper;

/**
 * Once the connect future completes, passes the resulting MINA session to the ICE socket wrapper.
 */
class ConnectFutureListener implements IoFutureListener<ConnectFuture> {

        final IceSocketWrapper socketWrapper;

        final WebRTCPlugin plugin;

        ConnectFutureListener(WebRTCPlugin plugin, IceSocketWrapper socketWrapper) {
            this.plugin = plugin;
            this.socketWrapper = socketWrapper;
        }

        public void handleConnect(ConnectFuture future) {
            WebRTCPlugin.log.debug("operationComplete {} {}", future.isDone(), future.isCanceled());
            // On failure the wrapper never receives a session. The exception is only logged.
            if (future.isConnected()) {
                IoSession session = future.getSession();
                // A connected future without a session leaves the wrapper unchanged.
                if (session != null) {
                    socketWrapper.setSession(session);
                }
            } else {
                WebRTCPlugin.log.warn("Exception connecting", future.getException());
            }
        }

        @Override
        public void operationComplete(ConnectFuture future) {
            this.handleConnect(future);
        }

    }
