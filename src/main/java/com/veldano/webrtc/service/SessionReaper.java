/*
 * Periodic task that drops stream sessions from the service's set once they are at least 30
 * seconds old and still not started. It reads the service's package-visible sessions, reaperFuture
 * and applicationScope fields directly, so it relies on add having assigned reaperFuture and on
 * the application scope having been set.
 */
package com.veldano.webrtc.service;

import com.veldano.webrtc.session.RTCStreamSession;

class SessionReaper implements Runnable {

        final RTCSessionService service;

        SessionReaper(RTCSessionService service) {
            this.service = service;
        }

        public void run() {
            // Throws instead of reaping once the stored reaper future reports done.
            if (service.reaperFuture.isDone()) {
                throw new RuntimeException("Session reaper is already done");
            }
            String appName = service.applicationScope.getName();
            Thread.currentThread().setName("RTCSessionReaper@" + appName);
            if (service.sessions != null && !service.sessions.isEmpty()) {
                long now = System.currentTimeMillis();
                // The threshold is 30 s: a session created 20000 ms ago is kept, while one created
                // 45000 ms ago that has not started is removed.
                long reapThreshold = 30L * 1000L;
                // iterate through the sessions
                for (RTCStreamSession session : service.sessions) {
                    // get the difference in milliseconds
                    long diff = now - session.getCreated();
                    // skip recent or started sessions
                    if (diff < reapThreshold || session.isStarted()) {
                        continue;
                    }
                    RTCSessionService.log.debug("Reaping: {}", session);
                    // Removing during iteration works because sessions is a CopyOnWriteArraySet
                    // whose iterator walks a snapshot. The reaped session is only taken out of the
                    // set; it is not stopped here.
                    service.sessions.remove(session);
                }
            } else {
                if (RTCSessionService.log.isTraceEnabled()) {
                    RTCSessionService.log.trace("No sessions to reap on");
                }
            }
        }
    }
