package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.vp8.DataSource;
import com.veldano.jmfext.media.protocol.rtp.vp8.VP8Stream;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.device.VideoMediaDeviceSession;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.QualityPreset;
import org.jitsi.service.neomedia.codec.Constants;
import org.jitsi.service.neomedia.codec.EncodingConfiguration;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.utils.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sending video device of a side stream: YUV frames are encoded to VP8 and packetized, VP8 frames
 * are packetized as they are.
 */
public class VP8MediaDevice extends MediaDeviceImpl implements IVeldaNoMediaDevice {

    private static final Logger log = LoggerFactory.getLogger(VP8MediaDevice.class);

    public static final VideoFormat FORMAT_VP8_RTP = new VideoFormat(Constants.VP8_RTP);

    private final ParameterizedVideoFormat outputFormat;

    private final DataSource dataSource;

    /**
     * @param name device name
     * @param inputFormat the frames offered (YUV to encode, or VP8)
     * @param outputFormat the RTP format (size and bitrate parameter)
     */
    public VP8MediaDevice(String name, VideoFormat inputFormat, ParameterizedVideoFormat outputFormat) {
        super(new CaptureDeviceInfo(name, null, new Format[] { outputFormat }), MediaType.VIDEO);
        this.outputFormat = outputFormat;
        this.dataSource = new DataSource(inputFormat, outputFormat);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Sets a new frame size; the encoder reopens with it on the next frame.
     */
    public void reInit(Dimension size) {
        dataSource.reInit(size);
    }

    /**
     * A player's session sends what the side stream pushes through the device's own data source: no FMJ
     * processor is built for it (its parser would wait for media that only flows once the player has started),
     * and the side stream, which shares the device among its players, starts and stops the source.
     */
    @Override
    public MediaDeviceSession createSession() {
        return new VideoMediaDeviceSession(this) {
            @Override
            public javax.media.protocol.DataSource getOutputDataSource() {
                return dataSource;
            }

            @Override
            protected void startedDirectionChanged(MediaDirection oldValue, MediaDirection newValue) {
                log.debug("Session of {} {} -> {}, the source runs with the side stream", getDevice(), oldValue, newValue);
            }
        };
    }

    /**
     * The device only sends: its players' bundles then take the browsers' RTCP feedback (REMB, PLI, receiver reports).
     */
    @Override
    public MediaDirection getDirection() {
        return MediaDirection.SENDONLY;
    }

    @Override
    protected CaptureDevice createCaptureDevice() {
        return dataSource;
    }

    @Override
    protected javax.media.protocol.DataSource createOutputDataSource() {
        return dataSource;
    }

    @Override
    public List<MediaFormat> getSupportedFormats(QualityPreset sendPreset, QualityPreset receivePreset, EncodingConfiguration encodingConfiguration) {
        return Collections.singletonList(MediaFormatImpl.createInstance(outputFormat));
    }

    @Override
    public void mute(boolean mute) {
        VP8Stream stream = dataSource.getStream();
        if (stream != null) {
            stream.setMute(mute);
        }
    }

    @Override
    public void destroy() {
        try {
            dataSource.stop();
        } catch (IOException e) {
            log.debug("Exception stopping {}", dataSource, e);
        }
        dataSource.disconnect();
    }

}
