package com.veldano.webrtc.stream;

import java.util.function.Consumer;

import javax.media.Buffer;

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
                if (!subscriber.isAudioMuted() && audioBuffer != null && (audioBuffer.getData() != null && audioBuffer.isCompatible(subscriber.selectedAudioCodec))) {
                    // send audio data to subscriber
                    subscriber.onAudioOut(audioBuffer);
                }
                // process video
                if (!subscriber.isVideoMuted() && videoBuffer != null && videoBuffer.isCompatible(subscriber.selectedVideoCodec)) {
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

    @Override
    public void accept(Object t) {
        // Consumer is raw, so anything other than an RTCBroadcastStream fails with
        // ClassCastException here.
        feedSubscriber((RTCBroadcastStream)t);
    }

}
