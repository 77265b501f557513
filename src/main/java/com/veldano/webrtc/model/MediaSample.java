package com.veldano.webrtc.model;

import javax.media.Buffer;

import org.jitsi.utils.MediaType;

/**
 * One audio or video sample taken from a Flash stream on its way to the RTC outputs. The payload starts as the
 * FLV tag body; a decoder replaces it with its output through {@link #setBuffer(byte[])}, which marks the sample
 * decoded.
 */
public class MediaSample {

    /** RTP clock of every video payload, ticks per millisecond */
    private static final int VIDEO_CLOCK_MS = 90;

    private final MediaType type;

    /** decoder configuration (sequence header) */
    private final boolean critical;

    private long startTime;

    private byte[] buffer;

    private int flags;

    private boolean decoded;

    private String sourceName;

    private MediaSample(long startTime, byte[] buffer, MediaType type, boolean critical) {
        this.startTime = startTime;
        this.buffer = buffer;
        this.type = type;
        this.critical = critical;
    }

    /**
     * Builds a media sample.
     *
     * @param ts start time in milliseconds
     * @param data payload
     * @param type audio or video
     * @return sample
     */
    public static MediaSample build(long ts, byte[] data, MediaType type) {
        return new MediaSample(ts, data, type, false);
    }

    /**
     * Builds a media sample that may carry decoder configuration.
     *
     * @param ts start time in milliseconds
     * @param data payload
     * @param type audio or video
     * @param isConfig true for a sequence header
     * @return sample
     */
    public static MediaSample build(long ts, byte[] data, MediaType type, boolean isConfig) {
        return new MediaSample(ts, data, type, isConfig);
    }

    /**
     * Returns a copy with its own payload array.
     *
     * @return copy
     */
    public MediaSample deepCopy() {
        MediaSample copy = new MediaSample(startTime, buffer == null ? null : buffer.clone(), type, critical);
        copy.flags = flags;
        copy.decoded = decoded;
        copy.sourceName = sourceName;
        return copy;
    }

    /**
     * Returns an FMJ buffer over the payload; its time stamp is the start time in milliseconds, and a video
     * buffer gets the 90 kHz RTP time stamp too.
     *
     * @param copy true to give the buffer its own copy of the payload
     * @return buffer
     */
    public Buffer toBuffer(boolean copy) {
        Buffer out = new Buffer();
        byte[] data = bufferAsBytes();
        out.setData(copy ? data.clone() : data);
        out.setOffset(0);
        out.setLength(data.length);
        out.setTimeStamp(startTime);
        if (isVideo()) {
            out.setRtpTimeStamp(startTime * VIDEO_CLOCK_MS);
        }
        out.setFlags(flags);
        return out;
    }

    public boolean isAudio() {
        return type == MediaType.AUDIO;
    }

    public boolean isVideo() {
        return type == MediaType.VIDEO;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isDecoded() {
        return decoded;
    }

    public boolean hasBuffer() {
        return buffer != null;
    }

    public int getBufferSize() {
        return buffer == null ? 0 : buffer.length;
    }

    public Object getBuffer() {
        return buffer;
    }

    /**
     * Returns the payload, an empty array when there is none.
     *
     * @return payload bytes
     */
    public byte[] bufferAsBytes() {
        return buffer == null ? new byte[0] : buffer;
    }

    /**
     * Replaces the payload with decoder output and marks the sample decoded.
     *
     * @param buffer decoded payload
     */
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
        decoded = true;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Sets the FMJ buffer flags, e.g. {@link Buffer#FLAG_KEY_FRAME}.
     *
     * @param flags flags
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public String toString() {
        return "MediaSample [source=" + sourceName + ", type=" + type + ", startTime=" + startTime + ", size=" + getBufferSize() + ", critical=" + critical + ", decoded=" + decoded + ", flags=" + flags + "]";
    }

}
