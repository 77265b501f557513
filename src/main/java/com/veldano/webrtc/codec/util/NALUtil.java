package com.veldano.webrtc.codec.util;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;

/**
 * H.264 NAL unit utilities: the Annex-B start code, NAL type names and the picture size held in a sequence
 * parameter set.
 */
public class NALUtil {

    /** Annex-B start code put in front of every NAL unit */
    public static final byte[] NAL_PREFIX = { 0, 0, 0, 1 };

    /** NAL unit type names, indexed by type */
    public static final String[] AVC_NAL_TYPES = { "Unspecified", "Coded slice (non-IDR)", "Slice data partition A", "Slice data partition B", "Slice data partition C", "Coded slice (IDR)", "SEI", "SPS", "PPS", "Access unit delimiter", "End of sequence", "End of stream", "Filler data", "SPS extension", "Prefix NAL unit", "Subset SPS", "Reserved 16", "Reserved 17", "Reserved 18", "Auxiliary slice", "Slice extension", "Slice extension (depth)", "Reserved 22", "Reserved 23", "STAP-A", "STAP-B", "MTAP16", "MTAP24", "FU-A", "FU-B", "Unspecified 30", "Unspecified 31" };

    /**
     * Returns the NAL unit type held in the low five bits of a NAL header byte.
     *
     * @param header NAL header byte
     * @return type 0-31
     */
    public static int readNalType(byte header) {
        return header & 0x1f;
    }

    /**
     * Reads the cropped picture size from a sequence parameter set (NAL header byte included).
     *
     * @param sps SPS NAL unit
     * @return size in pixels
     */
    public static Dimension readPictureSize(byte[] sps) {
        BitReader r = new BitReader(unescape(sps));
        r.skip(8); // NAL header
        int profile = r.bits(8);
        r.skip(16); // constraint flags and level
        r.ue(); // seq_parameter_set_id
        int chroma = 1;
        boolean separatePlanes = false;
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
            chroma = r.ue();
            if (chroma == 3) {
                separatePlanes = r.bits(1) == 1;
            }
            r.ue(); // bit depth luma
            r.ue(); // bit depth chroma
            r.skip(1); // qpprime_y_zero_transform_bypass_flag
            if (r.bits(1) == 1) { // scaling matrices present
                for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                    if (r.bits(1) == 1) {
                        skipScalingList(r, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        r.ue(); // log2_max_frame_num_minus4
        int pocType = r.ue();
        if (pocType == 0) {
            r.ue();
        } else if (pocType == 1) {
            r.skip(1);
            r.se();
            r.se();
            for (int i = r.ue(); i > 0; i--) {
                r.se();
            }
        }
        r.ue(); // max_num_ref_frames
        r.skip(1); // gaps_in_frame_num_value_allowed_flag
        int widthMbs = r.ue() + 1;
        int heightMapUnits = r.ue() + 1;
        int frameMbsOnly = r.bits(1);
        if (frameMbsOnly == 0) {
            r.skip(1); // mb_adaptive_frame_field_flag
        }
        r.skip(1); // direct_8x8_inference_flag
        int width = widthMbs * 16;
        int height = (2 - frameMbsOnly) * heightMapUnits * 16;
        if (r.bits(1) == 1) { // frame cropping
            boolean mono = chroma == 0 || separatePlanes;
            int cropX = mono || chroma == 3 ? 1 : 2;
            int cropY = (mono || chroma != 1 ? 1 : 2) * (2 - frameMbsOnly);
            width -= cropX * (r.ue() + r.ue());
            height -= cropY * (r.ue() + r.ue());
        }
        return new Dimension(width, height);
    }

    private static void skipScalingList(BitReader r, int size) {
        int last = 8, next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                next = (last + r.se() + 256) % 256;
            }
            last = (next == 0) ? last : next;
        }
    }

    /**
     * Drops the emulation prevention bytes (00 00 03 becomes 00 00).
     */
    private static byte[] unescape(byte[] nal) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(nal.length);
        int zeros = 0;
        for (byte b : nal) {
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = (b == 0) ? zeros + 1 : 0;
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Reads bits and Exp-Golomb codes, most significant bit first. Past the end it reads zeros.
     */
    private static class BitReader {

        private final byte[] data;

        private int pos;

        BitReader(byte[] data) {
            this.data = data;
        }

        int bits(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, pos++) {
                int bit = (pos >> 3) < data.length ? (data[pos >> 3] >> (7 - (pos & 7))) & 1 : 0;
                v = (v << 1) | bit;
            }
            return v;
        }

        void skip(int n) {
            pos += n;
        }

        int ue() {
            int zeros = 0;
            while (bits(1) == 0 && zeros < 32) {
                zeros++;
            }
            return (int) ((1L << zeros) - 1 + bits(zeros));
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }

}
