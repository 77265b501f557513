package com.veldano.io.rtp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ice4j.stack.RawMessage;
import org.red5.server.api.IConnection.Duty;

/**
 * Takes the datagrams queued by the stream connector and hands them to the input stream until it is
 * closed. When the queue is empty it waits the publisher or subscriber sleep: a publisher receives media,
 * a subscriber mostly RTCP.
 */
class InputReader implements Runnable {

    private final RTPConnectorInputStream in;

    InputReader(RTPConnectorInputStream in) {
        this.in = in;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        int oldPriority = thread.getPriority();
        thread.setPriority(RTPConnectorInputStream.priority);
        List<RawMessage> group = new ArrayList<>();
        try {
            while (!in.closed) {
                long sleep = (in.rtcConnection != null && in.rtcConnection.getDuty() == Duty.PUBLISHER) ? RTPConnectorInputStream.publisherSleep : RTPConnectorInputStream.subscriberSleep;
                if (RTPConnectorInputStream.groupRead) {
                    // take everything queued and handle it as one group
                    if (in.incomingQueue.drainTo(group) == 0) {
                        Thread.sleep(sleep);
                    }
                    for (RawMessage message : group) {
                        handle(message);
                    }
                    group.clear();
                } else {
                    RawMessage message = in.incomingQueue.poll(sleep, TimeUnit.MILLISECONDS);
                    if (message != null) {
                        handle(message);
                    }
                }
            }
        } catch (InterruptedException e) {
            RTPConnectorInputStream.log.debug("Reader interrupted: {}", in.name);
        } finally {
            thread.setPriority(oldPriority);
        }
        RTPConnectorInputStream.log.debug("Reader done: {}", in.name);
    }

    private void handle(RawMessage message) {
        // a failure with one datagram must not end the reading of the stream
        try {
            if (!in.closed) {
                in.handleMessage(message);
            }
        } catch (Exception e) {
            RTPConnectorInputStream.log.warn("Failed to handle incoming data on {}", in.name, e);
        }
    }

}
