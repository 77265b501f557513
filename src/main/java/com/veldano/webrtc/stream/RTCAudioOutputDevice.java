package com.veldano.webrtc.stream;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.webrtc.codec.AudioDecoder;
import com.veldano.webrtc.model.MediaSample;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.impl.neomedia.format.AudioMediaFormatImpl;

/**
 * handles output of RTC audio data
 *
 */
public abstract class RTCAudioOutputDevice {

    /**
     * Media device
     */
    protected AudioMediaDeviceImpl device;

    /**
     * Instance of decoder
     */
    protected AudioDecoder decoder;

    /**
     * Data passing
     */
    protected IBufferHandler bufferHandler;

    /**
     * Target audio rate
     */
    protected int bitrate = 32000;

    /**
     * Pass-through flag
     */
    protected boolean passThru;

    /**
     * Handles data from stream.
     *
     * @param sample sample data
     */
    public abstract void process(MediaSample sample);

    /**
     * Cleanup
     */
    public void close() {
        // The device must implement IVeldaNoMediaDevice, or this cast throws.
        if (device != null) {
            ((IVeldaNoMediaDevice) device).destroy();
        }
        if (decoder != null) {
            // The decoder reference is kept after close.
            decoder.close();
        }
    }

    /**
     * Set as side stream output format
     *
     * @param audioFormat format object
     */
    public abstract void setFormat(AudioMediaFormatImpl audioFormat);

    public void setDecoder(AudioDecoder decoder) {
        this.decoder = decoder;
    }

    public AudioDecoder getDecoder() {
        return decoder;
    }

    public AudioMediaDeviceImpl getDevice() {
        return device;
    }

    /**
     * sets bitrate
     *
     * @param value target bitrate in kbps
     */
    public void setBitrate(int value) {
        // Converts kbps to bits per second. For example, 32 becomes 32000, which matches the
        // default. Values above about 2147483 overflow int.
        bitrate = value * 1000;
    }

    public int getBitrate() {
        return bitrate;
    }

}
