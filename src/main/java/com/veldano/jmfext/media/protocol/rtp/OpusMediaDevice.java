package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.opus.OpusStream;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.service.neomedia.QualityPreset;
import org.jitsi.service.neomedia.codec.Constants;
import org.jitsi.service.neomedia.codec.EncodingConfiguration;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sending audio device of a side stream: PCM from the Red5 stream goes out as Opus (48 kHz stereo).
 */
public class OpusMediaDevice extends AudioMediaDeviceImpl implements IVeldaNoMediaDevice {

    private static final Logger log = LoggerFactory.getLogger(OpusMediaDevice.class);

    public static final AudioFormat FORMAT_OPUS_RTP = new AudioFormat(Constants.OPUS_RTP, 48000, 16, 2);

    private final SampleDataSource dataSource = new SampleDataSource(FORMAT_OPUS_RTP, OpusStream::new);

    public OpusMediaDevice(String name) {
        super(new CaptureDeviceInfo(name, null, new Format[] { FORMAT_OPUS_RTP }));
    }

    public SampleDataSource getDataSource() {
        return dataSource;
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
        return Collections.singletonList(MediaFormatImpl.createInstance(FORMAT_OPUS_RTP));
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
