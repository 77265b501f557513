/*
 * Collects STUN transaction outcomes for ice4j. Successful responses are handed to whichever
 * thread waits on the shared SynchronousQueue, while failures are only logged at debug level with
 * a label for the kind of event.
 */
package com.veldano.webrtc.plugin;

import java.util.concurrent.SynchronousQueue;

import org.ice4j.AbstractResponseCollector;
import org.ice4j.BaseStunMessageEvent;
import org.ice4j.StunFailureEvent;
import org.ice4j.StunResponseEvent;
import org.ice4j.StunTimeoutEvent;
import org.ice4j.message.Response;

class WebRTCResponseCollector extends AbstractResponseCollector {

        final WebRTCPlugin plugin;

        final SynchronousQueue queue;

        WebRTCResponseCollector(WebRTCPlugin plugin, SynchronousQueue queue) {
            this.plugin = plugin;
            this.queue = queue;
        }

        @Override
        protected void processFailure(BaseStunMessageEvent msgEvent) {
            String failureType;
            // StunFailureEvent is checked before StunTimeoutEvent, and any other event subtype is
            // reported as plain Failure.
            if (msgEvent instanceof StunFailureEvent) {
                failureType = "Unreachable";
            } else if (msgEvent instanceof StunTimeoutEvent) {
                failureType = "Timeout";
            } else {
                failureType = "Failure";
            }
            WebRTCPlugin.log.debug("ResponseCollector: {}", failureType);
        }

        @Override
        public void processResponse(StunResponseEvent event) {
            // SynchronousQueue.offer succeeds only if another thread is already blocked taking
            // from the queue; otherwise the response is not kept, and the boolean result is not
            // checked.
            queue.offer((Response) event.getMessage());
        }
    }
