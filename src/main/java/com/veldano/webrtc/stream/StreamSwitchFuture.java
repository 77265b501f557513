package com.veldano.webrtc.stream;

/**
 * A granted request of a subscriber to switch to a variant stream; the switch happens on the target's next config
 * buffer.
 */
public class StreamSwitchFuture {

    private final FlashToRTCTransformerStream target;

    private final RTCSideStreamSubscriber subscriber;

    private final long requestTime = System.currentTimeMillis();

    public StreamSwitchFuture(FlashToRTCTransformerStream target, RTCSideStreamSubscriber subscriber) {
        this.target = target;
        this.subscriber = subscriber;
    }

    public FlashToRTCTransformerStream getTarget() {
        return target;
    }

    public long getRequestTime() {
        return requestTime;
    }

    /**
     * Withdraws the request from the target.
     */
    public void cancel() {
        target.cancelService(subscriber);
    }

}
