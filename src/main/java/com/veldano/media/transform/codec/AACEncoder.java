package com.veldano.media.transform.codec;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AAC-LC encoder over FFmpeg's own AAC encoder. It takes interleaved 16-bit little-endian PCM of any length and
 * hands out one raw AAC frame (1024 samples per channel) per call, as an RTMP audio message carries it.
 */
public class AACEncoder {

    private static final Logger log = LoggerFactory.getLogger(AACEncoder.class);

    /** bits per second per channel */
    private static final long BITRATE_PER_CHANNEL = 64000L;

    private AVCodecContext ctx;

    private AVFrame frame;

    private AVPacket packet;

    private long handle;

    private int channels;

    private long pts;

    /** AudioSpecificConfig for the RTMP sequence header */
    private byte[] config;

    /** PCM not yet encoded */
    private byte[] pcm = new byte[0];

    /** encoded frames not yet handed out */
    private final Deque<byte[]> frames = new ArrayDeque<>();

    /**
     * Opens the encoder.
     *
     * @param channels number of channels
     * @param rate sample rate
     * @return encoder id, 0 on failure
     */
    public long open(int channels, int rate) {
        AVCodec codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
        ctx = avcodec_alloc_context3(codec);
        ctx.sample_fmt(AV_SAMPLE_FMT_FLTP);
        ctx.sample_rate(rate);
        av_channel_layout_default(ctx.ch_layout(), channels);
        ctx.bit_rate(BITRATE_PER_CHANNEL * channels);
        ctx.flags(ctx.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
        int err = avcodec_open2(ctx, codec, (AVDictionary) null);
        if (err < 0) {
            log.warn("AAC encoder open failed: {} channels: {} rate: {}", err, channels, rate);
            avcodec_free_context(ctx);
            ctx = null;
            return 0L;
        }
        config = new byte[ctx.extradata_size()];
        ctx.extradata().get(config);
        frame = av_frame_alloc();
        frame.nb_samples(ctx.frame_size());
        frame.format(AV_SAMPLE_FMT_FLTP);
        frame.sample_rate(rate);
        av_channel_layout_default(frame.ch_layout(), channels);
        av_frame_get_buffer(frame, 0);
        packet = av_packet_alloc();
        this.channels = channels;
        handle = ctx.address();
        return handle;
    }

    /**
     * Adds PCM and hands out the next encoded frame, if there is one. The encoder holds back its first frame.
     *
     * @param pcmBytes interleaved 16-bit little-endian PCM
     * @param info set to: [0] 1 when a frame was written, [1-4] its length big-endian, [5-6] the
     *            AudioSpecificConfig
     * @param out receives the frame
     * @param id encoder id from open
     * @return bytes written, 0 when no frame is ready, -1 on a bad id, or the negated length of a frame that does
     *         not fit into out (it stays for the next call)
     */
    public int encode(byte[] pcmBytes, byte[] info, byte[] out, long id) {
        info[0] = 0;
        if (id != handle || handle == 0L) {
            return -1;
        }
        pcm = Arrays.copyOf(pcm, pcm.length + pcmBytes.length);
        System.arraycopy(pcmBytes, 0, pcm, pcm.length - pcmBytes.length, pcmBytes.length);
        int samples = ctx.frame_size();
        int frameBytes = samples * 2 * channels;
        int pos = 0;
        float[] plane = new float[samples];
        for (; pcm.length - pos >= frameBytes; pos += frameBytes) {
            av_frame_make_writable(frame);
            for (int ch = 0; ch < channels; ch++) {
                for (int i = 0; i < samples; i++) {
                    int at = pos + (i * channels + ch) * 2;
                    plane[i] = (short) ((pcm[at + 1] << 8) | (pcm[at] & 0xff)) / 32768f;
                }
                new FloatPointer(frame.data(ch)).put(plane, 0, samples);
            }
            frame.pts(pts);
            pts += samples;
            if (avcodec_send_frame(ctx, frame) < 0) {
                log.debug("AAC encoder refused a frame");
            }
            while (avcodec_receive_packet(ctx, packet) >= 0) {
                byte[] encoded = new byte[packet.size()];
                packet.data().get(encoded);
                frames.add(encoded);
                av_packet_unref(packet);
            }
        }
        pcm = Arrays.copyOfRange(pcm, pos, pcm.length);
        byte[] next = frames.peek();
        if (next == null) {
            return 0;
        }
        if (next.length > out.length) {
            return -next.length;
        }
        frames.poll();
        System.arraycopy(next, 0, out, 0, next.length);
        info[0] = 1;
        for (int i = 0; i < 4; i++) {
            info[1 + i] = (byte) (next.length >> (24 - 8 * i));
        }
        System.arraycopy(config, 0, info, 5, Math.min(2, config.length));
        return next.length;
    }

    /**
     * Releases the encoder.
     *
     * @param id encoder id from open
     */
    public void close(long id) {
        if (id == handle && handle != 0L) {
            av_frame_free(frame);
            av_packet_free(packet);
            avcodec_free_context(ctx);
            handle = 0L;
        }
    }

}
