package com.veldano.jmfext.media.rtp;

import com.veldano.webrtc.model.MediaSample;

import java.awt.Dimension;

import javax.media.Format;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;

/**
 * Turns the media of a Red5 stream into RTP payloads for WebRTC players: one per codec of a side stream.
 *
 * @param <T> the stream type the device feeds
 */
public interface IRTPOutputDevice<T> {

    /**
     * Handles one sample of the source stream (a pass-through device only builds its device on it).
     */
    void process(MediaSample sample);

    void setBitrate(int kbps);

    void setInputFormat(Format format);

    void setPacketizationMode(int mode);

    void reinit(Dimension size);

    MediaDeviceImpl getDevice();

    T getStream();

    boolean isAudio();

    boolean isVideo();

    void close();

}
