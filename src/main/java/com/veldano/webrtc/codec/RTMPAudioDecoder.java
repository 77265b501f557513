package com.veldano.webrtc.codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the decoders of RTMP audio payloads; holds the stream's channel count and sample rate.
 */
public abstract class RTMPAudioDecoder extends AudioDecoder {

    protected Logger log = LoggerFactory.getLogger(RTMPAudioDecoder.class);

    /** channels of the source stream */
    protected int channels = 2;

    /** sample rate of the source stream */
    protected int sampleRate = 44100;

    /**
     * Stereo at 44.1 kHz, the usual RTMP AAC stream.
     */
    public RTMPAudioDecoder() {
    }

    public RTMPAudioDecoder(int channels, int rate) {
        this.channels = channels;
        this.sampleRate = rate;
    }

}
