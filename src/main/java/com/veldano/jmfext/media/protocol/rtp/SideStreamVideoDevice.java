package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.impl.neomedia.device.VideoMediaDeviceSession;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferCaptureDevice;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.QualityPreset;
import org.jitsi.service.neomedia.codec.EncodingConfiguration;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.utils.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sending video device of a side stream: what the side stream pushes goes out through the device's own data source.
 *
 * @param <D> the data source
 */
public abstract class SideStreamVideoDevice<D extends AbstractPushBufferCaptureDevice> extends MediaDeviceImpl implements IVeldaNoMediaDevice {

    private static final Logger log = LoggerFactory.getLogger(SideStreamVideoDevice.class);

    private final ParameterizedVideoFormat format;

    protected final D dataSource;

    /**
     * @param name device name
     * @param format the RTP format
     * @param dataSource the source that the side stream pushes through
     */
    protected SideStreamVideoDevice(String name, ParameterizedVideoFormat format, D dataSource) {
        super(new CaptureDeviceInfo(name, null, new Format[] { format }), MediaType.VIDEO);
        this.format = format;
        this.dataSource = dataSource;
    }

    public D getDataSource() {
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
            public DataSource getOutputDataSource() {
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
    public void destroy() {
        try {
            dataSource.stop();
        } catch (IOException e) {
            log.debug("Exception stopping {}", dataSource, e);
        }
        dataSource.disconnect();
    }

}
