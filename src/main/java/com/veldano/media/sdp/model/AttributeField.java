package com.veldano.media.sdp.model;

/**
 * An "a=" line: a key and a value, the value being null for flag attributes such as rtcp-mux.
 */
public class AttributeField {

    private final AttributeKey key;

    private final String value;

    public AttributeField(AttributeKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public AttributeKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** Returns the SDP line without its line break. */
    @Override
    public String toString() {
        return value == null ? "a=" + key.getSdpName() : "a=" + key.getSdpName() + ':' + value;
    }

}
