package com.veldano.webrtc.stream;

import org.jitsi.utils.MediaType;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.OpusMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.opus.OpusStream;
import com.veldano.jmfext.media.rtp.IRTPOutputDevice;
import com.veldano.util.AudioFiFoSampler;
import com.veldano.webrtc.model.MediaSample;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.impl.neomedia.format.AudioMediaFormatImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete handler of audio output for the transcoder.
 *
 */
class OpusAudioDeviceWrapper extends RTCAudioOutputDevice implements IRTPOutputDevice {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private OpusStream opusStream;

    private long startTime = -1L;

    private MediaSample criticalSample;

    private AudioFiFoSampler fifo;

    // count of output samples produced
    private long counter;

    /**
     * Unlike the H264 wrapper, the device is created up front rather than on the first sample.
     */
    public OpusAudioDeviceWrapper(IBufferHandler handler, boolean passThru) {
        fifo = new AudioFiFoSampler();
        // set the initial device
        device = new OpusMediaDevice("copy");
        log.debug("device {}", String.valueOf(device));
        this.bufferHandler = handler;
        this.passThru = passThru;
    }

    @Override
    public void process(MediaSample mediaSample) {
        if (log.isTraceEnabled()) {
            log.trace("process: {} with device: {}", mediaSample, device);
        }
        // if samples are passed through we would not post process any audio
        if (!passThru) {
            if (mediaSample.hasBuffer() && mediaSample.getBufferSize() > 0) {
                // if the mediaSample is critical
                if (mediaSample.isCritical()) {
                    // hold the critical sample
                    criticalSample = mediaSample;
                }
                opusStream = getOpusStream();
                if (opusStream != null) {
                    // ensure we have the buffer handler set
                    opusStream.setBufferHandler(bufferHandler);
                    // -1 means no start time yet. It is fixed once and never reset.
                    if (startTime == -1L) {
                        // decode the sample and update with our new start time
                        if (criticalSample != null) {
                            startTime = mediaSample.getStartTime();
                            // update w/ timestamp
                            criticalSample.setStartTime(startTime);
                            decoder.decode(criticalSample);
                        }
                    }
                    // decode unless the sample is already decoded
                    int result = mediaSample.isDecoded() ? 0 : decoder.decode(mediaSample);
                    // positive result, process
                    if (result == 0 || result == 2) {
                        fifo.put(mediaSample.bufferAsBytes());
                        // Assumes stereo with 2 bytes per sample, so 3840 bytes give 960 samples.
                        int channels = 2;
                        if (log.isTraceEnabled()) {
                            log.trace("Offering sample to the datasource stream: {}", mediaSample);
                        }
                        // hand out the fifo contents in 1920 bytes per channel
                        byte[] data;
                        // Each chunk is 3840 bytes, which is 960 samples or 20 ms at 48000 per
                        // second. Leftover bytes wait in the fifo for later input.
                        while ((data = fifo.get(1920 * channels)) != null) {
                            // Timestamps come from the sample count, not from input times. At
                            // counter 1920 a chunk is stamped startTime + 40 ms.
                            MediaSample sample = MediaSample.build((long) ((counter / 48000.0) * 1000.0 + startTime), data, MediaType.AUDIO);
                            counter += 960;
                            // offer the decoded buffer
                            if (!opusStream.offer(sample)) {
                            }
                        }
                    } else {
                        // Result 4 is dropped without logging.
                        if (result == 4) { // fail
                            // this is an error
                        } else {
                            log.debug("MediaSample decoding failed");
                        }
                    } // end fail
                }
            } else {
                log.debug("No buffer to process");
            } // end buffer
        } // end pass through
    }

    /**
     * Returns the data store stream from the abstract media device used by the media source.
     * 
     * @return OpusStream stream
     */
    public OpusStream getOpusStream() {
        // The stream is cached once found. If the device has none yet, the next call tries again.
        if (opusStream == null) {
            // get the device
            AudioMediaDeviceImpl device = getDevice();
            if (device != null) {
                // take the abstract stream from the data source
                opusStream = (OpusStream) ((OpusMediaDevice) device).getDataSource().getStream();
                // make sure its started
                if (opusStream != null && !opusStream.isStarted()) {
                    try {
                        // physically start the stream
                        opusStream.start();
                    } catch (IOException e) {
                        log.warn("Exception on stream start", e);
                    }
                } else {
                    log.trace("Stream was {}", (opusStream == null ? "null" : opusStream.isStarted() ? "started" : "not started"));
                }
            }
        }
        return opusStream;
    }

    /**
     * Format, packetization and reinit calls are ignored by this device.
     */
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
    public void reinit(Dimension dim) {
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
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("OpusAudioDeviceWrapper [");
        sb.append("startTime=");
        sb.append(startTime);
        sb.append(", counter=");
        sb.append(counter);
        sb.append(']');
        return sb.toString();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // clean up the device
            ((IVeldaNoMediaDevice) getDevice()).destroy();
        } catch (Throwable t) {
            // Throwables are rethrown, but super.finalize still runs.
            throw t;
        } finally {
            super.finalize();
        }
    }

    @Override
    public Object getStream() {
        return getOpusStream();
    }
    
    @Override
    public AudioMediaDeviceImpl getDevice() {
        return super.getDevice();
    }    

}
