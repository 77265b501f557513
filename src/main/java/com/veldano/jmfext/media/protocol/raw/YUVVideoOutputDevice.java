/*
 * Decodes a published stream's video with FFmpeg and writes each decoded frame as raw planar rows
 * to a temporary file named by the frame size. H.264 NAL units are buffered in pending and decoded
 * as one unit per time stamp, while any other encoding is decoded buffer by buffer as VP8. The
 * decoder, packet and frame are opened lazily on the first decode, reused for every later one, and
 * drained and freed in destroy before the files are closed.
 */
package com.veldano.jmfext.media.protocol.raw;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.ByteArrayOutputStream;

import javax.media.Buffer;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;

/**
 * Debug output of a published stream's video: frames are decoded (H.264 NAL units gathered per
 * time stamp up to the RTP marker, or whole VP8 frames) and written as planar YUV 4:2:0 to
 * "streamName-WIDTHxHEIGHT.yuv"; VP8 frames as received go to "streamName.vp8".
 */
public class YUVVideoOutputDevice extends RawFileDevice {

    /**
     * Null until the first decode opens a decoder; a failed open leaves it null, so each later
     * decode tries to open again.
     */
    private AVCodecContext context;

    /**
     * Allocated with the decoder and reused for every packet; decode unreferences it after each
     * send.
     */
    private AVPacket packet;

    private AVFrame frame;

    // H.264 NAL units (with start codes) of the frame being gathered
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream(65536);

    /**
     * Time stamp of the units in pending; a buffer with a different time stamp flushes them first.
     */
    private long pendingTime = Long.MIN_VALUE;

    public YUVVideoOutputDevice(String streamName, ParameterizedVideoFormat format) {
        super(streamName, format);
    }

    @Override
    public synchronized void onReceive(Buffer buffer) {
        if (muted || buffer.getLength() <= 0) {
            return;
        }
        byte[] data = bytesOf(buffer);
        if (!"h264".equals(getEncodingName())) {
            decode(data);
            return;
        }
        long time = buffer.getTimeStamp();
        // Decoding on a time stamp change still delivers a frame whose marker buffer was lost.
        if (time != pendingTime && pending.size() > 0) {
            decode(pending.toByteArray());
            pending.reset();
        }
        pendingTime = time;
        pending.write(data, 0, data.length);
        // The marker ends the access unit, so the frame is decoded at once rather than when the
        // next time stamp arrives.
        if ((buffer.getFlags() & Buffer.FLAG_RTP_MARKER) != 0) {
            decode(pending.toByteArray());
            pending.reset();
        }
    }

    /**
     * Copies the bytes into a freshly sized packet and sends it; a refused packet is logged and
     * nothing is drained.
     */
    private void decode(byte[] encoded) {
        if (context == null && !open()) {
            return;
        }
        av_new_packet(packet, encoded.length);
        packet.data().put(encoded, 0, encoded.length);
        int err = avcodec_send_packet(context, packet);
        // Releases the packet's data whatever the result, so the same packet can carry the next
        // frame.
        av_packet_unref(packet);
        if (err < 0) {
            log.debug("Decoder refused {} bytes: {}", encoded.length, err);
            return;
        }
        drain();
    }

    /**
     * Writes the frames the decoder has ready.
     */
    private void drain() {
        while (avcodec_receive_frame(context, frame) == 0) {
            int width = frame.width();
            int height = frame.height();
            String suffix = "-" + width + "x" + height + ".yuv";
            // Plane 0 is full-size luma, and planes 1 and 2 are halved chroma rounded up; for
            // 641x481, chroma is 321x241.
            for (int plane = 0; plane < 3; plane++) {
                int planeWidth = plane == 0 ? width : (width + 1) / 2;
                int planeHeight = plane == 0 ? height : (height + 1) / 2;
                BytePointer pointer = frame.data(plane);
                byte[] row = new byte[planeWidth];
                for (int y = 0; y < planeHeight; y++) {
                    // Rows are read at linesize steps because a decoded row may be padded beyond
                    // the visible width, and only planeWidth bytes are written.
                    pointer.position((long) y * frame.linesize(plane)).get(row);
                    write(suffix, row, 0, planeWidth, false);
                }
            }
            av_frame_unref(frame);
        }
    }

    private boolean open() {
        // Any encoding other than "h264" opens a VP8 decoder.
        int codecId = "h264".equals(getEncodingName()) ? AV_CODEC_ID_H264 : AV_CODEC_ID_VP8;
        context = avcodec_alloc_context3(avcodec_find_decoder(codecId));
        if (avcodec_open2(context, avcodec_find_decoder(codecId), (AVDictionary) null) < 0) {
            log.warn("Decoder for {} could not be opened", getEncodingName());
            avcodec_free_context(context);
            context = null;
            return false;
        }
        packet = av_packet_alloc();
        frame = av_frame_alloc();
        return true;
    }

    @Override
    public synchronized void destroy() {
        if (context != null) {
            // the frames the decoder still holds
            avcodec_send_packet(context, (AVPacket) null);
            drain();
            avcodec_free_context(context);
            av_packet_free(packet);
            av_frame_free(frame);
            context = null;
        }
        // A partly gathered H.264 frame is dropped, not decoded.
        pending.reset();
        super.destroy();
    }

}
