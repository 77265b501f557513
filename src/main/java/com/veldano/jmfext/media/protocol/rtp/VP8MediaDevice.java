package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.rtp.vp8.DataSource;
import com.veldano.jmfext.media.protocol.rtp.vp8.VP8Stream;

import java.awt.Dimension;

import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.codec.Constants;

/**
 * Sending video device of a side stream: YUV frames are encoded to VP8 and packetized, VP8 frames
 * are packetized as they are.
 */
public class VP8MediaDevice extends SideStreamVideoDevice<DataSource> {

    public static final VideoFormat FORMAT_VP8_RTP = new VideoFormat(Constants.VP8_RTP);

    /**
     * @param name device name
     * @param inputFormat the frames offered (YUV to encode, or VP8)
     * @param outputFormat the RTP format (size and bitrate parameter)
     */
    public VP8MediaDevice(String name, VideoFormat inputFormat, ParameterizedVideoFormat outputFormat) {
        super(name, outputFormat, new DataSource(inputFormat, outputFormat));
    }

    /**
     * Sets a new frame size; the encoder reopens with it on the next frame.
     */
    public void reInit(Dimension size) {
        dataSource.reInit(size);
    }

    @Override
    public void mute(boolean mute) {
        VP8Stream stream = dataSource.getStream();
        if (stream != null) {
            stream.setMute(mute);
        }
    }

}
