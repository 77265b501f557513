package com.veldano.io.amf.classes;

import java.awt.Dimension;

/**
 * One encoded audio or video frame that a relay hands to subscribers as it is.
 */
public class StreamData {

    /** RTMP data type: 8 audio, 9 video. */
    public int dataType;

    /** Timestamp in milliseconds. */
    public int timestamp;

    /** Buffer flags of the frame. */
    public int flags;

    /** Encoding name of the payload, e.g. "opus" or "VP8". */
    public String encoding;

    public byte[] data;

    /** Audio clock rate. */
    public int sampleRate;

    /** Audio channels. */
    public int channels;

    /** Video frame size. */
    public Dimension dimension;

    /**
     * Builds audio stream data.
     */
    public static StreamData build(int dataType, int timestamp, int flags, String encoding, byte[] data, int sampleRate, int channels) {
        StreamData sd = build(dataType, timestamp, flags, encoding, data);
        sd.sampleRate = sampleRate;
        sd.channels = channels;
        return sd;
    }

    /**
     * Builds video stream data.
     */
    public static StreamData build(int dataType, int timestamp, int flags, String encoding, byte[] data, Dimension dimension) {
        StreamData sd = build(dataType, timestamp, flags, encoding, data);
        sd.dimension = dimension;
        return sd;
    }

    private static StreamData build(int dataType, int timestamp, int flags, String encoding, byte[] data) {
        StreamData sd = new StreamData();
        sd.dataType = dataType;
        sd.timestamp = timestamp;
        sd.flags = flags;
        sd.encoding = encoding;
        sd.data = data;
        return sd;
    }

    @Override
    public String toString() {
        return "StreamData [type=" + dataType + ", ts=" + timestamp + ", flags=" + flags + ", " + encoding + ", length=" + (data != null ? data.length : 0) + "]";
    }

}
