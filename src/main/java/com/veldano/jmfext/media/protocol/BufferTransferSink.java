package com.veldano.jmfext.media.protocol;

import javax.media.Buffer;

/**
 * Takes the RTP payload buffers a stream produces and sends them out.
 */
public interface BufferTransferSink {

    /**
     * Sends one RTP payload.
     *
     * @param buffer payload with its RTP time, marker and format
     */
    void transmit(Buffer buffer);

    /**
     * Sets the number of packets that make up the current video frame.
     *
     * @param groupSize packets per frame
     */
    void setVideoGroupSize(int groupSize);

    /**
     * Clears the video frame packet count.
     */
    void resetVideoGroupSize();

}
