package com.veldano.webrtc.stream;

import org.jitsi.utils.MediaType;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.webrtc.codec.RTMPVideoCodec;
import com.veldano.webrtc.model.MediaSample;

import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.media.Buffer;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.VideoMediaFormatImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles output of RTC video data
 *
 */
public abstract class RTCVideoOutputDevice {

    public static int MAX_QUEUE_SIZE = 8;

    /**
     * A sentinel, so the device reference never holds null. getDevice maps it back to null.
     */
    public final static MediaDeviceImpl NULL_MEDIA_DEVICE = new NullMediaDevice(MediaType.VIDEO);

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Internal device reference
     */
    protected AtomicReference<MediaDeviceImpl> device = new AtomicReference<MediaDeviceImpl>(NULL_MEDIA_DEVICE);

    /**
     * Instance of decoder
     */
    protected RTMPVideoCodec decoder;

    /**
     * Input format
     */
    protected VideoFormat inputFormat;

    /**
     * Output format
     */
    protected VideoMediaFormatImpl outputFormat;

    /**
     * Data flow
     */
    protected IBufferHandler bufferHandler;

    /**
     * Output dimension (if binding to a target format)
     */
    protected Dimension dim;

    /**
     * Target bitrate
     */
    protected int bitrate = 256000;

    /**
     * Packetization mode
     */
    protected int packetizationMode = 1;

    /**
     * Pass-through flag
     */
    protected boolean passThru;

    /**
     * Handles data from stream.
     */
    public abstract void process(MediaSample sample);

    public abstract List<Buffer> packetize(final Buffer buffer);

    // to be defined by subclass based on target format
    abstract void onFormatChanged();

    /**
     * Cleanup
     */
    public void close() {
        // Going through getDevice keeps the shared sentinel from ever being destroyed.
        MediaDeviceImpl device = getDevice();
        if (device != null) {
            ((IVeldaNoMediaDevice) device).destroy();
        }
        if (decoder != null) {
            decoder.close();
            // Cleared so a second close does not close the decoder again.
            decoder = null;
        }
    }

    public void setDecoder(RTMPVideoCodec decoder) {
        log.debug("setDecoder: {}", decoder);
        this.decoder = decoder;
    }

    public RTMPVideoCodec getDecoder() {
        return decoder;
    }

    /**
     * Returns the device or null when uninitialized
     * @return device or null
     */
    public MediaDeviceImpl getDevice() {
        MediaDeviceImpl impl = device.get();
        // Callers get null, never the sentinel.
        return impl.equals(NULL_MEDIA_DEVICE) ? null : impl;
    }

    public VideoMediaFormatImpl getFormat() {
        return outputFormat;
    }

    /**
     * Set as side stream output format
     *
     * @param videoFormat
     */
    public void setFormat(VideoMediaFormatImpl videoFormat) {
        // An equal format is ignored. A new format is stored even when its size is not positive,
        // but only a positive width and height set dim and fire onFormatChanged. Repeating that
        // zero-size format later will not fire it either.
        if (outputFormat == null || !outputFormat.equals(videoFormat)) {
            outputFormat = videoFormat;
            Dimension size = videoFormat.getFormat().getSize();
            if (size.width > 0 && size.height > 0) {
                // Copied, so later changes to the format's Dimension don't affect dim.
                dim = new Dimension(size);
                this.onFormatChanged();
            }
        }
    }

    /**
     * sets bitrate
     *
     * @param value target bitrate in kbps
     */
    public void setBitrate(int value) {
        // Converts kbps to bits per second. For example, 256 becomes 256000, which matches the
        // default.
        bitrate = value * 1000;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * sets packetization mode
     *
     * @param mode packetization mode
     */
    public void setPacketizationMode(int mode) {
        packetizationMode = mode;
    }

}
