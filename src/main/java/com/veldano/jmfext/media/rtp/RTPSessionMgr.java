/*
 * Runs one RTP session. It keeps the session's own source and all known sources in an SSRC cache,
 * maps SSRCs to receiving data sources, and turns a push buffer stream into a send stream whose
 * sink writes to the connector's output stream. `initialize` must run before sending or querying
 * participants, because those paths use the cache and the connector it sets. The first sender
 * takes over the session's own SSRC and later senders get fresh random ones. When the last sender
 * is removed, the session's own entry is rebuilt. Format registrations go into a static list that
 * every manager shares.
 */
package com.veldano.jmfext.media.rtp;

import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.jmfext.media.protocol.IVeldaNoDataSourceStream;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.util.SSRCRegistrar;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.format.UnsupportedFormatException;
import javax.media.format.VideoFormat;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.LocalParticipant;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPStream;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.RemoteParticipant;
import javax.media.rtp.SSRCInUseException;
import javax.media.rtp.SendStream;
import javax.media.rtp.rtcp.SourceDescription;

import net.sf.fmj.media.rtp.FormatInfo;
import net.sf.fmj.media.rtp.RTPMediaLocator;
import net.sf.fmj.media.rtp.util.SSRCTable;
import net.sf.velsazo.media.protocol.rtp.DataSource;
import net.sf.velsazo.media.rtp.PassiveSSRCInfo;
import net.sf.velsazo.media.rtp.RTPSourceInfo;
import net.sf.velsazo.media.rtp.SSRCCache;
import net.sf.velsazo.media.rtp.SSRCInfo;
import net.sf.velsazo.media.rtp.SendSSRCInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTPSession manager
 *
 */
public class RTPSessionMgr {

	/**
	 * Logger
	 */
	private final static Logger log = LoggerFactory.getLogger(RTPSessionMgr.class);

	public boolean bindtome;

	/**
	 * SSRC table
	 */
	private SSRCCache ssrcCache;

	/**
	 * Incremented by `addSendStream` and reset to 0 only when `sendStreams` becomes empty; while
	 * it is 0 the next send stream takes the session's own SSRC.
	 */
	int senderCount = 0;

	/**
	 * RTP streams
	 */
	public final SSRCTable<DataSource> dslist = new SSRCTable<DataSource>();
	/**
	 * Format info
	 */
	public FormatInfo formatinfo = new FormatInfo();
	/**
	 * Global DS
	 */
	DataSource defaultDataSource;
	/**
	 * Default stream
	 */
	PushBufferStream defaultStream;
	/**
	 * Default format
	 */
	Format defaultFormat;
	/**
	 * Default ssrc
	 */
	int defaultSsrc = 0;
	/**
	 * Send streams
	 */
	Vector<SendStream> sendStreams = new Vector<SendStream>(1);
	/**
	 * Data source assigned flag
	 */
	boolean defaultDSAssigned;

	/**
	 * Created lazily by `formatSupported` and read only there.
	 */
	static FormatInfo sharedFormatInfo;
	
	/**
	 * Static, so a format added through any manager counts as supported for all of them;
	 * `addFormat` appends without checking for duplicates.
	 */
	static Vector<Format> supportedFormats = new Vector<Format>();

	/**
	 * Set by `initialize` and nulled by `dispose`; `createSendStream` takes its output stream for
	 * every new sender.
	 */
	private AbstractRTPConnector connector;

	/**
	 * Encapsulate format checking
	 * @param f Format
	 * @return Supported or not
	 */
	public static boolean formatSupported(Format f)
	{
		if (sharedFormatInfo == null)
			sharedFormatInfo = new FormatInfo();
		// A payload of -1 means the format has no entry in the shared payload table.
		if (sharedFormatInfo.getPayload(f) != -1)
			return true;

		// Linear scan using `Format.matches`, so a partly specified registered format can accept
		// more concrete ones.
		for (int i = 0; i < supportedFormats.size(); i++)
			if (supportedFormats.elementAt(i).matches(f) )
				return true;
		
		return false;
	}

	/**
	 * Add format
	 * @param fmt Format
	 * @param id Payload type
	 */
	public void addFormat(Format fmt, int id) {
		if (formatinfo != null)
			formatinfo.add(id, fmt);
		// Besides the per-session payload map, the format is added to the static list, which also
		// changes `formatSupported` for other sessions.
		if (fmt != null)
			supportedFormats.addElement(fmt);
	}

	/**
	 * Add data source mapping
	 * @param mrl
	 */
	public void addMRL(RTPMediaLocator mrl)
	{
		// The long SSRC is truncated to int to match the table keys. SSRC 0 is left to the default
		// data source, and an SSRC that already has a data source is ignored.
		int ssrc = (int) mrl.getSSRC();
		if (ssrc != 0 && dslist.get(ssrc) == null)
			createNewDS(mrl);
	}

	/**
	 * Send stream
	 * @param stream
	 */
	void addSendStream(SendStream stream)
	{
		// These two are kept in step; `removeSendStream` resets the counter when the list empties.
		sendStreams.addElement(stream);
		senderCount++;
	}

	/**
	 * Order: disconnect the default source, close every send entry in the cache, remove each send
	 * stream, then destroy the cache. Removing the last stream re-registers the own SSRC entry
	 * just before the cache is destroyed. Unlike `dispose`, the connector is left open.
	 */
	public void closeSession(String reason) {
		log.info("closeSession: {}", reason);
		if (defaultDataSource != null)
			defaultDataSource.disconnect();
		if (ssrcCache != null) {
	    	Enumeration sources = ssrcCache.cache.elements();
	    	while (sources.hasMoreElements()) {
	    		SSRCInfo info = (SSRCInfo)sources.nextElement();
	    		if (info instanceof SendSSRCInfo) {
                    ((SendSSRCInfo)info).close();
	    		}
	    	}
		}
    	// `getSendStreams` returns a copy, so `removeSendStream` can shrink the list while this
    	// loop runs.
    	for (SendStream stream : getSendStreams()) {
    		removeSendStream(stream);
    	}
		if (ssrcCache != null)
			ssrcCache.destroy();
	}

	/**
	 * Create DS stream mapping
	 * @param ssrc SSRC
	 * @return Stream
	 */
	public DataSource createNewDS(int ssrc)
	{
		DataSource ds = new DataSource();
		ds.setContentType("raw");
		try
		{
			// A connect failure is only logged; the data source is still registered and returned.
			ds.connect();
		}
		catch(IOException e)
		{
			log.warn("Error connecting data source", e);
		}
		dslist.put(ssrc, ds);
		ds.setSSRC(ssrc);
		ds.setMgr(this);
		
		return ds;
	}

	/**
	 * Create DS stream mapping
	 * @param mrl
	 * @return Stream
	 */
	public DataSource createNewDS(RTPMediaLocator mrl)
	{
		DataSource ds = new DataSource();
		ds.setContentType("raw");
		try
		{
			ds.connect();
		}
		catch(IOException e)
		{
			log.warn("IOException in createNewDS()", e);
		}
		// A null locator or SSRC 0 makes this the default data source, which is not put in
		// `dslist` and gets no manager until `setDefaultDSassigned` is called.
		if(mrl == null || mrl.getSSRC() == 0)
		{
			defaultDataSource = ds;
		} else
		{
			dslist.put((int) mrl.getSSRC(), ds);
			ds.setSSRC(mrl.getSSRC());
			ds.setMgr(this);
		}
		return ds;
	}

	/**
	 * Create a send stream
	 */
	public SendStream createSendStream(javax.media.protocol.DataSource ds, int streamindex, long broadcastCreationTime)
			throws UnsupportedFormatException, IOException {
		log.debug("createSendStream - index: {} pro start time: {} sender count: {}", streamindex, broadcastCreationTime, senderCount);
		
		int ssrc;
		// Needs `initialize` to have created the cache. Random SSRCs are drawn until one is not
		// yet in the cache.
		if (senderCount == 0 && ssrcCache.ourssrc != null) {
			ssrc = (int) ssrcCache.ourssrc.getSSRC();
		} else {
			do {
				ssrc = SSRCRegistrar.generateSSRC();
			} while (ssrcCache.lookup(ssrc) != null);
		}
		SendStream sendstream = null;
		try {
			sendstream = createSendStream(ssrc, ds, streamindex, broadcastCreationTime);
		} catch (SSRCInUseException e) {}
		return sendstream;
	}

	/**
	 * Create a send stream
	 */
	public SendStream createSendStream(int ssrc, final javax.media.protocol.DataSource ds, int streamindex, long broadcastCreationTime)
			throws UnsupportedFormatException, IOException, SSRCInUseException {
		log.debug("createSendStream - ssrc: {} index: {} creation: {} sender count: {}", Integer.toUnsignedString(ssrc), streamindex, broadcastCreationTime, senderCount);
		// Accepted when there is no sender yet (the own SSRC may already be cached) or the SSRC is
		// unknown; anything else falls through to the `SSRCInUseException` at the end.
		if (senderCount == 0 || ssrcCache.lookup(ssrc) == null)
		{
			// `initialize` replaces a non-positive fraction with 0.05, so this only triggers if
			// the cache field is set to zero afterwards.
			if (ssrcCache.rtcp_bw_fraction == 0.0) {
				throw new IOException("Initialized with zero RTP/RTCP outgoing bandwidth. Cannot create a sending stream ");
			}
			// The data source must be a `PushBufferDataSource`, and `streamindex` must be within
			// its stream array.
			PushBufferStream pbstream = ((PushBufferDataSource)ds).getStreams()[streamindex]; 
			Format f = pbstream.getFormat();
			int payload = formatinfo.getPayload(f);
			// If the payload type is not registered, it is looked up by the part of the encoding
			// before the first '/', e.g. "H264/RTP" becomes "H264", or by the whole encoding
			// without one. A negative payload type from the codec table means the format is
			// unsupported.
			if (payload == -1) {
				String encoding = f.getEncoding();
				int sep = encoding.indexOf('/');
				encoding = sep < 0 ? encoding : encoding.substring(0,sep);
				RTPCodecEnum codec = RTPCodecEnum.getByEncodingName(encoding);
				payload = codec.getPayloadType();
				if (payload < 0) {
					throw new UnsupportedFormatException("Format of Stream not supported in RTP Session Manager", f);
				}
			}
			SendSSRCInfo si = null;
			// The first sender wraps the existing own entry and replaces it in the main cache
			// under the same SSRC. Later senders wrap the entry the cache returns for the given
			// SSRC and become sources of their own.
			if (senderCount == 0) {
				// we need to use our own SSRC
				si = new SendSSRCInfo(ssrcCache.ourssrc);
				si.ours = true;   // have to set this for SendSSRCInfo
				ssrcCache.ourssrc = si;
				ssrcCache.getMainCache().put((int) si.getSSRC(), si);
			} else {
				// a later sender is a source of its own under the given SSRC
				si = new SendSSRCInfo(ssrcCache.get(ssrc, null, 0, SSRCCache.CONTROL));
				si.ours = true;
				ssrcCache.getMainCache().put(ssrc, si);
			}
			si.payloadType = payload;
			si.sinkstream.setSSRCInfo(si);
			si.setFormat(f);
			si.setBroadcastCreationTime(broadcastCreationTime);
			log.debug("Set stream start utc delta {}", broadcastCreationTime);
			// Video always uses the 90 kHz RTP clock. Audio uses its sample rate truncated to int,
			// for example 44100.0 gives 44100.
			if (f instanceof VideoFormat) {
				si.clockrate = 90000;
			} else if (f instanceof AudioFormat) {
				si.clockrate = (int)((AudioFormat)f).getSampleRate();
			} else {
				throw new UnsupportedFormatException("Format not supported", f);
			}
			si.pds = ds; // save the pds
			((IVeldaNoDataSourceStream) pbstream).setTransferSink(si.sinkstream);
			si.sinkstream.setOutputStream(connector.getOutputStream());
			// The `SendSSRCInfo` itself serves as the returned `SendStream` and is counted in
			// `senderCount`.
			addSendStream(si);
			return si;
		}
		throw new SSRCInUseException("SSRC supplied is already in use");
	}

	public void dispose() {
		log.info("dispose");
		// The connector is closed and nulled first, so a later `createSendStream` on this manager
		// cannot reach an output stream. The rest matches `closeSession`.
		if (connector != null) {
			connector.close();
			connector = null;
		}
		if (defaultDataSource != null)
			defaultDataSource.disconnect();
		if (ssrcCache != null) {
	    	Enumeration sources = ssrcCache.cache.elements();
	    	while (sources.hasMoreElements()) {
	    		SSRCInfo info = (SSRCInfo)sources.nextElement();
	    		if (info instanceof SendSSRCInfo) {
                    ((SendSSRCInfo)info).close();
	    		}
	    	}
		}
    	for (SendStream stream : getSendStreams()) {
    		removeSendStream(stream);
    	}
		if (ssrcCache != null) {
			ssrcCache.destroy();
    	}
	}

	/**
	 * @return Active participants
	 */
	public Vector<Participant> getActiveParticipants() {
        // Keeps non-local participants that own at least one stream; `getPassiveParticipants`
        // returns the complementary set.
        Vector<Participant> participants = new Vector<Participant>();
        Enumeration entries = ssrcCache.getRTPSICache().getCacheTable().elements();
        while (entries.hasMoreElements()) {
        	Participant p = (Participant)entries.nextElement();
        	if ((p != null && p instanceof LocalParticipant) || p.getStreams().size() <= 0)
            {
        		continue;
        	}
        	participants.addElement(p);
        }
        return participants;
	}

	/**
	 * @return All participants
	 */
	public Vector<Participant> getAllParticipants() {
        // Passive participants are included; only the local participant is left out.
        Vector<Participant> participants = new Vector<Participant>();
        Enumeration entries = ssrcCache.getRTPSICache().getCacheTable().elements();
        while (entries.hasMoreElements()) {
        	Participant p = (Participant)entries.nextElement();
        	if ((p != null) &&
                !(p instanceof LocalParticipant ))
            {
        		participants.addElement(p);
        	}
        }
        return participants;
	}

	/**
	 * Get data source from MRL
	 * @param mrl
	 * @return Data source
	 */
	public DataSource getDataSource(RTPMediaLocator mrl)
	{
		if(mrl == null) {
			return defaultDataSource;
		}
		int ssrc = (int) mrl.getSSRC();
		if (ssrc == 0) {
			return defaultDataSource;
		} else {
			return dslist.get(ssrc);
		}
	}

	/**
	 * Get format
	 * @param payloadType
	 * @return Format
	 */
	public Format getFormat(int payloadType)
	{
        return formatinfo.get(payloadType);
	}

	/**
	 * @return Local participant
	 */
	public LocalParticipant getLocalParticipant() {
        // Returns the first local participant in enumeration order, or null if there is none.
        Enumeration entries = ssrcCache.getRTPSICache().getCacheTable().elements();
        while (entries.hasMoreElements()) {
        	Participant p = (Participant)entries.nextElement();
        	if ((p != null) && (p instanceof LocalParticipant)) {
        		return (LocalParticipant)p;
        	}
        }
        return null;
	}

	/**
	 * @return Local server SSRC id
	 */
	public int getLocalSSRC() {
		// -1 means not initialized. An own SSRC of 0xFFFFFFFF also yields -1 after the int cast.
		if (ssrcCache != null && ssrcCache.ourssrc != null) {
			return (int) ssrcCache.ourssrc.getSSRC();
		} else {
			return -1;
		}
	}

	/**
	 * @return Passive participants
	 */
	public Vector<Participant> getPassiveParticipants() {
        Vector<Participant> participants = new Vector<Participant>();
        Enumeration entries = ssrcCache.getRTPSICache().getCacheTable().elements();
        while (entries.hasMoreElements()) {
        	Participant p = (Participant)entries.nextElement();
        	// Keeps non-local participants with no streams.
        	if ((p != null && p instanceof LocalParticipant) || p.getStreams().size() != 0)
            {
        		continue;
        	}
        	participants.addElement(p);
        }
        return participants;
	}

	/**
	 * Get receive streams
	 */
	public Vector<RTPStream> getReceiveStreams() {
        Vector<RTPStream> streams = new Vector<RTPStream>();
        Vector<Participant> participants = getAllParticipants();
        for (int i = 0; i < participants.size(); i++) {
        	Vector<?> pstreams = participants.elementAt(i).getStreams();
        	for (int j = 0; j < pstreams.size(); j++) {
        		RTPStream s = (RTPStream)pstreams.elementAt(j);
        		// Only receive streams are kept, so the session's own send streams never appear
        		// here.
        		if  (s instanceof ReceiveStream) 
        			streams.addElement(s);
        	}
        }
        streams.trimToSize();
        return streams;
	}

	public Vector<Participant> getRemoteParticipants() {
        Vector<Participant> participants = new Vector<Participant>();
        Enumeration entries = ssrcCache.getRTPSICache().getCacheTable().elements();
        while (entries.hasMoreElements()) {
        	Participant p = (Participant)entries.nextElement();
        	if ((p != null) &&
                (p instanceof RemoteParticipant ))
            {
        		participants.addElement(p);
        	}
        }
        return participants;
	}

	/**
	 * Get send streams
	 */
	public Vector<SendStream> getSendStreams() {
		// A snapshot copy, so callers can iterate while streams are added or removed.
		return new Vector<SendStream>(sendStreams);
	}

	/**
	 * @return Cache
	 */
	public SSRCCache getSSRCCache() {
		return ssrcCache;
	}

	/**
	 * Get SSRC info
	 * @param ssrc
	 * @return SSRCInfo
	 */
	public SSRCInfo getSSRCInfo(int ssrc)
    {
		return ssrcCache.lookup(ssrc);
	}

	/**
	 * Get stream
	 */
	public RTPStream getStream(long ssrc) {
		Vector<Participant> participants = getAllParticipants();
		if (participants == null) {
			return null;
		}
		for (int i = 0; i < participants.size(); i++) {
			// Each participant is assumed to be an `RTPSourceInfo`; the first one that owns the
			// SSRC wins.
			RTPStream s = ((RTPSourceInfo)participants.elementAt(i)).getSSRCStream(ssrc);
			if (s != null)
				return s;
		}
		return null;
	}

	/**
	 * Initialize server
	 */
	public void initialize(AbstractRTPConnector connector, int ourssrc) {
		log.debug("initialize - ssrc: {} connector: {}", Integer.toUnsignedString(ourssrc), connector);
		this.connector = connector;
		double rtcpFraction = connector.getRTCPBandwidthFraction();
		
		// Builds a fresh cache with the session's own entry, marked alive and ours, whose CNAME is
		// the connector id.
		ssrcCache = new SSRCCache(this);
		ssrcCache.ourssrc = ssrcCache.get(ourssrc, null, 0, SSRCCache.CONTROL);
		ssrcCache.ourssrc.setAlive(true);
		ssrcCache.ourssrc.setSourceDescription(new SourceDescription[] { new SourceDescription(SourceDescription.SOURCE_DESC_CNAME, 
				connector.getId(), 
				1, 
				false) });
		ssrcCache.ourssrc.setSSRC(ourssrc);
		ssrcCache.ourssrc.setOurs(true);
		ssrcCache.sessionbandwidth = 384000;
		// A non-positive RTCP fraction falls back to 0.05 and a non-positive sender share to 0.25;
		// for example, a connector reporting 0.0 gets 0.05.
		if (rtcpFraction <= 0.0) 
			rtcpFraction = 0.05;
		
		ssrcCache.rtcp_bw_fraction = rtcpFraction;
		double senderFraction = connector.getRTCPSenderBandwidthFraction();
		if (senderFraction <= 0.0)
			senderFraction = 0.25;
		ssrcCache.rtcp_sender_bw_fraction = senderFraction;
	
		try	{
			// Called only for its effect on the connector; the result is discarded and an
			// `IOException` is ignored.
			connector.getInputStream();
		} catch (IOException e) {}
	}

	public boolean isDefaultDSassigned() 
	{
		return defaultDSAssigned;
	}

	public void removeDataSource(DataSource ds) {
		// Removing the default source also clears the default stream, SSRC and assigned flag, so a
		// new default can be set up.
		if (ds == defaultDataSource) {
			defaultDataSource = null;
			defaultStream = null;
			defaultSsrc = 0;
			defaultDSAssigned = false;
		}
		dslist.removeObj(ds);
		try {
			if (ds != null) {
				ds.disconnect();
			}
		} catch (Throwable e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			} else if (e instanceof ThreadDeath) {
				throw (ThreadDeath) e;
			}
		}
	}

	/**
	 * Remove send stream
	 */
	public void removeSendStream(SendStream stream) {
		sendStreams.removeElement(stream);
		// Only `SendSSRCInfo` objects are accepted, such as those built by `createSendStream`.
		SendSSRCInfo si = (SendSSRCInfo)stream;
		if (si.sinkstream != null)
			si.sinkstream.close();
		if (sendStreams.size() == 0) {
			// the next sender takes the session's own SSRC again
			senderCount = 0;
			if (ssrcCache.ourssrc != null) {
				SSRCInfo newourssrcInfo;
				// If the last sender held the own SSRC, the session's own identity moves to a new
				// random SSRC and keeps its source description. Otherwise the own entry is wrapped
				// as a passive participant under its current SSRC.
				if (ssrcCache.ourssrc.getSSRC() == si.getSSRC()) {
					int ssrc = SSRCRegistrar.generateSSRC();
					newourssrcInfo = ssrcCache.get(ssrc, null, 0, SSRCCache.CONTROL);
					newourssrcInfo.setAlive(true);
					newourssrcInfo.setSourceDescription(ssrcCache.ourssrc.getSourceDescription().toArray(new SourceDescription[0]));
					newourssrcInfo.setSSRC(ssrc);
				} else {
					newourssrcInfo = new PassiveSSRCInfo(ssrcCache.ourssrc);     // revert to passive participant
				}
				newourssrcInfo.setOurs(true);
				ssrcCache.ourssrc = newourssrcInfo;
				ssrcCache.getMainCache().put((int) newourssrcInfo.getSSRC(), newourssrcInfo);
			}
		}
	}

	public void removeTarget(InetSocketAddress target, String reason) {
	}

	public void removeTargets(String reason) {
	}

	/**
	 * Default data source assigned flag
	 * @param defaultssrc
	 */
	public void setDefaultDSassigned(int defaultssrc) 
	{
		// Needs a default data source created beforehand with a null or SSRC-0 locator; it is then
		// registered under the given SSRC like any other.
		defaultDSAssigned = true;
		defaultSsrc = defaultssrc;
		dslist.put(defaultssrc, defaultDataSource);
		defaultDataSource.setSSRC(defaultssrc);
		defaultDataSource.setMgr(this);
	}

	void setSessionBandwidth(int bandwidth)
	{
		// Needs `initialize` to have created the cache.
		ssrcCache.sessionbandwidth = bandwidth;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RTPSession Manager");
		sb.append("\n\tSSRCCache  ");
		// Relies on the cache's own `toString`; the text is "null" before `initialize`.
		sb.append(ssrcCache);
		return sb.toString();
	}
	
}
