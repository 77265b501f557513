package com.veldano.io.cycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Categories of life cycle events, written as lines of the event log.
 */
public enum CrtcEvent {

    /** Session and connection events. */
    SessionEvent,

    /** Stream events. */
    StreamEvent;

    private static final Logger log = LoggerFactory.getLogger(CrtcEvent.class);

    /**
     * Logs an event line of the given category.
     *
     * @param category event category
     * @param format slf4j message format
     * @param args message arguments
     */
    public static void Log(CrtcEvent category, String format, Object... args) {
        log.info(category + ": " + format, args);
    }

}
