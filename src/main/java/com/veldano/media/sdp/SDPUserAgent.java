package com.veldano.media.sdp;

/**
 * The browser family at the other end, which decides the browser specific parts of the SDP.
 */
public enum SDPUserAgent {

    CHROME(true), FIREFOX(false), EDGE(false), SAFARI(false), OPERA(true), ANDROID(true), WEBVIEW(true), UNKNOWN(false);

    private final boolean chromium;

    SDPUserAgent(boolean chromium) {
        this.chromium = chromium;
    }

    /** Returns whether the browser is built on Chromium and takes Chrome's SDP. */
    public boolean isChromium() {
        return chromium;
    }

}
