package com.veldano.jmfext.media.protocol.rtp.h264;

import com.veldano.jmfext.codec.video.h264.H264Packetizer;
import com.veldano.jmfext.media.protocol.rtp.SampleDataSource;
import com.veldano.jmfext.media.protocol.rtp.SampleStream;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import javax.media.Buffer;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;

import org.jitsi.service.neomedia.codec.Constants;

/**
 * Packetizes H.264 NAL units into RTP payloads (single NAL unit or FU-A). The NAL units of one
 * sample group are offered one by one after the group size is set; the last packet of a unit that
 * ends its frame (RTP marker flag on the sample) carries the RTP marker, and every packet of a
 * group holding an IDR slice, SPS or PPS is flagged as key frame. SPS and PPS packets carry
 * FLAG_NO_DROP, the mark of decoder configuration.
 */
public class H264Stream extends SampleStream {

    private static final byte[] START_CODE = { 0, 0, 0, 1 };

    private static final VideoFormat NAL_FORMAT = new VideoFormat(Constants.H264);

    private H264Packetizer packetizer;

    // whether the current group holds an IDR slice or parameter set
    private boolean keyFrame;

    public H264Stream(SampleDataSource dataSource, FormatControl formatControl) {
        super(dataSource, formatControl);
    }

    /**
     * Starts a new group of the given number of NAL units.
     *
     * @param size NAL units in the group
     */
    public synchronized void setVideoGroupSize(int size) {
        keyFrame = false;
        IBufferHandler handler = getBufferHandler();
        if (handler != null) {
            handler.setVideoGroupSize(size);
        }
    }

    @Override
    protected synchronized boolean encode(MediaSample sample) {
        if (packetizer == null) {
            packetizer = new H264Packetizer();
            packetizer.setOutputFormat(getFormat());
            try {
                packetizer.open();
            } catch (ResourceUnavailableException e) {
                log.warn("Packetizer could not be opened", e);
                packetizer = null;
                return false;
            }
        }
        byte[] nal = sample.bufferAsBytes();
        // the packetizer splits at start codes, so a bare NAL unit gets one
        if (!hasStartCode(nal)) {
            byte[] prefixed = new byte[nal.length + START_CODE.length];
            System.arraycopy(START_CODE, 0, prefixed, 0, START_CODE.length);
            System.arraycopy(nal, 0, prefixed, START_CODE.length, nal.length);
            nal = prefixed;
        }
        int type = nal[nal[2] == 1 ? 3 : 4] & 0x1f;
        keyFrame |= (type == 5 || type == 7 || type == 8);
        boolean frameEnd = (sample.getFlags() & Buffer.FLAG_RTP_MARKER) != 0;
        long startTime = sample.getStartTime();
        Buffer input = new Buffer();
        input.setData(nal);
        input.setOffset(0);
        input.setLength(nal.length);
        input.setFormat(NAL_FORMAT);
        input.setTimeStamp(startTime * 1000000L);
        int result;
        do {
            Buffer payload = new Buffer();
            result = packetizer.process(input, payload);
            if ((result & PlugIn.BUFFER_PROCESSED_FAILED) != 0 || payload.isDiscard() || payload.getLength() <= 0) {
                return false;
            }
            boolean lastPacket = (result & PlugIn.INPUT_BUFFER_NOT_CONSUMED) == 0;
            int flags = payload.getFlags() & ~(Buffer.FLAG_RTP_MARKER | Buffer.FLAG_KEY_FRAME | Buffer.FLAG_NO_DROP);
            if (lastPacket && frameEnd) {
                flags |= Buffer.FLAG_RTP_MARKER;
            }
            if (keyFrame) {
                flags |= Buffer.FLAG_KEY_FRAME;
            }
            if (type == 7 || type == 8) {
                flags |= Buffer.FLAG_NO_DROP;
            }
            payload.setFlags(flags);
            payload.setFormat(getFormat());
            payload.setTimeStamp(startTime * 1000000L);
            payload.setRtpTimeStamp(startTime * 90L);
            handOut(payload);
        } while ((result & PlugIn.INPUT_BUFFER_NOT_CONSUMED) != 0);
        return true;
    }

    private static boolean hasStartCode(byte[] data) {
        return data.length > 4 && data[0] == 0 && data[1] == 0 && (data[2] == 1 || (data[2] == 0 && data[3] == 1));
    }

    @Override
    protected synchronized void release() {
        if (packetizer != null) {
            packetizer.close();
            packetizer = null;
        }
    }

    @Override
    protected boolean isVideo() {
        return true;
    }

}
