package com.veldano.webrtc.codec;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import com.veldano.webrtc.model.MediaSample;

import java.util.Arrays;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;

/**
 * Decodes RTMP AVC video to YUV 4:2:0 pictures (I420: Y, U and V planes one after the other, no padding) with
 * FFmpeg's H.264 decoder, for outputs that encode again, such as VP8. Named by the property flash.h264.decoder.
 */
public class H264VideoDecoder extends RTMPVideoCodec {

    private AVCodecContext ctx;

    private AVFrame frame;

    private AVPacket packet;

    /**
     * Replaces the sample's payload with the decoded picture, stamped with its presentation time; the payload is
     * empty for a sequence header and while the decoder has no picture to give.
     *
     * @param sample FLV video tag body
     */
    @Override
    public void decode(MediaSample sample) {
        byte[] tag = sample.bufferAsBytes();
        byte[] picture = new byte[0];
        if (sample.isCritical()) {
            super.decode(sample);
            open(Arrays.copyOfRange(tag, TAG_HEADER_SIZE, Math.max(TAG_HEADER_SIZE, tag.length)));
        } else if (ctx != null && tag.length > TAG_HEADER_SIZE) {
            // composition time offset: signed 24 bits
            int cts = ((tag[2] << 16) | ((tag[3] & 0xff) << 8) | (tag[4] & 0xff));
            av_new_packet(packet, tag.length - TAG_HEADER_SIZE);
            packet.data().put(tag, TAG_HEADER_SIZE, tag.length - TAG_HEADER_SIZE);
            packet.pts(sample.getStartTime() + cts);
            packet.dts(sample.getStartTime());
            int err = avcodec_send_packet(ctx, packet);
            av_packet_unref(packet);
            if (err < 0) {
                log.debug("H.264 decode failed: {}", err);
            }
            while (avcodec_receive_frame(ctx, frame) >= 0) {
                if (frame.format() == AV_PIX_FMT_YUV420P || frame.format() == AV_PIX_FMT_YUVJ420P) {
                    picture = toI420(frame);
                    sample.setStartTime(frame.pts());
                } else {
                    log.debug("Unsupported pixel format: {}", frame.format());
                }
                av_frame_unref(frame);
            }
        }
        sample.setBuffer(picture);
    }

    private void open(byte[] config) {
        release();
        AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_H264);
        ctx = avcodec_alloc_context3(codec);
        BytePointer extradata = new BytePointer(av_mallocz(config.length + AV_INPUT_BUFFER_PADDING_SIZE));
        extradata.put(config);
        ctx.extradata(extradata);
        ctx.extradata_size(config.length);
        int err = avcodec_open2(ctx, codec, (AVDictionary) null);
        if (err < 0) {
            log.warn("H.264 decoder open failed: {}", err);
            avcodec_free_context(ctx);
            ctx = null;
            return;
        }
        frame = av_frame_alloc();
        packet = av_packet_alloc();
    }

    private static byte[] toI420(AVFrame frame) {
        int width = frame.width(), height = frame.height();
        byte[] out = new byte[width * height + 2 * (width / 2) * (height / 2)];
        int pos = 0;
        for (int plane = 0; plane < 3; plane++) {
            int w = plane == 0 ? width : width / 2, h = plane == 0 ? height : height / 2;
            BytePointer data = frame.data(plane);
            int stride = frame.linesize(plane);
            for (int y = 0; y < h; y++, pos += w) {
                data.position((long) y * stride).get(out, pos, w);
            }
        }
        return out;
    }

    private void release() {
        if (ctx != null) {
            av_frame_free(frame);
            av_packet_free(packet);
            avcodec_free_context(ctx);
            ctx = null;
        }
    }

    @Override
    public void close() {
        release();
        super.close();
    }

}
