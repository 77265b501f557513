package com.veldano.webrtc.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.model.MediaSample;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.media.Buffer;

import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

class H264PassThruVideoDecoderTest {

    /** baseline SPS, profile-level-id 42c01f, 640x368 macroblocks cropped to 640x360 */
    private static final byte[] SPS = { 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xbf, (byte) 0xe5, 0x40 };

    private static final byte[] PPS = { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };

    private static final byte[] IDR = { 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33 };

    private static final byte[] SEI = { 0x06, 0x05, 0x01, (byte) 0x80 };

    @Test
    void sequenceHeaderAndFrameGiveAnnexBUnits() {
        // FLV AVC sequence header: 0x17, packet type 0, composition time, AVCDecoderConfigurationRecord
        byte[] header = concat(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x1f, (byte) 0xff, (byte) 0xe1, 0, (byte) SPS.length }, SPS, new byte[] { 1, 0, (byte) PPS.length }, PPS);
        // FLV AVC key frame: 0x17, packet type 1, composition time, 4-byte length-prefixed NAL units
        byte[] frame = concat(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, (byte) SEI.length }, SEI, new byte[] { 0, 0, 0, (byte) IDR.length }, IDR);

        H264PassThruVideoDecoder decoder = new H264PassThruVideoDecoder();
        MediaSample config = MediaSample.build(40, header, MediaType.VIDEO, true);
        decoder.decode(config);
        assertEquals(new Dimension(640, 360), decoder.getVideoInfo().getSize());
        assertEquals("42c01f", decoder.getVideoInfo().getProfile());

        List<MediaSample> sets = decoder.addData(config, false);
        assertEquals(2, sets.size());
        assertArrayEquals(annexB(SPS), sets.get(0).bufferAsBytes());
        assertArrayEquals(annexB(PPS), sets.get(1).bufferAsBytes());
        assertTrue(sets.get(0).isCritical() && sets.get(1).isCritical());

        // a key frame without SPS gets the parameter sets in front; the frame end marks the last unit
        List<MediaSample> units = decoder.addData(MediaSample.build(40, frame, MediaType.VIDEO), true);
        assertEquals(4, units.size());
        assertArrayEquals(annexB(SPS), units.get(0).bufferAsBytes());
        assertArrayEquals(annexB(SEI), units.get(2).bufferAsBytes());
        assertArrayEquals(annexB(IDR), units.get(3).bufferAsBytes());
        Buffer idr = units.get(3).toBuffer(false);
        assertEquals(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_RTP_MARKER, idr.getFlags());
        assertEquals(40L, idr.getTimeStamp());
        assertEquals(0, units.get(2).getFlags());
    }

    private static byte[] annexB(byte[] nal) {
        return concat(new byte[] { 0, 0, 0, 1 }, nal);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + p.length);
            System.arraycopy(p, 0, out, at, p.length);
        }
        return out;
    }

}
