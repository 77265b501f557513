/*
 * A PCMStream built with the u-law JavaEncoder. Conversion, timing and hand-out of the payloads
 * all happen in PCMStream.
 */
package com.veldano.jmfext.media.protocol.rtp.pcmu;

import com.veldano.jmfext.media.protocol.rtp.PCMStream;
import com.veldano.jmfext.media.protocol.rtp.SampleDataSource;

import javax.media.control.FormatControl;

import org.jitsi.impl.neomedia.codec.audio.ulaw.JavaEncoder;

/**
 * Encodes PCM samples to G.711 u-law payloads.
 */
public class PCMUStream extends PCMStream {

    public PCMUStream(SampleDataSource dataSource, FormatControl formatControl) {
        super(dataSource, formatControl, new JavaEncoder());
    }

}
