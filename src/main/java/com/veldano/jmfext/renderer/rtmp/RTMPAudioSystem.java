package com.veldano.jmfext.renderer.rtmp;

/**
 * Timing limits of the RTMP output of WebRTC media.
 */
public final class RTMPAudioSystem {

    /**
     * Milliseconds a track may go without media before it counts as stopped.
     */
    public static final long JITTER_TOL_IN = 2000L;

    private RTMPAudioSystem() {
    }

}
