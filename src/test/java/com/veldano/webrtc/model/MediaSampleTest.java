package com.veldano.webrtc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.media.Buffer;

import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

class MediaSampleTest {

    @Test
    void configKeyFrameAndDecodedState() {
        MediaSample config = MediaSample.build(10, new byte[] { (byte) 0xaf, 0, 0x12, 0x10 }, MediaType.AUDIO, true);
        assertTrue(config.isCritical() && config.isAudio() && !config.isVideo());
        assertFalse(MediaSample.build(10L, new byte[1], MediaType.AUDIO).isCritical());

        MediaSample key = MediaSample.build(20, new byte[] { 0x17, 1 }, MediaType.VIDEO, false);
        key.setFlags(Buffer.FLAG_KEY_FRAME);
        MediaSample copy = key.deepCopy();
        assertNotSame(key.getBuffer(), copy.getBuffer());
        Buffer buffer = copy.toBuffer(true);
        assertTrue((buffer.getFlags() & Buffer.FLAG_KEY_FRAME) != 0);
        assertEquals(20L, buffer.getTimeStamp());
        assertEquals(20L * 90, buffer.getRtpTimeStamp());
        assertEquals(2, buffer.getLength());

        // decoder output replaces the payload and marks the sample decoded
        assertFalse(config.isDecoded());
        config.setBuffer(new byte[0]);
        assertTrue(config.isDecoded() && config.hasBuffer());
        assertEquals(0, config.getBufferSize());
    }

}
