/*
 * A capture device with one format whose single stream is built lazily by the given factory. Every
 * stream index and every caller of getStream get that same instance. stop halts it before the
 * superclass stops the device.
 */
package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.SimpleFormatControl;

import java.io.IOException;
import java.util.function.BiFunction;

import javax.media.Format;
import javax.media.control.FormatControl;

import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferCaptureDevice;

/**
 * The capture device of a sending media device: one stream of one format, built once.
 */
public class SampleDataSource extends AbstractPushBufferCaptureDevice {

    private final Format format;

    private final BiFunction<SampleDataSource, FormatControl, SampleStream> streamFactory;

    /**
     * Built on first request, then shared.
     */
    private SampleStream stream;

    public SampleDataSource(Format format, BiFunction<SampleDataSource, FormatControl, SampleStream> streamFactory) {
        this.format = format;
        this.streamFactory = streamFactory;
    }

    @Override
    protected SampleStream createStream(int streamIndex, FormatControl formatControl) {
        return getStream();
    }

    @Override
    protected Format[] getSupportedFormats(int streamIndex) {
        return new Format[] { format };
    }

    /**
     * Synchronized so concurrent first calls build only one stream.
     */
    public synchronized SampleStream getStream() {
        if (stream == null) {
            stream = streamFactory.apply(this, SimpleFormatControl.build(format));
        }
        return stream;
    }

    @Override
    public void stop() throws IOException {
        // A stream never requested was never built, so there is nothing to stop.
        if (stream != null) {
            stream.stop();
        }
        super.stop();
    }

}
