/*
 * Builds an RTCP compound packet out of a sender report, a receiver report, REMB, PLI and TMMBR
 * packets, then parses it back with RTCPPacketParser and checks the fields of each one. The same
 * bytes are then parsed again as a lone PLI, which is refused until the parser is put in
 * reduced-size mode.
 */
package com.veldano.io.rtcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import net.sf.fmj.media.rtp.RTCPCompoundPacket;
import net.sf.fmj.media.rtp.RTCPRRPacket;
import net.sf.fmj.media.rtp.RTCPReportBlock;
import net.sf.fmj.media.rtp.util.BadFormatException;

import org.jitsi.impl.neomedia.RTCPFeedbackMessagePacket;
import org.jitsi.impl.neomedia.rtcp.RTCPFBPacket;
import org.junit.jupiter.api.Test;

class RTCPPacketsTest {

    private static final int LOCAL = 0x01020304;

    private static final int REMOTE = 0x8A0B0C0D;

    @Test
    void compoundOfReportsAndFeedbackParsesBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes straight through to bytes, so writes through out and direct
        // writes to bytes land in the order they are made.
        DataOutputStream out = new DataOutputStream(bytes);
        // the parser takes an end index, so the compound starts after some other bytes
        bytes.write(new byte[3]);
        RTCPSRPacket sr = new RTCPSRPacket(LOCAL, new RTCPReportBlock[0]);
        sr.ntptimestampmsw = 3_900_000_000L;
        sr.ntptimestamplsw = 5;
        sr.rtptimestamp = 90_000;
        sr.packetcount = 7;
        sr.octetcount = 700;
        sr.assemble(out);
        new RTCPRRPacket(LOCAL, new RTCPReportBlock[] { new RTCPReportBlock(REMOTE, 25, 3, 1000, 12, 0, 0) }).assemble(out);
        new RTCPREMBPacket(LOCAL, 0, 1_000_000L, new int[] { REMOTE }).assemble(out);
        // pliStart and pliEnd bracket the bytes of the PLI alone, so the last two parses can read
        // just that packet from data.
        int pliStart = bytes.size();
        // The writer lambda reports every byte as written by returning len.
        new RTCPFeedbackMessagePacket(1, RTCPFBPacket.PSFB, LOCAL, REMOTE).writeTo((b, off, len) -> {
            bytes.write(b, off, len);
            return len;
        });
        int pliEnd = bytes.size();
        new RTCPTMMBRPacket(LOCAL, 0, 1_000_000L, new int[] { REMOTE }).assemble(out);
        byte[] data = bytes.toByteArray();

        RTCPPacketParser parser = new RTCPPacketParser();
        // Parsing runs from index 3 to the end, so the three leading bytes are skipped; the five
        // packets written before are expected back in order.
        RTCPCompoundPacket compound = (RTCPCompoundPacket) parser.parse(data, 3, data.length);
        assertEquals(5, compound.packets.length);

        net.sf.fmj.media.rtp.RTCPSRPacket parsedSr = (net.sf.fmj.media.rtp.RTCPSRPacket) compound.packets[0];
        assertEquals(LOCAL, parsedSr.ssrc);
        assertEquals(90_000, parsedSr.rtptimestamp);
        assertEquals(7, parsedSr.packetcount);
        assertEquals(700, parsedSr.octetcount);

        RTCPReportBlock block = ((RTCPRRPacket) compound.packets[1]).reports[0];
        // Casting to int compares only the low 32 bits, so the check holds whether getSSRC gives
        // REMOTE signed or unsigned.
        assertEquals(REMOTE, (int) block.getSSRC());
        assertEquals(25, block.getFractionLost());
        assertEquals(3, block.getNumLost());
        assertEquals(12, block.getJitter());

        RTCPREMBPacket remb = (RTCPREMBPacket) compound.packets[2];
        assertEquals(1_000_000L, remb.getBitrate());
        // REMOTE has its top bit set, so dest is expected to hold the unsigned value, not the
        // negative int.
        assertEquals(Integer.toUnsignedLong(REMOTE), remb.dest[0]);

        RTCPFBPacket pli = (RTCPFBPacket) compound.packets[3];
        // The PLI was written with RTCPFBPacket.PSFB, and it is expected back with type 206.
        assertEquals(206, pli.type);
        assertEquals(1, pli.fmt);
        assertEquals(Integer.toUnsignedLong(REMOTE), pli.sourceSSRC);

        // RFC 5104 TMMBR: FCI is the SSRC, then exp (6 bits), mantissa (17 bits), overhead (9 bits)
        RTCPFBPacket tmmbr = (RTCPFBPacket) compound.packets[4];
        assertEquals(205, tmmbr.type);
        assertEquals(RTCPTMMBRPacket.FMT, tmmbr.fmt);
        byte[] fci = tmmbr.fci;
        int exp = (fci[4] & 0xFF) >> 2;
        int mantissa = ((fci[4] & 0x03) << 15) | ((fci[5] & 0xFF) << 7) | ((fci[6] & 0xFF) >> 1);
        // The encoder may pick any split of the bitrate, e.g. 125000 << 3 or 15625 << 6 both give
        // 1,000,000, so the test checks only the product.
        assertEquals(1_000_000L, (long) mantissa << exp);

        // a lone feedback packet is valid only as reduced-size RTCP
        assertThrows(BadFormatException.class, () -> parser.parse(data, pliStart, pliEnd));
        // Reduced-size mode lets the same bytes parse into a compound whose first packet is the
        // feedback packet.
        parser.setReducedSize(true);
        assertTrue(((RTCPCompoundPacket) parser.parse(data, pliStart, pliEnd)).packets[0] instanceof RTCPFBPacket);
    }

}
