/*
 * Media device placeholder that adds nothing to its superclass except a fixed name from toString.
 */
package com.veldano.webrtc.stream;

import org.jitsi.utils.MediaType;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;

/**
 * Null media device placeholder
 */
final class NullMediaDevice extends MediaDeviceImpl {

	NullMediaDevice(MediaType mediaType) {
		super(mediaType);
	}
	
	@Override
	public String toString() {
		return "NULL_MEDIA_DEVICE";
	}
	
}
