package com.veldano.webrtc.codec;

import com.veldano.webrtc.codec.util.NALUtil;
import com.veldano.webrtc.model.MediaSample;

import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;

import org.jitsi.utils.MediaType;

/**
 * Passes RTMP AVC video through without decoding: each FLV tag body (length-prefixed NAL units, or a sequence
 * header with SPS and PPS) becomes a list of NAL units in Annex-B form (start code in front) for the H.264
 * packetizer.
 */
public class H264PassThruVideoDecoder extends RTMPVideoCodec {

    private static final int NAL_IDR = 5;

    private static final int NAL_SPS = 7;

    private static final int NAL_PPS = 8;

    /**
     * Splits a sample into NAL units. A sequence header gives its parameter sets as critical samples (as are SPS and PPS within a frame); an IDR frame
     * that carries no SPS gets the last parameter sets in front, so a decoder can start there. IDR units are flagged
     * key frame, and when the sample ends its frame the last unit gets the RTP marker.
     *
     * @param sample FLV video tag body
     * @param frameEnd true when this is the last sample with its timestamp
     * @return NAL units, each in its own sample with the input's start time
     */
    public List<MediaSample> addData(MediaSample sample, boolean frameEnd) {
        byte[] tag = sample.bufferAsBytes();
        long ts = sample.getStartTime();
        List<MediaSample> units = new ArrayList<>();
        if (sample.isCritical()) {
            readConfig(tag);
            for (byte[] set : parameterSets) {
                units.add(MediaSample.build(ts, set, MediaType.VIDEO, true));
            }
        } else {
            boolean idr = false, sps = false;
            int pos = TAG_HEADER_SIZE;
            while (pos + nalLengthSize <= tag.length) {
                int len = 0;
                for (int i = 0; i < nalLengthSize; i++) {
                    len = (len << 8) | (tag[pos++] & 0xff);
                }
                if (len <= 0 || len > tag.length - pos) {
                    log.debug("Bad NAL unit length: {} remaining: {}", len, tag.length - pos);
                    break;
                }
                byte[] unit = new byte[NALUtil.NAL_PREFIX.length + len];
                System.arraycopy(NALUtil.NAL_PREFIX, 0, unit, 0, NALUtil.NAL_PREFIX.length);
                System.arraycopy(tag, pos, unit, NALUtil.NAL_PREFIX.length, len);
                int type = NALUtil.readNalType(tag[pos]);
                MediaSample nal = MediaSample.build(ts, unit, MediaType.VIDEO, type == NAL_SPS || type == NAL_PPS);
                if (type == NAL_IDR) {
                    nal.setFlags(Buffer.FLAG_KEY_FRAME);
                    idr = true;
                }
                sps |= type == NAL_SPS;
                units.add(nal);
                pos += len;
            }
            if (idr && !sps) {
                for (int i = 0; i < parameterSets.size(); i++) {
                    units.add(i, MediaSample.build(ts, parameterSets.get(i), MediaType.VIDEO, true));
                }
            }
        }
        if (frameEnd && !units.isEmpty()) {
            MediaSample last = units.get(units.size() - 1);
            last.setFlags(last.getFlags() | Buffer.FLAG_RTP_MARKER);
        }
        return units;
    }

}
