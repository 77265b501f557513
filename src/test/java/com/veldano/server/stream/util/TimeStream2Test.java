package com.veldano.server.stream.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class TimeStream2Test {

    @Test
    public void millisecondsAcrossWrapAround() {
        TimeStream2 video = new TimeStream2(90000L);
        assertEquals(0, video.deltaScaled(0xffffd8f0L));
        // 90000 ticks later the 32-bit timestamp has wrapped
        assertEquals(1000, video.deltaScaled((0xffffd8f0L + 90000) & 0xffffffffL));
        // a late packet from before the wrap
        assertEquals(100, video.deltaScaled(0xffffd8f0L + 9000));
        TimeStream2 audio = new TimeStream2(48000);
        audio.deltaScaled(1000);
        assertEquals(20, audio.deltaScaled(1960));
    }

}
