/*
 * Checks the sending path end to end: H.264, Opus and VP8 media go through the project's
 * packetizing streams or the VP8 packetizer. The resulting RTP payloads are then fed back through
 * libjitsi's depacketizers or the Opus decoder, to show that the original bytes or a full audio
 * frame come back. Each stream test registers a Collector as the buffer handler before start,
 * offers samples, and then inspects the collected Buffers for timestamps and for marker, key-frame
 * and no-drop flags. The last test starts libjitsi and starts and stops a VP8 encoding stream many
 * times, to show that it still produces output after a restart.
 */
package com.veldano.jmfext.media.protocol.rtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.jmfext.codec.video.vp8.VP8Packetizer;
import com.veldano.jmfext.media.protocol.rtp.h264.H264Stream;
import com.veldano.jmfext.media.protocol.rtp.vp8.DataSource;
import com.veldano.jmfext.media.protocol.rtp.vp8.VP8Stream;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.jitsi.impl.neomedia.codec.video.h264.DePacketizer;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.codec.Constants;
import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

/**
 * Sending side: what goes into the RTP payloads comes back out of a depacketizer or decoder.
 */
class RTPPacketizationTest {

    /** Collects the payloads a stream hands out. */
    static class Collector implements IBufferHandler {
        /**
         * Video payloads in the order the stream hands them out; the H.264 test indexes into this
         * list by packet position, so the order matters.
         */
        final List<Buffer> video = new ArrayList<>();

        /**
         * Audio payloads; only the Opus test reads them, and it takes the first one.
         */
        final List<Buffer> audio = new ArrayList<>();

        @Override
        public void audioBufferReceived(Buffer buffer) {
            audio.add(buffer);
        }

        @Override
        public void videoBufferReceived(Buffer buffer) {
            video.add(buffer);
        }

        /**
         * Left empty, because the collector only records buffers.
         */
        @Override
        public void setVideoGroupSize(int size) {
        }
    }

    /**
     * Builds a NAL-like array: the given header byte, then filler bytes that are never zero. Since
     * no filler byte is zero, no start code or emulation-prevention pattern can form inside a
     * unit. The zero-skipping on the depacketizer output therefore stops exactly at the start
     * code's last byte. The other tests reuse it as nonzero test content.
     */
    static byte[] nal(int header, int length) {
        byte[] nal = new byte[length];
        nal[0] = (byte) header;
        for (int i = 1; i < length; i++) {
            // i % 251 + 1 runs from 1 to 251, and i = 251 gives 1 again; values above 127 wrap to
            // negative bytes but stay nonzero.
            nal[i] = (byte) (i % 251 + 1);
        }
        return nal;
    }

    @Test
    void h264SingleNalAndFuARoundTrip() throws Exception {
        // In RFC 6184, packetization mode 1 permits FU-A fragmentation units, while mode 0 allows
        // only single NAL unit packets.
        ParameterizedVideoFormat format = new ParameterizedVideoFormat(Constants.H264_RTP, "packetization-mode", "1");
        H264Stream stream = (H264Stream) new SampleDataSource(format, H264Stream::new).getStream();
        Collector collector = new Collector();
        stream.setBufferHandler(collector);
        stream.start();
        // one key frame: SPS, PPS and an IDR slice too large for one packet
        byte[][] frame = { nal(0x67, 12), nal(0x68, 4), nal(0x65, 3000) };
        // The group size of three is set before the first unit is offered.
        stream.setVideoGroupSize(frame.length);
        for (int i = 0; i < frame.length; i++) {
            // The 40 ms sample time becomes RTP time 40 * 90 = 3600 on the 90 kHz video clock, as
            // checked below.
            MediaSample sample = MediaSample.build(40L, frame[i], MediaType.VIDEO);
            // the last unit ends the frame
            sample.setFlags(i == frame.length - 1 ? Buffer.FLAG_RTP_MARKER : 0);
            assertTrue(stream.offer(sample));
        }
        List<Buffer> packets = collector.video;
        // The 12-byte and 4-byte parameter sets fit in one packet each, so more than three packets
        // means the 3000-byte slice was fragmented.
        assertTrue(packets.size() > 3, "the IDR slice is split into FU-A packets");
        // Packet index 2 is the first piece of the IDR slice. The low five bits of its first
        // payload byte give the NAL type, and 28 is FU-A.
        assertEquals(28, ((byte[]) packets.get(2).getData())[packets.get(2).getOffset()] & 0x1f);
        for (int i = 0; i < packets.size(); i++) {
            Buffer packet = packets.get(i);
            assertEquals(40L * 90, packet.getRtpTimeStamp());
            // Every packet carries the key-frame flag, the parameter sets included, because the
            // frame holds an IDR slice.
            assertTrue((packet.getFlags() & Buffer.FLAG_KEY_FRAME) != 0);
            // Only the last packet carries the RTP marker, matching the marker set on the last
            // sample.
            assertEquals(i == packets.size() - 1, (packet.getFlags() & Buffer.FLAG_RTP_MARKER) != 0);
            // SPS and PPS are decoder configuration
            assertEquals(i < 2, (packet.getFlags() & Buffer.FLAG_NO_DROP) != 0);
        }
        // depacketized, the NAL units come back
        DePacketizer depacketizer = new DePacketizer();
        depacketizer.setInputFormat(new VideoFormat(Constants.H264_RTP));
        depacketizer.open();
        List<byte[]> units = new ArrayList<>();
        // fragments gather in the same output buffer until the unit is complete
        Buffer out = new Buffer();
        for (Buffer packet : packets) {
            // The RTP H.264 format is set on each packet before it reaches the depacketizer.
            packet.setFormat(new VideoFormat(Constants.H264_RTP));
            int result = depacketizer.process(packet, out);
            // Only output that was processed successfully, is not marked discard and holds bytes
            // is taken as a finished unit.
            if (result == PlugIn.BUFFER_PROCESSED_OK && !out.isDiscard() && out.getLength() > 0) {
                byte[] data = Arrays.copyOfRange((byte[]) out.getData(), out.getOffset(), out.getOffset() + out.getLength());
                int start = 0;
                // Skips the zero bytes of the Annex B start code, and the copy then starts one
                // past its 0x01 byte. For output 00 00 00 01 67 ..., start stops at 3 and the unit
                // begins at index 4 with 0x67.
                while (data[start] == 0) {
                    start++;
                }
                units.add(Arrays.copyOfRange(data, start + 1, data.length));
                // A fresh Buffer for the next unit, so packets that follow don't overwrite the
                // unit just collected.
                out = new Buffer();
            }
        }
        depacketizer.close();
        // Exactly three units come back, each equal byte for byte to the offered SPS, PPS and
        // slice.
        assertEquals(frame.length, units.size());
        for (int i = 0; i < frame.length; i++) {
            assertArrayEquals(frame[i], units.get(i));
        }
    }

    @Test
    void opusPayloadDecodesToTheFrame() throws Exception {
        SampleStream stream = new OpusMediaDevice("test").getDataSource().getStream();
        Collector collector = new Collector();
        stream.setBufferHandler(collector);
        stream.start();
        // 20 ms of 48 kHz stereo PCM
        assertTrue(stream.offer(MediaSample.build(60L, nal(1, 3840), MediaType.AUDIO)));
        stream.stop();
        Buffer payload = collector.audio.get(0);
        // The 60 ms sample time on the 48 kHz Opus clock gives 60 * 48 = 2880.
        assertEquals(60L * 48, payload.getRtpTimeStamp());
        long decoder = Opus.decoder_create(48000, 2);
        // 3840 bytes hold 960 samples per channel at 2 channels of 2 bytes each, which is the 20
        // ms frame offered above.
        byte[] pcm = new byte[3840];
        // Decoding is capped at 960 samples per channel, so getting exactly 960 back shows the
        // payload is one complete 20 ms frame.
        int samples = Opus.decode(decoder, (byte[]) payload.getData(), payload.getOffset(), payload.getLength(), pcm, 0, 960, 0);
        // The native decoder is destroyed before the assertion, so it is released whether the
        // check passes or not.
        Opus.decoder_destroy(decoder);
        assertEquals(960, samples);
    }

    @Test
    void vp8PartitionsRoundTrip() throws Exception {
        // a key frame larger than two packets
        byte[] frame = nal(0x10, 3200);
        // The first byte 0x10 has its low bit clear, which marks a key frame in the VP8 frame tag.
        // Bytes 3 to 5 are overwritten with the key-frame start code.
        frame[3] = (byte) 0x9d;
        frame[4] = 0x01;
        frame[5] = 0x2a;
        VP8Packetizer packetizer = new VP8Packetizer();
        packetizer.open();
        Buffer input = new Buffer();
        input.setData(frame);
        input.setLength(frame.length);
        input.setFormat(new VideoFormat(Constants.VP8));
        input.setTimeStamp(80L);
        // The RTP time is set by hand: 80 ms on the 90 kHz clock is 7200.
        input.setRtpTimeStamp(80L * 90);
        List<Buffer> packets = new ArrayList<>();
        int result;
        // doProcess returns INPUT_BUFFER_NOT_CONSUMED while part of the frame is still waiting to
        // be packetized. Each call fills a fresh Buffer, and the packet from the final call is
        // kept too.
        do {
            Buffer packet = new Buffer();
            result = packetizer.doProcess(input, packet);
            packets.add(packet);
        } while (result == PlugIn.INPUT_BUFFER_NOT_CONSUMED);
        packetizer.close();
        // A 3200-byte frame needs three packets.
        assertEquals(3, packets.size());
        org.jitsi.impl.neomedia.codec.video.vp8.DePacketizer depacketizer = new org.jitsi.impl.neomedia.codec.video.vp8.DePacketizer();
        depacketizer.open();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Consecutive sequence numbers, starting from an arbitrary 100, so the three packets form
        // one unbroken run for the depacketizer.
        int sequence = 100;
        for (Buffer packet : packets) {
            assertEquals(80L * 90, packet.getRtpTimeStamp());
            packet.setSequenceNumber(sequence++);
            Buffer frameOut = new Buffer();
            // Only a completed, non-discarded frame is written out, and the final assertion
            // requires it to equal the input exactly.
            if (depacketizer.process(packet, frameOut) == PlugIn.BUFFER_PROCESSED_OK && !frameOut.isDiscard()) {
                out.write((byte[]) frameOut.getData(), frameOut.getOffset(), frameOut.getLength());
            }
        }
        depacketizer.close();
        // The marker sits on the third and last packet.
        assertTrue((packets.get(2).getFlags() & Buffer.FLAG_RTP_MARKER) != 0);
        assertArrayEquals(frame, out.toByteArray());
    }

    @Test
    void vp8StreamEncodesYuvAgainAfterARestart() {
        // as the plug-in starts libjitsi: the streams bring their own devices
        System.setProperty(MediaServiceImpl.DISABLE_AUDIO_SUPPORT_PNAME, "true");
        System.setProperty(MediaServiceImpl.DISABLE_VIDEO_SUPPORT_PNAME, "true");
        LibJitsi.start();
        Dimension size = new Dimension(64, 48);
        // The input is 64x48 YUV 4:2:0 in a byte array, with strides, offsets and frame rate left
        // unspecified as -1; the output is VP8 RTP at the same size.
        VP8Stream stream = new DataSource(new YUVFormat(size, -1, Format.byteArray, -1, YUVFormat.YUV_420, -1, -1, -1, -1, -1),
                new ParameterizedVideoFormat("VP8/rtp", size, Format.NOT_SPECIFIED, Format.byteArray, 0f, ParameterizedVideoFormat.toMap())).getStream();
        Collector collector = new Collector();
        stream.setBufferHandler(collector);
        // Runs preemptively under a 20 s limit, so a stream that never delivers after a restart
        // fails the test instead of waiting forever in the polling loop.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            // stopped as soon as it started, before or after its task runs
            for (int i = 0; i < 10; i++) {
                stream.start();
                stream.stop();
            }
            // Two full runs, each with a cleared collector, show that output appears again after a
            // stop and a new start.
            for (int run = 0; run < 2; run++) {
                collector.video.clear();
                stream.start();
                // One 4:2:0 frame is 64 * 48 * 3 / 2 = 4608 bytes: 3072 bytes of luma plus two
                // 768-byte chroma planes.
                assertTrue(stream.offer(MediaSample.build(40L, new byte[64 * 48 * 3 / 2], MediaType.VIDEO)));
                // Polls every 10 ms until the stream delivers at least one payload.
                while (collector.video.isEmpty()) {
                    Thread.sleep(10);
                }
                stream.stop();
            }
        });
    }

}
