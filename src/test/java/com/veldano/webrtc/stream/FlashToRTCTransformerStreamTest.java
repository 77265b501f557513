package com.veldano.webrtc.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.ProStream;
import com.veldano.override.internal.SideStreamFactory;

import org.junit.jupiter.api.Test;
import org.red5.server.scope.Scope;

class FlashToRTCTransformerStreamTest {

    @Test
    void noProvisionMeansQualityLevelZero() {
        Scope scope = new Scope();
        scope.setName("live");
        ProStream proStream = new ProStream();
        proStream.setRegisterJMX(false);
        proStream.setScope(scope);
        proStream.setPublishedName("cam");
        proStream.setRtcAudioCodec(RTPCodecEnum.NONE);
        proStream.setRtcVideoCodec(RTPCodecEnum.NONE);
        SideStreamFactory.register(new SideTransformFactory());
        try {
            FlashToRTCTransformerStream sideStream = (FlashToRTCTransformerStream) proStream.getSideStream("rtc//live/cam");
            assertEquals("rtc//live/cam", sideStream.getId());
            assertEquals(0, sideStream.getProvisionLevel());
            assertNull(sideStream.getProvision());
            assertEquals(-1L, sideStream.hasVariant(1));
        } finally {
            proStream.close();
            SideStreamFactory.register(null);
        }
    }

}
