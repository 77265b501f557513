package com.veldano.media.transform.codec;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AAC decoder over FFmpeg's own AAC decoder. It takes raw AAC frames as RTMP carries them and gives interleaved
 * 16-bit little-endian PCM.
 */
public class AACDecoder {

    private static final Logger log = LoggerFactory.getLogger(AACDecoder.class);

    private AVCodecContext ctx;

    private AVFrame frame;

    private AVPacket packet;

    private long handle;

    /**
     * Opens the decoder.
     *
     * @param config AudioSpecificConfig from the RTMP sequence header
     * @return decoder handle, -1 on failure
     */
    public long open(byte[] config) {
        AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_AAC);
        ctx = avcodec_alloc_context3(codec);
        BytePointer extradata = new BytePointer(av_mallocz(config.length + AV_INPUT_BUFFER_PADDING_SIZE));
        extradata.put(config);
        ctx.extradata(extradata);
        ctx.extradata_size(config.length);
        int err = avcodec_open2(ctx, codec, (AVDictionary) null);
        if (err < 0) {
            log.warn("AAC decoder open failed: {}", err);
            avcodec_free_context(ctx);
            ctx = null;
            return -1L;
        }
        frame = av_frame_alloc();
        packet = av_packet_alloc();
        handle = ctx.address();
        return handle;
    }

    /**
     * Decodes one raw AAC frame.
     *
     * @param encoded raw AAC frame
     * @param info set to: [0] 1 when PCM was written, [1-4] the samples per channel big-endian
     * @param pcm receives interleaved 16-bit little-endian PCM
     * @param handle decoder handle from open
     * @return bytes written, -1 on error, or the negated size pcm would need (the PCM is dropped then)
     */
    public int decode(byte[] encoded, byte[] info, byte[] pcm, long handle) {
        info[0] = 0;
        if (handle != this.handle || handle == 0L) {
            return -1;
        }
        av_new_packet(packet, encoded.length);
        packet.data().put(encoded);
        int err = avcodec_send_packet(ctx, packet);
        av_packet_unref(packet);
        if (err < 0) {
            log.debug("AAC decode failed: {}", err);
            return -1;
        }
        int written = 0, samples = 0;
        boolean fits = true;
        while (avcodec_receive_frame(ctx, frame) >= 0) {
            int n = frame.nb_samples(), channels = frame.ch_layout().nb_channels();
            if (frame.format() != AV_SAMPLE_FMT_FLTP) {
                log.debug("Unexpected sample format: {}", frame.format());
                av_frame_unref(frame);
                return -1;
            }
            fits &= written + n * channels * 2 <= pcm.length;
            if (fits) {
                float[] plane = new float[n];
                for (int ch = 0; ch < channels; ch++) {
                    new FloatPointer(frame.data(ch)).get(plane, 0, n);
                    for (int i = 0; i < n; i++) {
                        int s = Math.max(-32768, Math.min(32767, Math.round(plane[i] * 32768f)));
                        int at = written + (i * channels + ch) * 2;
                        pcm[at] = (byte) s;
                        pcm[at + 1] = (byte) (s >> 8);
                    }
                }
            }
            written += n * channels * 2;
            samples += n;
            av_frame_unref(frame);
        }
        if (!fits) {
            return -written;
        }
        if (samples > 0) {
            info[0] = 1;
            for (int i = 0; i < 4; i++) {
                info[1 + i] = (byte) (samples >> (24 - 8 * i));
            }
        }
        return written;
    }

    /**
     * Releases the decoder.
     *
     * @param handle decoder handle from open
     */
    public void close(long handle) {
        if (handle == this.handle && handle != 0L) {
            av_frame_free(frame);
            av_packet_free(packet);
            avcodec_free_context(ctx);
            this.handle = 0L;
        }
    }

}
