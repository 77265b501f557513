/*
 * Turns incoming VP8 samples into a VP8 media device stream and packetizes frames into RTP
 * buffers. Without pass-through, process decodes the sample if needed, waits until the decoder
 * reports a positive frame size, and then creates the device through onFormatChanged. After that
 * it applies any pending reinit size and offers the sample to the device's stream. In pass-through
 * mode, a device with an empty size is created and no sample is offered. The device reference
 * starts at a sentinel, and a compare-and-set installs the real device only once. The reinit
 * pending flag hands a new size from reinit to the next non-pass-through process call.
 */
package com.veldano.webrtc.stream;

import com.veldano.jmfext.codec.video.vp8.VP8Packetizer;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.VP8MediaDevice;
import com.veldano.jmfext.media.protocol.rtp.vp8.VP8Stream;
import com.veldano.jmfext.media.rtp.IRTPOutputDevice;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.model.VideoContextInfo;

import java.awt.Dimension;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import java.util.Collections;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.format.VideoMediaFormatImpl;

/**
 * Video output device that decodes samples when needed, creates its VP8 media device once the
 * frame size is known, and pushes samples into that device's stream.
 */
class VP8VideoDeviceWrapper extends RTCVideoOutputDevice implements IRTPOutputDevice {
	
	/**
	 * Created on the first packetize call and closed by close or finalize.
	 */
	private VP8Packetizer packetizer;
	
	/**
	 * Advanced by each accepted offer and by packetize, where packetize only moves it forward.
	 */
	private long lastTimeStamp;
	
	// indicator for codec reinit pending state
	private AtomicBoolean reinitPending = new AtomicBoolean(false);
	
	// used on codec reinit
	private Dimension reinitDimension;
	
	public VP8VideoDeviceWrapper(IBufferHandler bufferHandler, boolean passThru) {
		// The size starts empty and is filled in place once the decoder reports real dimensions.
		inputFormat = new ParameterizedVideoFormat("VP8", new Dimension(), Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED, Collections.<String, String> emptyMap());
		this.bufferHandler = bufferHandler;
		this.passThru = passThru;
	}

	/** {@inheritDoc} */
	@Override
	public void process(MediaSample sample) {
		if(log.isTraceEnabled()) {
			log.trace("process: {} with device: {}", sample, device);
		}
		// make a device based on packets protocol
		if(passThru) {
			// In pass-through mode, the device is created with an empty dimension and the decoder
			// is never used.
			if(getDevice() == null) {					
				dim = new Dimension();
				onFormatChanged();
			}
		} 
		else if(sample.hasBuffer() && sample.getBufferSize() > 0) {
			// make sure the decoder knows who the owner is
			decoder.setOwner(this);
			// decode if not decoded
			if(!sample.isDecoded()) {
				// Samples already decoded upstream are not decoded again.
				decoder.decode(sample);
			}
			if(getDevice() == null) {
				VideoContextInfo videoInfo = decoder.getVideoInfo();
				log.trace("Decoder info: {}", videoInfo);
				dim = videoInfo.getSize();
				// A zero or negative size means the decoder is not ready. dim is cleared and the
				// sample is dropped, so the next sample retries device creation.
				if(dim.width <= 0 || dim.height <= 0) {
					log.trace("Video decoder not ready or incompatible {}", decoder);
					dim = null;
					return;
				}
				// This updates the Dimension object held by inputFormat in place, so the device
				// created next sees the decoded size.
				inputFormat.getSize().setSize(dim);
				if(getFormat() != null && getFormat().getSize() != null) {
					getFormat().getSize().setSize(dim);
				}						
				// create the device using valid dimensions
				onFormatChanged();
			}			
			// check reinit state
			if(reinitPending.compareAndSet(true, false)) {
				// compareAndSet consumes the pending flag exactly once, so one reinit request
				// resizes the device a single time, on this thread.
				MediaDeviceImpl device = getDevice();
				//set the dimension
				dim.setSize(reinitDimension.getSize());
				if(getFormat() != null && getFormat().getSize() != null) {
					getFormat().getSize().setSize(dim);
				}
				if(device != null) {
					((VP8MediaDevice) device).reInit(dim);					
				}
			}			
			//if either a buffer or images have been placed in the sample...
			if(sample.hasBuffer() && sample.getBufferSize() > 0) {
				if(log.isTraceEnabled()) {
					log.trace("Sample pic size: {}", ((byte[]) sample.getBuffer()).length);
				}						
				// new image found, do we have a stream yet?
				VP8Stream stream = getOrStartStream();
				if(stream != null) {
					stream.setBufferHandler(bufferHandler);
					if(log.isTraceEnabled()) {
						log.trace("Offering sample to the datasource stream: {}", sample);
					}
					// A rejected offer leaves lastTimeStamp unchanged.
					if(stream.offer(sample)) {
						lastTimeStamp = sample.getStartTime();
					} else {
						log.debug("Offer rejected");
					}
				} else {
					log.trace("Video stream was null, this is ok if not started yet");
				}
			}			
		}						
	}

	@Override
	public List<Buffer> packetize(Buffer input) {
		//lazy-init the packetizer
		if(packetizer == null) {
			try {
				// Errors while creating or opening the packetizer are only logged, not rethrown.
				packetizer = new VP8Packetizer();
				packetizer.setOutputFormat(VP8MediaDevice.FORMAT_VP8_RTP);
				packetizer.open();
			} catch(Throwable e) {
				log.warn("Exception opening packetizer", e);
			}
		}
		//set last packet time as the packetize time
		long currentTS = input.getTimeStamp();
		// Example: with lastTimeStamp at 9000, an input stamped 6000 leaves it at 9000, while one
		// stamped 12000 raises it.
		if(currentTS > lastTimeStamp) {
			lastTimeStamp = currentTS;			
		}
		//loop thru possibilities
		boolean pending = false;
		List<Buffer> results = new LinkedList<Buffer>();
	    Buffer output;	    
	    // The same input is fed repeatedly while the packetizer reports INPUT_BUFFER_NOT_CONSUMED,
	    // and each output becomes one RTP packet. A discarded output ends the loop without being
	    // added to the list.
	    do {
	    	output = new Buffer();
			int result = packetizer.doProcess(input, output);
			pending = (result == PlugIn.INPUT_BUFFER_NOT_CONSUMED);
			if(output.isDiscard()) {
				break;
			}
			results.add(output);
	    } while(pending);
		//return the list of rtp packets (buffers)
		return results;
	}
	
	@Override
	public void close() {
		super.close();
		//close the packetizer
		if(packetizer != null) {
			packetizer.close();
		}
	}	

	public VP8Stream getOrStartStream() {
		// Unlike the audio wrappers, nothing is cached here; the stream is looked up from the
		// current device on every call.
		VP8Stream stream = null;
		MediaDeviceImpl device = getDevice();
		if(null != device) {
			stream = ((VP8MediaDevice) device).getDataSource().getStream();
			if(stream != null && !stream.isStarted()) {
				try {
					stream.start();
				} catch(IOException e) {
					log.warn("Exception on stream start", e);
				}										
			} else {
				log.trace("Stream was {}", (stream == null) ? "null" : (stream.isStarted()) ? "started" : "not started");
			}						
		}
		return stream;
	}
	
	/** {@inheritDoc} */
	public void setInputFormat(Format format) {
		// A format that is not a VideoFormat throws ClassCastException here.
		this.inputFormat = (VideoFormat) format;
	}

	/** {@inheritDoc} */
	public void setFormat(VideoMediaFormatImpl format) {
		super.setFormat(format);
		// If a device already exists, the new format does not recreate it.
		if(getDevice() == null) {
			//this will create the media device
			onFormatChanged();
		}
	}	

	/**
	 * Updates the device with the current outgoing dimension
	 */
	public void updateDevice() {
		//only when a device exists
		if(getDevice() != null) {
			log.debug("updateDevice outgoing dimension: {}", dim);
			//update the device with the new size
			((VP8MediaDevice) getDevice()).reInit(dim);
		}
	}
	
	@Override
	public void onFormatChanged() {
		// A device equal to NULL_MEDIA_DEVICE means none has been made yet. When two callers race,
		// both may build a VP8MediaDevice, but compareAndSet installs only one.
		if(device.get().equals(NULL_MEDIA_DEVICE)) {
			log.debug("makeDevice outgoing dimension: {}", dim);
			if(dim != null) {
				// The output format carries the current bitrate as its "bitrate" parameter.
				ParameterizedVideoFormat outFormat = new ParameterizedVideoFormat("VP8/rtp", dim, Format.NOT_SPECIFIED, Format.byteArray, 0f, ParameterizedVideoFormat.toMap("bitrate", bitrate + ""));	    	
		    	//create a media device
		    	if(device.compareAndSet(NULL_MEDIA_DEVICE, new VP8MediaDevice("copy", inputFormat, outFormat))) {
		    		log.trace("Created: {}", device);
		    	}
			} else {
	    		log.debug("Cannot make device with current dimension: {}", dim);
	    	}	
		}		
	}
	
	@Override
	public boolean isAudio() {
		return false;
	}

	@Override
	public boolean isVideo() {
		return true;
	}	

	@Override
	public void reinit(Dimension size) {
		log.debug("reinit");
		// The size is only stored here and applied on the next process call that decodes a
		// non-pass-through sample with a buffer.
		this.reinitDimension = size;
		reinitPending.set(true);
	}

	@Override
	public String toString() {
		return "VP8VideoDeviceWrapper [lastTimeStamp=" + lastTimeStamp + "]";
	}

	@Override
	protected void finalize() throws Throwable {
		// The device is destroyed first and the packetizer closed after it. Any error is rethrown,
		// and the superclass finalizer always runs.
		try {
			((IVeldaNoMediaDevice) this.getDevice()).destroy();
			if(packetizer != null) {
				packetizer.close();
				packetizer = null;
			}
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
	
}
