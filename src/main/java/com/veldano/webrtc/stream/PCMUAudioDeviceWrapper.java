package com.veldano.webrtc.stream;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.OpusMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.pcmu.PCMUStream;
import com.veldano.jmfext.media.rtp.IRTPOutputDevice;
import com.veldano.util.AudioFiFoSampler;
import com.veldano.webrtc.model.MediaSample;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.impl.neomedia.format.AudioMediaFormatImpl;
import org.jitsi.utils.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio output wrapper whose stream is the PCMUStream taken from the device's data source.
 * Decoded samples (48 kHz stereo) are mixed down to 8 kHz mono and queued on that stream, which
 * encodes them to u-law for PCMU players.
 */
class PCMUAudioDeviceWrapper extends RTCAudioOutputDevice implements IRTPOutputDevice {

	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	private PCMUStream stream = null;
	
	private long startTime = -1; 
	
	private final AudioFiFoSampler fifo = new AudioFiFoSampler();

	// count of 8 kHz samples handed out
	private long counter;

	public PCMUAudioDeviceWrapper(IBufferHandler bufferHandler) {
		this.bufferHandler = bufferHandler;
		device = new OpusMediaDevice("copy", new AudioFormat(AudioFormat.ULAW_RTP, 8000, 8, 1), PCMUStream::new);
	}

	/** {@inheritDoc} */
	@Override
	public void process(MediaSample sample) {
		// A sample with no buffer or a zero or negative size is dropped and only logged.
		if(!sample.hasBuffer() || sample.getBufferSize() <= 0) {
			log.debug("No buffer to process");
			return;
		}
		// the side stream's audio output decodes the shared sample to 48 kHz stereo before this runs
		PCMUStream pcmu = getOrStartStream();
		if (pcmu == null || !sample.isDecoded()) {
			return;
		}
		pcmu.setBufferHandler(bufferHandler);
		if (startTime == -1) {
			startTime = sample.getStartTime();
		}
		fifo.put(sample.bufferAsBytes());
		byte[] data;
		// 20 ms of 48 kHz stereo at a time to 160 samples of 8 kHz mono, each the mean of 6 stereo frames
		while ((data = fifo.get(3840)) != null) {
			byte[] mono = new byte[320];
			for (int i = 0, o = 0; o < mono.length; o += 2) {
				int sum = 0;
				for (int k = 0; k < 12; k++, i += 2) {
					sum += (short) ((data[i] & 0xff) | (data[i + 1] << 8));
				}
				mono[o] = (byte) (sum / 12);
				mono[o + 1] = (byte) ((sum / 12) >> 8);
			}
			pcmu.offer(MediaSample.build(startTime + counter / 8, mono, MediaType.AUDIO));
			counter += 160;
		}
	}
		
	/**
	 * Looks the stream up once and keeps it. While the device is null this returns null, and the
	 * next call tries again.
	 */
	public PCMUStream getOrStartStream() {
		if(stream == null) {
			OpusMediaDevice device = (OpusMediaDevice) getDevice();
			if(null != device) {
                stream = (PCMUStream) device.getDataSource().getStream();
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
		// The finally block makes super.finalize run even when destroy throws. The Throwable is
		// still rethrown.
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
		// Getting the stream also starts it if it has not started.
		return getOrStartStream();
	}

	@Override
	public String toString() {
		return "PCMUAudioDeviceWrapper [startTime=" + startTime + "]";
	}

	@Override
	public AudioMediaDeviceImpl getDevice() {
		return super.getDevice();
	}	

	
}
