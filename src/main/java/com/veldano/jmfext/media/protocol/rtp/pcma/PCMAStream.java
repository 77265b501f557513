/*
 * A PCMStream built with the A-law JavaEncoder. Conversion, timing and hand-out of the payloads
 * all happen in PCMStream.
 */
package com.veldano.jmfext.media.protocol.rtp.pcma;

import com.veldano.jmfext.media.protocol.rtp.PCMStream;
import com.veldano.jmfext.media.protocol.rtp.SampleDataSource;

import javax.media.control.FormatControl;

import org.jitsi.impl.neomedia.codec.audio.alaw.JavaEncoder;

/**
 * Encodes PCM samples to G.711 A-law payloads.
 */
public class PCMAStream extends PCMStream {

    public PCMAStream(SampleDataSource dataSource, FormatControl formatControl) {
        super(dataSource, formatControl, new JavaEncoder());
    }

}
