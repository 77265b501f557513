/*
 * Encodes each offered sample's PCM with the codec the subclass supplies, stamps the result with
 * the sample's start time, and hands it out as one payload. The codec is opened on the first
 * sample and closed by release when the stream stops, so a restart opens it again.
 */
package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.webrtc.model.MediaSample;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.control.FormatControl;
import javax.media.format.AudioFormat;

/**
 * Encodes 16-bit little-endian mono PCM samples at the stream's rate with a G.711 codec, one
 * payload per sample.
 */
public abstract class PCMStream extends SampleStream {

    private final Codec codec;

    /**
     * Set only after the codec opens, so while it is null the next sample retries the open.
     */
    private AudioFormat inputFormat;

    protected PCMStream(SampleDataSource dataSource, FormatControl formatControl, Codec codec) {
        super(dataSource, formatControl);
        this.codec = codec;
    }

    @Override
    protected synchronized boolean encode(MediaSample sample) {
        AudioFormat format = (AudioFormat) getFormat();
        if (inputFormat == null) {
            // Input is taken as 16-bit signed little-endian mono at the output format's rate.
            AudioFormat linear = new AudioFormat(AudioFormat.LINEAR, format.getSampleRate(), 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
            codec.setInputFormat(linear);
            codec.setOutputFormat(format);
            try {
                codec.open();
            } catch (ResourceUnavailableException e) {
                log.warn("Codec could not be opened for {}", format, e);
                return false;
            }
            inputFormat = linear;
        }
        Buffer input = new Buffer();
        byte[] pcm = sample.bufferAsBytes();
        input.setData(pcm);
        input.setOffset(0);
        input.setLength(pcm.length);
        input.setFormat(inputFormat);
        Buffer payload = new Buffer();
        // A refused sample never reaches handOut, so it uses no sequence number.
        if (codec.process(input, payload) != PlugIn.BUFFER_PROCESSED_OK || payload.getLength() <= 0) {
            return false;
        }
        long startTime = sample.getStartTime();
        payload.setFormat(format);
        // Start time is in milliseconds, so it is scaled to nanoseconds here.
        payload.setTimeStamp(startTime * 1000000L);
        // Converts ms to RTP clock units; at 8000 Hz, 20 ms gives 20 * 8000 / 1000 = 160.
        payload.setRtpTimeStamp(startTime * (long) format.getSampleRate() / 1000L);
        handOut(payload);
        return true;
    }

    @Override
    protected synchronized void release() {
        // Closes only a codec that was opened.
        if (inputFormat != null) {
            codec.close();
            inputFormat = null;
        }
    }

    @Override
    protected boolean isVideo() {
        return false;
    }

}
