package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.h264.H264Stream;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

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
 * Sending video device of a side stream: H.264 NAL units from the Red5 stream go out packetized.
 */
public class H264MediaDevice extends MediaDeviceImpl implements IVeldaNoMediaDevice {

    private static final Logger log = LoggerFactory.getLogger(H264MediaDevice.class);

    public static final VideoFormat FORMAT_H264_RTP = new VideoFormat(Constants.H264_RTP);

    private final ParameterizedVideoFormat format;

    private final SampleDataSource dataSource;

    /**
     * @param name device name
     * @param format the RTP format (size, packetization-mode and bitrate parameters)
     */
    public H264MediaDevice(String name, ParameterizedVideoFormat format) {
        super(new CaptureDeviceInfo(name, null, new Format[] { format }), MediaType.VIDEO);
        this.format = format;
        this.dataSource = new SampleDataSource(format, H264Stream::new);
    }

    public SampleDataSource getDataSource() {
        return dataSource;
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
    protected DataSource createOutputDataSource() {
        return dataSource;
    }

    @Override
    public List<MediaFormat> getSupportedFormats(QualityPreset sendPreset, QualityPreset receivePreset, EncodingConfiguration encodingConfiguration) {
        return Collections.singletonList(MediaFormatImpl.createInstance(format));
    }

    @Override
    public void mute(boolean mute) {
        dataSource.getStream().setMute(mute);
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
