package com.veldano.io.rtp;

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
        assemble(len, false);
    }

}
