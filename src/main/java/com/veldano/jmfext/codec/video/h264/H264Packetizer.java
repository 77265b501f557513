package com.veldano.jmfext.codec.video.h264;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.codec.video.h264.Packetizer;
import org.jitsi.service.neomedia.codec.Constants;

/**
 * H.264 RTP packetizer (single NAL unit and FU-A packets). Its input is H.264 NAL units with start
 * codes, so the output format can be set before any input format. The served packetizer gives all
 * fragments of a NAL unit one size, zero-filling the last; the fill is cut off here (a NAL unit
 * never ends in a zero byte once its trailing zeros are dropped, which the packetizer does).
 */
public class H264Packetizer extends Packetizer {

    @Override
    public Format setOutputFormat(Format format) {
        if (inputFormat == null) {
            setInputFormat(new VideoFormat(Constants.H264));
        }
        return super.setOutputFormat(format);
    }

    @Override
    public int process(Buffer input, Buffer output) {
        int result = super.process(input, output);
        byte[] data = (byte[]) output.getData();
        int offset = output.getOffset();
        int length = output.getLength();
        // the last fragment of an FU-A: type 28 with the end bit
        if (data != null && length > 2 && (data[offset] & 0x1f) == 28 && (data[offset + 1] & 0x40) != 0) {
            while (length > 2 && data[offset + length - 1] == 0) {
                length--;
            }
            output.setLength(length);
        }
        return result;
    }

}
