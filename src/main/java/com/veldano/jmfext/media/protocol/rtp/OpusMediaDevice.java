package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.opus.OpusStream;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.control.FormatControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.impl.neomedia.device.AudioMediaDeviceSession;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.QualityPreset;
import org.jitsi.service.neomedia.codec.Constants;
import org.jitsi.service.neomedia.codec.EncodingConfiguration;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sending audio device of a side stream: PCM from the Red5 stream goes out as Opus (48 kHz stereo), or in the
 * format of the stream it is built with.
 */
public class OpusMediaDevice extends AudioMediaDeviceImpl implements IVeldaNoMediaDevice {

    private static final Logger log = LoggerFactory.getLogger(OpusMediaDevice.class);

    public static final AudioFormat FORMAT_OPUS_RTP = new AudioFormat(Constants.OPUS_RTP, 48000, 16, 2);

    private final AudioFormat format;

    private final SampleDataSource dataSource;

    public OpusMediaDevice(String name) {
        this(name, FORMAT_OPUS_RTP, OpusStream::new);
    }

    /**
     * A device sending another audio format through the given stream, e.g. G.711 u-law through a PCMUStream.
     */
    public OpusMediaDevice(String name, AudioFormat format, BiFunction<SampleDataSource, FormatControl, SampleStream> streamFactory) {
        super(new CaptureDeviceInfo(name, null, new Format[] { format }));
        this.format = format;
        this.dataSource = new SampleDataSource(format, streamFactory);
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
        return new AudioMediaDeviceSession(this) {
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
