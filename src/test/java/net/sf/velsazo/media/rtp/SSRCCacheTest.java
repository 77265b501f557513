/*
 * Tests SSRCCache and the session's send streams. One SSRC is registered through ourSource, and
 * the tests check that it is kept once and that its CNAME turns it into a LocalParticipant. A
 * SendSSRCInfo built from the passive entry then takes its place, and its clock rate and NTP time
 * words are checked. The last test opens two sessions in turn on one UDP connector, each with two
 * send streams, and checks that both the close path and the dispose path empty the send streams.
 */
package net.sf.velsazo.media.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.io.NIOStreamConnector;
import com.veldano.io.rtp.transform.RTPTransformUDPConnector;
import com.veldano.jmfext.media.protocol.rtp.OpusMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.opus.OpusStream;
import com.veldano.jmfext.media.rtp.RTPSessionMgr;

import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;
import javax.media.rtp.LocalParticipant;
import javax.media.rtp.SendStream;
import javax.media.rtp.rtcp.SourceDescription;

import org.ice4j.Transport;
import org.ice4j.socket.IceUdpSocketWrapper;
import org.junit.jupiter.api.Test;

/**
 * The session's source rules: registration by SSRC, the local participant, and the sender report of
 * a sending source.
 */
public class SSRCCacheTest {

	/**
	 * As an int this constant is negative, so the assertions below compare against the long
	 * literal to check that the SSRC is read as unsigned.
	 */
	private static final int SSRC = 0xCAFEBABE; // above 2^31: SSRCs are unsigned

	private SSRCInfo ourSource(SSRCCache cache) {
		// Registers the source as seen on the control channel. Adding the CNAME description and
		// marking it ours is what makes its participant local.
		SSRCInfo info = cache.get(SSRC, null, 0, SSRCCache.CONTROL);
		info.setSourceDescription(new SourceDescription[] { new SourceDescription(SourceDescription.SOURCE_DESC_CNAME, "cname-1", 1, false) });
		info.setOurs(true);
		return info;
	}

	@Test
	public void newSourceIsRegisteredOnce() {
		SSRCCache cache = new SSRCCache(new RTPSessionMgr());
		SSRCInfo info = ourSource(cache);
		assertInstanceOf(PassiveSSRCInfo.class, info);
		// A later get for the same SSRC, this time on the data channel, returns the existing entry
		// rather than creating a second one.
		assertSame(info, cache.get(SSRC, null, 0, SSRCCache.DATA));
		assertSame(info, cache.lookup(SSRC));
		assertEquals(1, cache.getMainCache().size());
		assertEquals(0xCAFEBABEL, info.getSSRC());
		// the CNAME makes it the local participant
		assertEquals(1, cache.getRTPSICache().getCacheTable().size());
		RTPSourceInfo participant = cache.getRTPSICache().getCacheTable().get("cname-1");
		assertInstanceOf(LocalParticipant.class, participant);
		assertSame(participant, info.getParticipant());
		assertNull(cache.lookup(SSRC + 1));
		// destroy empties the SSRC lookup and the CNAME participant table.
		cache.destroy();
		assertNull(cache.lookup(SSRC));
		assertTrue(cache.getRTPSICache().getCacheTable().isEmpty());
	}

	@Test
	public void sendingSourceReportsItsClockAndTime() {
		SSRCCache cache = new SSRCCache(new RTPSessionMgr());
		SSRCInfo passive = ourSource(cache);
		SendSSRCInfo sender = new SendSSRCInfo(passive);
		// The main cache is keyed by int, so the long SSRC is narrowed back before the sender
		// replaces the passive entry.
		cache.getMainCache().put((int) sender.getSSRC(), sender);
		// it takes the place of the passive source, under the same SSRC and participant
		assertSame(sender, cache.lookup(SSRC));
		assertSame(sender, ((RTPSourceInfo) sender.getParticipant()).getSSRCStream(0xCAFEBABEL));
		assertEquals(1, sender.getParticipant().getReports().size());
		sender.setFormat(new AudioFormat("opus/rtp", 48000, 16, 2));
		// The clock rate is taken from the sample rate of the format that was set.
		assertEquals(48000, sender.clockrate);
		// 2020-01-01T00:00:00.250Z: NTP seconds count from 1900
		long systime = 1577836800250L;
		// 1577836800250 ms is 1577836800 whole seconds plus 250 ms. The high word adds the
		// 2208988800 seconds between the NTP and Unix epochs. The low word is a quarter of 2^32,
		// and the test allows a delta of 2.
		sender.setSystime(systime);
		assertEquals(1577836800L + 2208988800L, sender.getNTPTimeStampMSW());
		assertEquals((1L << 32) / 4, sender.getNTPTimeStampLSW(), 2);
	}

	@Test
	public void everySendStreamHasItsOwnSourceAndAllClose() throws Exception {
		// Binds to port 0 on loopback, so the system picks a free port. Both sessions in the loop
		// share this connector.
		RTPTransformUDPConnector connector = new RTPTransformUDPConnector(new NIOStreamConnector(new IceUdpSocketWrapper(new DatagramSocket(0, InetAddress.getLoopbackAddress())), Transport.UDP), null, null);
		DataSource opus = new OpusMediaDevice("test").getDataSource();
		// a format the session has no payload type for, named without "/rtp"
		DataSource plain = new OpusMediaDevice("plain", new AudioFormat("opus", 48000, 16, 2), OpusStream::new).getDataSource();
		// the session is closed, then disposed, which also closes the connector
		for (boolean dispose : new boolean[] { false, true }) {
			RTPSessionMgr session = new RTPSessionMgr();
			session.initialize(connector, SSRC);
			// The first send stream takes the SSRC given to initialize, and the second one gets an
			// SSRC of its own.
			SendStream first = session.createSendStream(opus, 0, 0);
			SendStream second = session.createSendStream(plain, 0, 0);
			assertEquals(0xCAFEBABEL, first.getSSRC());
			assertNotEquals(first.getSSRC(), second.getSSRC());
			if (dispose) {
				session.dispose();
			} else {
				session.closeSession("test");
			}
			assertTrue(session.getSendStreams().isEmpty());
		}
	}

}
