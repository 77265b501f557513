package com.veldano.override;

import com.veldano.webrtc.stream.RTCBroadcastStream;

import org.red5.server.api.stream.IStreamListener;

/**
 * A stream that lives beside a {@link ProStream} (for example a transcoder into RTC), is created once per id by the
 * registered side-stream factory and follows the life of its parent stream.
 */
public interface ISideStream extends IStreamListener {

    /**
     * Attaches to the parent stream.
     *
     * @return true if attached; a side stream that does not attach is dropped
     */
    boolean onAttach(ProStream proStream);

    /**
     * The parent stream is publishing: start taking its packets.
     */
    void onActivate();

    /**
     * The parent stream no longer publishes: stop taking its packets.
     */
    void onDeactivate();

    /**
     * The parent stream is closing: release everything.
     */
    void onRemove();

    void onAddSubscriber(ISideStreamSubscriber subscriber);

    void onRemoveSubscriber(ISideStreamSubscriber subscriber);

    /**
     * Readies a subscriber before it is added.
     */
    void cueSubscriber(RTCBroadcastStream subscriber);

    /**
     * The parent stream started or stopped recording.
     *
     * @param streamName name of the recorded stream
     * @param doRecord true when recording starts
     */
    void onRecord(String streamName, boolean doRecord);

}
