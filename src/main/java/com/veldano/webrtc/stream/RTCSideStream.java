package com.veldano.webrtc.stream;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

import javax.media.Buffer;

import org.jitsi.service.neomedia.device.MediaDevice;

/**
 * Defines base API for stream implementations
 */
public interface RTCSideStream extends ISideStream {

    /**
     * Filled in order by two strings. For example, "live" and "cam" give "rtc//live/cam".
     */
    public final static String URI_FORMAT = "rtc//%s/%s";

    /**
     * Switches to a different variant stream, returning a future
     */
    public StreamSwitchFuture switchToVariant(int level, RTCSideStreamSubscriber subscriber);

    /**
     * Check if target variant stream level is active
     *
     * @return timestamp or zero
     */
    public long hasVariant(int level);

    /**
     * Returns current provision level
     *
     * @return provision level
     */
    public int getProvisionLevel();

    public long getBitrate();

    public MediaDevice getAudioDevice(RTPCodecEnum codec);

    public MediaDevice getVideoDevice(RTPCodecEnum codec);

    public RTCAudioOutputDevice getAudioDeviceWrapper(RTPCodecEnum codec);

    public RTCVideoOutputDevice getVideoDeviceWrapper(RTPCodecEnum codec);

    public RTPCodecEnum getAudioCodec();

    public RTPCodecEnum getVideoCodec();

    /**
     * These buffers carry media into the side stream from its output devices.
     */
    public void audioBufferReceived(final Buffer buffer);

    public void videoBufferReceived(final Buffer buffer);

    /**
     * Release any assets being use by the subscriber
     *
     * @param subscriber
     */
    public void cancelService(RTCSideStreamSubscriber subscriber);

    public String getStreamName();

    /**
     * Returns the parent stream that this side stream is attached to.
     */
    public ProStream getStream();
}
