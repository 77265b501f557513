package com.veldano.webrtc.codec;

import com.veldano.jmfext.media.rtp.IRTPOutputDevice;
import com.veldano.webrtc.codec.util.NALUtil;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.model.VideoContextInfo;
import com.veldano.webrtc.stream.RTCVideoOutputDevice;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the decoders of RTMP (FLV) AVC video. It reads the AVC sequence header (AVCDecoderConfigurationRecord)
 * for the NAL length size, the parameter sets, the profile-level-id and the picture size; a size change is passed
 * on to the owning output device.
 */
public class RTMPVideoCodec {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /** bytes of FLV video tag header before the AVC payload: frame/codec, packet type, composition time */
    protected static final int TAG_HEADER_SIZE = 5;

    protected RTCVideoOutputDevice owner;

    protected int packetizationMode = 1;

    /** bytes of the length in front of each NAL unit of a frame */
    protected int nalLengthSize = 4;

    /** SPS and PPS of the last sequence header, each with the start code in front */
    protected List<byte[]> parameterSets = new ArrayList<>();

    private Dimension size = new Dimension();

    private String profile = "";

    public void setOwner(RTCVideoOutputDevice owner) {
        this.owner = owner;
    }

    public void setPacketizationMode(int mode) {
        packetizationMode = mode;
    }

    /**
     * Reads the sequence header of a configuration sample; other samples pass unchanged.
     *
     * @param sample FLV video tag body
     */
    public void decode(MediaSample sample) {
        if (sample.isCritical()) {
            readConfig(sample.bufferAsBytes());
        }
    }

    public VideoContextInfo getVideoInfo() {
        return new VideoContextInfo(size, profile);
    }

    /**
     * Reads an AVC sequence header tag body. A size other than a known earlier one re-initialises the owner.
     *
     * @param tag FLV video tag body
     */
    protected void readConfig(byte[] tag) {
        int pos = TAG_HEADER_SIZE;
        if (tag.length < pos + 6) {
            log.debug("Sequence header too short: {}", tag.length);
            return;
        }
        String newProfile = String.format("%02x%02x%02x", tag[pos + 1], tag[pos + 2], tag[pos + 3]);
        nalLengthSize = (tag[pos + 4] & 0x03) + 1;
        pos += 5;
        List<byte[]> sets = new ArrayList<>();
        byte[] sps = null;
        // SPS count in the low five bits, then (after the SPS) a PPS count byte
        for (int kind = 0; kind < 2 && pos < tag.length; kind++) {
            int count = (kind == 0) ? tag[pos++] & 0x1f : tag[pos++] & 0xff;
            for (int i = 0; i < count && pos + 2 <= tag.length; i++) {
                int len = ((tag[pos] & 0xff) << 8) | (tag[pos + 1] & 0xff);
                pos += 2;
                if (len > tag.length - pos) {
                    break;
                }
                byte[] unit = new byte[NALUtil.NAL_PREFIX.length + len];
                System.arraycopy(NALUtil.NAL_PREFIX, 0, unit, 0, NALUtil.NAL_PREFIX.length);
                System.arraycopy(tag, pos, unit, NALUtil.NAL_PREFIX.length, len);
                sets.add(unit);
                if (kind == 0 && sps == null) {
                    sps = new byte[len];
                    System.arraycopy(tag, pos, sps, 0, len);
                }
                pos += len;
            }
        }
        parameterSets = sets;
        profile = newProfile;
        if (sps != null) {
            Dimension newSize = NALUtil.readPictureSize(sps);
            boolean changed = size.width > 0 && !size.equals(newSize);
            size = newSize;
            log.debug("Sequence header profile: {} size: {} NAL length size: {} packetization mode: {}", profile, size, nalLengthSize, packetizationMode);
            if (changed && owner instanceof IRTPOutputDevice) {
                ((IRTPOutputDevice) owner).reinit(new Dimension(size));
            }
        }
    }

    /**
     * Releases the parameter sets held.
     */
    public void close() {
        parameterSets = new ArrayList<>();
    }

}
