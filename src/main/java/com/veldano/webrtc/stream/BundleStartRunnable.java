/*
 * Prepares the media devices and starts the bundled RTP/DTLS stream for an RTCBroadcastStream on a
 * worker thread. For each of audio and video that has a stream and a selected codec, it looks up a
 * device from the side stream and attaches it. It then copies the flash stream's creation time and
 * the reduced-size RTCP choice into the bundle before starting it. A waiter on the shared latch is
 * released only after the bundle has started.
 */
package com.veldano.webrtc.stream;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.model.AttributeKey;

import java.util.concurrent.CountDownLatch;

import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.jitsi.service.neomedia.device.MediaDevice;

// helper class to start bundle and streams
class BundleStartRunnable implements Runnable {
	
	RTCBroadcastStream broadcastStream;
	
	BundleMediaStreamImpl bundleStream;
	
	/**
	 * Latch counted down once, after the bundle start returns normally.
	 */
	CountDownLatch startLatch;
	
	BundleStartRunnable(RTCBroadcastStream broadcastStream, BundleMediaStreamImpl bundleStream, CountDownLatch startLatch) {
		this.broadcastStream = broadcastStream;
		this.bundleStream = bundleStream;
		this.startLatch = startLatch;
	}
	
	/** 
	 * {@inheritDoc} 
	 */	
	@Override
	public void run() {
		// The pool thread's name is saved here and restored at the end, so the temporary name only
		// labels log output during this run.
		final String name = Thread.currentThread().getName();
		Thread.currentThread().setName(String.format("BundleStart@%s:%s", broadcastStream.sourceStreamName, broadcastStream.streamId));
		
		// ready the media devices for streams
		try {		
			// A missing stream or a codec of NONE skips device setup for that media type.
			if(broadcastStream.audioStream != null && broadcastStream.selectedAudioCodec != RTPCodecEnum.NONE) {
				MediaDevice audioDevice = broadcastStream.sideStream.getAudioDevice(broadcastStream.selectedAudioCodec);
				broadcastStream.log.debug("Audio media device: {}", audioDevice);
				// A null device leaves whatever device the stream already has in place.
				if(audioDevice != null) {
					broadcastStream.audioStream.setDevice(audioDevice);
				}					
			}
			
			if(broadcastStream.videoStream != null && broadcastStream.selectedVideoCodec != RTPCodecEnum.NONE) {
				MediaDevice videoDevice = broadcastStream.sideStream.getVideoDevice(broadcastStream.selectedVideoCodec);
				broadcastStream.log.debug("Video media device: {}", videoDevice);
				if(videoDevice != null) {
					broadcastStream.videoStream.setDevice(videoDevice);
				}				
			}
		} catch(Exception e) {
			// A failure while setting devices is only logged, and the bundle still starts without
			// them.
			broadcastStream.log.warn("Exception setting devices on streams", e);
		}
		
    	// start the bundle / dtls stuff
    	broadcastStream.log.debug("Bundle dtls/streams starting");
    	// The bundle's start time is taken from the flash stream's creation time.
    	bundleStream.setProstreamStartTime(broadcastStream.flashStream.getCreationTime());
    	// Only the first media description of the local SDP is checked, and the rtcprsize
    	// attribute there turns on reduced-size RTCP for the whole bundle.
    	if(broadcastStream.localSdp.getMediaDescriptions()[0].getAttribute(AttributeKey.rtcprsize) != null) {
    		bundleStream.setReducedSizeRTCP(true);
    	}
    	// start streams
		bundleStream.start(true);
		// count down start latch
		startLatch.countDown();
		broadcastStream.log.debug("Bundle started");
		Thread.currentThread().setName(name);
	}	
	
}
