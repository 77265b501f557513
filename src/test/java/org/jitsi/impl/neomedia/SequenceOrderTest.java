package org.jitsi.impl.neomedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.veldano.jmfext.media.protocol.rtmp.RTMPAudioOutputDevice;
import com.veldano.jmfext.media.protocol.rtmp.RTMPVideoOutputDevice;
import com.veldano.webrtc.codec.util.NALUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.codec.Constants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The receive side of a media stream: the queue hands packets on in RTP sequence order, also across the 16-bit
 * wrap, and the received packets reach the stream's device.
 */
public class SequenceOrderTest {

	private static RawPacket packet(int seq, int... payload) {
		byte[] buf = new byte[12 + payload.length];
		buf[0] = (byte) 0x80;
		for (int i = 0; i < payload.length; i++) {
			buf[12 + i] = (byte) payload[i];
		}
		RawPacket pkt = new RawPacket(buf, 0, buf.length);
		pkt.setSequenceNumber(seq);
		return pkt;
	}

	/** An H.264 video stream whose device keeps the NAL units it gets. */
	private static VideoMediaStreamImpl h264(List<Buffer> units) {
		VideoMediaStreamImpl video = new VideoMediaStreamImpl(null, null, null);
		video.setDevice(new RTMPVideoOutputDevice(null, new ParameterizedVideoFormat(Constants.H264_RTP, "packetization-mode", "1")) {
			@Override
			public void onReceive(Buffer buffer) {
				units.add(buffer);
			}
		});
		return video;
	}

	@BeforeAll
	public static void startLibJitsi() {
		// as the plug-in starts libjitsi: the streams bring their own devices
		System.setProperty(MediaServiceImpl.DISABLE_AUDIO_SUPPORT_PNAME, "true");
		System.setProperty(MediaServiceImpl.DISABLE_VIDEO_SUPPORT_PNAME, "true");
		LibJitsi.start();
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

	@Test
	public void skippedSequenceNumbersCountAsDropped() {
		VideoMediaStreamImpl video = h264(new CopyOnWriteArrayList<>());
		video.payloadType = 0;
		video.numReceived = 1;
		for (int seq : new int[] { 10, 11, 13, 16 }) {
			video.offer(packet(seq));
		}
		assertEquals(3, video.getDropped());
	}

	@Test
	public void shortLastFragmentCompletesTheUnit() {
		List<Buffer> units = new CopyOnWriteArrayList<>();
		VideoMediaStreamImpl video = h264(units);
		// FU-A of an IDR slice: indicator, start header and 14 bytes, then end header and 2 bytes
		video.processPacket(packet(1, 0x7c, 0x85, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
		video.processPacket(packet(2, 0x7c, 0x45, 15, 16));
		assertEquals(1, units.size());
		assertEquals(NALUtil.NAL_PREFIX.length + 1 + 16, units.get(0).getLength());
	}

	@Test
	public void pushersGoOnAfterAMalformedPacket() throws Exception {
		List<Buffer> units = new CopyOnWriteArrayList<>();
		VideoMediaStreamImpl video = h264(units);
		List<Buffer> opus = new CopyOnWriteArrayList<>();
		AudioMediaStreamImpl audio = new AudioMediaStreamImpl(null, null, null);
		audio.setDevice(new RTMPAudioOutputDevice(null, new AudioFormat(Constants.OPUS_RTP, 48000, 16, 2)) {
			@Override
			public void onPassThru(Buffer payload) {
				opus.add(payload);
			}
		});
		video.payloadType = audio.payloadType = 0;
		video.started = audio.started = true;
		video.startInternal(null);
		audio.startInternal(null);
		// video: no NAL header, then an IDR slice; audio (the first packet starts the clock): 200 bytes of padding
		// announced in a packet of 13, then a payload
		RawPacket[][] packets = { { packet(1), packet(2, 0x65, 1, 2) }, { packet(1, 1), packet(2, 200), packet(3, 1) } };
		packets[1][1].getBuffer()[0] = (byte) 0xa0;
		for (int i = 0; i < packets.length; i++) {
			for (int j = 0; j < packets[i].length; j++) {
				packets[i][j].setTimestamp(960 * j);
				(i == 0 ? video : audio).offer(packets[i][j]);
			}
		}
		for (long end = System.nanoTime() + 3_000_000_000L; (units.isEmpty() || opus.isEmpty()) && System.nanoTime() < end;) {
			Thread.sleep(10);
		}
		video.stop();
		audio.stop();
		assertFalse(units.isEmpty() || opus.isEmpty(), units + " " + opus);
	}

}
