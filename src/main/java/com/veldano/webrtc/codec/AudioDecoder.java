package com.veldano.webrtc.codec;

import com.veldano.webrtc.model.MediaSample;

/**
 * Decodes the audio of a Flash stream to 16-bit little-endian stereo PCM at 48 kHz for the RTC audio outputs.
 * Implementations are named in the plug-in properties and built with a public (rate, channels, bits, signed)
 * constructor.
 */
public abstract class AudioDecoder {

    /**
     * Decodes the sample in place: its buffer is replaced by the PCM, empty when none came out.
     *
     * @param sample sample to decode
     * @return 0 when the sample holds PCM or was configuration, 4 when nothing could be decoded
     */
    public abstract int decode(MediaSample sample);

    /**
     * Releases the decoder.
     */
    public abstract void close();

}
