package net.sf.velsazo.media.rtp;

import java.io.IOException;

import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;
import javax.media.rtp.RTPStream;
import javax.media.rtp.SendStream;
import javax.media.rtp.TransmissionStats;
import javax.media.rtp.rtcp.Feedback;
import javax.media.rtp.rtcp.SenderReport;

import org.jitsi.utils.TimeUtils;

/**
 * The local source of a session while it sends: the send stream handed out by the session manager,
 * the state its sink stream packetizes with, and the sender report figures.
 */
public class SendSSRCInfo extends SSRCInfo implements SendStream, SenderReport {

	/** Sink that packetizes and writes the media of this stream */
	public final RTPSinkStream sinkstream = new RTPSinkStream();

	/** Transmission counters */
	public final RTPTransStats stats = new RTPTransStats();

	/** Format of the media being sent */
	Format myformat;

	/** Next RTP sequence number */
	long seqNum;

	/** RTP clock rate the sink stamps with */
	int scale;

	/** RTP timestamp and sender wall-clock time (ms) of the latest packet, for the sender report */
	private long rtptime;

	private long systime;

	/** Creation time (ms) of the broadcast this stream carries */
	private long broadcastCreationTime;

	public SendSSRCInfo(SSRCInfo info) {
		super(info);
	}

	/**
	 * Sets the format sent and, for audio, takes the clock rate from its sample rate (90 kHz otherwise).
	 */
	public void setFormat(Format format) {
		myformat = format;
		if (format instanceof AudioFormat && ((AudioFormat) format).getSampleRate() > 0) {
			clockrate = (int) ((AudioFormat) format).getSampleRate();
		} else {
			clockrate = 90000;
		}
	}

	public void setRtptime(long rtptime) {
		this.rtptime = rtptime;
	}

	public void setSystime(long systime) {
		this.systime = systime;
	}

	public void setBroadcastCreationTime(long broadcastCreationTime) {
		this.broadcastCreationTime = broadcastCreationTime;
	}

	@Override
	public DataSource getDataSource() {
		return pds;
	}

	@Override
	public SenderReport getSenderReport() {
		return this;
	}

	@Override
	public TransmissionStats getSourceTransmissionStats() {
		return stats;
	}

	/**
	 * The sink sends what its source pushes, so the rate cannot be set here: -1, as JMF defines it.
	 */
	@Override
	public int setBitRate(int bitRate) {
		return -1;
	}

	@Override
	public void start() throws IOException {
		sinkstream.start();
	}

	@Override
	public void stop() throws IOException {
		sinkstream.stop();
	}

	@Override
	public void close() {
		sinkstream.close();
		alive = false;
	}

	@Override
	public long getNTPTimeStampMSW() {
		return TimeUtils.getMsw(TimeUtils.toNtpTime(systime));
	}

	@Override
	public long getNTPTimeStampLSW() {
		return TimeUtils.getLsw(TimeUtils.toNtpTime(systime));
	}

	@Override
	public long getRTPTimeStamp() {
		return rtptime;
	}

	@Override
	public long getSenderByteCount() {
		return stats.getBytesTransmitted();
	}

	@Override
	public long getSenderPacketCount() {
		return stats.getPDUTransmitted();
	}

	/**
	 * No receiver report about our own stream is kept.
	 */
	@Override
	public Feedback getSenderFeedback() {
		return null;
	}

	@Override
	public RTPStream getStream() {
		return this;
	}

}
