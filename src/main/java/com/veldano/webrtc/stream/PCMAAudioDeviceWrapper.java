/*
 * Audio output device wrapper whose stream is a PCMAStream taken from the device's data source.
 * Processing a sample only checks that it has a buffer. The stream is fetched and started on first
 * request and then cached. The format, packetization and reinit calls have no effect. Finalization
 * destroys the device and always calls the superclass finalizer.
 */
package com.veldano.webrtc.stream;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.OpusMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.pcma.PCMAStream;
import com.veldano.jmfext.media.rtp.IRTPOutputDevice;
import com.veldano.webrtc.model.MediaSample;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.impl.neomedia.format.AudioMediaFormatImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PCMAAudioDeviceWrapper extends RTCAudioOutputDevice implements IRTPOutputDevice {

	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	private PCMAStream stream = null;
	
	/**
	 * Only read by toString.
	 */
	private long startTime = -1; 
	
	public PCMAAudioDeviceWrapper(IBufferHandler bufferHandler) {
	}

	/** {@inheritDoc} */
	@Override
	public void process(MediaSample sample) {
		if(!sample.hasBuffer() || sample.getBufferSize() <= 0) {
			log.debug("No buffer to process");
			return;
		}
	}
		
	/**
	 * The first non-null stream is cached, and later calls return it without checking whether it
	 * started. A null stream is not cached, so the lookup is retried on the next call. The device
	 * is cast to OpusMediaDevice and the stream to PCMAStream.
	 */
	public PCMAStream getOrStartStream() {
		if(stream == null) {
			OpusMediaDevice device = (OpusMediaDevice) getDevice();
			if(null != device) {
                stream = (PCMAStream) device.getDataSource().getStream();
                if(stream != null && !stream.isStarted()) {
                	try {
                		stream.start();	
                	} catch(IOException e) {
                		// A failed start is logged and the stream stays cached, so later calls do
                		// not try to start it again.
                		log.warn("Exception on stream start", e);
                	}                	
                } else {
                	log.trace("Stream was {}", (stream == null) ? "null" : (stream.isStarted()) ? "started" : "not started");
                }						
			}
		}
		return stream;
	}	

	@Override
	public void setInputFormat(Format format) {
	}

	@Override
	public void setFormat(AudioMediaFormatImpl format) {
	}

	@Override
	public void setPacketizationMode(int mode) {
	}

	@Override
	public void reinit(Dimension size) {
	}
	
	@Override
	public boolean isAudio() {
		return true;
	}

	@Override
	public boolean isVideo() {
		return false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// The device is cast to IVeldaNoMediaDevice and destroyed. Any error is rethrown, and the
		// finally block still runs the superclass finalizer.
		try {
			((IVeldaNoMediaDevice) this.getDevice()).destroy();
		} catch(Throwable t) {
			throw t;
		} finally {
			super.finalize();			
		}
	}

	@Override
	public Object getStream() {
		return getOrStartStream();
	}

	@Override
	public String toString() {
		return "PCMAAudioDeviceWrapper [startTime=" + startTime + "]";
	}

	@Override
	public AudioMediaDeviceImpl getDevice() {
		return super.getDevice();
	}	

	
}
