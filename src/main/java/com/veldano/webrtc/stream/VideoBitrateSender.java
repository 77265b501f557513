package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.VideoMediaStreamImpl;

// remote bitrate sender
class VideoBitrateSender implements Runnable {
	
	final int sendFlag;
	final VideoMediaStreamImpl videoStream;
	final int sourceId;
	
	final RTCSourceStream sourceStream;
	
	VideoBitrateSender(RTCSourceStream sourceStream, int sendFlag, VideoMediaStreamImpl videoStream, int sourceId) {
		this.sourceStream = sourceStream;
		this.sendFlag = sendFlag;
		this.videoStream = videoStream;
		this.sourceId = sourceId;
	}
	
	@Override
	public void run() {
		try {
			// This is a one-shot send after a delay. A flag of -1 or a stopped source sends
			// nothing.
			Thread.sleep(sourceStream.getBitrateSendDelay());
			if (sendFlag != -1 && !sourceStream.stopped) {
				if (sourceStream.useTmmbr) {
					// The bitrate is multiplied by 1000 before sending, e.g. 500 becomes 500000.
					sourceStream.maybeSendTmmbr(videoStream, sourceId, sourceStream.videoBitrate * 1000);
				} else {
					sourceStream.maybeSendRemb(videoStream, sourceId, sourceStream.videoBitrate * 1000);
				}
			}
		} catch (Throwable e) {
			// errors are ignored
		}			
	}	
	
}
