package com.veldano.jmfext.media.protocol;

import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import java.io.IOException;

/**
 * A sending stream: media samples are offered to it and it hands RTP payload buffers to its
 * buffer handler. The RTP session sets the sink that sends the payloads of the stream.
 */
public interface IVeldaNoDataSourceStream {

    /**
     * Offers a sample.
     *
     * @param sample the sample
     * @return true if the sample was taken
     */
    boolean offer(MediaSample sample);

    void setBufferHandler(IBufferHandler handler);

    void start() throws IOException;

    void stop() throws IOException;

    boolean isStarted();

    BufferTransferSink getTransferSink();

    void setTransferSink(BufferTransferSink sink);

}
