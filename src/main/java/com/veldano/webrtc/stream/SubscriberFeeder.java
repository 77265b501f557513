package com.veldano.webrtc.stream;

import com.veldano.media.rtp.RTPCodecEnum;

import java.util.function.Consumer;

import javax.media.Buffer;
import javax.media.Format;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;

/**
 * Pushes audio and video messages to a subscriber.
 *
 */
class SubscriberFeeder implements Consumer {

    final FlashToRTCTransformerStream transformerStream;

    final Buffer audioBuffer;

    final Buffer videoBuffer;

    /**
     * Runs once per batch, not once per subscriber, and fires before any subscriber has been fed.
     */
    SubscriberFeeder(FlashToRTCTransformerStream flashToRTCTransformerStream, Buffer audioBuffer, Buffer videoBuffer, RTCSubscriberEventEmitter emitter) {
        this.transformerStream = flashToRTCTransformerStream;
        this.audioBuffer = audioBuffer;
        this.videoBuffer = videoBuffer;
        if (emitter != null) {
            //pulses an event that the data has been updated in the buffers
            emitter.emit(audioBuffer, videoBuffer);
        }
    }

    /**
     * Called from fork-join workers, so several subscribers are fed at the same time.
     */
    public void feedSubscriber(RTCBroadcastStream subscriber) {
        FlashToRTCTransformerStream.log.trace("Processing subscriber: {}", subscriber.getId());
        try {
            // if the subscriber is stopped, exclude and remove
            if (subscriber.isStopped()) {
                if (FlashToRTCTransformerStream.log.isDebugEnabled()) {
                    FlashToRTCTransformerStream.log.debug("Subscriber is stopped, remove");
                }
                // remove the subscriber
                transformerStream.onRemoveSubscriber(subscriber);
            } else if (subscriber.isSubscriberModeStandby()) {
                if (FlashToRTCTransformerStream.log.isTraceEnabled()) {
                    FlashToRTCTransformerStream.log.debug("Subscriber is in standby mode");
                }
            } else {
                if (FlashToRTCTransformerStream.log.isTraceEnabled()) {
                    FlashToRTCTransformerStream.log.debug("Subscriber {} - audio: {} video: {} muted? {} {}", subscriber.getId(), audioBuffer, videoBuffer, subscriber.isAudioMuted(), subscriber.isVideoMuted());
                }
                // process audio
                if (!subscriber.isAudioMuted() && audioBuffer != null && (audioBuffer.getData() != null && isCompatible(audioBuffer, subscriber.selectedAudioCodec))) {
                    // send audio data to subscriber
                    subscriber.onAudioOut(audioBuffer);
                }
                // process video
                if (!subscriber.isVideoMuted() && videoBuffer != null && isCompatible(videoBuffer, subscriber.selectedVideoCodec)) {
                    // The group size is refreshed before every video delivery.
                    subscriber.setVideoGroupSize(transformerStream.videoGroupSize);
                    // send video data to subscriber
                    subscriber.onVideoOut(videoBuffer);
                }
            }
        } catch (Exception e) {
            // Any failure removes the subscriber, not just the current buffer.
            FlashToRTCTransformerStream.log.warn("Exception feeding subscriber: {}", subscriber.getId(), e);
            // remove the failing subscriber
            transformerStream.onRemoveSubscriber(subscriber);
        }
    }

    /**
     * A buffer suits a codec when its format has the codec's encoding and, for H.264, its packetization mode. A
     * buffer without format, such as the end-of-media one, suits every codec.
     */
    static boolean isCompatible(Buffer buffer, RTPCodecEnum codec) {
        Format format = buffer.getFormat();
        if (format == null) {
            return true;
        }
        RTPCodecEnum bufferCodec = RTPCodecEnum.getByEncodingName(format.getEncoding().split("/")[0]);
        if (bufferCodec == RTPCodecEnum.H264_PMODE1 && format instanceof ParameterizedVideoFormat
                && "0".equals(((ParameterizedVideoFormat) format).getFormatParameter("packetization-mode"))) {
            bufferCodec = RTPCodecEnum.H264_PMODE0;
        }
        return bufferCodec == codec;
    }

    @Override
    public void accept(Object t) {
        // Consumer is raw, so anything other than an RTCBroadcastStream fails with
        // ClassCastException here.
        feedSubscriber((RTCBroadcastStream)t);
    }

}
