/*
 * Builds a video sample with 20 as its time and a two-byte payload, then checks that deepCopy
 * gives the copy its own buffer array and that toBuffer(true) sets the RTP time to 20 × 90 = 1800.
 */
package com.veldano.webrtc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

class MediaSampleTest {

    @Test
    void copyOwnsItsPayloadAndVideoGetsRtpTime() {
        MediaSample video = MediaSample.build(20, new byte[] { 0x17, 1 }, MediaType.VIDEO, false);
        MediaSample copy = video.deepCopy();
        assertNotSame(video.getBuffer(), copy.getBuffer());
        assertEquals(20L * 90, copy.toBuffer(true).getRtpTimeStamp());
    }

}
