package com.veldano.io.rtcp;

import com.veldano.io.rtp.RTPConnectorOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

import net.sf.fmj.media.rtp.RTCPCompoundPacket;

import org.jitsi.impl.neomedia.RTCPFeedbackMessagePacket;
import org.jitsi.impl.neomedia.rtcp.RTCPFBPacket;

/**
 * RTCP TMMBR (temporary maximum media stream bit rate request) feedback packet.
 */
public class RTCPTMMBRPacket extends RTCPFBPacket {
	public final static int FMT=3;
	public int exp;
	public int mantissa;
	/* Only one SSRC for destination is included */
	public int[] dest;

	public RTCPTMMBRPacket(int senderSSRC, int mediaSSRC, int exp, int mantissa, int[] dest){
		// RTPFB (205) is the RTCP transport-layer feedback payload type, and FMT 3 selects TMMBR within
		// it.
		super(FMT, RTPFB, senderSSRC, mediaSSRC);

		this.exp = exp;
		this.mantissa = mantissa;
		this.dest = dest;
	}

	/**
	 * Picks the smallest exp whose shifted 17-bit maximum covers the bitrate. For 1,000,000:
	 * 0x1FFFF is 131071, and shifted by 3 it is 1048568, so exp is 3 and mantissa is 125000.
	 */
	public RTCPTMMBRPacket(int senderSSRC, int mediaSSRC, long bitrate, int[] dest){

		super(FMT, RTPFB, senderSSRC, mediaSSRC);

		exp = 0;
		for (int i = 0; i < 64; i++) {
			if (bitrate <= (0x1FFFFL << i)) {
				exp = i;
				break;
			}
		}

		mantissa = (int) bitrate >> exp;
		this.dest = dest;

	}


	/**
	 * Only fmt and type are fixed here. exp and mantissa stay 0 and dest stays null until they are
	 * set.
	 */
	public RTCPTMMBRPacket(RTCPCompoundPacket p) {
		super(p);
		this.fmt = FMT;
		this.type = RTPFB;
	}


	public int[] getDest() {
		return dest;
	}


	public void setDest(int[] dest) {
		this.dest = dest;
	}


	@Override
	public void assemble(DataOutputStream out) throws IOException {
		int len = calcLength();
		int pos = 0;

		byte data[] = new byte[len];

		/* First byte: V, P, FMT (fixed value) */
		data[pos++] = (byte) (0x80 | FMT);

		/* Second byte: Payload Type */
		data[pos++] = (byte) type;

		/* 2 bytes for length = packetLen/4 - 1 */
		int v = (len / 4) - 1;
		data[pos++] = (byte) ((v & 0xFF00) >> 8);
		data[pos++] = (byte) (v & 0xFF);

		/* 4 bytes for sender SSRC */
		RTCPFeedbackMessagePacket.writeSSRC(senderSSRC, data, pos);
		pos += 4;

		/* 4 bytes for the 0 */
		RTCPFeedbackMessagePacket.writeSSRC(0, data, pos);
		pos += 4;

		/* Writing SSRC of destinations */
		RTCPFeedbackMessagePacket.writeSSRC(dest[0], data, pos);
		pos += 4;

		/* Filling 6 bits for exp, 17 bits for mantissa and 9 bits (0) for the measured overhead */
		data[pos++] = (byte) (((exp & 0x3F) << 2) | ((mantissa & 0x18000) >> 15));
		data[pos++] = (byte) ((mantissa & 0x7F80) >> 7);
		data[pos++] = (byte) ((mantissa & 0x7F) << 1);

		out.write(data, 0, len);
	}

	/**
	 * Same byte layout as the DataOutputStream variant, written to the connector stream instead.
	 */
	public void assemble(RTPConnectorOutputStream os) throws IOException{

		int len = calcLength();
		int pos = 0;

		byte data[] = new byte[len];

		/* First byte: V, P, FMT (fixed value) */
		data[pos++] = (byte) (0x80 | FMT);

		/* Second byte: Payload Type */
		data[pos++] = (byte) type;

		/* 2 bytes for length = packetLen/4 - 1 */
		int v = (len / 4) - 1;
		data[pos++] = (byte) ((v & 0xFF00) >> 8);
		data[pos++] = (byte) (v & 0xFF);

		/* 4 bytes for sender SSRC */
		RTCPFeedbackMessagePacket.writeSSRC(senderSSRC, data, pos);
		pos += 4;

		/* 4 bytes for the 0 */
		RTCPFeedbackMessagePacket.writeSSRC(0, data, pos);
		pos += 4;

		/* Writing SSRC of destinations */
		RTCPFeedbackMessagePacket.writeSSRC(dest[0], data, pos);
		pos += 4;

		/* Filling 6 bits for exp, 17 bits for mantissa and 9 bits (0) for the measured overhead */
		data[pos++] = (byte) (((exp & 0x3F) << 2) | ((mantissa & 0x18000) >> 15));
		data[pos++] = (byte) ((mantissa & 0x7F80) >> 7);
		data[pos++] = (byte) ((mantissa & 0x7F) << 1);

		os.write(data, 0, len);
	}


	@Override
	public int calcLength() {
		return 20;
	}


	@Override
	public String toString(){

		return String.format("RTCP TMMBR packet from sync source %s for sync source %s BR Exp %d Mantissa %d",
				Integer.toUnsignedString((int) senderSSRC), Integer.toUnsignedString(dest[0]), exp, mantissa);
	}

	/**
	 * Inverse of the bitrate constructor: exp 3 with mantissa 125000 gives 1,000,000.
	 */
	public long getBitrate() {

		return (long) (mantissa * Math.pow(2, exp));
	}

}
