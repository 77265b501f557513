package com.veldano.jmfext.codec.video.h264;

import org.jitsi.impl.neomedia.codec.video.h264.Packetizer;

/**
 * H.264 RTP packetizer (single NAL unit and FU-A packets).
 */
public class H264Packetizer extends Packetizer {
}
