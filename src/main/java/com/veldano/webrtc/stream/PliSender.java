package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.VideoMediaStreamImpl;

// pli sending thread
class PliSender implements Runnable {
	
	final int streamIndex;
	final int sourceId;
	final VideoMediaStreamImpl videoStream;
	
	final RTCSourceStream sourceStream;
	
	PliSender(RTCSourceStream sourceStream, int streamIndex, int sourceId, VideoMediaStreamImpl videoStream) {
		this.sourceStream = sourceStream;
		this.streamIndex = streamIndex;
		this.sourceId = sourceId;
		this.videoStream = videoStream;
	}
	
	@Override
	public void run() {
		sourceStream.log.debug("PLI interval: {} ms", sourceStream.pliIntervalMs);
		Thread.currentThread().setName(String.format("PLISender@%s:%s", sourceStream.sourceStreamName, Integer.toUnsignedString(streamIndex)));
		try {
			// The first PLI waits one full interval. An interrupt here is ignored.
			Thread.sleep(sourceStream.pliIntervalMs);
		} catch (InterruptedException e1) {
		}
		// The stopped flag is checked only after each pass, so at least one pass always runs.
		do {
			try {
				if(sourceId != -1) {
					// sendPli decides how long to sleep before the next request.
					long toSleep = sourceStream.sendPli(videoStream, sourceId, sourceStream.pliIntervalMs);
					Thread.sleep(toSleep);						
				} else {
					// A source id of -1 sends nothing and just idles until stopped.
					Thread.sleep(sourceStream.pliIntervalMs);
				}
			} catch (Throwable e) {
				// stop on any error
				break;
			}			
		} while(!sourceStream.stopped);
	}	
	
}
