package com.veldano.io.rtcp;

import com.veldano.io.rtp.RTPConnectorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
     * @throws IOException if the report cannot be assembled
     */
    public void assemble(RTPConnectorOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(calcLength());
        assemble(new DataOutputStream(bytes));
        out.write(bytes.toByteArray(), 0, bytes.size());
    }

}
