package com.veldano.io.rtcp;

import java.io.DataInputStream;
import java.io.IOException;

import net.sf.fmj.media.rtp.RTCPCompoundPacket;
import net.sf.fmj.media.rtp.RTCPPacket;
import net.sf.fmj.media.rtp.RTCPRRPacket;
import net.sf.fmj.media.rtp.RTCPSRPacket;
import net.sf.fmj.media.rtp.util.BadFormatException;

import org.jitsi.impl.neomedia.rtcp.RTCPPacketParserEx;

/**
 * Parses (compound) RTCP, including the feedback packets, into FMJ packets; REMB comes out as
 * {@link RTCPREMBPacket}. Unless reduced-size RTCP is allowed, a compound must start with a sender or
 * receiver report.
 */
public class RTCPPacketParser extends RTCPPacketParserEx {

    private volatile boolean reducedSize;

    /**
     * Parses the RTCP between two indexes of a buffer.
     *
     * @param data the buffer
     * @param off index of the first byte
     * @param end index after the last byte (offset plus length)
     * @return the compound packet
     * @throws BadFormatException if the data is not valid RTCP
     */
    @Override
    public RTCPPacket parse(byte[] data, int off, int end) throws BadFormatException {
        RTCPCompoundPacket compound = (RTCPCompoundPacket) super.parse(data, off, end - off);
        if (!reducedSize) {
            RTCPPacket first = compound.packets.length > 0 ? compound.packets[0] : null;
            if (!(first instanceof RTCPSRPacket || first instanceof RTCPRRPacket)) {
                throw new BadFormatException("Compound RTCP does not start with SR or RR");
            }
        }
        return compound;
    }

    @Override
    protected RTCPPacket parse(RTCPCompoundPacket base, int firstbyte, int type, int length, DataInputStream in) throws BadFormatException, IOException {
        RTCPPacket packet = super.parse(base, firstbyte, type, length, in);
        if (packet instanceof org.jitsi.impl.neomedia.rtcp.RTCPREMBPacket) {
            packet = new RTCPREMBPacket((org.jitsi.impl.neomedia.rtcp.RTCPREMBPacket) packet);
        }
        return packet;
    }

    /**
     * Allows reduced-size RTCP (RFC 5506): packets that do not start with a report.
     */
    public void setReducedSize(boolean reducedSize) {
        this.reducedSize = reducedSize;
    }

}
