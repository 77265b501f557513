package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.rtp.h264.H264Stream;

import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.codec.Constants;

/**
 * Sending video device of a side stream: H.264 NAL units from the Red5 stream go out packetized.
 */
public class H264MediaDevice extends SideStreamVideoDevice<SampleDataSource> {

    public static final VideoFormat FORMAT_H264_RTP = new VideoFormat(Constants.H264_RTP);

    /**
     * @param name device name
     * @param format the RTP format (size, packetization-mode and bitrate parameters)
     */
    public H264MediaDevice(String name, ParameterizedVideoFormat format) {
        super(name, format, new SampleDataSource(format, H264Stream::new));
    }

    @Override
    public void mute(boolean mute) {
        dataSource.getStream().setMute(mute);
    }

}
