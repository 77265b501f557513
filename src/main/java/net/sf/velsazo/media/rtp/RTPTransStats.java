package net.sf.velsazo.media.rtp;

import javax.media.rtp.TransmissionStats;

/**
 * Counters of what a send stream has transmitted; the sink stream updates them as it writes.
 */
public class RTPTransStats implements TransmissionStats {

	/** RTP packets sent */
	public int total_pdu;

	/** Payload bytes sent */
	public int total_bytes;

	/** RTCP sender reports sent */
	public int total_rtcp;

	@Override
	public int getPDUTransmitted() {
		return total_pdu;
	}

	@Override
	public int getBytesTransmitted() {
		return total_bytes;
	}

	@Override
	public int getRTCPSent() {
		return total_rtcp;
	}

}
