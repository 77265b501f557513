package com.veldano.jmfext.media.protocol.rtp.vp8;

import com.veldano.jmfext.codec.video.vp8.VP8Packetizer;
import com.veldano.jmfext.media.protocol.BufferTransferSink;
import com.veldano.jmfext.media.protocol.IVeldaNoDataSourceStream;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.stream.IBufferHandler;

import java.awt.Dimension;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import org.jitsi.impl.neomedia.codec.video.vp8.VPXEncoder;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <tt>javax.media.protocol.PushBufferStream</tt> implementation which captures the
 * video frames.
 */
public class VP8Stream extends AbstractPushBufferStream<DataSource> implements IVeldaNoDataSourceStream, Runnable {

  // Maximum number of queued buffers
  private static int maxQueueSize = 5;

  // logger
  private static Logger logger = LoggerFactory.getLogger(VP8Stream.class);

  // Time of creation
  private final long createdNanos = System.nanoTime();

  // is capturing started
  private AtomicBoolean started = new AtomicBoolean(false);
  
  // is loop running
  private AtomicBoolean running = new AtomicBoolean(false);

  /** Future when we get this running */
  private Future<?> encoderTask;

  /** Buffer queue */
  private ConcurrentLinkedQueue<Buffer> bufferQueue = new ConcurrentLinkedQueue<Buffer>();

  /** The negotiated input Format of this <tt>PushBufferStream</tt>. */
  private VideoFormat inputFormat;

  /** The output format of this <tt>PushBufferStream</tt>. */
  private ParameterizedVideoFormat outputFormat;

  /** The encoder and the packetizer for the encoded frames. */
  private VPXEncoder encoder;
  /**
   * The packetizer is closed only in finalize. The encoder is closed by the loop thread, or in
   * finalize if the loop never ran.
   */
  private VP8Packetizer packetizer;

  /** Used to synchronized encoder access */
  private Object lock = new Object();
  
  private IBufferHandler bufferHandler;

  /** The sink the RTP session sends this stream's payloads with. */
  private BufferTransferSink transferSink;

  /** Frames offered while muted are refused. */
  private volatile boolean muted;
  
  /**
   * This is volatile so the loop thread sees a flag set by reInit on another thread.
   */
  private volatile boolean reinitPending;
  
  /**
   * This counts packets, not frames.
   */
  private int sequenceNumber;

  /**
   * Initializes a new <tt>Stream</tt> which is to have its
   * <tt>CaptureDevice</tt>...
   *
   * @param dataSource the <tt>VP8DataSource</tt> which is creating the new
   * instance so that it becomes its owning <tt>CaptureDevice</tt>
   * @param formatControl the <tt>FormatControl</tt> which is specifying the
   * format of the new instance
   * @param inputFormat
   * @param outputFormat
   */
  public VP8Stream(DataSource dataSource, FormatControl formatControl, VideoFormat inputFormat, VideoFormat outputFormat) {
    super(dataSource, formatControl);
    logger.debug("ctor - in: {} out: {}", inputFormat, outputFormat);
    // set the format
    doSetFormat(outputFormat);
    // set the input format
    this.inputFormat = inputFormat;
    // if yuv
    if (inputFormat instanceof YUVFormat) {
      try {
        // create and open the encoder
        encoder = new VPXEncoder();
        // calc bitrate
        int bitrate = (outputFormat.getSize().height
                * outputFormat.getSize().width) * 2;
        // The bitrate is twice the pixel count, so 640x480 gives 614400. A zero width or height
        // gives 0, and the fixed default is used instead.
        if (bitrate == 0) {
          bitrate = 768000;
        }
        // the served encoder takes its bitrate from the media service configuration
        logger.debug("Bitrate: {}", bitrate);
        // set the input format
        Format in = encoder.setInputFormat(inputFormat);
        logger.trace("From encoder - In: {}", in);
        // set the output format
        Format out = encoder.setOutputFormat(new VideoFormat("VP8", outputFormat.getSize(), Format.NOT_SPECIFIED, Format.byteArray, outputFormat.getFrameRate()));
        logger.trace("From encoder - Out: {}", out);
        // open the encoder
        encoder.open();
        // create the packetizer
        packetizer = new VP8Packetizer();
        packetizer.setOutputFormat(outputFormat);
        packetizer.open();
      } catch (Throwable ex) {
        logger.warn("Exception opening encoder or packetizer", ex);
        // Nothing half-opened is kept: without an encoder the loop only takes the frames.
        if (encoder != null) {
          encoder.close();
          encoder = null;
        }
        packetizer = null;
        // start has not run yet, so stop only clears running and does not wait.
        stop();
      }
    } else {
      // send straight thru, mark our loop as running
      running.set(true);
    }
    logger.debug("ctor - exit");
  }

  /** {@inheritDoc} */
  @Override
  protected Format doGetFormat() {
    return outputFormat;
  }

  /** {@inheritDoc} */
  public Format getFormat() {
    return outputFormat;
  }

  /** {@inheritDoc} */
  protected Format doSetFormat(Format format) {
	logger.trace("doSetFormat: {}", format);
    outputFormat = (ParameterizedVideoFormat) format;
    // just return the format
    return outputFormat;
  }

  /**
   * {@inheritDoc}
   */
  public boolean offer(MediaSample sample) {
	if (logger.isTraceEnabled()) {
		logger.trace("offer - id: {} started: {} queue size: {}", hashCode(), started.get(), (bufferQueue != null ? bufferQueue.size() : -1));
	    if (encoderTask != null) {
	      logger.trace("Cancelled: {} done: {}", encoderTask.isCancelled(), encoderTask.isDone());
	    }
	}
    // drop the sample if the queue is full
	if (bufferQueue.size() >= maxQueueSize) {
		// It reports true so the caller treats the sample as taken, though it is dropped.
		return true;
	}
    // if started accept frame
    if (started.get() && !muted && sample.isVideo() && sample.getBufferSize() > 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("Sample buffer length: {}", sample.getBufferSize());
      }
      // creates a jitsi buffer
      Buffer buffer = sample.toBuffer(false);
      buffer.setFormat(inputFormat);
      return bufferQueue.offer(buffer);
    }
    // false means not started, muted, not video, or empty.
    return false;
  }

  /**
   * Start look for processing buffered frames.
   */
  public void run() {
	// use guard
    if (running.compareAndSet(false, true)) {
      // set name
	  String name = String.format("vp8-stream@%d", hashCode());
      Thread.currentThread().setName(name);
      // The loop runs only when this call flipped running from false to true. A non-YUV stream
      // starts with running already true, so run() returns without looping.
      // After a stop the loop has closed the encoder, so a restart opens a new one.
      if (encoder == null && packetizer != null) {
        reopenEncoder();
      }
      do {
    	  try {
    		  Buffer inputBuffer = bufferQueue.poll();
              if (inputBuffer != null && !inputBuffer.isDiscard()) {
                  int result = 0;
            	  // The polled frame is lost. Without an encoder, frames are consumed at most one
            	  // per 100 ms.
            	  if (encoder == null) {
	                // if we dont have an encoder then we arent doing yuv transcoding
	                Thread.sleep(100L);
	                logger.trace("sleeping");
	              } else {
	                // buffer for encoded data
	                Buffer outputBuffer = new Buffer();
	                synchronized (lock) {
	                  // This is checked under the same lock reInit takes, so a size change never
	                  // lands mid-encode. Queued frames of the old size are dropped along with the
	                  // current one, and continue goes straight to the running check.
	                  if (reinitPending) {
	                	  // clear buffered first
	                	  bufferQueue.clear();
		                  // reset
		                  reinitPending = false;
	                	  // reopen codecs
	                	  reopenEncoder();
	                	  // exit end of this iteration
		                  continue;
	                  }
	                  // encode frame
	                  result = encoder.process(inputBuffer, outputBuffer);
	                }
	                // A frame is dropped when it is discarded, or when the result is neither OK
	                // nor carries OUTPUT_BUFFER_NOT_FILLED or INPUT_BUFFER_NOT_CONSUMED. An
	                // unconsumed input is not requeued.
	                if (outputBuffer.isDiscard() || (result != PlugIn.BUFFER_PROCESSED_OK && (result & PlugIn.OUTPUT_BUFFER_NOT_FILLED) == 0 && (result & PlugIn.INPUT_BUFFER_NOT_CONSUMED) == 0)) {
	            	  // wasnt able to encode this sample, continue
	                  inputBuffer.setDiscard(true);
	                  logger.debug("Encoder returned: {}", result);
	            	  continue;
	                }
	                byte[] data = (byte[]) outputBuffer.getData();
	                // if no data then exist
	                if (data == null || data.length <= 0) {
	                  // Empty output ends this frame without packetizing.
	                  continue;
	                }
	                // if we have data then packetize
	                // copy buffer attributes
	                outputBuffer.setTimeStamp(inputBuffer.getTimeStamp());
	                outputBuffer.setRtpTimeStamp(inputBuffer.getRtpTimeStamp());
	                // if the frame is a key-frame
	                boolean keyFrame = ((((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF)) & 1) == 0;
	                // create a buffer for the packetizer
	                while (true) {
	                    // keyFrame above reduces to bit 0 of data[0], which the VP8 frame tag sets
	                    // to 0 for key frames. Each pass needs a fresh buffer because each one is
	                    // handed to bufferHandler.
	                    Buffer packetizerOutputBuffer = new Buffer();
	                    result = packetizer.doProcess(outputBuffer, packetizerOutputBuffer);
	                    // A discarded packet ends this frame even if input remains.
	                    if (packetizerOutputBuffer.isDiscard()) {
	                    	break;
	                    }
	                    switch (result) {
	                      case PlugIn.BUFFER_PROCESSED_OK :
	                      // INPUT_BUFFER_NOT_CONSUMED means more packets remain from the same
	                      // frame. Every packet of a key frame gets FLAG_KEY_FRAME.
	                      case PlugIn.INPUT_BUFFER_NOT_CONSUMED:
	                       	// set packetizer flags (FLAG_NO_DROP, plus FLAG_KEY_FRAME for key-frames)
	                        packetizerOutputBuffer.setFlags(packetizerOutputBuffer.getFlags() | Buffer.FLAG_NO_DROP
	                        			| (keyFrame ? Buffer.FLAG_KEY_FRAME : 0));
	                        // set the sequence number
	                        sequenceNumber++;
	                        // The counter runs 1 to 131071 and never 0. 131071 steps to 131072,
	                        // which resets to 1, and the <= 0 check covers int overflow.
	                        if (sequenceNumber <= 0 || sequenceNumber >= 131072) {
	                            sequenceNumber = 1;
	                        }
	                        packetizerOutputBuffer.setSequenceNumber(sequenceNumber);
	                        // Without a handler, packets still consume sequence numbers.
	                        if (bufferHandler != null) {
	                        	bufferHandler.videoBufferReceived(packetizerOutputBuffer);
	                        }
	                        break;
	                    }
	                    // break if not more data to packetize
	                    if (result != PlugIn.INPUT_BUFFER_NOT_CONSUMED) {
	                    	break;
	                    }
	                }
	                logger.debug("Packtize loop exit; queue size: {}", bufferQueue.size());
	              }
              } else {
                logger.trace("Queue is empty");
                try {
    	            // This gives about 30 polls per second when idle. An interrupt here is
    	            // swallowed and does not end the loop.
    	            Thread.sleep(33L);
    	          } catch (InterruptedException ie) {
    	          }
              }
    	  } catch (NoSuchElementException nse) {
    		  try {
    	            Thread.sleep(3L);
    	          } catch (InterruptedException ie) {
    	          }
    	  } catch (InterruptedException ife) {
    		  // thread being interrupted
    		  logger.debug("Interrupted");
    		  // Only an interrupt during the 100 ms sleep ends the loop.
    		  break;
    	  } catch (Exception e) {
    		  // while we have a running flag, exceptions should be logged
    		  logger.warn("Exception in encode", e);
    		  // Any other failure ends the loop, and the encoder is still closed below.
    		  break;
    	  }
      } while (running.get() && started.get());
      if (encoder != null) {
          encoder.close();
          encoder = null;
      }
      bufferQueue.clear();
      // a stop that came before this task ran leaves running set by the guard above
      running.set(false);
    }
  }
  
  /**
   * Sets the new frame size on the formats and flags the encoder for reopening.
   * 
   * @param dim the new frame size
   */
  public void reInit(Dimension dim) {
	// set width and height on the formats
	synchronized (lock) {
		// The new size is applied under lock. The encoder is rebuilt on the next dequeued frame,
		// not here.
		inputFormat.getSize().setSize(dim);
	    outputFormat.getSize().setSize(dim);
	    // set our flag
	    reinitPending = true;
	}
  }
  
  /** ${inheritDoc} */
  public void start() throws IOException {
    logger.debug("start - id: {} started: {}", hashCode(), started.get());
    // is it already running
    if (started.compareAndSet(false, true)) {
      // create task
      if (encoderTask == null) {
        // stop clears encoderTask and running, so a later start submits a new task.
        encoderTask = WebRTCPlugin.submit(this);
      }
    } else {
      logger.debug("Already started: {}", hashCode());
    }
    logger.debug("start exit - started: {}", started.get());
  }

  /** {@inheritDoc} */
  public void stop() {
	logger.debug("stop");
    // stop thread in run
    running.set(false);
	// wait for the encoding task to finish
    if (started.compareAndSet(true, false)) {
      if (encoderTask != null) {
        try {
          // This blocks until run exits, which can take one encode or sleep after running clears.
          // Task failures are ignored.
          encoderTask.get();
        } catch (Exception e) {
        }
        encoderTask = null;
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void finalize() throws Throwable {
	  // cancel thread if the stream is being garbage collected
	  running.set(false);
	  try {
	      if (encoder != null) {
		      encoder.close();
		      encoder = null;
	      }
	      if (packetizer != null) {
		      packetizer.close();
		      packetizer = null;
	      }
	  } catch (Throwable t) {
		  throw t;
	  } finally {
	      super.finalize();
	  }
  }

  public boolean isStarted() {
    return started.get();
  }
  
  /**
   * {@inheritDoc}
   */
  public void setBufferHandler(IBufferHandler handler) {
	  this.bufferHandler = handler;
  }
  
  public void setMute(boolean mute) {
	  this.muted = mute;
  }

  public BufferTransferSink getTransferSink() {
	  return transferSink;
  }

  public void setTransferSink(BufferTransferSink sink) {
	  this.transferSink = sink;
  }

  /**
   * Payloads leave through the buffer handler and the transfer sink, never through read.
   */
  public void read(Buffer buffer) {
	  buffer.setDiscard(true);
  }

  private void reopenEncoder() {
      // reopen the encoder
      if (encoder != null) {
          encoder.close();
          encoder = null;
      }
      // create and open the encoder
      encoder = new VPXEncoder();
      // log the bitrate: the served encoder takes its bitrate from the media service configuration
      String bitrateParameter = outputFormat.getFormatParameter("bitrate");
      if (bitrateParameter != null) {
    	  // The parameter is parsed as a double and truncated, so "500000.0" gives 500000.
    	  int bitrate = Double.valueOf(bitrateParameter).intValue();
          logger.debug("Bitrate: {}", bitrate);
      }
      // set the input format
      Format in = encoder.setInputFormat(inputFormat);
      logger.trace("From encoder - In: {}", in);
      // set the output format
      Format out = encoder.setOutputFormat(new VideoFormat("VP8", outputFormat.getSize(), Format.NOT_SPECIFIED, Format.byteArray, outputFormat.getFrameRate()));
      logger.trace("From encoder - Out: {}", out);
      // open
      try {
          // open the encoder
          encoder.open();
      } catch (ResourceUnavailableException e) {
          logger.warn("Exception in encoder open", e);
          // A failed open leaves encoder null, so later frames take the 100 ms sleep path.
          encoder = null;
      }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // The value changes whenever the encoder is replaced or cleared, and it is also used in the
    // thread name.
    return prime * (int) (createdNanos ^ (createdNanos >>> 32))  +
            ((encoder == null) ? 0 : encoder.hashCode());
  }

  @Override
  public String toString() {
	return String.format("VP8Stream [queue length=%s, started=%s, encoder=%s]", (bufferQueue != null ? bufferQueue.size() : -1), started, encoder);
  }

}
