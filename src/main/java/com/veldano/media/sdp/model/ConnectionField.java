package com.veldano.media.sdp.model;

/**
 * A "c=" line for one unicast address.
 */
public class ConnectionField {

    private final String address;

    public ConnectionField(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return String.format("c=IN %s %s", address.indexOf(':') < 0 ? "IP4" : "IP6", address);
    }

}
