package net.sf.velsazo.media.rtp;

import net.sf.fmj.media.rtp.RTCPReportBlock;
import com.veldano.io.rtcp.RTCPSRPacket;
import com.veldano.io.rtp.RTPConnectorOutputStream;
import com.veldano.io.rtp.RTPPacket;
import com.veldano.jmfext.media.protocol.BufferTransferSink;
import com.veldano.media.rtp.RTPCodecEnum;

import javax.media.Buffer;
import javax.media.Buffer.RTPHeaderExtension;
import javax.media.Format;
import javax.media.format.AudioFormat;

import org.jitsi.utils.TimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffer sink that packetizes incoming buffers into RTP packets and writes them directly to the connector output stream,
 * sending an RTCP sender report at a configurable packet interval.
 */
public class RTPSinkStream implements BufferTransferSink {

	// logger
	private static final Logger log = LoggerFactory.getLogger(RTPSinkStream.class);

	/**
	 * Shared zero-length array, so every sender report goes out with no report blocks.
	 */
	private final static RTCPReportBlock[] EMPTY_RTCP_REPORT_BLOCK = new RTCPReportBlock[0];

	// send a "sender report" every 100 packets by default
	private int senderReportTrigger = 100;

	private RTPConnectorOutputStream outputStream;

	SendSSRCInfo info;

	long startTime;

	long startPT = -1;

	private boolean sendSR;

	public void start() {
	}

	public void stop() {
		// Clearing the -1 sentinel makes the next media buffer re-anchor startTime and startPT.
		startPT = -1;
	}

	public void close() {
		stop();
	}

	@Override
	public void transmit(Buffer buffer) {
		log.debug("transmit - ssrc: {} buffer: {}", Integer.toUnsignedString((int) info.getSSRC()), buffer);
		if (log.isTraceEnabled()) {
			log.trace("Buffer - rtp time: {} marker: {} no-sync: {} no-wait: {} no-drop: {}", new Object[] { (buffer.getFlags() & Buffer.FLAG_RTP_TIME) != 0, (buffer.getFlags() & Buffer.FLAG_RTP_MARKER) != 0, (buffer.getFlags() & Buffer.FLAG_NO_SYNC) != 0, (buffer.getFlags() & Buffer.FLAG_NO_WAIT) != 0, (buffer.getFlags() & Buffer.FLAG_NO_DROP) != 0 });
		}
		// got an EOM or a discard, reset the start time
		if (buffer.isEOM() || buffer.isDiscard()) {
			log.debug("Buffer discard: {} eom: {}", buffer.isDiscard(), buffer.isEOM());
			startPT = -1;
			return;
		}
		// no point in going further if the output is null or not ready
		if (outputStream == null || !outputStream.isDTLSReady()) {
			// Buffers that arrive before the output is ready are dropped and never counted in the
			// stats.
			return;
		}

		// get the buffer format
		long now = System.currentTimeMillis();
		Format format = buffer.getFormat();
		log.debug("Format: {} buffer format: {}", info.myformat, format);

		// check the format
		if (!format.matches(info.myformat)) {
			// Only the encoding name before the first '/' is looked up, and only when the format
			// changes.
			RTPCodecEnum codec = RTPCodecEnum.getByEncodingName(format.getEncoding().substring(0, format.getEncoding().indexOf('/')));
			info.payloadType = codec.payloadType;
			info.myformat = format;
		}
		if (format instanceof AudioFormat) {
			if (startPT == -1) {
				startTime = now;
				// Buffer timestamps are nanoseconds, so 2,500,000,000 becomes 2500 ms. Audio
				// clamps non-positive values to 0; video does not.
				startPT = buffer.getTimeStamp() <= 0 ? 0 :(buffer.getTimeStamp() / 1000000);
			}
			// Clock rate is 48 kHz for audio and 90 kHz for everything else.
			info.scale = 48000;
		} else {
			if (startPT == -1) {
				startTime = now;
				startPT = buffer.getTimeStamp() / 1000000;
			}
			info.scale = 90000;
		}
		// check if we need to create a sender report
		if (senderReportTrigger > 0 && ((info.stats.total_pdu % senderReportTrigger) == 0 || info.stats.total_pdu == 0)) {
			sendSR = true;
		} else {
			sendSR = false;
		}
		// set the rtp and system times
		info.setRtptime(buffer.getRtpTimeStamp());
		// check system time in provided buffer
		Object header = buffer.getHeader();
		// A Long in the buffer header overrides the wall clock as the sender system time.
		if (header != null && header instanceof Long) {
			info.setSystime((Long)header);
		} else {
			// set it using the system time
			info.setSystime(now);
		}
		// process the buffer into a packet
		RTPPacket packet = packetize(buffer, info);
		// if the packet is not null, assemble it and write it out
		if (packet != null) {
			// assemble the packet
			packet.assemble(packet.calcLength());
			// send it out to the sink
			log.trace("Send ts: {}", packet.timestamp);
			// check the number of bytes written
			int numWritten = outputStream.write(packet.data, 0, packet.length);
			// A short write is only logged; the stats below are still updated.
			if (numWritten < packet.length) {
				log.warn("Bytes not sent");
			}
			// update stats
			info.stats.total_pdu++;
			info.stats.total_bytes += buffer.getLength();
			// send the sender report if needed
			if (sendSR) {
				// create a sender report packet without report blocks
				RTCPSRPacket report = new RTCPSRPacket(info.getSSRC(), EMPTY_RTCP_REPORT_BLOCK);
				// set the "now" times
				long nowNtp = TimeUtils.toNtpTime(now);
				report.ntptimestamplsw = TimeUtils.getLsw(nowNtp);
				report.ntptimestampmsw = TimeUtils.getMsw(nowNtp);
				// The report uses the wall-clock time taken before the write and the RTP timestamp
				// of the packet just sent.
				report.rtptimestamp = packet.timestamp;
				report.packetcount = info.stats.getPDUTransmitted();
				report.octetcount = info.stats.getBytesTransmitted();
				// log the report
				log.info("Report: {}", report);
				// send it directly to the output stream
				report.assemble(outputStream);
				info.stats.total_rtcp++;
			}
		} else {
			log.debug("Packet is null");
		}
	}

	public void setSSRCInfo(SendSSRCInfo info) {
		log.debug("setSSRCInfo: {}", info);
		this.info = info;
	}

	public void setOutputStream(RTPConnectorOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	protected RTPPacket packetize(Buffer buffer, SendSSRCInfo info) {
		RTPPacket packet = null;
		byte data[] = (byte[]) buffer.getData();
		// Non-byte data is cast here; null data yields no packet, so nothing is sent or counted.
		if (data != null) {
			int frameLength = buffer.getLength();
			packet = new RTPPacket();
			// The packet uses the buffer's own array, so the buffer must stay unchanged until it
			// is written.
			packet.data = data;
			packet.offset = 0;
			packet.length = frameLength;
			packet.marker = (buffer.getFlags() & Buffer.FLAG_RTP_MARKER) != 0 ? 1 : 0;
			packet.payloadType = info.payloadType;
			packet.seqnum = (int) info.seqNum++;
			packet.timestamp = buffer.getRtpTimeStamp();
			packet.ssrc = (int) info.getSSRC();
			packet.payloadoffset = buffer.getOffset();
			packet.payloadlength = frameLength;
			RTPHeaderExtension rtpHeaderExtension = buffer.getHeaderExtension();
			if (rtpHeaderExtension != null) {
				packet.headerExtension = rtpHeaderExtension;
			}
			// update stats
			info.bytesreceived += frameLength;
			info.maxseq++; // last seq
			info.lasttimestamp = packet.timestamp; // rtp ts
		}
		return packet;
	}

	public void setSenderReportTrigger(int senderReportTrigger) {
		this.senderReportTrigger = senderReportTrigger;
	}

	@Override
	public void setVideoGroupSize(int groupSize) {
		if (outputStream != null) {
			outputStream.setVideoGroupSize(groupSize);
		}
	}

	@Override
	public void resetVideoGroupSize() {
		if (outputStream != null) {
			outputStream.resetVideoGroupSize();
		}
	}

}
