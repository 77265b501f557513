package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.VideoMediaStreamImpl;

// remote bitrate sender
class VideoBitrateSender implements Runnable {
	
	final int localSsrc;
	final VideoMediaStreamImpl videoStream;
	final int remoteSsrc;
	
	final RTCSourceStream sourceStream;
	
	VideoBitrateSender(RTCSourceStream sourceStream, int localSsrc, VideoMediaStreamImpl videoStream, int remoteSsrc) {
		this.sourceStream = sourceStream;
		this.localSsrc = localSsrc;
		this.videoStream = videoStream;
		this.remoteSsrc = remoteSsrc;
	}
	
	@Override
	public void run() {
		try {
			// This is a one-shot send after a delay. A local SSRC of -1 or a stopped source sends
			// nothing.
			Thread.sleep(sourceStream.getBitrateSendDelay());
			if (localSsrc != -1 && !sourceStream.stopped) {
				if (sourceStream.useTmmbr) {
					// The bitrate is multiplied by 1000 before sending, e.g. 500 becomes 500000.
					sourceStream.maybeSendTmmbr(videoStream, remoteSsrc, sourceStream.videoBitrate * 1000);
				} else {
					sourceStream.maybeSendRemb(videoStream, remoteSsrc, sourceStream.videoBitrate * 1000);
				}
			}
		} catch (Throwable e) {
			// errors are ignored
		}			
	}	
	
}
