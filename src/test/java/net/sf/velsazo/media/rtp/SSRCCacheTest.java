package net.sf.velsazo.media.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.jmfext.media.rtp.RTPSessionMgr;

import javax.media.format.AudioFormat;
import javax.media.rtp.LocalParticipant;
import javax.media.rtp.rtcp.SourceDescription;

import org.junit.jupiter.api.Test;

/**
 * The session's source rules: registration by SSRC, the local participant, and the sender report of
 * a sending source.
 */
public class SSRCCacheTest {

	private static final int SSRC = 0xCAFEBABE; // above 2^31: SSRCs are unsigned

	private SSRCInfo ourSource(SSRCCache cache) {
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
		cache.destroy();
		assertNull(cache.lookup(SSRC));
		assertTrue(cache.getRTPSICache().getCacheTable().isEmpty());
	}

	@Test
	public void sendingSourceReportsItsClockAndTime() {
		SSRCCache cache = new SSRCCache(new RTPSessionMgr());
		SSRCInfo passive = ourSource(cache);
		SendSSRCInfo sender = new SendSSRCInfo(passive);
		cache.getMainCache().put((int) sender.getSSRC(), sender);
		// it takes the place of the passive source, under the same SSRC and participant
		assertSame(sender, cache.lookup(SSRC));
		assertSame(sender, ((RTPSourceInfo) sender.getParticipant()).getSSRCStream(0xCAFEBABEL));
		assertEquals(1, sender.getParticipant().getReports().size());
		sender.setFormat(new AudioFormat("opus/rtp", 48000, 16, 2));
		assertEquals(48000, sender.clockrate);
		// 2020-01-01T00:00:00.250Z: NTP seconds count from 1900
		long systime = 1577836800250L;
		sender.setSystime(systime);
		assertEquals(1577836800L + 2208988800L, sender.getNTPTimeStampMSW());
		assertEquals((1L << 32) / 4, sender.getNTPTimeStampLSW(), 2);
	}

}
