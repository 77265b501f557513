/*
 * Connection listener holding an RTCStream. Both callbacks have empty bodies, so connect and
 * disconnect events have no effect here.
 */
package com.veldano.webrtc.stream;

import org.red5.server.api.IConnection;
import org.red5.server.api.listeners.IConnectionListener;

// Connection events listener
class RTCStreamConnectionListener implements IConnectionListener {
	final RTCStream stream;
	
	RTCStreamConnectionListener(RTCStream stream) {
		this.stream = stream;
	}
	
	/** {@inheritDoc} */
	@Override
	public void notifyConnected(IConnection conn) {
	}

	/** {@inheritDoc} */
	@Override
	public void notifyDisconnected(IConnection conn) {
	}	
}
