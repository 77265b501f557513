package org.jitsi.impl.neomedia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.PriorityBlockingQueue;

import org.jitsi.service.neomedia.RawPacket;
import org.junit.jupiter.api.Test;

/**
 * The receive queue hands packets on in RTP sequence order, also across the 16-bit wrap.
 */
public class SequenceOrderTest {

	private static RawPacket packet(int seq) {
		byte[] buf = new byte[12];
		buf[0] = (byte) 0x80;
		RawPacket pkt = new RawPacket(buf, 0, buf.length);
		pkt.setSequenceNumber(seq);
		return pkt;
	}

	@Test
	public void queueOrdersBySequenceAcrossWrap() {
		PriorityBlockingQueue<RawPacket> queue = new PriorityBlockingQueue<>(3, MediaStreamImpl.SEQUENCE_ORDER);
		for (int seq : new int[] { 1, 65535, 0, 65534 }) {
			queue.add(packet(seq));
		}
		for (int seq : new int[] { 65534, 65535, 0, 1 }) {
			assertEquals(seq, queue.poll().getSequenceNumber());
		}
	}

}
