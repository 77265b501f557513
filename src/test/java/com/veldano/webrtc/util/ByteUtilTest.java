package com.veldano.webrtc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ByteUtilTest {

    @Test
    public void flvAudioHeaderBits() {
        // AAC, 44 kHz, 16 bit, stereo
        ByteUtil bits = new ByteUtil((byte) 0xaf);
        assertEquals(10, bits.nibble(4));
        assertEquals(3, bits.nibble(2));
        assertEquals(1, bits.nibble(1));
        assertEquals(1, bits.nibble(1));
    }

}
