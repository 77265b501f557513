/*
 * Periodically asks the remote video sender for key frames until the source stream stops. It waits
 * one interval before the first request. After that, each pass sends a PLI for the remote SSRC and
 * sleeps for however long sendPli returns. A remote SSRC of -1 only sleeps for one interval per
 * pass.
 */
package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.VideoMediaStreamImpl;

// pli sending thread
class PliSender implements Runnable {
	
	final int localSsrc;
	final int remoteSsrc;
	final VideoMediaStreamImpl videoStream;
	
	final RTCSourceStream sourceStream;
	
	PliSender(RTCSourceStream sourceStream, int localSsrc, int remoteSsrc, VideoMediaStreamImpl videoStream) {
		this.sourceStream = sourceStream;
		this.localSsrc = localSsrc;
		this.remoteSsrc = remoteSsrc;
		this.videoStream = videoStream;
	}
	
	@Override
	public void run() {
		sourceStream.log.debug("PLI interval: {} ms", sourceStream.pliIntervalMs);
		// The local SSRC is printed unsigned, so values above Integer.MAX_VALUE do not appear
		// negative in the thread name.
		Thread.currentThread().setName(String.format("PLISender@%s:%s", sourceStream.sourceStreamName, Integer.toUnsignedString(localSsrc)));
		try {
			// An interrupt during the first wait is swallowed and the loop still starts.
			Thread.sleep(sourceStream.pliIntervalMs);
		} catch (InterruptedException e1) {
		}
		// The body runs at least once even if the stream was already stopped before entering.
		do {
			try {
				if(remoteSsrc != -1) {
					// The next sleep comes from sendPli, not from the fixed interval.
					long toSleep = sourceStream.sendPli(videoStream, remoteSsrc, sourceStream.pliIntervalMs);
					Thread.sleep(toSleep);						
				} else {
					// A remote SSRC of -1 sends nothing and just idles until stopped.
					Thread.sleep(sourceStream.pliIntervalMs);
				}
			} catch (Throwable e) {
				// stop on any error
				break;
			}			
		} while(!sourceStream.stopped);
	}	
	
}
