/*
 * Turns AAC samples into PCM through a native AACDecoder addressed by a handle. The first critical
 * sample carries the decoder config and opens the decoder; later non-critical samples are decoded
 * into a reusable buffer. decode replaces each sample's payload in place, with PCM or an empty
 * array, and returns 0, 1 or 4. close, or finalize as a fallback, releases the handle once.
 */
package com.veldano.webrtc.codec;

import com.veldano.media.transform.codec.AACDecoder;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.util.AudioUtil;
import com.veldano.webrtc.util.ByteUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class AACifCauldron extends RTMPAudioDecoder {

    /** decoder handle id **/
    private long decoderHandle = 0L;

    private AACDecoder decoder;

    /**
     * Handle returned by AACDecoder.open, passed to every decode and close call.
     */
    private byte[] scratch;

    /**
     * Size of pcmBuffer; set from the channel count on config and raised when the decoder asks for
     * more.
     */
    private int frameSize = 4096;

    private byte[] pcmBuffer = new byte[frameSize];

    private int decodedSamples;

    private int channelConfig;

    private byte[] decodedPcm;

    public AACifCauldron() {
        log = LoggerFactory.getLogger(getClass());
    }

    public AACifCauldron(int channels, int rate) {
        super(channels, rate);
        log = LoggerFactory.getLogger(getClass());
    }

    @SuppressWarnings("unused")
    public AACifCauldron(int rate, int channels, int bits, boolean signed) {
        super(channels, rate);
        log = LoggerFactory.getLogger(getClass());
    }

    @Override
    public int decode(MediaSample sample) {
        int ret = 0;
        byte[] encoded = (byte[]) sample.getBuffer();
        if (encoded == null || encoded.length < 2) {
            return ret;
        }
        // The first two bytes of the payload are skipped; only the rest reaches the decoder.
        ByteBuffer in = ByteBuffer.wrap(Arrays.copyOfRange(encoded, 2, encoded.length));
        byte[] decodedInfo = new byte[7];
        // first check for decoder config frame	
        if (sample.isCritical()) {
            // Only the first config frame opens a decoder; later config frames are just logged.
            if (decoder == null) {
                byte[] config = new byte[in.remaining()];
                in.get(config);
                // Reads the 4-bit channel configuration from the AAC AudioSpecificConfig; a second
                // byte of 0x10 gives (0x10 >> 3) & 0x0f = 2.
                channelConfig = (config[1] >> 3) & 0x0f;
                // max frame size: 2048 bytes per configured channel
                frameSize = 2048 * channels;
                allocateDecodeBuffer();

                // create the decoder
                log.info("create decoder channels: {} configured channels: {} rate {}", channelConfig, channels, sampleRate);
                decoder = new AACDecoder();
                decoderHandle = decoder.open(config);

                // If open fails, the sample is emptied, the decoder dropped (the next config frame
                // opens one again) and 1 is returned.
                if (decoderHandle == -1) {
                    decoder = null;
                    sample.setBuffer(ByteUtil.EMPTY_BYTE_ARRAY);
                    return 1;
                }

            }
            if (log.isDebugEnabled()) {
                log.debug("Sample channels: {} configured channels: {} rate {}", channelConfig, channels, sampleRate);
            }
        } else if (decoder != null && !sample.isCritical()) {
            //decode
            byte[] encodedBytes = new byte[in.remaining()];
            in.get(encodedBytes);
            // Info lands in decodedInfo and PCM in pcmBuffer.
            int written = decoder.decode(encodedBytes, decodedInfo, pcmBuffer, decoderHandle);
            // A result below -1 is the negated buffer size needed, e.g. -8192 gives 8192 bytes.
            // The current frame yields no PCM, and counts as not decoded below.
            if (written < -1) {
                // grow the decode buffer to the size the decoder asked for
                frameSize = -1 * written;
                allocateDecodeBuffer();
            } else if (decodedInfo[0] == 1) {
                // Bytes 1 to 4 of the info form a big-endian sample count; 0, 0, 4, 0 gives 1024.
                decodedSamples = ((decodedInfo[1] & 0xff) << 24) | ((decodedInfo[2] & 0xff) << 16) | ((decodedInfo[3] & 0xff) << 8) | (decodedInfo[4] & 0xff);
                // Reallocated only when the size changes; 1024 samples in stereo needs 1024 * 2 *
                // 2 = 4096 bytes.
                if (decodedPcm == null || decodedPcm.length != (decodedSamples * 2 * channels)) {
                    decodedPcm = new byte[decodedSamples * 2 * channels];
                }
                // Copies just the reported samples; anything else in pcmBuffer is ignored.
                System.arraycopy(pcmBuffer, 0, decodedPcm, 0, decodedPcm.length);
                // The exact-size copy goes to AudioUtil.resampleToStereo with the stream's channel
                // configuration and rate.
                byte[] pcmBytes = AudioUtil.resampleToStereo(decodedPcm, channelConfig, sampleRate, false);
                sample.setBuffer(pcmBytes);
                return 0;
            }
        }
        // nothing was decoded
        sample.setBuffer(ByteUtil.EMPTY_BYTE_ARRAY);
        //check for critical frame
        if (sample.isCritical()) {
            // Config frames report success even though they produce no PCM.
            ret = 0;
        } else {
            // Non-critical samples land here when no decoder is open, when the buffer had to grow
            // or when no samples were reported.
            ret = 4;
        }
        return ret;
    }

    private void allocateDecodeBuffer() {
        // Discards the old buffer; it holds no data that must survive between calls.
        pcmBuffer = new byte[frameSize];
    }

    public void swap(byte[] data) {
        // Swaps the two bytes of each 16-bit sample, changing its byte order; expects an even
        // length.
        for (int i = 0; i < data.length; i += 2) {
            byte tmp = data[i + 1];
            data[i + 1] = data[i];
            data[i] = tmp;
        }
    }

    public void test() {

    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native handle if close was never called; super.finalize runs even if
        // closing throws.
        try {
            if (decoder != null) {
                decoder.close(decoderHandle);
                decoder = null;
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            super.finalize();
        }
    }

    @Override
    public void close() {
        if (decoder != null) {
            decoder.close(decoderHandle);
            // Clearing decoder makes a second close, or a later finalize, skip the native close.
            decoder = null;
        }
    }

}
