package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.AudioMediaStreamImpl;

// remote bitrate sender
class AudioBitrateSender implements Runnable {
	final int sendFlag;
	final AudioMediaStreamImpl audioStream;
	final int sourceId;
	
	final RTCSourceStream sourceStream;
	
	AudioBitrateSender(RTCSourceStream sourceStream, int sendFlag, AudioMediaStreamImpl audioStream, int sourceId) {
		this.sourceStream = sourceStream;
		this.sendFlag = sendFlag;
		this.audioStream = audioStream;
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
					// The bitrate is multiplied by 1000 before sending, e.g. 64 becomes 64000.
					sourceStream.maybeSendTmmbr(audioStream, sourceId, sourceStream.audioBitrate * 1000);
				} else {
					sourceStream.maybeSendRemb(audioStream, sourceId, sourceStream.audioBitrate * 1000);
				}
			}
		} catch (Throwable e) {
			// errors are ignored
		}	
	}		
}
