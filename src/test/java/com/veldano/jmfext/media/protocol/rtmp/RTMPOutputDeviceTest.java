/*
 * Feeds received H.264 NAL units and decoded PCM audio to the RTMP video and audio output devices
 * and checks the tags they hand to MuxMaster. A MuxMaster subclass collects the packets in a list
 * instead of muxing them. The video test expects a leading P frame to be dropped, SPS and PPS to
 * form one packet, the IDR another, and two slices with the same timestamp to be joined into one
 * frame. The audio tests feed a tone in 20 ms and 60 ms chunks and expect AAC frames with rising
 * times after a first packet.
 */
package com.veldano.jmfext.media.protocol.rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.override.ProStream;
import com.veldano.webrtc.stream.MuxMaster;

import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.apache.mina.core.buffer.IoBuffer;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.codec.Constants;
import org.junit.jupiter.api.Test;
import org.red5.server.api.stream.IStreamPacket;

/**
 * Publisher side: received WebRTC media becomes RTMP AVC video and AAC audio.
 */
class RTMPOutputDeviceTest {

    final List<IStreamPacket> packets = new ArrayList<>();

    /**
     * addPacket is overridden so every tag lands in packets, and it returns the running count.
     */
    final MuxMaster muxMaster = new MuxMaster(new ProStream()) {
        @Override
        public int addPacket(IStreamPacket packet) {
            packets.add(packet);
            return packets.size();
        }
    };

    static byte[] bytes(IStreamPacket packet) {
        IoBuffer data = packet.getData();
        byte[] bytes = new byte[data.limit()];
        // Reading from a duplicate leaves the packet's own buffer position as it was; all bytes up
        // to the limit are copied.
        data.duplicate().position(0).get(bytes);
        return bytes;
    }

    static Buffer nalBuffer(byte[] nal, long timeMs, boolean marker) {
        byte[] data = new byte[nal.length + 4];
        // Prefixes the unit with the four-byte start code 0, 0, 0, 1 ahead of the NAL bytes.
        data[3] = 1;
        System.arraycopy(nal, 0, data, 4, nal.length);
        Buffer buffer = new Buffer();
        buffer.setData(data);
        buffer.setLength(data.length);
        // Times are given in milliseconds and stored in nanoseconds, e.g. 33 ms becomes
        // 33,000,000.
        buffer.setTimeStamp(timeMs * 1000000L);
        buffer.setFlags(marker ? Buffer.FLAG_RTP_MARKER : 0);
        return buffer;
    }

    @Test
    void h264NalUnitsBecomeAvcFrames() {
        RTMPVideoOutputDevice device = new RTMPVideoOutputDevice(muxMaster, new ParameterizedVideoFormat(Constants.H264_RTP, "packetization-mode", "1"));
        byte[] sps = { 0x67, 0x42, (byte) 0xc0, 0x1f, 0x11, 0x22 };
        byte[] pps = { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };
        byte[] idr = { 0x65, (byte) 0x88, 0x01, 0x02, 0x03 };
        byte[] slice1 = { 0x41, (byte) 0x9a, 0x04 };
        byte[] slice2 = { 0x41, (byte) 0x9b, 0x05 };
        // a P frame before any key frame cannot be decoded and is dropped
        device.onReceive(nalBuffer(slice1, 0, true));
        // the units of a STAP-A: same time, marker on the last
        device.onReceive(nalBuffer(sps, 33, false));
        device.onReceive(nalBuffer(pps, 33, false));
        device.onReceive(nalBuffer(idr, 33, true));
        // a P frame in two slices
        device.onReceive(nalBuffer(slice1, 66, false));
        device.onReceive(nalBuffer(slice2, 66, true));
        // Three tags are expected: the first holds the SPS and PPS bytes, the second the IDR, the
        // third both slices; the slice sent at time 0 gives none.
        assertEquals(3, packets.size());
        assertArrayEquals(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x1f, (byte) 0xff, (byte) 0xe1, 0, 6, 0x67, 0x42, (byte) 0xc0, 0x1f, 0x11, 0x22, 1, 0, 4, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 },
                bytes(packets.get(0)));
        assertArrayEquals(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, (byte) 0x88, 0x01, 0x02, 0x03 }, bytes(packets.get(1)));
        assertArrayEquals(new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, (byte) 0x9a, 0x04, 0, 0, 0, 3, 0x41, (byte) 0x9b, 0x05 }, bytes(packets.get(2)));
        // Tag timestamps come back in milliseconds, the same values the buffers were given.
        assertEquals(33, packets.get(1).getTimestamp());
        assertEquals(66, packets.get(2).getTimestamp());
    }

    @Test
    void pcmBecomesAacAfterSequenceHeader() {
        RTMPAudioOutputDevice device = new RTMPAudioOutputDevice(muxMaster, new AudioFormat(Constants.OPUS_RTP, 48000, 16, 2));
        // 400 ms of a 440 Hz tone in 20 ms chunks, as the Opus decoder gives them
        tone(device, 20, 20);
        assertArrayEquals(new byte[] { (byte) 0xaf, 0, 0x11, (byte) 0x90 }, bytes(packets.get(0)));
    }

    @Test
    void pcmOfLongOpusFramesKeepsItsTime() {
        // 60 ms chunks: one AAC frame may come from the carry of the chunk before alone
        tone(new RTMPAudioOutputDevice(muxMaster, new AudioFormat(Constants.OPUS_RTP, 48000, 16, 2)), 60, 7);
    }

    /** Feeds a 440 Hz tone in chunks of the given length and checks the AAC frames muxed, their times rising. */
    void tone(RTMPAudioOutputDevice device, int chunkMs, int chunks) {
        // At 48 kHz there are 48 samples per ms, so a 20 ms chunk has 960 stereo samples, or 3840
        // bytes at 4 bytes each.
        int samples = chunkMs * 48;
        for (int chunk = 0; chunk < chunks; chunk++) {
            byte[] pcm = new byte[samples * 4];
            for (int i = 0; i < samples; i++) {
                // The sample index continues across chunks, so the tone keeps its phase from one
                // buffer to the next.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (chunk * samples + i) / 48000.0));
                for (int channel = 0; channel < 2; channel++) {
                    // Each 16-bit sample is written low byte first, the same value to both
                    // channels.
                    pcm[i * 4 + channel * 2] = (byte) value;
                    pcm[i * 4 + channel * 2 + 1] = (byte) (value >> 8);
                }
            }
            Buffer buffer = new Buffer();
            buffer.setData(pcm);
            buffer.setLength(pcm.length);
            buffer.setTimeStamp(chunk * (long) chunkMs * 1000000L);
            device.onReceive(buffer);
        }
        // The packet checks run only after destroy.
        device.destroy();
        // 400 ms of 48 kHz audio is 19200 samples, room for 18 full frames of 1024, so more than
        // five tags are expected.
        assertTrue(packets.size() > 5, "AAC frames of 1024 samples were muxed: " + packets.size());
        int last = -1;
        // The first packet is skipped; every one after it must match the frame checks below.
        for (IStreamPacket packet : packets.subList(1, packets.size())) {
            byte[] tag = bytes(packet);
            assertEquals((byte) 0xaf, tag[0]);
            assertEquals(1, tag[1]);
            // last starts at -1, so the first frame may have time 0; after that each time must be
            // strictly greater than the one before.
            assertTrue(tag.length > 2 && packet.getTimestamp() > last);
            last = packet.getTimestamp();
        }
    }

}
