/*
 * Round-trips a 440 Hz sine tone through the AAC and Opus codecs and measures the decoded
 * frequency by counting zero crossings. The AAC test drives the native encoder and decoder
 * directly and then resamples the output to 48 kHz stereo. A second test feeds the wrapped AAC
 * decoder FLV audio tags, the first of them a config it cannot open. The Opus test pairs the
 * native encoder with the project's Opus decoder plug-in. The tone helper builds the 16-bit input
 * and the frequency helper reads the result back.
 */
package com.veldano.media.transform.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.jmfext.codec.audio.opus.CauldronOpusDecoder;
import com.veldano.webrtc.codec.AACifCauldron;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.util.AudioUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.jitsi.utils.MediaType;
import org.jitsi.service.neomedia.codec.Constants;
import org.junit.jupiter.api.Test;

/**
 * Encodes a 440 Hz tone and decodes it again; the tone keeps its frequency.
 */
class AudioCodecTest {

    private static final double TONE = 440.0;

    @Test
    void aacKeepsToneAndIsResampledTo48kStereo() {
        int rate = 44100, channels = 2;
        AACEncoder encoder = new AACEncoder();
        long id = encoder.open(channels, rate);
        assertTrue(id != 0L);
        // info is filled on each encode call: byte 0 is 1 on success, and bytes 5 and 6 carry the
        // two-byte AudioSpecificConfig, checked on the first output.
        byte[] info = new byte[7], out = new byte[4096];
        // One second of tone: 44100 frames, or 176400 bytes.
        byte[] pcm = tone(rate, channels, rate);
        AACDecoder decoder = null;
        long handle = 0L;
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        byte[] decodeInfo = new byte[7], decodeOut = new byte[8192];
        // Steps of 1024 frames × 2 bytes × 2 channels = 4096 bytes, one AAC frame of input. The
        // last chunk is shorter, because 176400 = 43 × 4096 + 272.
        for (int pos = 0; pos < pcm.length; pos += 1024 * 2 * channels) {
            int written = encoder.encode(Arrays.copyOfRange(pcm, pos, Math.min(pcm.length, pos + 1024 * 2 * channels)), info, out, id);
            // Chunks that produce no output yet are skipped.
            if (written <= 0) {
                continue;
            }
            assertEquals(1, info[0]);
            if (decoder == null) {
                // AAC-LC, 44.1 kHz (index 4), stereo
                assertEquals(0x12, info[5]);
                // 0x12 0x10 in bits: 00010 is object type 2, 0100 is index 4, and 0010 is two
                // channels.
                assertEquals(0x10, info[6]);
                decoder = new AACDecoder();
                // The decoder is opened from that config on the first output only, and a return of
                // -1 marks a failed open.
                handle = decoder.open(new byte[] { info[5], info[6] });
                assertTrue(handle != -1L);
            }
            int n = decoder.decode(Arrays.copyOf(out, written), decodeInfo, decodeOut, handle);
            if (n > 0) {
                assertEquals(1, decodeInfo[0]);
                decoded.write(decodeOut, 0, n);
            }
        }
        encoder.close(id);
        decoder.close(handle);
        byte[] stereo = AudioUtil.resampleToStereo(decoded.toByteArray(), channels, rate, false);
        // At 4 bytes per 16-bit stereo frame, 44100 input frames should become 44100 × 48000 /
        // 44100 = 48000 frames, within one frame.
        assertEquals(decoded.size() / 4 * 48000.0 / rate, stereo.length / 4, 1.0);
        // After encoding, decoding and resampling, the tone must stay within 3 Hz of 440.
        assertEquals(TONE, frequency(stereo, 2, 48000), 3.0);
    }

    @Test
    void rtmpAacDecodesAfterAConfigThatDoesNotOpen() {
        int rate = 44100;
        AACEncoder encoder = new AACEncoder();
        long id = encoder.open(2, rate);
        AACifCauldron decoder = new AACifCauldron(rate, 2, 16, true);
        // a config of object type 0 does not open; the stream's own config (AAC-LC, 44.1 kHz, stereo) follows
        assertEquals(1, decoder.decode(MediaSample.build(0, new byte[] { (byte) 0xaf, 0, 0, 0 }, MediaType.AUDIO, true)));
        assertEquals(0, decoder.decode(MediaSample.build(0, new byte[] { (byte) 0xaf, 0, 0x12, 0x10 }, MediaType.AUDIO, true)));
        // A quarter second of tone is 11025 frames, or 44100 bytes, so ten full 4096-byte chunks
        // fit.
        byte[] info = new byte[7], out = new byte[4096], pcm = tone(rate, 2, rate / 4);
        int decoded = 0;
        for (int pos = 0; pos + 4096 <= pcm.length; pos += 4096) {
            int written = encoder.encode(Arrays.copyOfRange(pcm, pos, pos + 4096), info, out, id);
            // The frame is the two header bytes plus the encoder output; when there is no output
            // it holds only the header and is not decoded.
            byte[] frame = new byte[Math.max(written, 0) + 2];
            frame[0] = (byte) 0xaf;
            frame[1] = 1;
            System.arraycopy(out, 0, frame, 2, frame.length - 2);
            MediaSample sample = MediaSample.build(pos, frame, MediaType.AUDIO, false);
            // A frame counts only if it was encoded, decoded with result 0 and left bytes in the
            // sample. Early frames may yield nothing, so the test only requires more than zero.
            if (written > 0 && decoder.decode(sample) == 0 && sample.getBufferSize() > 0) {
                decoded++;
            }
        }
        encoder.close(id);
        decoder.close();
        assertTrue(decoded > 0);
    }

    @Test
    void opusKeepsTone() throws Exception {
        // A mono encoder at 48 kHz.
        long encoder = Opus.encoder_create(48000, 1);
        CauldronOpusDecoder decoder = new CauldronOpusDecoder();
        decoder.setInputFormat(new AudioFormat(Constants.OPUS_RTP, 48000, Format.NOT_SPECIFIED, 2));
        decoder.open();
        // One second of mono tone: 96000 bytes.
        byte[] pcm = tone(48000, 1, 48000);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        byte[] packet = new byte[Opus.MAX_PACKET];
        // 1920 bytes are 960 16-bit samples, or 20 ms at 48 kHz. Fifty steps cover the 96000 bytes
        // exactly, which the length check below relies on.
        for (int pos = 0, seq = 0; pos + 1920 <= pcm.length; pos += 1920, seq++) {
            int len = Opus.encode(encoder, pcm, pos, 960, packet, 0, packet.length);
            Buffer in = new Buffer(), out = new Buffer();
            in.setData(Arrays.copyOf(packet, len));
            in.setLength(len);
            in.setSequenceNumber(seq);
            decoder.doProcess(in, out);
            decoded.write((byte[]) out.getData(), out.getOffset(), out.getLength());
        }
        decoder.close();
        Opus.encoder_destroy(encoder);
        // Decoded length equals input length: each 20 ms packet gave back 1920 bytes.
        assertEquals(pcm.length, decoded.size());
        assertEquals(TONE, frequency(decoded.toByteArray(), 1, 48000), 3.0);
    }

    /** 16-bit little-endian tone, the same on each channel */
    private static byte[] tone(int rate, int channels, int frames) {
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            // The amplitude of 12000 stays below the 16-bit limit of 32767; sample i has phase 2π
            // · 440 · i / rate.
            short s = (short) (12000 * Math.sin(2 * Math.PI * TONE * i / rate));
            for (int ch = 0; ch < channels; ch++) {
                // Little-endian order: low byte first, then high byte, with channels interleaved
                // within each frame.
                pcm[(i * channels + ch) * 2] = (byte) s;
                pcm[(i * channels + ch) * 2 + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    /** frequency of the first channel from its rising zero crossings, leaving out the codec's first 100 ms */
    private static double frequency(byte[] pcm, int channels, int rate) {
        int frames = pcm.length / (2 * channels), first = -1, last = -1, count = 0;
        int prev = 0;
        // Starts at frame rate / 10, which is 4800 at 48 kHz, skipping the first 100 ms.
        for (int i = rate / 10; i < frames; i++) {
            // Rebuilds the signed 16-bit sample of channel 0 from its two little-endian bytes;
            // masking the low byte prevents sign extension.
            int s = (short) ((pcm[i * channels * 2 + 1] << 8) | (pcm[i * channels * 2] & 0xff));
            // prev starts at 0, so the first frame examined never counts as a crossing.
            if (prev < 0 && s >= 0) {
                if (first < 0) {
                    first = i;
                } else {
                    // count ends as the number of whole periods between the first and the last
                    // rising crossing.
                    count++;
                }
                last = i;
            }
            prev = s;
        }
        // For example, 395 periods over 43091 frames at 48000 gives about 440 Hz. With fewer than
        // two crossings this is 0.0 / 0, which is NaN, and the tolerance check fails.
        return count * (double) rate / (last - first);
    }

}
