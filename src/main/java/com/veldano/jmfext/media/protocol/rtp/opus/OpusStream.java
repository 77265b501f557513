/*
 * Encodes each sample's 16-bit PCM into one Opus payload and passes it on through handOut. The
 * native encoder is created on the first sample from the stream format's rate and channels. Its
 * handle is shared by encode and release: release frees it, and the next encode creates a new one.
 * Both methods are synchronized, so a handle is never freed while a sample is being encoded.
 */
package com.veldano.jmfext.media.protocol.rtp.opus;

import com.veldano.jmfext.media.protocol.rtp.SampleDataSource;
import com.veldano.jmfext.media.protocol.rtp.SampleStream;
import com.veldano.webrtc.model.MediaSample;

import javax.media.Buffer;
import javax.media.control.FormatControl;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * Encodes 16-bit PCM samples (48 kHz, the channels of the stream format) to Opus payloads, one per
 * sample; a sample must hold one Opus frame (2.5 to 60 ms).
 */
public class OpusStream extends SampleStream {

    /**
     * Native encoder handle; 0 means no encoder exists.
     */
    private long encoder;

    public OpusStream(SampleDataSource dataSource, FormatControl formatControl) {
        super(dataSource, formatControl);
    }

    @Override
    protected synchronized boolean encode(MediaSample sample) {
        AudioFormat format = (AudioFormat) getFormat();
        int rate = (int) format.getSampleRate();
        int channels = format.getChannels();
        if (encoder == 0) {
            encoder = Opus.encoder_create(rate, channels);
            // A failed create leaves the handle at 0, so the next sample tries again.
            if (encoder == 0) {
                log.warn("Opus encoder could not be created for {}", format);
                return false;
            }
        }
        byte[] pcm = sample.bufferAsBytes();
        // Counts samples per channel at two bytes each: 20 ms of stereo is 3840 bytes, which gives
        // 960.
        int frameSize = pcm.length / (2 * channels);
        byte[] encoded = new byte[Opus.MAX_PACKET];
        int length = Opus.encode(encoder, pcm, 0, frameSize, encoded, 0, encoded.length);
        if (length <= 0) {
            log.debug("Opus encode of {} samples failed: {}", frameSize, length);
            return false;
        }
        Buffer payload = new Buffer();
        payload.setData(encoded);
        payload.setOffset(0);
        payload.setLength(length);
        payload.setFormat(format);
        long startTime = sample.getStartTime();
        payload.setTimeStamp(startTime * 1000000L);
        // The start time is in milliseconds. At 20 ms and 48000 Hz this gives RTP timestamp 960,
        // and the next line gives a duration of 20,000,000 ns.
        payload.setRtpTimeStamp(startTime * rate / 1000L);
        payload.setDuration(frameSize * 1000000000L / rate);
        handOut(payload);
        return true;
    }

    @Override
    protected synchronized void release() {
        if (encoder != 0) {
            Opus.encoder_destroy(encoder);
            encoder = 0;
        }
    }

    @Override
    protected boolean isVideo() {
        return false;
    }

}
