package net.sf.velsazo.media.rtp;

import java.util.Hashtable;

/**
 * The participants of a session by CNAME.
 */
public class RTPSourceInfoCache {

	private final Hashtable<String, RTPSourceInfo> cacheTable = new Hashtable<String, RTPSourceInfo>();

	public Hashtable<String, RTPSourceInfo> getCacheTable() {
		return cacheTable;
	}

	/**
	 * Puts a source into the participant of its CNAME, local or remote as the source is ours or not,
	 * and takes it out of the participant it was in before. A source without CNAME stays where it is.
	 */
	synchronized void join(SSRCInfo info) {
		String cname = info.getCNAME();
		if (cname == null) {
			return;
		}
		RTPSourceInfo participant = cacheTable.get(cname);
		if (participant == null || (participant instanceof RTPSourceInfo.Local) != info.ours) {
			RTPSourceInfo previous = participant;
			participant = info.ours ? new RTPSourceInfo.Local(cname) : new RTPSourceInfo.Remote(cname);
			if (previous != null) {
				// the other sources of that CNAME stay together with this one
				for (SSRCInfo other : previous.getReports()) {
					participant.add(other);
				}
			}
			cacheTable.put(cname, participant);
		}
		if (info.sourceInfo != null && info.sourceInfo != participant) {
			info.sourceInfo.remove(info);
		}
		participant.add(info);
	}

	synchronized void clear() {
		cacheTable.clear();
	}

}
