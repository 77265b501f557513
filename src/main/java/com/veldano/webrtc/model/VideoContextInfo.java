package com.veldano.webrtc.model;

import java.awt.Dimension;

/**
 * What a video decoder has learned from the stream: the picture size and the H.264 profile-level-id.
 */
public class VideoContextInfo {

    private final Dimension size;

    private final String profile;

    /**
     * @param size picture size, 0x0 until known
     * @param profile profile-level-id as six hex digits, empty until known
     */
    public VideoContextInfo(Dimension size, String profile) {
        this.size = size;
        this.profile = profile;
    }

    /**
     * Returns a copy of the picture size, so a caller may change it freely.
     *
     * @return size
     */
    public Dimension getSize() {
        return new Dimension(size);
    }

    public String getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        return "VideoContextInfo [size=" + size.width + "x" + size.height + ", profile=" + profile + "]";
    }

}
