package com.veldano.jmfext.codec.audio.opus;

import javax.media.Buffer;

import org.jitsi.impl.neomedia.codec.audio.opus.JNIDecoder;

/**
 * Decodes the Opus RTP payloads of a WebRTC publisher to 16-bit PCM at 48 kHz with libjitsi's Opus decoder,
 * packet by packet as the audio stream receives them.
 */
public class CauldronOpusDecoder extends JNIDecoder {

    /**
     * Decodes one packet; lost packets before it are concealed first, in which case the result carries
     * INPUT_BUFFER_NOT_CONSUMED and the same input is to be passed again.
     */
    @Override
    public int doProcess(Buffer inBuf, Buffer outBuf) {
        return super.doProcess(inBuf, outBuf);
    }

}
