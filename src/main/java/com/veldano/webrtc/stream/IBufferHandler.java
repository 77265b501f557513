/*
 * Takes audio and video JMF buffers and a video group size.
 */
package com.veldano.webrtc.stream;

import javax.media.Buffer;

public interface IBufferHandler {

	public void audioBufferReceived(final Buffer buffer);
	
	public void videoBufferReceived(final Buffer buffer);
	
	public void setVideoGroupSize(int size);
	
}
