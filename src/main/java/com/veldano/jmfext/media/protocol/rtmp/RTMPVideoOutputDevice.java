package com.veldano.jmfext.media.protocol.rtmp;

import com.veldano.io.amf.ComDataEvent;
import com.veldano.io.amf.classes.StreamData;
import com.veldano.jmfext.media.protocol.OutputMediaDevice;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.webrtc.stream.MuxMaster;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.media.Buffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Constants;

/**
 * Publisher side video. H.264: the depacketized NAL units of a WebRTC publisher are gathered into
 * frames (by time stamp, ended by the RTP marker) and handed to the MuxMaster as RTMP AVC video;
 * SPS and PPS go into an AVC sequence header sent before every key frame (Red5 may send its stored
 * one to a player that joins after the player's first frames), and frames wait for a key frame
 * after the start or an unmute. VP8 cannot go into an RTMP stream: its frames are emitted to the
 * stream's side streams as they are.
 */
public class RTMPVideoOutputDevice extends OutputMediaDevice {

    private final MuxMaster muxMaster;

    // NAL units (without start code) of the frame being gathered and its time in ms
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream(65536);

    private long frameTime = Long.MIN_VALUE;

    private boolean frameHasIdr;

    private byte[] sps, pps;

    private boolean configPending;

    private boolean waitForKeyFrame = true;

    // VP8 frame size, from the last key frame
    private Dimension vp8Size = new Dimension();

    public RTMPVideoOutputDevice(MuxMaster muxMaster, ParameterizedVideoFormat format) {
        super(format);
        this.muxMaster = muxMaster;
    }

    /**
     * Takes one NAL unit with its start code; its time stamp (ns) is the media time and the RTP
     * marker ends the frame. VP8 frames are left to {@link #onPassThru}.
     */
    @Override
    public synchronized void onReceive(Buffer buffer) {
        if (muted || buffer.getLength() <= 0 || !"h264".equals(getEncodingName())) {
            return;
        }
        long time = buffer.getTimeStamp() / 1000000L;
        if (time != frameTime) {
            flushFrame();
            frameTime = time;
        }
        byte[] nal = stripStartCode(bytesOf(buffer));
        if (nal.length > 0) {
            switch (nal[0] & 0x1f) {
                case 7:
                    configPending |= !Arrays.equals(sps, nal);
                    sps = nal;
                    break;
                case 8:
                    configPending |= !Arrays.equals(pps, nal);
                    pps = nal;
                    break;
                case 9:
                    // access unit delimiters are not carried in FLV
                    break;
                default:
                    frameHasIdr |= (nal[0] & 0x1f) == 5;
                    frame.write(nal.length >>> 24);
                    frame.write(nal.length >>> 16);
                    frame.write(nal.length >>> 8);
                    frame.write(nal.length);
                    frame.write(nal, 0, nal.length);
            }
        }
        if ((buffer.getFlags() & Buffer.FLAG_RTP_MARKER) != 0) {
            flushFrame();
        }
    }

    /**
     * Emits the VP8 frame as received to the stream's side streams.
     */
    @Override
    public void onPassThru(Buffer vp8) {
        if (muted || vp8.getLength() <= 0) {
            return;
        }
        byte[] data = bytesOf(vp8);
        // a key frame carries the frame size after its start code
        if ((data[0] & 1) == 0 && data.length >= 10) {
            vp8Size = new Dimension(((data[7] & 0xff) << 8 | (data[6] & 0xff)) & 0x3fff, ((data[9] & 0xff) << 8 | (data[8] & 0xff)) & 0x3fff);
        }
        StreamData streamData = StreamData.build(Constants.TYPE_VIDEO_DATA, (int) (vp8.getTimeStamp() / 1000000L), vp8.getFlags(), RTPCodecEnum.VP8.getEncodingName(), data, vp8Size);
        muxMaster.getProStream().getReceiver().dispatchEvent(ComDataEvent.build(streamData));
    }

    private void flushFrame() {
        if (frame.size() == 0) {
            return;
        }
        int timestamp = (int) frameTime;
        if ((configPending || frameHasIdr) && sps != null && pps != null) {
            configPending = !dispatch(avcConfig(sps, pps), timestamp);
        }
        // a decoder can start only from a key frame after the sequence header
        if (waitForKeyFrame && (!frameHasIdr || sps == null || pps == null)) {
            log.trace("Frame at {} dropped while waiting for a key frame", timestamp);
        } else {
            waitForKeyFrame = false;
            byte[] nals = frame.toByteArray();
            byte[] tag = new byte[nals.length + 5];
            tag[0] = (byte) (frameHasIdr ? 0x17 : 0x27);
            tag[1] = 1;
            System.arraycopy(nals, 0, tag, 5, nals.length);
            dispatch(tag, timestamp);
        }
        frame.reset();
        frameHasIdr = false;
    }

    /**
     * The AVC sequence header: an AVCDecoderConfigurationRecord with one SPS and one PPS.
     */
    static byte[] avcConfig(byte[] sps, byte[] pps) {
        byte[] tag = new byte[16 + sps.length + pps.length];
        tag[0] = 0x17;
        // tag[1] = 0: sequence header, composition time 0
        tag[5] = 1;
        tag[6] = sps[1];
        tag[7] = sps[2];
        tag[8] = sps[3];
        tag[9] = (byte) 0xff;
        tag[10] = (byte) 0xe1;
        tag[11] = (byte) (sps.length >>> 8);
        tag[12] = (byte) sps.length;
        System.arraycopy(sps, 0, tag, 13, sps.length);
        int pos = 13 + sps.length;
        tag[pos++] = 1;
        tag[pos++] = (byte) (pps.length >>> 8);
        tag[pos++] = (byte) pps.length;
        System.arraycopy(pps, 0, tag, pos, pps.length);
        return tag;
    }

    private static byte[] stripStartCode(byte[] data) {
        int start = 0;
        while (start < data.length - 1 && data[start] == 0) {
            start++;
        }
        if (start >= 2 && data[start] == 1) {
            return Arrays.copyOfRange(data, start + 1, data.length);
        }
        return data;
    }

    private boolean dispatch(byte[] tag, int timestamp) {
        VideoData video = new VideoData(IoBuffer.wrap(tag));
        video.setTimestamp(timestamp);
        try {
            muxMaster.addPacket(video);
            return true;
        } catch (Exception e) {
            log.warn("Exception adding video to {}", muxMaster.getPublishedName(), e);
            return false;
        }
    }

    @Override
    public synchronized void mute(boolean mute) {
        super.mute(mute);
        if (mute) {
            frame.reset();
            frameHasIdr = false;
            waitForKeyFrame = true;
            muxMaster.muteVideo();
        }
    }

    @Override
    public synchronized void destroy() {
        frame.reset();
        frameHasIdr = false;
        sps = null;
        pps = null;
        waitForKeyFrame = true;
    }

}
