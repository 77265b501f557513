/*
 * Immutable value that prints as a b=AS: line with no line break, so each caller appends the CRLF.
 */
package com.veldano.media.sdp.model;

/**
 * A "b=AS:" line, the bandwidth in kbit/s.
 */
public class BandwidthField {

    private final int bandwidth;

    public BandwidthField(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    @Override
    public String toString() {
        return "b=AS:" + bandwidth;
    }

}
