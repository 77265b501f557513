/*
 * Wraps a native AACEncoder identified by encoderId; open must come first, since encode returns
 * null while the id is 0, on null or empty input, or when the encoder writes nothing.
 */
package com.veldano.webrtc.codec;

import com.veldano.media.transform.codec.AACEncoder;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes PCM audio into AAC payloads.
 */
public class AACofCauldron {

    private Logger log = LoggerFactory.getLogger(AACofCauldron.class);

    private long encoderId = 0L;

    private AACEncoder encoder;
    
    /**
     * Shared output buffer, overwritten by each encode; results are copied out of it.
     */
    public byte[] data = new byte[4096];

    /**
     * Prepare the encoder.
     * 
     * @param channels number of channels
     * @param rate sample rate
     */
    public void open(int channels, int rate) {
        encoder = new AACEncoder();
        encoderId = encoder.open(channels, rate);
        
        log.debug("open acc id: {} channels:{} sampleRate:{}", encoderId, channels, rate);
    }

    public byte[] encode(byte[] pcmBytes) {
        int written = 0;
        byte[] encoded = null;
        if ((encoderId != 0L) && (pcmBytes != null) && (pcmBytes.length > 0)) {
            byte[] encodedInfo = new byte[7];
            written = encoder.encode(pcmBytes, encodedInfo, data, encoderId);
            if (written > 0) {
                // Info bytes 1 to 4 give the encoded size big-endian; 0, 0, 1, 0 copies 256 bytes.
                int encodedSize = ((encodedInfo[1] & 0xff) << 24) | ((encodedInfo[2] & 0xff) << 16) | ((encodedInfo[3] & 0xff) << 8) | (encodedInfo[4] & 0xff);
                encoded = Arrays.copyOfRange(data, 0, encodedSize);
            }
        }
        return encoded;
    }

    public void close() {
        // close the encoder
        if (encoderId != 0L) {
            encoder.close(encoderId);
        }
    }

}
