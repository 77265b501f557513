package com.veldano.io.rtcp;

import com.veldano.io.rtp.RTPConnectorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * REMB (receiver estimated maximum bitrate) feedback packet, with 32-bit SSRCs as ints.
 */
public class RTCPREMBPacket extends org.jitsi.impl.neomedia.rtcp.RTCPREMBPacket {

    /**
     * @param senderSSRC SSRC of the packet sender (an int SSRC widens to it)
     * @param mediaSSRC SSRC of the media source, 0 for REMB
     * @param bitrate the estimated maximum bitrate in bits per second
     * @param dest the SSRCs the estimate applies to
     */
    public RTCPREMBPacket(long senderSSRC, long mediaSSRC, long bitrate, int[] dest) {
        super(senderSSRC & 0xFFFFFFFFL, mediaSSRC & 0xFFFFFFFFL, bitrate, unsigned(dest));
    }

    /**
     * Takes over a REMB packet the parser has read.
     */
    RTCPREMBPacket(org.jitsi.impl.neomedia.rtcp.RTCPREMBPacket parsed) {
        super(parsed.senderSSRC, parsed.sourceSSRC, parsed.exp, parsed.mantissa, parsed.dest);
        base = parsed.base;
    }

    private static long[] unsigned(int[] ssrcs) {
        long[] dest = new long[ssrcs.length];
        for (int i = 0; i < ssrcs.length; i++) {
            dest[i] = Integer.toUnsignedLong(ssrcs[i]);
        }
        return dest;
    }

    /**
     * Assembles the packet and writes it to the given stream, which protects and sends it.
     *
     * @param out the output stream of the connector
     * @throws IOException if the packet cannot be assembled
     */
    public void assemble(RTPConnectorOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(calcLength());
        assemble(new DataOutputStream(bytes));
        out.write(bytes.toByteArray(), 0, bytes.size());
    }

}
