package com.veldano.jmfext.codec.video.vp8;

import javax.media.Buffer;

import org.jitsi.impl.neomedia.codec.video.vp8.Packetizer;

/**
 * VP8 RTP packetizer: each call gives the next packet of the frame, and the packets carry the
 * frame's times.
 */
public class VP8Packetizer extends Packetizer {

    @Override
    public int doProcess(Buffer input, Buffer output) {
        int result = super.doProcess(input, output);
        output.setTimeStamp(input.getTimeStamp());
        output.setRtpTimeStamp(input.getRtpTimeStamp());
        return result;
    }

}
