/*
 * Builds a ProStream by hand, with no server, and asks it for the side stream with id
 * "rtc//live/cam", expected to be a FlashToRTCTransformerStream from the registered
 * SideTransformFactory. With no RTC video codec the side stream must have provision level 0, no
 * provision and no variants; with VP8 its video wrapper must have a decoder.
 */
package com.veldano.webrtc.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.ProStream;
import com.veldano.override.internal.SideStreamFactory;

import org.junit.jupiter.api.Test;
import org.red5.server.scope.Scope;

class FlashToRTCTransformerStreamTest {

    @Test
    void noProvisionMeansQualityLevelZero() {
        ProStream proStream = proStream(RTPCodecEnum.NONE);
        try {
            FlashToRTCTransformerStream sideStream = (FlashToRTCTransformerStream) proStream.getSideStream("rtc//live/cam");
            assertEquals("rtc//live/cam", sideStream.getId());
            assertEquals(0, sideStream.getProvisionLevel());
            assertNull(sideStream.getProvision());
            // With no provision, asking for variant 1 is expected to give -1.
            assertEquals(-1L, sideStream.hasVariant(1));
        } finally {
            proStream.close();
            SideStreamFactory.register(null);
        }
    }

    @Test
    void flashVideoIsDecodedForVP8() {
        // a stream published over RTMP, whose RTC video codec is VP8
        ProStream proStream = proStream(RTPCodecEnum.VP8);
        try {
            FlashToRTCTransformerStream sideStream = (FlashToRTCTransformerStream) proStream.getSideStream("rtc//live/cam");
            assertNotNull(sideStream.getVideoDeviceWrapper(RTPCodecEnum.VP8).getDecoder());
        } finally {
            proStream.close();
            SideStreamFactory.register(null);
        }
    }

    /** A stream "cam" of scope "live" with no RTC audio, and side streams of this plug-in. */
    private static ProStream proStream(RTPCodecEnum video) {
        Scope scope = new Scope();
        scope.setName("live");
        ProStream proStream = new ProStream();
        proStream.setRegisterJMX(false);
        proStream.setScope(scope);
        proStream.setPublishedName("cam");
        proStream.setRtcAudioCodec(RTPCodecEnum.NONE);
        proStream.setRtcVideoCodec(video);
        // The factory registration is static, which is why each test registers null again in its
        // finally block.
        SideStreamFactory.register(new SideTransformFactory());
        return proStream;
    }

}
