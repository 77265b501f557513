package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.AudioMediaStreamImpl;

// remote bitrate sender
class AudioBitrateSender implements Runnable {
	final int localSsrc;
	final AudioMediaStreamImpl audioStream;
	final int remoteSsrc;
	
	final RTCSourceStream sourceStream;
	
	AudioBitrateSender(RTCSourceStream sourceStream, int localSsrc, AudioMediaStreamImpl audioStream, int remoteSsrc) {
		this.sourceStream = sourceStream;
		this.localSsrc = localSsrc;
		this.audioStream = audioStream;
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
					// The bitrate is multiplied by 1000 before sending, e.g. 64 becomes 64000.
					sourceStream.maybeSendTmmbr(audioStream, remoteSsrc, sourceStream.audioBitrate * 1000);
				} else {
					sourceStream.maybeSendRemb(audioStream, remoteSsrc, sourceStream.audioBitrate * 1000);
				}
			}
		} catch (Throwable e) {
			// errors are ignored
		}	
	}		
}
