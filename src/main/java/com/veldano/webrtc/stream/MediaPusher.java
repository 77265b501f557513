package com.veldano.webrtc.stream;

import java.util.Spliterator;
import java.util.concurrent.ForkJoinPool;

import javax.media.Buffer;

/**
 * Pulls encoded media from the queues and pushes it to the subscribers.
 *
 */
class MediaPusher implements Runnable {

    // task worker pool
    private ForkJoinPool pool;

    final FlashToRTCTransformerStream transformerStream;

    // subscriber event emitter helper
    private RTCSubscriberEventEmitter emitter;

    // records the last time a push was sent
    private long lastPushTime;

    MediaPusher(FlashToRTCTransformerStream flashToRTCTransformerStream) {
        transformerStream = flashToRTCTransformerStream;
        // create our forkjoin pool for sending out individual subscriber messages
        pool = new ForkJoinPool();
    }

    @Override
    public void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("MediaPusher@%s", transformerStream.streamId));
        // The thread priority is changed here and is not restored on exit.
        Thread.currentThread().setPriority(FlashToRTCTransformerStream.mediaPusherThreadPriority);

        //loop while attached
        FlashToRTCTransformerStream.log.debug("Start pushing");
        //push any pending subs
        transformerStream.broadcastSubscribers.forEach(rtcStream -> {
            try {
                rtcStream.sendPublish();
            } catch (Exception e) {
                FlashToRTCTransformerStream.log.warn("Exception during subscriber removal", e);
            }
        });
        // create the emitter when the global transcoder is enabled
        if (FlashToRTCTransformerStream.globalTranscoder) {
            // Without the global transcoder the emitter stays null, and SubscriberFeeder then
            // emits nothing.
            emitter = new RTCSubscriberEventEmitter(transformerStream.proStream.getBroadcaster());
        }
        boolean terminated = false;
        long statsTime = System.currentTimeMillis();
        // time of the previous stats check
        long lastCheckTime = statsTime;
        // Starting 20 ms in the past lets the first audio buffer pass the 15 ms throttle at once.
        lastPushTime = statsTime - 20L;
        //main loop for message pushing
        do {
            long now = System.currentTimeMillis();
            try {
                if (FlashToRTCTransformerStream.log.isTraceEnabled()) {
                    // Stats are reported at most every 10 s, and lastCheckTime only advances while
                    // trace logging is on.
                    if ((lastCheckTime - statsTime) > 10000L) {
                        FlashToRTCTransformerStream.log.trace("Report: {}", transformerStream.systemInfoJson());
                        statsTime = lastCheckTime;
                    }
                    lastCheckTime = System.currentTimeMillis();
                }
                // Grab audio and video objects from the queue.
                Buffer audioBuffer = transformerStream.audioBuffers.peek();
                // Audio is only peeked so it can stay queued if throttled. Video is polled, but
                // the throttle branch runs only when videoBuffer is null, so continue never drops
                // a video buffer.
                Buffer videoBuffer = transformerStream.videoBuffers.poll();
                if (audioBuffer != null || videoBuffer != null) {
                    if (audioBuffer != null) {
                        // throttle audio to one buffer per 15ms unless video is also pending
                        long diff = now - lastPushTime;
                        // For example, with the last push at 1000 ms, audio at 1010 ms gives diff
                        // 10, so it waits 5 ms and retries. At 1015 ms it goes out. Pending video
                        // bypasses the wait.
                        if (diff >= 15L || videoBuffer != null) {
                            // assign
                            lastPushTime = now;
                        } else {
                            Thread.sleep(5L);
                            //move to next loop
                            continue;
                        }
                    }
                    // The audio is taken off the queue only once the throttle has passed. It is
                    // null when no audio is queued.
                    audioBuffer = transformerStream.audioBuffers.poll();
                    // pausing flag
                    boolean pause = false;
                    if (videoBuffer != null) {
                        // on a config buffer, switch pending subscribers over to this stream
                        if ((videoBuffer.getFlags() & Buffer.FLAG_NO_DROP) != 0) {
                            // move any waiters over
                            if (!transformerStream.pendingSubscribers.isEmpty()) {
                                // Pending subscribers are switched over only on a config buffer,
                                // so they start from decoder config. Stopped ones are dropped by
                                // the clear below.
                                transformerStream.pendingSubscribers.stream().filter(subscriber -> !subscriber.isStopped()).forEach(subscriber -> {
                                    subscriber.switchingTo(transformerStream);
                                });
                                // clear the containers now
                                transformerStream.pendingSubscribers.clear();
                            }
                        }
                        if (FlashToRTCTransformerStream.log.isTraceEnabled()) {
                            FlashToRTCTransformerStream.log.debug("Video - keyframe: {} last packet: {}", (videoBuffer.getFlags() & Buffer.FLAG_KEY_FRAME) != 0, (videoBuffer.getFlags() & Buffer.FLAG_RTP_MARKER) != 0);
                        }
                        // pause briefly after the last packet of a keyframe when there are fewer subscribers than the group size
                        pause = (videoBuffer.getFlags() & (Buffer.FLAG_RTP_MARKER | Buffer.FLAG_KEY_FRAME)) == (Buffer.FLAG_RTP_MARKER | Buffer.FLAG_KEY_FRAME) && transformerStream.broadcastSubscribers.size() < transformerStream.subscriberGroupSize;
                    }
                    //list of subscribers
                    Spliterator<RTCBroadcastStream> spliterator = transformerStream.broadcastSubscribers.spliterator();
                    //create root task
                    ForEachTask<RTCBroadcastStream> task = new ForEachTask<>(null, spliterator, new SubscriberFeeder(transformerStream, audioBuffer, videoBuffer, emitter), transformerStream.subscriberGroupSize);
                    //fire off the task
                    pool.invoke(task);
                    //give the subscribers a moment before the next cycle
                    if (pause) {
                        // pool.invoke returned only after every subscriber was fed, so each buffer
                        // pair reaches all subscribers before the next is taken.
                        Thread.sleep(5L);
                    }
                } else {
                    //sleep a bit
                    Thread.sleep(5L);
                }
            } catch (InterruptedException ie) {
                // Only an interrupt sets terminated. Leaving because attached went false skips the
                // queue payout below.
                if (FlashToRTCTransformerStream.log.isDebugEnabled()) {
                    FlashToRTCTransformerStream.log.debug("Interrupted Exception, closing pusher on {}", transformerStream.streamId);
                }
                terminated = true;
                break;
            } catch (Exception e) {
                FlashToRTCTransformerStream.log.debug("Exception in pusher", e);
            }
        } while (transformerStream.attached);
        FlashToRTCTransformerStream.log.debug("Stop pushing");
        try {
            // The remaining queues are handed to subscribers whole, and only when payout is
            // enabled and the loop was interrupted.
            if (FlashToRTCTransformerStream.subscriberPayout && terminated) {
                transformerStream.broadcastSubscribers.forEach(subscriber -> {
                    if (transformerStream.audioBuffers != null) {
                        subscriber.onAudioOut(transformerStream.audioBuffers);
                    }
                    if (transformerStream.videoBuffers != null) {
                        subscriber.onVideoOut(transformerStream.videoBuffers);
                    }
                });
            }
            //send a discarded end-of-media buffer to signal the end of the stream
            Buffer terminatingBuffer = new Buffer();
            terminatingBuffer.setDiscard(true);
            terminatingBuffer.setEOM(true);
            // create last task
            ForEachTask<RTCBroadcastStream> last = new ForEachTask<>(null, transformerStream.broadcastSubscribers.spliterator(), new SubscriberFeeder(transformerStream, terminatingBuffer, terminatingBuffer, emitter),
                    transformerStream.subscriberGroupSize);
            // fire off the last task
            pool.invoke(last);
        } catch (Exception e) {
            FlashToRTCTransformerStream.log.warn("Exception notifying subscribers", e);
        } finally {
            // clean up empty buffers
            transformerStream.audioBuffers.clear();
            transformerStream.videoBuffers.clear();
            // The pool is never recreated, so run must not be called again on this instance.
            pool.shutdownNow();
        }
        FlashToRTCTransformerStream.log.info("exit");
        Thread.currentThread().setName(oldName);
        // hint to collect garbage
        System.gc();
    }

}
