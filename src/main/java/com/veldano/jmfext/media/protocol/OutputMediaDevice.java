package com.veldano.jmfext.media.protocol;

import java.util.Collections;
import java.util.List;

import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;

import org.jitsi.impl.neomedia.device.AbstractMediaDevice;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.QualityPreset;
import org.jitsi.service.neomedia.codec.EncodingConfiguration;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.utils.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A receive-only device of a published WebRTC stream: the stream implementation hands it the
 * received media through {@link #onReceive} and {@link #onPassThru}.
 */
public abstract class OutputMediaDevice extends AbstractMediaDevice implements IVeldaNoMediaDevice {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** The format of the received RTP media. */
    protected final Format rtpFormat;

    protected volatile boolean muted;

    protected OutputMediaDevice(Format rtpFormat) {
        this.rtpFormat = rtpFormat;
    }

    /**
     * A receive-only device captures nothing, so it has no output data source.
     */
    @Override
    protected DataSource createOutputDataSource() {
        return null;
    }

    @Override
    public MediaDirection getDirection() {
        return MediaDirection.RECVONLY;
    }

    @Override
    public MediaFormat getFormat() {
        return MediaFormatImpl.createInstance(rtpFormat);
    }

    @Override
    public MediaType getMediaType() {
        return (rtpFormat instanceof AudioFormat) ? MediaType.AUDIO : MediaType.VIDEO;
    }

    @Override
    public List<MediaFormat> getSupportedFormats(QualityPreset sendPreset, QualityPreset receivePreset) {
        return getSupportedFormats(sendPreset, receivePreset, null);
    }

    @Override
    public List<MediaFormat> getSupportedFormats(QualityPreset sendPreset, QualityPreset receivePreset, EncodingConfiguration encodingConfiguration) {
        MediaFormat format = getFormat();
        return (format == null) ? Collections.emptyList() : Collections.singletonList(format);
    }

    @Override
    public void mute(boolean mute) {
        muted = mute;
    }

    /**
     * @return the encoding of the received media without its "/rtp" suffix, e.g. "opus" or "h264"
     */
    protected String getEncodingName() {
        String encoding = rtpFormat.getEncoding();
        int slash = encoding.indexOf('/');
        return (slash < 0 ? encoding : encoding.substring(0, slash)).toLowerCase();
    }

    /**
     * @return the bytes of the buffer between its offset and length
     */
    protected static byte[] bytesOf(javax.media.Buffer buffer) {
        byte[] data = (byte[]) buffer.getData();
        if (buffer.getOffset() == 0 && buffer.getLength() == data.length) {
            return data;
        }
        byte[] copy = new byte[buffer.getLength()];
        System.arraycopy(data, buffer.getOffset(), copy, 0, copy.length);
        return copy;
    }

}
