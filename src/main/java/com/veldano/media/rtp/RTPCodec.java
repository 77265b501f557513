package com.veldano.media.rtp;

/**
 * Names of the ICE media streams. The text after the last '-' is the m-line index the stream
 * serves, which is how local candidates are mapped back to their m-line.
 */
public final class RTPCodec {

    /** ICE stream of m-line 0 (the only one with bundle). */
    public static final String MEDIA_0 = "media-0";

    /** ICE stream of m-line 1. */
    public static final String MEDIA_1 = "media-1";

    private RTPCodec() {
    }

}
