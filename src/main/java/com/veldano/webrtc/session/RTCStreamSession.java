/*
 * Ties one RTC stream to one Flash-side ProStream and runs their joint lifecycle. start
 * initializes the RTC stream with the client agent at most once until stop clears the atomic
 * started flag, and an init failure falls back to stop. stop cancels the asynchronous creation
 * task and stops the RTC stream. When the RTC stream is an RTCSourceStream, stop also asks the
 * handler to drop this session and stops and detaches the Flash stream. The session's direction is
 * read from the RTC stream's concrete type.
 */
package com.veldano.webrtc.session;

import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.override.ProStream;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.stream.IRTCStream;
import com.veldano.webrtc.stream.RTCBroadcastStream;
import com.veldano.webrtc.stream.RTCSourceStream;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.red5.server.api.stream.IBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTCStreamSession {

	// get a reference to the logger
	private static Logger log = LoggerFactory.getLogger(RTCStreamSession.class);

	/**
	 * Fixed at construction and part of equals and hashCode, so two sessions over the same streams
	 * created in different milliseconds are not equal.
	 */
	private final long createdTime = System.currentTimeMillis();

	private ProStream flashStream;

	private final IRTCStream rtcStream;

	// Keep track of when the session has started. This flag is used to
	// make sure the stream doesn't needlessly start twice
	private AtomicBoolean started = new AtomicBoolean(false);

	// handler reference for reverse cleanups
	private IRTCSessionService handler;

	// Represents the asynchronous intialization task
	private Future<?> creationFuture;

	public RTCStreamSession(IRTCStream rtcStream, ProStream flashStream) {
		log.debug("RTCStreamSession - rtc stream: {} flash stream: {}", rtcStream, flashStream);
		this.rtcStream = rtcStream;
		this.flashStream = flashStream;
	}

	public void start(SDPUserAgent clientAgent) {
		log.debug("start {}", rtcStream);
		// init the inner stream
		if (started.compareAndSet(false, true)) {
			// The flag is already true here, so the stop call on failure resets it to false and a
			// later start can retry init.
			try {
				//send the agent to initialize the stream
				rtcStream.init(clientAgent);
			} catch (Exception e) {
				log.warn("Exception on init", e);
				// on error, stop the session...
				stop();
			}
			log.debug("Stream session init finished {}", rtcStream);
		}
	}

	public void stop() {
		log.debug("stop");
		// Only a started session runs cleanup, and the flag is cleared first, so repeated or
		// concurrent stop calls clean up once.
		if (started.compareAndSet(true, false)) {
			// cancel the creationFuture if it isn't null
            if (creationFuture != null && !creationFuture.isCancelled()) {
            	creationFuture.cancel(true);
            }			
			if (rtcStream != null) {
				rtcStream.stop();
			}
			// handler must be set through setHandler before a session with an RTCSourceStream is
			// stopped, since it is called without a null check.
			if (isRTCToFlash()) {
				// remove this stream session
				handler.cleanupStreamSession(this);
				if (flashStream != null) {
					// stop it
					flashStream.stop();
					flashStream.setConnection(null);
					log.debug("Closed broadcast stream {}", flashStream.getPublishedName());
				}
			}
		}
		log.debug("stopped");
	}

	public boolean isStarted() {
		return started.get();
	}

	public boolean isFlashToRTC() {
		return (rtcStream instanceof RTCBroadcastStream);
	}
	
	public boolean isRTCToFlash() {
		return (rtcStream instanceof RTCSourceStream);
	}	

	/**
	 * Check stream 
	 */
	public boolean contains(IBroadcastStream stream) {
		// Requires a non-null flash stream, since equals is called on it.
		return flashStream.equals(stream);
	}

	public ProStream getFlashStream() {
		return flashStream;
	}
	
	public void updateFlashStream(ProStream flashStream) {
		this.flashStream = flashStream;
	}

	public IRTCStream getRtcStream() {
		return rtcStream;
	}

	public long getCreated() {
		return createdTime;
	}

	public void setHandler(IRTCSessionService svc) {
		this.handler = svc;
	}

	public void setCreationFuture(Future<?> creationFuture) {	
		this.creationFuture = creationFuture;
	}

	public Future<?> getCreationFuture() {
		return creationFuture;
	}		
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit creation time into 32 bits by XOR of its high and low halves, as
		// Long.hashCode does.
		result = prime * result + (int) (createdTime ^ (createdTime >>> 32));
		// Hashes the published name rather than the stream object, so the hash shifts when
		// updateFlashStream swaps the stream.
		result = prime * result + ((flashStream == null) ? 0 : flashStream.getPublishedName().hashCode());
		result = prime * result + ((rtcStream == null) ? 0 : rtcStream.hashCode());
		return result;
	}

	/**
	 * Creation time, Flash stream and RTC stream decide equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RTCStreamSession other = (RTCStreamSession) obj;
		if (createdTime != other.createdTime)
			return false;
		if (flashStream == null) {
			if (other.flashStream != null)
				return false;
		} else if (!flashStream.equals(other.flashStream))
			return false;
		if (rtcStream == null) {
			if (other.rtcStream != null)
				return false;
		} else if (!rtcStream.equals(other.rtcStream))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RTCStreamSession [created=" + createdTime + ", rtcStream=" + rtcStream + ", flashStream=" + flashStream + "]";
	}

}
