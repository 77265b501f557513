package com.veldano.io.rtcp;

import com.veldano.io.rtp.RTPConnectorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.sf.fmj.media.rtp.RTCPReportBlock;

/**
 * RTCP sender report that can be written straight to an RTP connector output stream.
 */
public class RTCPSRPacket extends net.sf.fmj.media.rtp.RTCPSRPacket {

    /**
     * @param ssrc the sender's SSRC, as int or as the unsigned long of FMJ's streams
     * @param reports the report blocks
     */
    public RTCPSRPacket(long ssrc, RTCPReportBlock[] reports) {
        super((int) ssrc, reports);
    }

    /**
     * Assembles the report and writes it to the given stream, which protects and sends it.
     *
     * @param out the output stream of the connector
     */
    public void assemble(RTPConnectorOutputStream out) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(calcLength());
        try {
            assemble(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writing to a byte array does not fail
            throw new UncheckedIOException(e);
        }
        out.write(bytes.toByteArray(), 0, bytes.size());
    }

}
