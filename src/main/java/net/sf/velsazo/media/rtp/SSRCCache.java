package net.sf.velsazo.media.rtp;

import com.veldano.jmfext.media.rtp.RTPSessionMgr;

import java.net.InetAddress;

import net.sf.fmj.media.rtp.util.SSRCTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The synchronization sources (SSRCs) of one RTP session, with the session's own source and its
 * RTCP bandwidth settings.
 */
public class SSRCCache {

	private static final Logger log = LoggerFactory.getLogger(SSRCCache.class);

	/** Mode of {@link #get}: the source was seen in RTP data */
	public static final int DATA = 1;

	/** Mode of {@link #get}: the source was seen in RTCP (or is our own, which sends RTCP) */
	public static final int CONTROL = 2;

	/** Sources by SSRC */
	public final SSRCTable<SSRCInfo> cache = new SSRCTable<SSRCInfo>();

	/** The local source of the session */
	public SSRCInfo ourssrc;

	/** Share of the session bandwidth for RTCP, and the senders' share of that */
	public double rtcp_bw_fraction;

	public double rtcp_sender_bw_fraction;

	/** Session bandwidth in bits per second */
	public int sessionbandwidth;

	final RTPSessionMgr sessionManager;

	private final RTPSourceInfoCache sourceInfoCache = new RTPSourceInfoCache();

	public SSRCCache(RTPSessionMgr sessionManager) {
		this.sessionManager = sessionManager;
	}

	/**
	 * @return the source with the given SSRC, or null
	 */
	public SSRCInfo lookup(int ssrc) {
		return cache.get(ssrc);
	}

	/**
	 * Returns the source with the given SSRC, registering a new, passive one on first sight. Where the
	 * source was seen from is not kept.
	 *
	 * @param ssrc synchronization source identifier
	 * @param address where the source was seen from; null for our own
	 * @param port port it was seen on
	 * @param mode {@link #DATA} or {@link #CONTROL}: which of the source's ports that is
	 * @return the source
	 */
	public synchronized SSRCInfo get(int ssrc, InetAddress address, int port, int mode) {
		SSRCInfo info = cache.get(ssrc);
		if (info == null) {
			info = new PassiveSSRCInfo(this, ssrc);
			cache.put(ssrc, info);
			log.debug("New source: {}", info);
		}
		return info;
	}

	public SSRCTable<SSRCInfo> getMainCache() {
		return cache;
	}

	public RTPSourceInfoCache getRTPSICache() {
		return sourceInfoCache;
	}

	/**
	 * Drops every source and participant of the session.
	 */
	public synchronized void destroy() {
		cache.removeAll();
		sourceInfoCache.clear();
		ourssrc = null;
	}

	@Override
	public String toString() {
		return "SSRCCache [sources=" + cache.size() + ", ourssrc=" + ourssrc + "]";
	}

}
