package com.veldano.io.rtp;

import net.sf.fmj.media.rtp.util.Packet;

/**
 * An RTP packet the sink stream fills and assembles before the SRTP transformer protects it.
 */
public class RTPPacket extends net.sf.fmj.media.rtp.util.RTPPacket {

    /**
     * Writes the header and payload into a new data array of the given length.
     *
     * @param len the packet length, as {@link #calcLength()} gives it
     */
    public void assemble(int len) {
        // the payload is read from the base packet; the sink stream puts it in this packet's own data
        if (base == null) {
            base = new Packet();
            base.data = data;
        }
        assemble(len, false);
    }

}
