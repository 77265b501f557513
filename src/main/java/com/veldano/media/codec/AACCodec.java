package com.veldano.media.codec;

/**
 * AAC constants.
 */
public class AACCodec {

    /**
     * Sampling rates by the sampling frequency index of an AudioSpecificConfig (indices 0 to 12).
     */
    public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

}
