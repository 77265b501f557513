/*
 * Reacts to ICE processing state changes for an RTCStream and logs the time elapsed since the
 * stream's ICE start. On failure it unregisters itself, closes the connection and stops the
 * stream. On termination it unregisters itself and releases the ICE setup latch, but only while
 * the stream is flagged as starting. All other states are ignored.
 */
package com.veldano.webrtc.stream;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.ice4j.ice.IceProcessingState;

// ICE state change listener
class IceStateListener implements PropertyChangeListener {

	final RTCStream stream;

	/**
	 * @param stream
	 */
	IceStateListener(RTCStream stream) {
		this.stream = stream;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (stream.log.isTraceEnabled()) {
			stream.log.trace("Change event: {}", evt);
		}
		// The event's new value is cast to IceProcessingState, so this listener must be registered
		// only for ICE state properties.
		IceProcessingState state = (IceProcessingState) evt.getNewValue();
		switch (state) {
		case COMPLETED:
			stream.log.debug("ICE connectivity completed: {} elapsed: {}", stream.getId(), (System.currentTimeMillis() - stream.iceStartTime));
			break;
		case FAILED:
			// The failure path unregisters first, so later state events cannot reach a stream that
			// is being torn down.
			stream.log.warn("ICE connectivity failed for: {} port: {} elapsed: {}", stream.getId(), stream.allocatedPort, (System.currentTimeMillis() - stream.iceStartTime));
			// stop listening for changes
			stream.agent.removeStateChangeListener(this);
			// close the connection
			stream.conn.close("ICE failure");
			// stop the stream
			stream.stop();
			break;
		case TERMINATED:
			stream.log.debug("ICE connectivity terminated: {} elapsed: {}", stream.getId(), (System.currentTimeMillis() - stream.iceStartTime));
			// stop listening for changes
			stream.agent.removeStateChangeListener(this);
			// When the stream is not starting, the latch is left untouched and any thread waiting
			// on it is not released by this event.
			if (stream.starting.get()) {
				// count down the ICE setup latch
				stream.iceSetupLatch.countDown();
			} else {
				stream.log.warn("ICE sockets not starting for: {}", stream.sourceStreamName);
			}
			break;
		default:
		}
	}
}
