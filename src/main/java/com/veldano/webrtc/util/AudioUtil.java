package com.veldano.webrtc.util;

/**
 * PCM conversion for the RTC audio outputs.
 */
public class AudioUtil {

    /** sample rate of the RTC audio outputs */
    public static final int OUTPUT_RATE = 48000;

    /**
     * Converts 16-bit PCM to little-endian stereo at 48 kHz. Mono is copied to both sides; of more channels the
     * first two are kept. Other rates are resampled by linear interpolation.
     *
     * @param pcm interleaved 16-bit samples
     * @param channels channels in pcm
     * @param sampleRate sample rate of pcm
     * @param bigEndian byte order of pcm
     * @return stereo PCM at 48 kHz
     */
    public static byte[] resampleToStereo(byte[] pcm, int channels, int sampleRate, boolean bigEndian) {
        int frames = pcm.length / (2 * channels);
        int outFrames = (int) Math.round((double) frames * OUTPUT_RATE / sampleRate);
        byte[] out = new byte[outFrames * 4];
        double step = (double) sampleRate / OUTPUT_RATE;
        for (int i = 0; i < outFrames; i++) {
            double at = i * step;
            int f = (int) at;
            double frac = at - f;
            int g = Math.min(f + 1, frames - 1);
            for (int side = 0; side < 2; side++) {
                int ch = Math.min(side, channels - 1);
                double v = sample(pcm, f * channels + ch, bigEndian) * (1 - frac) + sample(pcm, g * channels + ch, bigEndian) * frac;
                int s = (int) Math.round(v);
                out[i * 4 + side * 2] = (byte) s;
                out[i * 4 + side * 2 + 1] = (byte) (s >> 8);
            }
        }
        return out;
    }

    private static int sample(byte[] pcm, int index, boolean bigEndian) {
        int a = pcm[index * 2], b = pcm[index * 2 + 1];
        return bigEndian ? (a << 8) | (b & 0xff) : (b << 8) | (a & 0xff);
    }

}
