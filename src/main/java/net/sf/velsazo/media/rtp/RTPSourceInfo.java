package net.sf.velsazo.media.rtp;

import java.util.Vector;

import javax.media.rtp.LocalParticipant;
import javax.media.rtp.RTPStream;
import javax.media.rtp.RemoteParticipant;
import javax.media.rtp.rtcp.SourceDescription;

/**
 * A participant of the session: the sources (SSRCs) that share one CNAME.
 */
public abstract class RTPSourceInfo implements javax.media.rtp.Participant {

	private final String cname;

	final Vector<SSRCInfo> sources = new Vector<SSRCInfo>(1);

	RTPSourceInfo(String cname) {
		this.cname = cname;
	}

	@Override
	public String getCNAME() {
		return cname;
	}

	@Override
	public Vector<SSRCInfo> getReports() {
		return new Vector<SSRCInfo>(sources);
	}

	@Override
	public Vector<SourceDescription> getSourceDescription() {
		return sources.isEmpty() ? new Vector<SourceDescription>() : sources.firstElement().getSourceDescription();
	}

	/**
	 * @return the sources of this participant that are streams (they send media)
	 */
	@Override
	public Vector<RTPStream> getStreams() {
		Vector<RTPStream> streams = new Vector<RTPStream>();
		for (SSRCInfo info : sources) {
			if (info instanceof RTPStream) {
				streams.add((RTPStream) info);
			}
		}
		return streams;
	}

	/**
	 * @param ssrc synchronization source identifier
	 * @return the stream of this participant with that SSRC, or null
	 */
	public RTPStream getSSRCStream(long ssrc) {
		for (RTPStream stream : getStreams()) {
			if (stream.getSSRC() == (ssrc & 0xffffffffL)) {
				return stream;
			}
		}
		return null;
	}

	void add(SSRCInfo info) {
		if (!sources.contains(info)) {
			sources.add(info);
		}
		info.sourceInfo = this;
	}

	void remove(SSRCInfo info) {
		sources.remove(info);
	}

	void replace(SSRCInfo old, SSRCInfo info) {
		int i = sources.indexOf(old);
		if (i >= 0) {
			sources.set(i, info);
		} else {
			sources.add(info);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [cname=" + cname + ", sources=" + sources.size() + "]";
	}

	/**
	 * The participant of this end of the session.
	 */
	public static class Local extends RTPSourceInfo implements LocalParticipant {

		Local(String cname) {
			super(cname);
		}

		@Override
		public void setSourceDescription(SourceDescription[] descriptions) {
			for (SSRCInfo info : getReports()) {
				info.setSourceDescription(descriptions);
			}
		}
	}

	/**
	 * A participant at the far end of the session.
	 */
	public static class Remote extends RTPSourceInfo implements RemoteParticipant {

		Remote(String cname) {
			super(cname);
		}
	}

}
