package com.veldano.webrtc;

import java.util.Arrays;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.stream.ISubscriberStream;

/**
 * The application adapter of the embedded server's "live" application in tests: a user's application class with its
 * own methods, which rejects clients that connect with reject=1.
 */
public class TestApplication extends MultiThreadedApplicationAdapter {

    @Override
    public boolean appConnect(IConnection conn, Object[] params) {
        if (params != null && Arrays.asList(params).contains("reject=1")) {
            rejectClient("rejected by the application");
        }
        return super.appConnect(conn, params);
    }

    public String greet(String name, Double times) {
        return String.join(" ", java.util.Collections.nCopies(times.intValue(), "hello " + name));
    }

    public int streamCount() {
        return getBroadcastStreamNames(getScope()).size();
    }

    /** Subscribers playing each stream, as the server reports their start and close. */
    private final java.util.Map<String, Integer> subscribers = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void streamSubscriberStart(ISubscriberStream stream) {
        super.streamSubscriberStart(stream);
        subscribers.merge(stream.getBroadcastStreamPublishName(), 1, Integer::sum);
    }

    @Override
    public void streamSubscriberClose(ISubscriberStream stream) {
        super.streamSubscriberClose(stream);
        subscribers.merge(stream.getBroadcastStreamPublishName(), -1, Integer::sum);
    }

    public int subscribersOf(String name) {
        return subscribers.getOrDefault(name, 0);
    }
}
