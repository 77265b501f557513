package com.veldano.webrtc.stream;

import com.veldano.jmfext.codec.video.h264.H264Packetizer;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.H264MediaDevice;
import com.veldano.jmfext.media.protocol.rtp.h264.H264Stream;
import com.veldano.jmfext.media.rtp.IRTPOutputDevice;
import com.veldano.webrtc.codec.H264PassThruVideoDecoder;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.model.VideoContextInfo;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.format.VideoMediaFormatImpl;

/**
 * Concrete handler of video output for the transcoder. Samples are split into packets by the pass-through
 * decoder and offered to the H264 stream.
 *
 */
class H264VideoDeviceWrapper extends RTCVideoOutputDevice implements IRTPOutputDevice {

    private H264Packetizer packetizer;

    // stores the last timestamp of media received
    private long lastTimeStamp;

    // stores the last reported media sample
    private MediaSample lastSample;

    public H264VideoDeviceWrapper(IBufferHandler handler) {
        this.bufferHandler = handler;
    }

    /**
     * Processes the incoming sample and offers the resulting packets to the stream.
     * 
     * @param mediaSample to process
     */
    @Override
    public void process(MediaSample mediaSample) {
        if (log.isTraceEnabled()) {
            log.trace("process: {} with device: {}", mediaSample, device);
        }
        // if there isnt a device yet and the sample is critical
        if (getDevice() == null && mediaSample.isCritical()) {
            // we should have an initialized decoder, set the owner
            decoder.setOwner(this);
            // set the packetization mode
            decoder.setPacketizationMode(packetizationMode);
            // if the incoming sample hasnt been pre-decoded, or forwarded from a previous wrapper
            if (!mediaSample.isDecoded()) {
                // decode to pick up the video info
                decoder.decode(mediaSample);
            }
            // get the video dimensions
            VideoContextInfo videoInfo = decoder.getVideoInfo();
            log.debug("Decoder info: {}", videoInfo);
            // get the dimension for the video
            dim = videoInfo.getSize();
            // A non-positive size means the decoder has not parsed the stream yet. Returning here
            // leaves the sample out of lastSample.
            if (dim.width <= 0 || dim.height <= 0) {
                // decoder is not ready yet
                log.debug("Video decoder not ready or incompatible {}", decoder);
                dim = null;
                return;
            }
            // update the format with the actual size
            if (getFormat() != null && getFormat().getSize() != null) {
                // The existing format's size object is updated in place.
                getFormat().getSize().setSize(dim);
            }
            // make the device
            onFormatChanged();
        }
        // to be packetized and sent as downstream buffers
        MediaSample workingSample = null;
        // set when the timestamp moved on to the next frame
        boolean frameEnd = false;
        // check for empty / null of last sample
        if (lastSample != null) {
            // Output lags by one sample: each call sends the previous sample and holds the new
            // one. For samples A and B at 100 and C at 133, B's call sends A with the flag false,
            // and C's call sends B with it true. The flag marks the last sample carrying a
            // timestamp.
            if (mediaSample.getStartTime() > lastTimeStamp) {
                // set the ref as the working sample
                workingSample = lastSample;
                // replace
                lastSample = mediaSample;
                // update timestamp
                lastTimeStamp = mediaSample.getStartTime();
                // we are on the next frame
                frameEnd = true;
            } else {
                // re-use
                workingSample = lastSample;
                // A timestamp that goes backwards simply replaces the stored one, so lastTimeStamp
                // can decrease.
                lastSample = mediaSample;
                lastTimeStamp = mediaSample.getStartTime();
            }
        } else {
            // set us up for the next run
            lastSample = mediaSample;
            // update timestamp
            lastTimeStamp = mediaSample.getStartTime();
            // nothing else to do at this point
            return;
        }
        // start off with nothing
        List<MediaSample> packets = null;
        // if theres a buffer to work with
        if (workingSample.hasBuffer()) {
            packets = ((H264PassThruVideoDecoder) decoder).addData(workingSample, frameEnd);
            // if there is an input stream
            H264Stream vidInStream = getH264Stream();
            // check for the stream
            if (vidInStream != null) {
                // grab the number of packets in the group
                int grpSize = packets.size();
                // An empty packet list leaves the stream's group size as it was.
                if (grpSize > 0) {
                    // update with the "current" packet size
                    vidInStream.setVideoGroupSize(grpSize);
                }
                // ensure we have the buffer handler set
                vidInStream.setBufferHandler(bufferHandler);
                if (log.isTraceEnabled()) {
                    log.trace("Offering sample to the datasource stream: {}", workingSample);
                }
                // offer to the stream
                for (MediaSample packet : packets) {
                    // A rejected packet is only logged and is not retried.
                    if (!vidInStream.offer(packet)) {
                        log.debug("Offer rejected");
                    }
                }
            } else {
                log.trace("Video stream was null, this is ok if not started yet");
            }
        } else {
            log.debug("Sample had no buffer");
        }
    }

    @Override
    public List<Buffer> packetize(Buffer buffer) {
        // The packetizer is created on first use and reused after that.
        if (packetizer == null) {
            try {
                packetizer = new H264Packetizer();
                packetizer.setOutputFormat(H264MediaDevice.FORMAT_H264_RTP);
                packetizer.open();
            } catch (Throwable t) {
                log.warn("Exception opening packetizer", t);
                // nothing is packetized; the next call makes the packetizer again
                packetizer = null;
                return new LinkedList<>();
            }
        }
        List<Buffer> packetList = new LinkedList<>();
        // process the sample
        Buffer packet = new Buffer();
        int result = packetizer.process(buffer, packet);
        // if processing was successful
        if (result == PlugIn.BUFFER_PROCESSED_OK) {
            log.debug("Input: {} packetized output: {}", buffer, packet);
            packetList.add(packet);
        }
        return packetList;
    }

    /**
     * Called to release resources.
     * 
     */
    @Override
    public void close() {
        super.close();
        if (packetizer != null) {
            packetizer.close();
        }
    }

    /**
     * Returns the data store stream from the abstract media device used by the media source.
     * 
     * @return H264Stream stream
     */
    public H264Stream getH264Stream() {
        // The stream is fetched from the device on every call, and is started the first time it is
        // seen unstarted.
        H264Stream vidInStream = null;
        // get the device
        MediaDeviceImpl device = getDevice();
        if (device != null) {
            // take the abstract stream from the data source
            vidInStream = (H264Stream) ((H264MediaDevice) device).getDataSource().getStream();
            // make sure its started
            if (vidInStream != null && !vidInStream.isStarted()) {
                try {
                    // physically start the stream
                    vidInStream.start();
                } catch (IOException e) {
                    // A failed start is only logged, and the unstarted stream is still returned.
                    log.warn("Exception on stream start", e);
                }
            } else {
                log.trace("Stream was {}", (vidInStream == null ? "null" : vidInStream.isStarted() ? "started" : "not started"));
            }
        }
        return vidInStream;
    }

    @Override
    public void setInputFormat(Format format) {
        // The cast means a non-video format fails here with ClassCastException.
        inputFormat = (VideoFormat) format;
    }

    @Override
    public void setFormat(VideoMediaFormatImpl format) {
        // set the format
        super.setFormat(format);
        // if the device isnt already made, make it
        if (getDevice() == null) {
            // make the devices
            onFormatChanged();
        }
    }

    @Override
    public void onFormatChanged() {
        // check on the null media device
        if (device.get().equals(NULL_MEDIA_DEVICE)) {
            // check on our video size
            log.debug("makeDevice outgoing dimension: {}", dim);
            // dim stays null until a critical sample yields a positive size, so an earlier
            // setFormat creates nothing.
            if (dim != null) {
                // setup attributes
                Map<String, String> fmtp = new HashMap<>();
                // signal packetization mode
                fmtp.put("packetization-mode", packetizationMode + "");
                // transfer bitrate setting
                fmtp.put("bitrate", bitrate + "");
                // create the format
                ParameterizedVideoFormat outFormat = new ParameterizedVideoFormat("h264/rtp", dim, Format.NOT_SPECIFIED, Format.byteArray, 0.0F, fmtp);
                // create the device with the format
                if (device.compareAndSet(NULL_MEDIA_DEVICE, new H264MediaDevice("copy", outFormat))) {
                    log.trace("Created: {}", device);
                }
            } else {
                log.debug("Cannot make device with current dimension: {}", dim);
            }
        }
    }

    /**
     * Does nothing for this device.
     * 
     * @param dim
     */
    @Override
    public void reinit(Dimension dim) {
    }

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("H264VideoDeviceWrapper [");
        sb.append("lastTimeStamp=");
        sb.append(lastTimeStamp);
        sb.append(']');
        return sb.toString();
    }

    @Override
    protected void finalize() throws Throwable {
        // Throwables are rethrown, but super.finalize still runs.
        try {
            // clean up the device
            ((IVeldaNoMediaDevice) getDevice()).destroy();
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

    @Override
    public Object getStream() {
        return getH264Stream();
    }

}
