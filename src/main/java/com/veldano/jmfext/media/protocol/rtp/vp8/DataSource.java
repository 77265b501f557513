package com.veldano.jmfext.media.protocol.rtp.vp8;

import com.veldano.jmfext.media.protocol.IVeldaNoDataSource;
import com.veldano.jmfext.media.protocol.SimpleFormatControl;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferCaptureDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * Implements a <tt>CaptureDevice</tt> and <tt>DataSource</tt> which capture video frames 
  * via VP8.
  */
public class DataSource extends AbstractPushBufferCaptureDevice implements IVeldaNoDataSource {

    private Logger logger = LoggerFactory.getLogger(DataSource.class);

    private final long createdNanos = System.nanoTime();

    /** The formats for the data provided by DataSource */
    private Format[] formats;

    /** The input format. */
    private VideoFormat inputFormat;

    /** The output format. */
    private ParameterizedVideoFormat outputFormat;

    /** The stream that is this device. */
    private VP8Stream stream;

    public DataSource() {
        logger.debug("ctor: {}", createdNanos);
        // log the caller's stack trace
        try {
            // The exception is thrown and caught only so the logger records who called this
            // constructor. Formats stay unset until setInputFormat and setOutputFormat are called.
            throw new Exception("Whos calling!");
        } catch (Exception e) {
            logger.error("Ex in ctor", e);
            return;
        }
    }

    /**
     * Initializes a new <tt>DataSource</tt>.
     * @param inputFormat the read format
     * @param outputFormat the output format
     */
    public DataSource(VideoFormat inputFormat, ParameterizedVideoFormat outputFormat) {
        logger.debug("ctor: {} {}", createdNanos, inputFormat);
        // jmf provided format
        setInputFormat(inputFormat);
        // format configured by user
        setOutputFormat(outputFormat);
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void stop() throws IOException {
        logger.debug("stop  {}", stream);
        // stop the stream
        if (stream != null) {
            // The stream is stopped first because its stop blocks until the encoding task returns,
            // before the base device stops.
            stream.stop();
        }
        super.stop();
	}

    /**
     * Creates a new <tt>PushBufferStream</tt> which is to be a part of the stream.
     *
     * @param streamIndex the 0-based index of stream to be created within the list of streams of this <tt>DataSource</tt>
     * @param formatControl the <tt>FormatControl</tt> which is to specify the format of the new
     * stream
     * @return a new <tt>PushBufferStream</tt> which is to be a part of the stream
     */
    @Override
    protected VP8Stream createStream(int streamIndex, FormatControl formatControl) {
        logger.debug("createStream - id: {} index: {} formatControl: {}", createdNanos, streamIndex, formatControl);
        // set the format of the control
        if (formatControl != null) {
            formatControl.setFormat(outputFormat);
        }
        if (stream == null) {
            // Only one stream is ever built, whatever streamIndex is. It gets its own control
            // built from outputFormat, not the one passed in.
            stream = new VP8Stream(this, SimpleFormatControl.build(outputFormat), inputFormat, outputFormat);
        }
        return stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Format[] getSupportedFormats(int streamIndex) {
        return formats.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VP8Stream getStream() {
    	logger.trace("getStream - id: {} {}", createdNanos, stream);
    	// The stream is built lazily, only once both formats are set and the input size is
    	// positive. For example, 640x480 builds it, while 0x0 returns null.
    	if (stream == null && inputFormat != null && outputFormat != null && inputFormat.getSize() != null
    			&& inputFormat.getSize().width > 0 && inputFormat.getSize().height > 0) {
    		stream = new VP8Stream(this, SimpleFormatControl.build(outputFormat), inputFormat, outputFormat);
    	}
        return stream;
    }
    
    /**
     * Re-init the stream with new values.
     * 
     * @param dim the new frame size
     */
    public void reInit(Dimension dim) {
    	if (stream != null) {
    		// This does nothing before a stream exists, and the new size is not kept for a later
    		// stream.
    		stream.reInit(dim);
    	}
    }
	
	/**
	 * Sets the input format.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void setInputFormat(VideoFormat format) {
		// Only YUV input gets an encoder in the stream. Any other format goes to the stream
		// without encoding.
		if (format instanceof YUVFormat) {
			this.inputFormat = format;
		} else {
			logger.debug("Non-YUV input: {}", format.getEncoding());
			this.inputFormat = format;
		}
	}
	
    /**
     * Sets the output format.
     * 
     * {@inheritDoc}
     */
	@Override
	public void setOutputFormat(ParameterizedVideoFormat format) {
        outputFormat = format;
        // formats always holds just outputFormat. getSupportedFormats hands out a copy, so callers
        // cannot replace its entries.
        formats = new Format[] { outputFormat };
	}

    @Override
    public int hashCode() {
    	final int prime = 31;
    	// The creation time is folded to 32 bits and mixed with the stream's hash, so the value
    	// changes once a stream exists.
    	return prime * (int) (createdNanos ^ (createdNanos >>> 32))  +
                ((stream == null) ? 0 : stream.hashCode());
    }
    
    @Override
    public String toString() {
    	return String.format("DataSource [inputFormat=%s, outputFormat=%s, stream=%s]", inputFormat, outputFormat, stream);
    }    

}
