package net.sf.velsazo.media.rtp;

import java.util.Vector;

import javax.media.protocol.DataSource;
import javax.media.rtp.Participant;
import javax.media.rtp.rtcp.Report;
import javax.media.rtp.rtcp.SourceDescription;

/**
 * State of one synchronization source (SSRC) of an RTP session, local or remote.
 */
public abstract class SSRCInfo implements Report {

	/** Cache that holds this source */
	final SSRCCache cache;

	/** Synchronization source identifier */
	int ssrc;

	/** Whether the source has been heard from (or is our own, live source) */
	boolean alive;

	/** Whether this is the local source of the session */
	public boolean ours;

	/** Payload type of the media sent under this SSRC */
	public int payloadType = -1;

	/** RTP clock rate of the media */
	public int clockrate;

	/** Data source the media comes from */
	public DataSource pds;

	/** RTP timestamp of the last packet */
	long lasttimestamp;

	/** Payload bytes so far */
	int bytesreceived;

	/** Highest sequence number so far */
	int maxseq;

	/** Source description items (CNAME, ...) */
	final Vector<SourceDescription> sourceDesc = new Vector<SourceDescription>();

	/** Participant this source belongs to, once its CNAME is known */
	RTPSourceInfo sourceInfo;

	SSRCInfo(SSRCCache cache, int ssrc) {
		this.cache = cache;
		this.ssrc = ssrc;
	}

	/**
	 * Takes over the whole state of another source, which this one replaces (e.g. a passive source
	 * that starts sending).
	 */
	SSRCInfo(SSRCInfo info) {
		cache = info.cache;
		ssrc = info.ssrc;
		alive = info.alive;
		ours = info.ours;
		payloadType = info.payloadType;
		clockrate = info.clockrate;
		pds = info.pds;
		lasttimestamp = info.lasttimestamp;
		bytesreceived = info.bytesreceived;
		maxseq = info.maxseq;
		sourceDesc.addAll(info.sourceDesc);
		sourceInfo = info.sourceInfo;
		if (sourceInfo != null) {
			sourceInfo.replace(info, this);
		}
	}

	@Override
	public long getSSRC() {
		return ssrc & 0xffffffffL;
	}

	public void setSSRC(int ssrc) {
		this.ssrc = ssrc;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	/**
	 * Marks the source as the local one (or not); its participant becomes local or remote accordingly.
	 */
	public void setOurs(boolean ours) {
		this.ours = ours;
		cache.getRTPSICache().join(this);
	}

	/**
	 * Replaces source description items of the same type; a CNAME joins the source to its participant.
	 */
	public void setSourceDescription(SourceDescription[] descriptions) {
		for (SourceDescription desc : descriptions) {
			sourceDesc.removeIf(d -> d.getType() == desc.getType());
			sourceDesc.add(desc);
		}
		cache.getRTPSICache().join(this);
	}

	/**
	 * @return the CNAME of the source, or null when not known yet
	 */
	public String getCNAME() {
		for (SourceDescription desc : sourceDesc) {
			if (desc.getType() == SourceDescription.SOURCE_DESC_CNAME) {
				return desc.getDescription();
			}
		}
		return null;
	}

	@Override
	public Vector<SourceDescription> getSourceDescription() {
		return new Vector<SourceDescription>(sourceDesc);
	}

	@Override
	public Participant getParticipant() {
		return sourceInfo;
	}

	/**
	 * Reception feedback about this source is not kept, so the list is always empty.
	 */
	@Override
	public Vector<?> getFeedbackReports() {
		return new Vector<Object>(0);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [ssrc=" + Integer.toUnsignedString(ssrc) + ", cname=" + getCNAME() + ", ours=" + ours + ", alive=" + alive + "]";
	}

}
