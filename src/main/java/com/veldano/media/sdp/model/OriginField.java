/*
 * Immutable value for the o= line, which SessionDescription writes right after v=0 only when set;
 * callers append the CRLF.
 */
package com.veldano.media.sdp.model;

/**
 * The "o=" line: user name, session id, session version and the originating address.
 */
public class OriginField {

    private final String username;

    private final String sessionId;

    private final long sessionVersion;

    private final String address;

    public OriginField(String username, String sessionId, long sessionVersion, String address) {
        this.username = username;
        this.sessionId = sessionId;
        this.sessionVersion = sessionVersion;
        this.address = address;
    }

    public long getSessionVersion() {
        return sessionVersion;
    }

    @Override
    public String toString() {
        // A colon in the address selects IP6 and anything else IP4, so "::1" prints as "IN IP6
        // ::1".
        return String.format("o=%s %s %d IN %s %s", username, sessionId, sessionVersion, address.indexOf(':') < 0 ? "IP4" : "IP6", address);
    }

}
