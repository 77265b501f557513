package com.veldano.media;

/**
 * Origin of the media a published stream carries.
 */
public enum SourceType {

    /** Media received from a WebRTC peer. */
    RTC

}
